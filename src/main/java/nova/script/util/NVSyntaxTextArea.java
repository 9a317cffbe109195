package nova.script.util;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * A JavaScript text area in a scroll pane, placed through its panel. Besides the caret (the dot)
 * it keeps a mark: in console mode the text before the mark is output, and what is typed goes
 * after it. The mark is kept with the document, so areas that share one document share it too.
 */
public class NVSyntaxTextArea {
	public JPanel panel;
	public RSyntaxTextArea editor;
	public boolean consoleMode = true;

	public NVSyntaxTextArea() {
		editor = new RSyntaxTextArea();
		editor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
		// In console mode typing before the mark first moves the caret to the end of the text.
		editor.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				if (consoleMode && getDot() < getMark())
					setDot(getText().length());
			}
		});
		panel = new JPanel(new BorderLayout());
		panel.add(new RTextScrollPane(editor), BorderLayout.CENTER);
	}

	public Document getModel() {
		return editor.getDocument();
	}

	/**
	 * Two areas given one document show the same text.
	 */
	public void setModel(Document model) {
		editor.setDocument(model);
	}

	public void clear() {
		editor.setText("");
		setMark(0);
	}

	public String getText() {
		return editor.getText();
	}

	public void setText(String text) {
		editor.setText(text);
	}

	public void append(String text) {
		editor.append(text);
	}

	public int getDot() {
		return editor.getCaretPosition();
	}

	public void setDot(int dot) {
		editor.setCaretPosition(dot);
	}

	public int getMark() {
		Object mark = getModel().getProperty("mark");
		return (mark == null) ? 0 : (Integer) mark;
	}

	public void setMark(int mark) {
		getModel().putProperty("mark", mark);
	}

	public void setCaretPosition(int position) {
		editor.setCaretPosition(position);
	}

	public void addKeyListener(KeyListener listener) {
		editor.addKeyListener(listener);
	}

	public void removeKeyListener(KeyListener listener) {
		editor.removeKeyListener(listener);
	}

	public void addCaretListener(CaretListener listener) {
		editor.addCaretListener(listener);
	}

	public void removeCaretListener(CaretListener listener) {
		editor.removeCaretListener(listener);
	}
}
