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

	// The line is written to the pipe before rendering is queued. RenderTask runs on the JavaFX
	// thread, as executeScript requires.
	this.owner.pipe.writeLine(text);

	owner.inputField.setText("");

	Platform.runLater(new RenderTask(this));

    }
}
