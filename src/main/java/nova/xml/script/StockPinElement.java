package nova.xml.script;

/**
 * A stock marked as a local variable, kept by the run time as a Variable. It takes no flows.
 */
class StockPinElement extends ComponentBase {

    final String exp;

    StockPinElement(int id, String base, String seqNo, String x, String y, String w, String h,
            String exp) {
        super(id, base, seqNo);
        this.exp = exp;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.STOCK;
    }
}
