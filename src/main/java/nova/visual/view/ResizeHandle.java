package nova.visual.view;

import java.awt.Graphics;

import javax.swing.BorderFactory;

import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

/**
 * The resize handle panel.
 *
 */
public class ResizeHandle extends ViewPanel
{
	/** The view which owns this handle. */
	final LabelView view;

	/**
	 * Creates a new resize handle panel.
	 * 
	 * @param t
	 *            the parent view
	 */
	public ResizeHandle(LabelView t)
	{
		view = t;
		setBorder(BorderFactory.createRaisedBevelBorder());
	}

	/**
	 * Paints the outline of the resize area when the label is resizable.
	 * 
	 * @param g
	 *            the graphics context
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The handle outline is drawn only for a resizable label.
		if (view.getModel().isResizable())
		{
			// The polygon uses the view's local coordinates from getHandleShape.
			g.drawPolygon(view.getHandleShape());
		}
	}

	/**
	 * Gets the view which owns this handle.
	 */
	public BaseView getView()
	{
		return view;
	}

	/** {@inheritDoc} */
	@Override
	public CanvasItem getItem()
	{
		return getView();
	}
}
