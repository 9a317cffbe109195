/*
 * Builds a WETest1 window and makes it visible each time it runs.
 */
package webdemo;

final class WETest1Launcher implements Runnable {

    @Override
    public void run() {
	final WETest1 browser = new WETest1();
	browser.setVisible(true);
    }
}
