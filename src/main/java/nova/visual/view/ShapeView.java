package nova.visual.view;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/**
 * The part of a shape shown on the dashboard (a plugin's display, a slider, a spinner). The mouse
 * listener drags it there and opens the shape's dialogs.
 */
public class ShapeView extends JPanel {

	protected final BaseShape shape;

	/** True when the user may change the size of the part. */
	protected final boolean resizable;

	public ShapeView(BaseShape shape) {
		this(shape, new ShapeMouseHandler(shape));
	}

	public ShapeView(BaseShape shape, MouseListener listener) {
		this(shape, listener, false);
	}

	public ShapeView(BaseShape shape, MouseListener listener, boolean resizable) {
		super();
		this.shape = shape;
		this.resizable = resizable;
		addMouseListener(listener);
		if (listener instanceof MouseMotionListener)
			addMouseMotionListener((MouseMotionListener) listener);
	}
}
