/*
 * Runnable that selects a fixed row in its owning ListSearchListener's list, reading that list
 * when run.
 */
package nova.util;

public class SetSelectedIndexTask implements Runnable {
    private int index;
final ListSearchListener owner;
    public SetSelectedIndexTask(ListSearchListener listSearchListener, int index) {
        this.owner=listSearchListener;
        this.index = index;
    }
    public void run() {
    	owner.list.setSelectedIndex(index);
    }
}
