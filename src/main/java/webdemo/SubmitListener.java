/*
 * Moves the typed text into the data store, replacing any earlier value, and clears the field; the
 * page receives nothing until its script calls getData.
 */
package webdemo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SubmitListener implements ActionListener {

    final WETest2 owner;

    SubmitListener(final WETest2 owner) {
	this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

	final String text = owner.inputField.getText();

	owner.inputField.setText("");

	this.owner.dataStore.setData(text);

    }
}
