/*
 * Creates the WETest frame and makes it visible; main runs this on the Swing thread.
 */
package webdemo;

final class WETestLauncher implements Runnable {

    @Override
    public void run() {
	final WETest browser = new WETest();
	browser.setVisible(true);
    }
}
