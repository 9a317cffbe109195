/*
 * On any click on its panel, asks the owner to choose a background for that panel.
 */
package nova.visual.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

class PanelClickListener extends MouseAdapter
{
	JPanel panel;
	final GraphView owner;

	public PanelClickListener (GraphView own, JPanel p) 
	{
		super();
		owner = own;
		panel = p; 
	}

	public void mouseClicked (MouseEvent e)
	{
		owner.chooseBackground (panel);
	}
}
