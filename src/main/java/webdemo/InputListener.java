/*
 * Reads the text typed in the WETest3 frame, clears the field and appends the text as a CSV line
 * to the buffer that the chart page reads.
 */
package webdemo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InputListener implements ActionListener {

    final WETest3 owner;

    InputListener(final WETest3 owner) {
	this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

	final String text = owner.inputField.getText();

	owner.inputField.setText("");

	// use toString in getData
	this.owner.dataBuffer.appendLine(text);

    }
}
