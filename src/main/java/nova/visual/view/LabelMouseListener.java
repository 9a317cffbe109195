package nova.visual.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Passes mouse presses and releases on the label's text pane to the label view, in the
 * coordinates of the view's panel, so a click on the text selects the label or opens its
 * properties like a click on its frame.
 */
class LabelMouseListener extends MouseAdapter
{
	/** The original label. */
	final LabelView view;

	LabelMouseListener(LabelView t)
	{
		view = t;
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
		view.onMousePressed(SwingUtilities.convertMouseEvent(ev.getComponent(), ev, view.getPanel()));
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
		view.onMouseReleased(SwingUtilities.convertMouseEvent(ev.getComponent(), ev, view.getPanel()));
	}
}
