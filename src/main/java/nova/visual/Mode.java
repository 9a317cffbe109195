package nova.visual;

/**
 * Editor mode of the main frame: NORMAL selects and moves, INSERT places the chosen block type
 * on each click, ARROW draws information links.
 */
public enum Mode {
	NORMAL, INSERT, ARROW
}
