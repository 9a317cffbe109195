/*
 * Creates the WETest3 frame and makes it visible; main runs this on the Swing thread.
 */
package webdemo;

final class WETest3Launcher implements Runnable {

    @Override
    public void run() {
	final WETest3 browser = new WETest3();
	browser.setVisible(true);
    }
}
