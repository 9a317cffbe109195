/*
 * Applies the normal or compare choice to the selected tab, passing true only when the compare
 * button fired; nothing happens when no tab is selected.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionListener implements ActionListener
{
	final GraphView panel;
	SelectionListener (GraphView panel) { this.panel = panel; }


	public void actionPerformed (ActionEvent e)
	{
		Integer index = panel.getSelectedTab();
		if (index!=null)
			panel.getModel().setEnabledAndClear (index, e.getSource().equals(panel.compareButton));
	}
}
