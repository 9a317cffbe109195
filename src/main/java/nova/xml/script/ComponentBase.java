package nova.xml.script;

import java.util.List;
import java.util.Vector;

/**
 * An element read from a model: an item on the model's sheet, or a display page of a table or
 * graph. Items are known by the name the editor gives them, and wires (connections) are kept on
 * both of their ends.
 */
abstract class ComponentBase {

    /**
     * Every code model of the project being read. ModelLoader.load empties it before each read.
     */
    static List codeModels = new Vector();

    /** Wires and arrows ending at this element. */
    List inConnections = new Vector();

    /** Wires and arrows starting at this element. */
    List outConnections = new Vector();

    final int id;
    final String base;
    final String seqNo;

    /**
     * For elements that are not sheet items (display pages).
     */
    ComponentBase() {
        this(0, null, null);
    }

    ComponentBase(int id, String base, String seqNo) {
        this.id = id;
        this.base = base;
        this.seqNo = seqNo;
    }

    /**
     * The kind of item, whose first tag takes part in the name.
     */
    ElementKind getKind() {
        return null;
    }

    /**
     * The item's name, the one DocItem.getName gives: a base equal to the type name, ignoring
     * case, always gets "_seq" (for example "Stock_0"); any other base gets it only for a non-zero
     * seq ("Rate_3", but "Rate" for 0).
     */
    String getName() {
        if (base == null) {
            return null;
        }
        int seq = seqNo == null ? 0 : Integer.parseInt(seqNo);
        String typeName = getKind() == null ? "" : getKind().tags[0];
        return base.equalsIgnoreCase(typeName) || seq != 0 ? base + "_" + seq : base;
    }

    /**
     * The name of the item's port at pin, or null for an item without ports.
     */
    String portName(int pin) {
        return null;
    }

    /**
     * The expression that reads the item (or its port at pin) in the model holding it, e.g.
     * "Pop" or "chip.Out".
     */
    String reference(int pin) {
        String port = portName(pin);
        return port == null ? getName() : getName() + "." + port;
    }

    /**
     * The equation a wire from source into this item's pin makes, or null when such a wire makes
     * none (an item whose own expression names its sources).
     */
    String feed(int pin, String source) {
        return null;
    }
}
