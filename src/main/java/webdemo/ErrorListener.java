package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;

import javax.swing.SwingUtilities;

class ErrorListener implements ChangeListener<Throwable> {
	final BrowserSetupTask owner;

	ErrorListener(final BrowserSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void changed(final ObservableValue<? extends Throwable> ov, final Throwable t, final Throwable newError) {
		// The exception property can change outside failures, so a dialog appears only while the
		// load worker is FAILED.
		if (this.owner.browser.engine.getLoadWorker().getState() == State.FAILED) {
			SwingUtilities.invokeLater(new ErrorDialogTask(this, newError));
		}
	}
}
