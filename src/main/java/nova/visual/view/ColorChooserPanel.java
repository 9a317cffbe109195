/*
 * Builds a row of radio buttons, one per series color, each sitting above a small swatch of its
 * color. A single ButtonGroup lets only one button be chosen at a time. getSelectedColor maps the
 * chosen button back to its color through the index the two arrays share.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import nova.visual.view.display.ChartDisplayPanel;

class ColorChooserPanel extends JPanel
{
	public final static Color[] COLORS = ChartDisplayPanel.SERIES_COLORS;
	/**
	 * buttons[i] belongs to COLORS[i]; getSelectedColor depends on this pairing by index.
	 */
	public JRadioButton[] buttons; 
	public ButtonGroup group = new ButtonGroup();

	public ColorChooserPanel()
	{
		super();
		
		setOpaque (false);
		
		JPanel subPanel = new JPanel();
		setLayout (new BorderLayout());
		subPanel.setLayout (new BoxLayout (subPanel, BoxLayout.X_AXIS));
		subPanel.setPreferredSize (new Dimension (130, 30));
		subPanel.setOpaque(false);
		buttons = new JRadioButton[COLORS.length];
        // Each item is a transparent holder with the radio button in its center and the color
        // swatch along its bottom edge.
        for (int i=0; i<COLORS.length; i++)
        {
        	//create each item in subPanel
        	JPanel panel = new JPanel();
            panel.setPreferredSize (new Dimension (10, 10));
            panel.setBackground (COLORS[i]);
            JPanel bfrPanel = new JPanel();
            bfrPanel.setLayout (new BorderLayout());
            bfrPanel.setPreferredSize( new Dimension (10, 10));
            bfrPanel.setOpaque(false);
            bfrPanel.add (panel, BorderLayout.SOUTH);
            JRadioButton rButton = new JRadioButton();
            group.add(rButton);
            buttons[i] = rButton;
            bfrPanel.add(rButton, BorderLayout.CENTER);
            subPanel.add (bfrPanel);
            // Spacers go only between items, so n colors get n-1 struts of 10 pixels.
            if (i < COLORS.length - 1)
            	subPanel.add (Box.createHorizontalStrut(10));
        }
        // The first color starts out chosen; an empty COLORS array would make this index throw.
        buttons[0].setSelected(true);
        add (subPanel, BorderLayout.WEST);
	}
	
	public Color getSelectedColor()
	{
		for (int i=0; i<COLORS.length; i++)
		{
			if (buttons[i].isSelected())
				return COLORS[i];
		}
		
		// Reached only when no button is selected, for example after the group's selection has
		// been cleared.
		return null;
	}
}
