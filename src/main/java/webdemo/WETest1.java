/*
 * Shows a web page fed with a small CSV table kept as Java strings. Each submitted row pushes out
 * the oldest row and is appended at the end. The whole table is then passed to page script as one
 * JavaScript string, after which render() is called. updateTable calls the engine, so it runs on
 * the JavaFX thread through ScriptSendTask.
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

public class WETest1 extends JFrame {

	WebEngine engine;

	ScriptValueHolder holder;

	JTextField inputField;

	JButton sendButton;

	/**
	 * Each \\n is a two-character sequence here; it becomes a newline only when the string is
	 * evaluated as a JavaScript literal.
	 */
	String header = "name,value\\n";
	String body = "Locke,4\\nReyes,8\\nFord,15\\nJarrah,16\\nShephard,23\\nKwon,42\\n";

	public WETest1() {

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
		this.sendButton.addActionListener(new SubmitAction(this));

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

		this.holder = new ScriptValueHolder(this);

		// bootstrap page after java.fx...
		Platform.runLater(new WETest1SetupTask(this, panel));
	}

	// after a new thing, update table stuff
	final void updateTable(final String row) {

		// An empty row leaves the body unchanged, but the table is still handed over and drawn
		// again.
		if (row.length() > 0) {

			// Example: the body starts "Locke,4" followed by the separator, so p is 7 and the new
			// body starts at "Reyes"; after the append there are still six rows. If the body has
			// no separator, p is -1 and only the first character is removed.
			final int p = this.body.indexOf("\\n");
			this.body = this.body.substring(p + 2);

			// drop stuff in...
			this.body = this.body + escapeRow(row) + "\\n";
		}

		System.out.println(this.body);

		// executeScript returns the evaluated JavaScript string, and the holder then serves that
		// string to the page.
		final Object result = this.engine.executeScript("'" + this.header + this.body + "'");

		this.holder.setValue(result);

		// rebuild table
		this.engine.executeScript("render()");
	}

	// Encodes characters that would end or alter the script literal as numeric escapes.
	private static String escapeRow(final String row) {
		final StringBuilder sb = new StringBuilder();
		for (final char c : row.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == (char) 0x2028 || c == (char) 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new WETest1Launcher());
	}

}
