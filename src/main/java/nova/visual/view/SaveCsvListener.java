/*
 * Registers itself on the given button and, on each press, passes the string that loadCsvFile
 * returns for the selected tab to saveCsv.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class SaveCsvListener implements ActionListener
{
	final GraphView owner;

	public SaveCsvListener (GraphView owner, JButton butt) 
	{
		this.owner = owner;
		butt.addActionListener (this); 
	}

	public void actionPerformed (ActionEvent e)
	{
		String csvFile = owner.loadCsvFile (owner.tabs.getSelectedIndex());
		owner.saveCsv (csvFile);
	}

}
