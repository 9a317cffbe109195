package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.SwingUtilities;

class ErrorListener implements ChangeListener<Throwable> {
	final BrowserSetupTask owner;

	ErrorListener(final BrowserSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void changed(final ObservableValue<? extends Throwable> ov, final Throwable t, final Throwable newError) {
		// The exception is set while the worker is still RUNNING, just before it turns FAILED, and
		// is reset to null when a new load starts, so a dialog appears for each error set.
		if (newError != null) {
			SwingUtilities.invokeLater(new ErrorDialogTask(this, newError));
		}
	}
}
