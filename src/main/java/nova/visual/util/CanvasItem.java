package nova.visual.util;

import java.awt.Point;

import nova.visual.ViewCanvas;
import nova.visual.doc.DocItem;

/**
 * Something placed on a canvas that the canvas selects, drags and removes: a view, an arrow or a
 * flow handle.
 */
public interface CanvasItem {

	/** The document shown, or null for an item without one. */
	public DocItem getModel();

	/** The settled position, from where the current drag started. */
	public Point getOrigin();

	/** Moves the item and settles it there. */
	public void setPosition(Point p);

	public void setDragAnchor(Point p);

	public Point getDragAnchor();

	public void setSelected(boolean selected);

	public int getX();

	public int getY();

	/** Moves the item during a drag. */
	public void moveTo(int x, int y);

	public void setCanvas(ViewCanvas canvas);

	/** Puts the item back on its canvas. */
	public void reattach();

	public int getLeft();

	public int getTop();

	public int getRight();

	public int getBottom();

	/** Adds the item to the canvas or takes it off. */
	public void setAttached(boolean attached, ViewCanvas canvas);
}
