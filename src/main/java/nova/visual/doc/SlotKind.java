/*
 * Port groups that CellWorld.slotKind assigns to each flat port index.
 */
package nova.visual.doc;

public enum SlotKind {
	INCELL, INAGENT, OUTCELL, OUTAGENT, ASIZE, ASTATUS
}
