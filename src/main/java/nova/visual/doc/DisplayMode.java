/*
 * Lists the three display modes a plugin block can report through getDisplayMode.
 */
package nova.visual.doc;

public enum DisplayMode {
	STATEFUL,
	CONVERTER,
	DISPLAY;
}
