/*
 * Takes each status text event from the engine, raised on the JavaFX thread, and queues it for the
 * Swing thread so the status label can show it.
 */
package webdemo;

import javafx.event.EventHandler;
import javafx.scene.web.WebEvent;

import javax.swing.SwingUtilities;

class StatusHandler implements EventHandler<WebEvent<String>> {
	final BrowserSetupTask owner;

	StatusHandler(final BrowserSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void handle(final WebEvent<String> ev) {
		SwingUtilities.invokeLater(new StatusUpdateTask(this, ev));
	}
}
