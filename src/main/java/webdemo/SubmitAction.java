/*
 * Reads and clears the input field on the Swing thread, then queues the text for the JavaFX
 * thread, where ScriptSendTask pushes it into the table page.
 */
package webdemo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.application.Platform;

class SubmitAction implements ActionListener {

	final WETest1 owner;

	SubmitAction(final WETest1 owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		final String text = owner.inputField.getText();

		owner.inputField.setText("");

		Platform.runLater(new ScriptSendTask(this, text));

	}
}
