package nova.visual.doc;

/**
 * Enumerates the types of canvases a piece
 * of text may be attached to.
 */

public enum CanvasType {

	/**
	 * FLOW goes with schematic canvases and is also the load default.
	 */
	FLOW, ALT;

}
