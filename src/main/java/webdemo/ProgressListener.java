/*
 * Takes each change in the load worker's work-done value from the JavaFX thread and queues it for
 * the Swing thread, where a ProgressUpdateTask sets the progress bar.
 */
package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.SwingUtilities;

class ProgressListener implements ChangeListener<Number> {
	final BrowserSetupTask owner;

	ProgressListener(final BrowserSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void changed(final ObservableValue<? extends Number> ov, final Number oldvalue, final Number newvalue) {
		SwingUtilities.invokeLater(new ProgressUpdateTask(this, newvalue));
	}
}
