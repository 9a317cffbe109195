/*
 * Shows a modal dialog with two single-selection lists, primop names and property names, both read
 * from Primops once when the class loads. The constructor stays inside showDialog until the dialog
 * closes, and meanwhile each settled selection in either list sends the chosen name to
 * HelpLinks.openPrimopHelp.
 */
package nova.help;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nova.script.Primops;

/**
 * Displays the names of the current primops and properties.
 * 
 * <p>Selecting an item opens its help page.
 */
public class PrimopsDialog implements ListSelectionListener {

	private static final String[] primopNames = Primops.getNames();
	private static final String[] propNames = Primops.getPropNames();
	private JFrame parentFrame;
	
	public PrimopsDialog(JFrame parentFrame) {
		// Set before showDialog, because selection events arrive while the dialog is open and use
		// this frame to centre help windows.
		this.parentFrame = parentFrame;
		showDialog(parentFrame);
	}

	private void showDialog(JFrame parentFrame) {

		JList primopList = new JList(primopNames);
		primopList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JList propList = new JList(propNames);
		propList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		primopList.addListSelectionListener(this);
		propList.addListSelectionListener(this);
		
		Box b = Box.createVerticalBox();
		b.add(new JLabel("Click on any item for a description"));
		b.add(Box.createVerticalStrut(5));
		b.add(new JScrollPane(primopList));
		b.add(Box.createVerticalStrut(10));		
		b.add(new JScrollPane(propList));
		
		JOptionPane.showMessageDialog(parentFrame, b, "Primops/Properties", JOptionPane.PLAIN_MESSAGE);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips interim events of a click or drag, so help opens once per settled selection.
		if (e.getValueIsAdjusting()) return;
		
		JList source = (JList) e.getSource();
		// A cleared selection gives null, which openPrimopHelp ignores.
		String selected = (String) source.getSelectedValue();
		HelpLinks.openPrimopHelp(selected, parentFrame);
	}
}
