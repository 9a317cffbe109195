/*
 * Turns typed text into a URL on the JavaFX thread and loads it into the shared engine.
 */
package webdemo;

class NavigateTask implements Runnable {

	final String url;

	final SimpleSwingBrowser browser;

	NavigateTask(final SimpleSwingBrowser browser, final String url) {
		this.browser = browser;
		this.url = url;
	}

	@Override
	public void run() {
		String url1 = SimpleSwingBrowser.toUrl(this.url);
		if (url1 == null) {
			url1 = SimpleSwingBrowser.toUrl("http://" + this.url);
		}

		this.browser.engine.load(url1);
	}

}
