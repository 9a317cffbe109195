/*
 * Takes each change of the engine's page title from the JavaFX thread and queues a TitleUpdateTask
 * with the new title for the Swing thread.
 */
package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.SwingUtilities;

class TitleListener implements ChangeListener<String> {
	final BrowserSetupTask owner;

	TitleListener(final BrowserSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void changed(final ObservableValue<? extends String> ov, final String oldvalue, final String newvalue) {
		SwingUtilities.invokeLater(new TitleUpdateTask(this, newvalue));
	}
}
