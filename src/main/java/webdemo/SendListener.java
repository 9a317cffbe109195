package webdemo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.application.Platform;

class SendListener implements ActionListener {

    final WETest owner;

    SendListener(final WETest owner) {
	this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

	final String text = owner.inputField.getText();

	// Rendering is queued before the line is written, so that a line longer than the pipe's
	// buffer is read while it is written. RenderTask runs on the JavaFX thread, as executeScript
	// requires.
	Platform.runLater(new RenderTask(this));

	this.owner.pipe.writeLine(text);

	owner.inputField.setText("");

    }
}
