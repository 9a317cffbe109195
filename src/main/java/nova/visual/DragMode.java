package nova.visual;

import java.awt.Color;

/**
 * State of a schematic canvas drag; color is the colour of the preview line drawn in that state.
 */
public enum DragMode {
	IDLE(Color.black),
	ARROW_SOURCE(Color.blue),
	ARROW_TARGET(Color.blue),
	CONNECTING_FLOW(Color.red);

	public final Color color;

	DragMode(Color color) {
		this.color = color;
	}
}
