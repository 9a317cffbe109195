package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nova.common.ExpressionLayout;
import nova.common.Layout;
import nova.visual.doc.DocItem;
import nova.visual.doc.util.ConsoleTarget;
import nova.visual.doc.util.DocElement;

/**
 * Builds and shows the properties dialog of a document element: its icon and "name =" title, an
 * editor for its expression beside the names it may use, and the panels a view adds. On OK the
 * expression is applied to the element, wired to the console targets (sliders, spinners) it
 * names. Elements without a scale get no expression editor.
 */
public class DialogBuilder {

	/** Layout of an element that has no expression. */
	public static final Layout DEFAULT_LAYOUT = new Layout(null);

	private final DocElement item;
	private final Component parent;
	private final JTextArea expression = new JTextArea(4, 30);
	private final JList names;
	private final HashSet related = new HashSet();
	private boolean enabled = true;

	public DialogBuilder(DocElement item) {
		this(item, null);
	}

	/**
	 * The dialog opens over parent; without one, over the element's frame.
	 */
	public DialogBuilder(DocElement item, Component parent) {
		this.item = item;
		this.parent = parent;
		related.addAll(item.getRelated());
		TreeSet sorted = new TreeSet();
		for (Iterator i = related.iterator(); i.hasNext();) {
			String name = nameOf(i.next());
			if (name != null && !name.equals(item.getName())) sorted.add(name);
		}
		names = new JList(sorted.toArray());
		names.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click types the chosen name at the caret.
				if (e.getClickCount() == 2 && names.isEnabled() && names.getSelectedValue() != null) {
					expression.replaceSelection((String) names.getSelectedValue());
					expression.requestFocusInWindow();
				}
			}
		});
		if (item.getScale() != null) expression.setText(item.getDisplayText());
		expression.setLineWrap(true);
	}

	/**
	 * A related entry is a port of an item or the item itself.
	 */
	private static DocItem itemOf(Object entry) {
		if (entry instanceof PortRef) entry = ((PortRef) entry).getNode();
		return (entry instanceof DocItem) ? (DocItem) entry : null;
	}

	private static String nameOf(Object entry) {
		DocItem d = itemOf(entry);
		return d == null ? null : d.getName();
	}

	public void show() {
		showDialog(item.getName() + " =");
	}

	public boolean showDialog(String title) {
		return run(null, title, null, null, null, null);
	}

	public boolean showDialog(JPanel extra, String title, Object[] options) {
		return run(null, title, extra, null, options, null);
	}

	public boolean showDialog(JPanel extra, String title, Object[] options, JPanel lower) {
		return run(null, title, extra, lower, options, null);
	}

	/**
	 * The listener hears the buttons of top and is bound to the pane and dialog, so it can close
	 * the dialog as if OK was chosen.
	 */
	public boolean show(JPanel top, String title, JPanel extra, JPanel lower, DialogListener listener) {
		return run(top, title, extra, lower, null, listener);
	}

	/**
	 * A disabled builder keeps the element's expression: the editor is greyed and nothing is
	 * applied on OK.
	 */
	public void setEnabled(boolean b) {
		enabled = b;
		expression.setEnabled(b);
		names.setEnabled(b);
	}

	private boolean run(JPanel top, String title, JPanel extra, JPanel lower, Object[] options,
			DialogListener listener) {
		Box content = Box.createVerticalBox();
		JPanel head = new JPanel(new BorderLayout());
		head.add(new JLabel(title, item.getIcon(), JLabel.LEFT), BorderLayout.WEST);
		content.add(head);
		if (top != null) content.add(top);
		if (item.getScale() != null) {
			JPanel editor = new JPanel(new BorderLayout(5, 0));
			editor.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			editor.add(new JScrollPane(expression), BorderLayout.CENTER);
			JScrollPane list = new JScrollPane(names);
			list.setPreferredSize(new Dimension(120, 80));
			list.setBorder(BorderFactory.createTitledBorder("Inputs"));
			editor.add(list, BorderLayout.EAST);
			content.add(editor);
		}
		if (extra != null) content.add(extra);
		if (lower != null) content.add(lower);

		JOptionPane pane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null, options);
		JDialog dialog = pane.createDialog(parent != null ? parent : item.getFrame(), item.getName());
		if (listener != null) {
			listen(top, listener);
			listener.bind(pane, dialog);
		}
		dialog.setVisible(true);
		dialog.dispose();

		Object value = pane.getValue();
		boolean ok = (options == null) ? Integer.valueOf(JOptionPane.OK_OPTION).equals(value)
				: (options.length > 0 && options[0].equals(value));
		if (ok && enabled && item.getScale() != null) apply(expression.getText().trim());
		return ok;
	}

	private void listen(Container panel, DialogListener listener) {
		if (panel == null) return;
		for (Component c : panel.getComponents()) {
			if (c instanceof JButton) ((AbstractButton) c).addActionListener(listener);
			else if (c instanceof AbstractButton) ((AbstractButton) c).addChangeListener(listener);
			else if (c instanceof Container) listen((Container) c, listener);
		}
	}

	/**
	 * An unchanged text is left alone. An empty text returns the element to the default layout.
	 */
	private void apply(String text) {
		if (text.equals(item.getDisplayText())) return;
		HashSet owners = new HashSet();
		for (Iterator i = related.iterator(); i.hasNext();) {
			DocItem d = itemOf(i.next());
			if (d instanceof ConsoleTarget && d != item && Pattern.compile(
					"(?<![\\w$.])" + Pattern.quote(d.getName()) + "(?![\\w$])").matcher(text).find())
				owners.add(d);
		}
		item.setLabel(text);
		if (text.length() == 0)
			item.attachAll(owners);
		else
			item.attachTo(new ExpressionLayout(text, item.getName()), owners);
	}
}
