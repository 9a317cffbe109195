package nova.visual.view;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Handles key press events for labels.
 * 
 */
class LabelKeyAdapter extends KeyAdapter
{
	/** The original label view. */
	final LabelView view;

	/**
	 * Creates a new key adapter.
	 * 
	 * @param t
	 *            the label view
	 */
	LabelKeyAdapter(LabelView t)
	{
		view = t;
	}

	/**
	 * Invokes the key press handler.
	 */
	@Override
	public void keyPressed(KeyEvent ev)
	{
		// Forwards every key press; LabelView.onKeyPressed currently ignores all keys.
		view.onKeyPressed(ev);
	}
}
