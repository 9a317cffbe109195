package nova.xml.script;

import java.util.Vector;

import nova.visual.doc.AgentVectorDocument;

/**
 * A network world: a node network of nodes instances of nodeModel, linked by the connector, with
 * agents instances of agentModel moving between the nodes. Ports: the initial agent count, agent
 * inputs, node inputs; then the agent data, agent outputs, node outputs.
 */
class NetWorldElement extends InitializerElement {

    ModelElement agentModel, nodeModel;
    String agentInitializer;
    final int nodes, agents;
    final String connector;

    NetWorldElement(int id, String base, String seqNo, String x, String y, String w, String h,
            int nodes, int agents, String connector) {
        super(id, base, seqNo);
        this.nodes = nodes;
        this.agents = agents;
        this.connector = connector;
    }

    void setAgentInitializer(String agentInitializer) {
        this.agentInitializer = agentInitializer;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.NETWORLD;
    }

    @Override
    Vector inPorts() {
        Vector ports = pins(agentModel, true);
        ports.add(0, AgentVectorDocument.INIT_COUNT);
        ports.addAll(pins(nodeModel, true));
        return ports;
    }

    @Override
    Vector outPorts() {
        Vector ports = pins(agentModel, false);
        ports.add(0, AgentVectorDocument.AGENT_DATA);
        ports.addAll(pins(nodeModel, false));
        return ports;
    }

    @Override
    String spec() {
        String node = member(initializer, nodeModel), agent = member(agentInitializer, agentModel);
        if (node == null || agent == null) {
            return null;
        }
        return "{specifies: \"NETWORLD\", nodes: " + nodes + ", count: " + agents
                + NodeNetworkElement.connector(connector) + ", node: " + node + ", agent: " + agent + "}";
    }
}
