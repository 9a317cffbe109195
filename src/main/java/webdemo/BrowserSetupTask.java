/*
 * Builds the web view on the JavaFX thread and stores its engine in the browser's shared field. It
 * then wires engine events for title, status text, location, load progress and load errors to
 * listeners that pass each value back to the Swing side. Last, it puts the view into the embedded
 * panel.
 */
package webdemo;

import javafx.scene.Scene;
import javafx.scene.web.WebView;

class BrowserSetupTask implements Runnable {

	final SimpleSwingBrowser browser;

	BrowserSetupTask(final SimpleSwingBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void run() {
		final WebView view = new WebView();
		this.browser.engine = view.getEngine();

		this.browser.engine.titleProperty().addListener(new TitleListener(this));

		this.browser.engine.setOnStatusChanged(new StatusHandler(this));

		this.browser.engine.locationProperty().addListener(new LocationListener(this));

		this.browser.engine.getLoadWorker().workDoneProperty().addListener(new ProgressListener(this));

		this.browser.engine.getLoadWorker().exceptionProperty().addListener(new ErrorListener(this));

		this.browser.jfxPanel.setScene(new Scene(view));
	}

}
