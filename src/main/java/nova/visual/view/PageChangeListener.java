/*
 * When the tab changes, syncs the owner's controls with the selected page's display. The south
 * panel follows that display's manual-colors setting, and the compare or normal button reflects
 * its kind. Compare is enabled only when the display holds at most one item.
 */
package nova.visual.view;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.GraphInfo;

class PageChangeListener implements ChangeListener
{
	final GraphView owner;
	
	PageChangeListener (GraphView own)
	{
		owner = own;
	}

	public void stateChanged (ChangeEvent e)
	{
		DisplayInfo info = owner.getModel().getDisplay (owner.tabs.getSelectedIndex());
		// Every display reached here must be a GraphInfo, or the cast throws.
		owner.setSouthPanelVisible (((GraphInfo) info).getManualColors());
		if (info.isCompDisplay())
			owner.compareButton.setSelected (true);
		else
			owner.normalButton.setSelected (true);
		owner.setCompareEnabled (owner.getModel().getDisplay(owner.tabs.getSelectedIndex()).size()<=1);
	}

}
