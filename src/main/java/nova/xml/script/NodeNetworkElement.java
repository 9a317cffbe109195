package nova.xml.script;

import java.util.Vector;

/**
 * A node network: count instances of a model, linked by the connector (a script expression
 * giving a weight matrix or a function of two node ids).
 */
class NodeNetworkElement extends InitializerElement {

    ModelElement model;
    final int count;
    final String connector;

    NodeNetworkElement(int id, String base, String seqNo, String x, String y, String w, String h,
            int count, String connector) {
        super(id, base, seqNo);
        this.count = count;
        this.connector = connector;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.NODENETWORK;
    }

    @Override
    Vector inPorts() {
        return pins(model, true);
    }

    @Override
    Vector outPorts() {
        return pins(model, false);
    }

    @Override
    String spec() {
        String node = member(initializer, model);
        if (node == null) {
            return null;
        }
        return "{specifies: \"NODENETWORK\", count: " + count + connector(connector) + ", node: " + node + "}";
    }

    /**
     * The connector entry, or nothing without a connector.
     */
    static String connector(String connector) {
        return connector == null || connector.trim().length() == 0 ? "" : ", connector: (" + connector + ")";
    }
}
