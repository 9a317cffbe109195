/*
 * Creates and shows the browser frame on the Swing thread, then queues loading of a start page.
 */
package webdemo;

final class BrowserMain implements Runnable {

	@Override
	public void run() {
		final SimpleSwingBrowser browser = new SimpleSwingBrowser();
		browser.setVisible(true);

		browser.navigate("http://oracle.com");
	}
}
