/*
 * Takes each location change of the engine, reported on the JavaFX thread, and queues it for the
 * Swing thread so that the URL field follows the engine's current location.
 */
package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.SwingUtilities;

class LocationListener implements ChangeListener<String> {
	final BrowserSetupTask owner;

	LocationListener(final BrowserSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void changed(final ObservableValue<? extends String> ov, final String oldvalue, final String newvalue) {
		SwingUtilities.invokeLater(new LocationUpdateTask(this, newvalue));
	}
}
