/*
 * Builds a Swing frame with a URL bar on top, an embedded JavaFX web view in the middle and a
 * status line with a progress bar below. Any work that touches the web engine is queued on the
 * JavaFX thread. Listeners set up there send their updates back through the Swing thread. The
 * engine field is shared between the two threads and is null until the setup task has run.
 */
package webdemo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Simple Swing browser application.
 */
public class SimpleSwingBrowser extends JFrame {

	final JFXPanel jfxPanel;

	/**
	 * Set on the JavaFX thread by BrowserSetupTask; tasks on both threads read it.
	 */
	WebEngine engine;

	final JPanel panel;

	final JLabel statusLabel;

	private final JButton goButton;

	final JTextField urlField;

	final JProgressBar progressBar;

	public SimpleSwingBrowser() {

	    // Creating a JFXPanel starts the JavaFX runtime. That has to happen before initLayout
	    // calls Platform.runLater, which cannot be used until the runtime is up.
	    this.jfxPanel = new JFXPanel();
	    this.panel = new JPanel(new BorderLayout());
	    this.statusLabel = new JLabel();
	    this.goButton = new JButton("Go");
	    this.urlField = new JTextField();
	    this.progressBar = new JProgressBar();

	    this.initLayout();
	}

    private void initLayout() {
	this.initBrowser();

	// UI
	final GoButtonListener btnListener = new GoButtonListener(this);
	this.goButton.addActionListener(btnListener);
	this.urlField.addActionListener(btnListener);

	// At 150 by 18 pixels, with string painting turned on, the bar shows its percentage as text.
	this.progressBar.setPreferredSize(new Dimension(150, 18));
	this.progressBar.setStringPainted(true);

	final JPanel northPanel = new JPanel(new BorderLayout(5, 0));
	northPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
	northPanel.add(this.urlField, BorderLayout.CENTER);
	northPanel.add(this.goButton, BorderLayout.EAST);

	final JPanel southPanel = new JPanel(new BorderLayout(5, 0));
	southPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
	southPanel.add(this.statusLabel, BorderLayout.CENTER);
	southPanel.add(this.progressBar, BorderLayout.EAST);

	this.panel.add(northPanel, BorderLayout.NORTH);
	this.panel.add(this.jfxPanel, BorderLayout.CENTER);
	this.panel.add(southPanel, BorderLayout.SOUTH);
	this.getContentPane().add(this.panel);

	this.setPreferredSize(new Dimension(1024, 600));

	// Closing the frame ends the whole process, including the JavaFX runtime.
	this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	this.pack();
	}

    private void initBrowser() {

	Platform.runLater(new BrowserSetupTask(this));
    }

    public void navigate(final String url) {
	// runLater runs tasks in the order they were queued, so a navigate issued after construction
	// runs after BrowserSetupTask has set the engine.
	Platform.runLater(new NavigateTask(this, url));
    }

    static String toUrl(final String value) {
	try {
	    return new URL(value).toExternalForm();
	} catch (final MalformedURLException ex) {
	    return null;
	}
    }

    public static void main(final String[] args) {

	SwingUtilities.invokeLater(new BrowserMain());
    }

}
