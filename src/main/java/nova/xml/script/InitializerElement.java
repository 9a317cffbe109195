package nova.xml.script;

import java.util.Vector;

/**
 * An aggregate item (cell matrix, node network, agent vector, cell world, network world). Its
 * members come from a model, or from its initializer: a script expression giving a model's name,
 * or a function of the member's indices that gives one.
 */
abstract class InitializerElement extends ComponentBase {

    String initializer;

    InitializerElement(int id, String base, String seqNo) {
        super(id, base, seqNo);
    }

    void setInitializer(String initializer) {
        this.initializer = initializer;
    }

    /** Names of the input ports, in pin order. */
    abstract Vector inPorts();

    /** Names of the output ports, in pin order after the inputs. */
    abstract Vector outPorts();

    /**
     * The aggregate's schema (read by the SimGen maker of its kind), or null when a member model
     * is missing.
     */
    abstract String spec();

    @Override
    String portName(int pin) {
        Vector in = inPorts(), out = outPorts();
        if (pin >= 0 && pin < in.size()) {
            return (String) in.get(pin);
        }
        return pin >= in.size() && pin < in.size() + out.size() ? (String) out.get(pin - in.size()) : null;
    }

    /**
     * An input is fed by name; the aggregate itself makes the source read its holder's scope
     * ("Super.Super.").
     */
    @Override
    String feed(int pin, String source) {
        if (pin < 0 || pin >= inPorts().size()) {
            return null;
        }
        return getName() + "." + portName(pin) + " = " + source;
    }

    /**
     * The member entry of a schema: the initializer expression when one was set (the editor's
     * placeholder "__Bogus__" counts as none), else the model's schema name, else null.
     */
    static String member(String initializer, ModelElement model) {
        if (initializer != null && initializer.trim().length() > 0 && initializer.indexOf("__Bogus__") < 0) {
            return "(" + initializer + ")";
        }
        return model == null ? null : ModelElement.quote(model.getKey());
    }

    /**
     * Pin names of a model, or none without a model.
     */
    static Vector pins(ModelElement model, boolean inputs) {
        return model == null ? new Vector() : inputs ? model.inputNames() : model.outputNames();
    }
}
