package nova.visual.view;

/**
 * The two halves of a network world: its agents and its nodes.
 */
public enum SlotType {
	AGENT, NODE
}
