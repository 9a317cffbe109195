/*
 * Passes presses, releases and clicks unchanged to the canvas's matching handlers. Enter and exit
 * events go to the adapter's empty methods.
 */
package nova.visual;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Hands the schematic canvas's own mouse events to its handlers.
 */
public class CanvasMouseListener extends MouseAdapter {

	/**
	 * Set once in the constructor, so each listener serves one canvas.
	 */
	private final SchematicCanvas canvas;

	public CanvasMouseListener(SchematicCanvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		canvas.onMousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		canvas.onMouseReleased(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		canvas.onMouseClicked(e);
	}
}
