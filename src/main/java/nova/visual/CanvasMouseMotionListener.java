package nova.visual;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Hands the schematic canvas's own mouse motion to its handlers.
 */
public class CanvasMouseMotionListener extends MouseMotionAdapter {

	private final SchematicCanvas canvas;

	public CanvasMouseMotionListener(SchematicCanvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		canvas.onMouseDragged(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		canvas.onMouseMoved(e);
	}
}
