/*
 * Frame with an embedded chart page and an input row. Each submission replaces the single stored
 * data row. The page reads that row on demand through the ds member, which LoadStateListener
 * attaches after each load.
 */
package webdemo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class WETest2 extends JFrame {

    WebEngine engine;

    DataSeriesStore dataStore;

    JTextField inputField;

    JButton sendButton;

    public WETest2() {

	this.inputField = new JTextField(20);
	this.sendButton = new JButton("go");
	this.initLayout();
    }

    private void initLayout() {

	// Constructing the JFXPanel starts the JavaFX runtime that the runLater call at the end of
	// initLayout needs.
	final JFXPanel panel = new JFXPanel();
	this.add(panel, BorderLayout.CENTER);

	final JPanel south = new JPanel();
	south.add(this.inputField);
	south.add(this.sendButton);
	this.add(south, BorderLayout.SOUTH);

	// javax.swing callback
	this.sendButton.addActionListener(new SubmitListener(this));

	// UI up
	Platform.setImplicitExit(false);
	this.setPreferredSize(new Dimension(1024, 600));
	final Toolkit toolkit = Toolkit.getDefaultToolkit();
	final Dimension screenSize = toolkit.getScreenSize();
	final Dimension wSize = this.getPreferredSize();
	if (wSize.height > screenSize.height) {
	    wSize.height = screenSize.height;
	}
	if (wSize.width > screenSize.width) {
	    wSize.width = screenSize.width;
	}
	this.setLocation((screenSize.width - wSize.width) / 2, (screenSize.height - wSize.height) / 2);

	this.setDefaultCloseOperation(EXIT_ON_CLOSE);

	this.pack();

	// The store is created before ChartPageLoader is queued, so it already exists when the loaded
	// page is given it.
	this.dataStore = new DataSeriesStore(this);

	// bootstrap page after java.fx...
	Platform.runLater(new ChartPageLoader(this, panel));
    }

    public static void main(final String[] args) {
	SwingUtilities.invokeLater(new WETest2Launcher());
    }

}
