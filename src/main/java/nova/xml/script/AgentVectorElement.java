package nova.xml.script;

import java.util.Vector;

import nova.visual.doc.AgentVectorDocument;

/**
 * An agent vector: length agents, instances of a model, moving over a rows x cols space. Its
 * first input is the initial agent count and its first output the agent data.
 */
class AgentVectorElement extends InitializerElement {

    ModelElement model;
    final int rows, cols;
    /** The agent count, a script expression. */
    final String length;
    final boolean discrete;

    AgentVectorElement(int id, String base, String seqNo, String x, String y, String w, String h,
            int rows, int cols, String length, boolean discrete) {
        super(id, base, seqNo);
        this.rows = rows;
        this.cols = cols;
        this.length = length;
        this.discrete = discrete;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.AGENTVECTOR;
    }

    @Override
    Vector inPorts() {
        Vector ports = pins(model, true);
        ports.add(0, AgentVectorDocument.INIT_COUNT);
        return ports;
    }

    @Override
    Vector outPorts() {
        Vector ports = pins(model, false);
        ports.add(0, AgentVectorDocument.AGENT_DATA);
        return ports;
    }

    @Override
    String spec() {
        String agent = member(initializer, model);
        if (agent == null) {
            return null;
        }
        return "{specifies: \"AGENTVECTOR\"" + count(length) + ", dimension: {rows: " + rows
                + ", cols: " + cols + "}, motion: " + motion(discrete) + ", agent: " + agent + "}";
    }

    /**
     * The count entry, or nothing without a length.
     */
    static String count(String length) {
        return length == null || length.trim().length() == 0 ? "" : ", count: (" + length + ")";
    }

    static String motion(boolean discrete) {
        return discrete ? "\"discrete\"" : "\"continuous\"";
    }
}
