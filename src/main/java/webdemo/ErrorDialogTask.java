/*
 * Shows a modal error dialog on the Swing thread over the browser panel. The dialog names the page
 * location together with the error message, or a generic text when no error object was given.
 */
package webdemo;

import javax.swing.JOptionPane;

class ErrorDialogTask implements Runnable {
	final Throwable error;

	final ErrorListener owner;

	ErrorDialogTask(final ErrorListener owner, final Throwable error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {

		JOptionPane.showMessageDialog(this.owner.owner.browser.panel,
				(this.error != null) ? this.owner.owner.browser.engine.getLocation() + "\n" + this.error.getMessage()
						: this.owner.owner.browser.engine.getLocation() + "\n" + "Unexpected error.",
				"Loading error...", JOptionPane.ERROR_MESSAGE);
	}
}
