package nova.visual.view;

/**
 * The side of a block a pin sits on: inputs (INNIE) on the left, outputs (OUTIE) on the right.
 */
public enum PinSide {
	INNIE, OUTIE
}
