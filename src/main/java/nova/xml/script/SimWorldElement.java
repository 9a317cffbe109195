package nova.xml.script;

import java.util.Vector;

import nova.visual.doc.AgentVectorDocument;

/**
 * A cell world: a cell matrix of cellModel with length agents of agentModel moving over it. Ports:
 * the initial agent count, agent inputs, cell inputs; then the agent data, agent outputs, cell
 * outputs.
 */
class SimWorldElement extends InitializerElement {

    ModelElement agentModel, cellModel;
    String agentInitializer;
    final int rows, cols;
    /** The agent count, a script expression. */
    final String length;
    final boolean hex, discrete;

    SimWorldElement(int id, String base, String seqNo, String x, String y, String w, String h,
            int rows, int cols, String length, boolean hex, boolean discrete) {
        super(id, base, seqNo);
        this.rows = rows;
        this.cols = cols;
        this.length = length;
        this.hex = hex;
        this.discrete = discrete;
    }

    void setAgentInitializer(String agentInitializer) {
        this.agentInitializer = agentInitializer;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.SIMWORLD;
    }

    @Override
    Vector inPorts() {
        Vector ports = pins(agentModel, true);
        ports.add(0, AgentVectorDocument.INIT_COUNT);
        ports.addAll(pins(cellModel, true));
        return ports;
    }

    @Override
    Vector outPorts() {
        Vector ports = pins(agentModel, false);
        ports.add(0, AgentVectorDocument.AGENT_DATA);
        ports.addAll(pins(cellModel, false));
        return ports;
    }

    @Override
    String spec() {
        String cell = member(initializer, cellModel), agent = member(agentInitializer, agentModel);
        if (cell == null || agent == null) {
            return null;
        }
        return "{specifies: \"SIMWORLD\"" + AgentVectorElement.count(length) + ", dimension: {rows: " + rows
                + ", cols: " + cols + "}, layout: " + (hex ? "\"hexagonal\"" : "\"rectangular\"")
                + ", motion: " + AgentVectorElement.motion(discrete) + ", cell: " + cell
                + ", agent: " + agent + "}";
    }
}
