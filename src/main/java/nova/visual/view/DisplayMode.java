/*
 * Names two display modes; toString returns each mode's label instead of the constant's name.
 */
package nova.visual.view;

public enum DisplayMode
{
	AUTO ("Auto"),
	SELF ("Self");
	
	private String label;
	
	private DisplayMode (String label) { this.label = label; }
	
	public String toString() { return label; }
	
}
