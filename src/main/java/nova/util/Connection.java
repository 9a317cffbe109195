/*
 * Holds one wire from a pin of a source item to a pin of a target item, together with a
 * ConnectionPainter made from both items' views and pins. The pin setters rebuild that painter.
 * Equality needs both items and both pins to match. writeXml records the link by item ids rather
 * than by object.
 */
package nova.util;

import nova.visual.doc.DocItem;
import nova.visual.view.util.ConnectionPainter;
import nova.xml.XmlWriter;

/**
 * All pertinent stucture of a connection between 2 pins. Used by ConnectionSet.
 */
class Connection {
    public DocItem source, target;
    public int sourcePin, targetPin;
    public ConnectionPainter wire;

    public Connection(DocItem source, int sourcePin, DocItem target,
            int targetPin) {
        this.source = source;
        this.target = target;
        this.sourcePin = sourcePin;
        this.targetPin = targetPin;
        // The painter is given the pins only here, which is why each pin setter builds a new one.
        this.wire = new ConnectionPainter(source.getView(), target.getView(),
                sourcePin, targetPin);
    }

    public boolean equals(Object entry) {
        if (!(entry instanceof Connection))
            return false;
        Connection conn = (Connection) entry;
        // Links between the same two items on different pins are unequal yet share a hash code.
        return (source.equals(conn.source) && target.equals(conn.target)
                && (sourcePin == conn.sourcePin) && (targetPin == conn.targetPin));
    }

    /**
     * Built from the two items only: the pins change while the connection sits in a HashSet.
     */
    public int hashCode() {
        return source.hashCode() * 31 + target.hashCode();
    }

    public void setSourcePin(int pin) {
        this.sourcePin = pin;
        this.wire = new ConnectionPainter(source.getView(), target.getView(),
                sourcePin, targetPin);
    }

    public void setTargetPin(int pin) {
        this.targetPin = pin;
        this.wire = new ConnectionPainter(source.getView(), target.getView(),
                sourcePin, targetPin);
    }

    public String toString() {
        // For source pin 2 and target pin 0 this gives [2 => 0].
        return "[" + sourcePin + " => " + targetPin + "]";
    }

    public void writeXml(StringBuffer buff, int nest) {
        XmlWriter.writeElement(buff, nest, "connection", new String[] { "sourceId",
                Integer.toString(source.getId().intValue()), "sPin",
                Integer.toString(sourcePin), "targetId",
                Integer.toString(target.getId().intValue()), "tPin",
                Integer.toString(targetPin) });
    }
}
