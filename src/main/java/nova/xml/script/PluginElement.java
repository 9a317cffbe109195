package nova.xml.script;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.visual.doc.PluginBase;

/**
 * A plugin display. Its ports carry the plugin's labels, inputs first.
 */
class PluginElement extends ComponentBase {

    /** The plugin's saved properties, key to value. */
    Hashtable properties = new Hashtable();
    final int inputs, outputs;
    final String className;
    final boolean macro, unique;
    /** Pin labels, from the "Labels" property; null when it has none. */
    String[] labels;

    PluginElement(int id, String base, String seqNo, String x, String y, String w, String h,
            int inputs, int outputs, String className, boolean macro, boolean unique) {
        super(id, base, seqNo);
        this.inputs = inputs;
        this.outputs = outputs;
        this.className = className;
        this.macro = macro;
        this.unique = unique;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.PLUGIN;
    }

    /**
     * Reads the labels the plugin saved: comma-separated, trimmed, empty items dropped (as
     * PluginBase.loadLabels reads them).
     */
    void applyProperties() {
        String text = (String) properties.get(PluginBase.labelsKey);
        if (text == null) {
            return;
        }
        Vector items = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(text, ",");
        while (tokenizer.hasMoreTokens()) {
            String item = tokenizer.nextToken().trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        labels = (String[]) items.toArray(new String[0]);
    }

    /**
     * The label of the pin, or the pin number itself when there is none (as
     * PluginBase.getPinLabel gives it).
     */
    @Override
    String portName(int pin) {
        return labels != null && pin >= 0 && pin < labels.length ? labels[pin] : Integer.toString(pin);
    }

    /**
     * An input takes the name of the component wired to it: "Meter.level = Pop".
     */
    @Override
    String feed(int pin, String source) {
        if (pin < 0 || pin >= inputs) {
            return null;
        }
        return getName() + "." + portName(pin) + " = " + source;
    }

    /**
     * The plugin entry of the schema, as DisplayGen$VPluginMaker reads it.
     */
    String spec() {
        String[] pins = new String[inputs + outputs];
        for (int i = 0; i < pins.length; i++) {
            pins[i] = portName(i);
        }
        return "{specifies: \"VPLUGIN\", proxy: " + ModelElement.quote(getName())
                + ", vclass: " + ModelElement.quote(className) + ", inputs: " + inputs
                + ", outputs: " + outputs + ", labels: " + ModelElement.array(pins)
                + ", unique: " + unique + ", macro: " + macro + "}";
    }
}
