/*
 * Exports the selected table on click: registers itself on the given button, gets a file name from
 * loadCsv and passes it to saveCsv, which ignores null.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class SaveButtonListener implements ActionListener {
	final TableView view;
	String workingDirectory;

	SaveButtonListener(TableView v, JButton b) {
		this.view = v;
		this.workingDirectory = System.getProperty("user.dir");
		b.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String text = this.view.loadCsv(this.view.tabbedPane.getSelectedIndex());
		this.view.saveCsv(text);

	}
}
