package nova.info;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.view.util.HtmlPane;

/**
 * Info panel for a model.
 * 
 * <p>The info text is shown as HTML styled with info.css.
 * The "Edit" toggle switches to editing the raw body HTML,
 * and "View" switches back to the styled display.
 */
public class InfoDialog implements ActionListener {

	/**
	 * The first %s is the stylesheet URL and the second is the body HTML.
	 */
	private final String template = "<html><head><link rel='stylesheet' type='text/css' href='%s'></head><body>%s</body></html>";
	JButton extraButton1, extraButton2;
	private JToggleButton editToggle = new JToggleButton("Edit");
	
	private HtmlPane editor;
	
	private NVFrame parentFrame;
	private URL cssUrl;
	
	/**
	 * 
	 * @param parent Java frame for Nova GUI.
	 */
	public InfoDialog(NVFrame parent) {
		this.parentFrame = parent;
	}
	
	/**
	 * Main method to display the info dialog panel.
	 * @param model The model whose info is displayed and edited.
	 */
	public void show(Model model) {

		editor = new HtmlPane(5);
		editor.setContentType("text/html");
		editor.setEditable(false);
		
		// This must resolve, because the format call below dereferences it.
		cssUrl = getClass().getResource("resources/info.css");
		JScrollPane sPane = new JScrollPane(editor);
		sPane.setPreferredSize(new Dimension(800,600));
		sPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		String content = String.format(template, cssUrl.toString(), model.getInfo().trim());

		editor.setText(content);
		editor.setCaretPosition(0);
		
		JPanel comp = new JPanel();
		comp.setLayout(new BorderLayout());
		editToggle.addActionListener(this);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.add(editToggle);
		
		comp.add(sPane,BorderLayout.CENTER);
		comp.add(bottomPanel,BorderLayout.NORTH);
		
		int res = JOptionPane.showConfirmDialog(parentFrame,comp,"Information",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE
					);

		if (res != JOptionPane.OK_OPTION) 
			return;

		// In Edit mode the pane holds the raw body. In View mode it holds the full document, and
		// its body is extracted.
		String info = editor.getText().trim();
		model.commitEdits();

		if (editToggle.isSelected()) {
			model.setInfo(info);
		} else {
			model.setInfo(extractBody(info));
		}
	}

	/**
	 * Switches the editor between the styled HTML view and the raw body text.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(editToggle)) {
			// Read the text before setContentType, which installs a new document and drops the
			// current text.
			String text = editor.getText();
			if (editToggle.isSelected()) {
				editToggle.setText("View");
				editor.setContentType("text");
				editor.setEditable(true);
				editor.setText(extractBody(text));
			} else {
				editToggle.setText("Edit");
				editor.setContentType("text/html");
				editor.setEditable(false);
				// The raw body edited in Edit mode is wrapped in the template again.
				editor.setText(String.format(template, cssUrl.toString(), text));
			}
		}
	}

	/**
	 * Returns the trimmed content between the body tags.
	 * @param text 
	 */
	private String extractBody(String text) {
		// Expects both "<body>" and "</body>" to be present; 6 is the length of "<body>". Example:
		// "<html><body> hi </body></html>" gives "hi".
		return text.substring(text.indexOf("<body>")+6,text.lastIndexOf("</body>")).trim();
	}
	
	
}
