/*
 * Paints the pushed or the plain pin icon at the top-left, depending on whether the owner's model
 * is pinned.
 */
package nova.visual.view;

import java.awt.Graphics;

import javax.swing.JPanel;

class ImagePanel extends JPanel
{		
	final GraphView owner;

	ImagePanel (GraphView own)
	{
		super();
		owner = own;
	}
	
	public void paintComponent (Graphics g)
	{
		if (owner.getModel().isPinned())
			g.drawImage (GraphView.pinPushedIcon.getImage(), 0, 0, null);
		else
			g.drawImage (GraphView.pinIcon.getImage(), 0, 0, null);
	}
}
