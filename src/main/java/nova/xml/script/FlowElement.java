package nova.xml.script;

/**
 * A flow from its source (the stock it drains) to its target (the stock it fills). An end left
 * null is a cloud.
 */
class FlowElement extends ComponentBase {

    ComponentBase source, target;
    final boolean biflow;
    final String exp;

    FlowElement(int id, String base, String seqNo, String x, String y, String w, String h,
            boolean biflow, String exp) {
        super(id, base, seqNo);
        this.biflow = biflow;
        this.exp = exp;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.FLOW;
    }
}
