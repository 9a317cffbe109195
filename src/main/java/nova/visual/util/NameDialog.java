package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nova.visual.doc.CodeChipBlock;

/**
 * Program code editor of a code chip: the function body over the chip's arguments, with the
 * cacheable and post-update flags. The code is shared by every chip of the same code model.
 */
public class NameDialog {

	private final CodeChipBlock block;

	public NameDialog(CodeChipBlock block) {
		this.block = block;
	}

	/**
	 * Returns true when the dialog was accepted and the code written to the model.
	 */
	public boolean showDialog(String title) {
		JTextArea body = new JTextArea(block.getBody() == null ? "" : block.getBody(), 15, 50);
		body.setFont(new Font("Monospaced", Font.PLAIN, 12));
		body.setTabSize(4);
		JScrollPane scroll = new JScrollPane(body);
		scroll.setPreferredSize(new Dimension(500, 300));

		JCheckBox cacheable = new JCheckBox("Cacheable", block.isCacheable());
		JCheckBox postProc = new JCheckBox("PostUpdate", block.isPostProc());
		JPanel flags = new JPanel();
		flags.add(cacheable);
		flags.add(postProc);

		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.add(new JLabel(title), BorderLayout.NORTH);
		panel.add(scroll, BorderLayout.CENTER);
		panel.add(flags, BorderLayout.SOUTH);

		if (JOptionPane.showConfirmDialog(null, panel, "Program Code", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return false;
		block.getFrame().getConsole().stopSim();
		block.setBody(body.getText());
		block.setCacheable(cacheable.isSelected());
		block.setPostProc(postProc.isSelected());
		return true;
	}
}
