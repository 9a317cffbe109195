/*
 * Serves both the Go button and Enter in the URL field, navigating to whatever text the field
 * holds at that moment.
 */
package webdemo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GoButtonListener implements ActionListener {
	final SimpleSwingBrowser browser;

	GoButtonListener(final SimpleSwingBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		this.browser.navigate(this.browser.urlField.getText());
	}
}
