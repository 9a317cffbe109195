/*
 * Picks the agent or cell section that a properties dialog edits.
 */
package nova.visual.view;

public enum ArrayPart {
	AGENT, 
	CELL,
}
