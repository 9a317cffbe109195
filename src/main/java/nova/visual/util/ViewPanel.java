package nova.visual.util;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * The panel that draws a canvas item. The canvas finds the item of a panel through getItem().
 */
public abstract class ViewPanel extends JPanel {

	/** True for panels whose size the user may change. */
	protected boolean resizable = false;

	public ViewPanel() {
		super();
		setOpaque(false);
	}

	public ViewPanel(boolean resizable) {
		this();
		this.resizable = resizable;
	}

	/**
	 * The item this panel draws.
	 */
	public abstract CanvasItem getItem();

	/**
	 * A model name dropped on the panel at the point. Panels that bind a dropped model override
	 * this; the others ignore the drop.
	 */
	public void placeNamed(String name, Point loc) {
		// this panel takes no model drops
	}

	/**
	 * The input pin the panel's hover last found under the pointer; 0 (the first) for a panel
	 * without pins or a pointer on none.
	 */
	public int hoveredInput() {
		return 0;
	}
}
