/*
 * Makes two text fields read-only while a combo box shows "Auto" and editable for any other
 * choice, reacting to each action from that combo box.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

class AutoModeListener implements ActionListener
{
	JTextField firstField;
	JTextField secondField;
	
	final GraphView owner;
	
	public AutoModeListener (GraphView own, JTextField first, JTextField second) 
	{
		owner = own;
		firstField = first;
		secondField = second; 
	}
	
	public void actionPerformed (ActionEvent e)
	{
		// The event source must be a JComboBox holding String items, or the casts throw.
		String selection = (String) ((JComboBox) e.getSource()).getSelectedItem();
		if ("Auto".equals(selection))
		{
			firstField.setEditable (false);
			secondField.setEditable(false);
		}
		else
		{
			firstField.setEditable (true);
			secondField.setEditable (true);
		}
	}	
}
