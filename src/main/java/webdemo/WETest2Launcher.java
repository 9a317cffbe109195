/*
 * Creates the WETest2 frame and makes it visible; main runs this on the Swing thread.
 */
package webdemo;

final class WETest2Launcher implements Runnable {

    @Override
    public void run() {
	final WETest2 browser = new WETest2();
	browser.setVisible(true);
    }
}
