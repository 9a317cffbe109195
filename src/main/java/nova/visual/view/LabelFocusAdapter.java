package nova.visual.view;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Catches focus events on html content.
 *
 */
class LabelFocusAdapter extends FocusAdapter
{
	/** The original label. */
	final LabelView view;

	/**
	 * Creates a new label focus adapter.
	 */
	LabelFocusAdapter(LabelView t)
	{
		view = t;
	}

	/**
	 * This method captures the current state of the html field.
	 * 
	 * @param ev the focus event
	 */
	@Override
	public void focusLost(FocusEvent ev)
	{
		// Losing focus commits the editor text, trimmed, to the label model.
		view.commitText(ev);
	}
}
