/*
 * Each change to the tree's selection makes the owner's showSelection update the browser for the
 * newly chosen node.
 */
package nova.modelbrowser;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionHandler implements TreeSelectionListener {

    final ModelBrowserPanel owner;

    TreeSelectionHandler(ModelBrowserPanel owner) {
        this.owner = owner;
    }

    public void valueChanged(TreeSelectionEvent e) {
        owner.showSelection();
    }
}
