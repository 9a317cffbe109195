/*
 * On the Swing thread, shows the captured status event's text in the browser's status label.
 */
package webdemo;

import javafx.scene.web.WebEvent;

class StatusUpdateTask implements Runnable {
	final WebEvent<String> ev;

	final StatusHandler owner;

	StatusUpdateTask(final StatusHandler owner, final WebEvent<String> ev) {
		this.owner = owner;
		this.ev = ev;
	}

	@Override
	public void run() {
		this.owner.owner.browser.statusLabel.setText(this.ev.getData());
	}
}
