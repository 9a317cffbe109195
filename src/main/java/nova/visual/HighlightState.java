package nova.visual;

/**
 * How the canvas paints arrows and wires: OFF plain, ON selected style, HILITE highlighted style.
 */
public enum HighlightState {
	OFF, ON, HILITE
}
