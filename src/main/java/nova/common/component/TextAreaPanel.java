package nova.common.component;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area in a scroll pane, for the initializer and connector fields of the properties
 * dialogs. Callers size and label panel themselves.
 */
public class TextAreaPanel {

	public final JTextArea textArea = new JTextArea();

	public final JPanel panel = new JPanel();

	public TextAreaPanel() {
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		panel.setLayout(new BorderLayout());
		panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
	}
}
