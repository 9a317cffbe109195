/*
 * Wraps a pin so that pins sort by ascending pin number; toString shows that number.
 */
package nova.visual;

import nova.visual.doc.PinBase;

class SortableNode implements Comparable {
    PinBase node;

    SortableNode(PinBase p) {
        node = p;
    }

    public int compareByPosition(SortableNode other) {
        // Negative, zero or positive as this pin number is below, equal to or above the other's.
        return node.getPinNo()-other.node.getPinNo();
    }

    public String toString() {
        return Integer.toString(node.getPinNo());
    }

    public int compareTo(Object o) {
        return compareByPosition((SortableNode)o);
    }
}
