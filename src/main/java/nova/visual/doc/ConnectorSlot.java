/*
 * Six named connector slot constants, with no fields or behaviour.
 */
package nova.visual.doc;

public enum ConnectorSlot {INNET,INAGENT,OUTNET,OUTAGENT,ASIZE,ASTATUS}
