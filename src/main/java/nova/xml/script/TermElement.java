package nova.xml.script;

/**
 * A term, or a model's input or output pin (a term with a direction).
 */
class TermElement extends ComponentBase {

    final String exp;
    boolean property;
    boolean batched;
    /** Batch range, in model time units. */
    double batchBottom, batchTop, batchDelta;
    int batchOrder;
    int pinNo;
    /** InData or OutData for a pin, null for a plain term. */
    DataDirection direction;

    TermElement(int id, String base, String seqNo, String x, String y, String w, String h,
            String exp, boolean graphTerm) {
        super(id, base, seqNo);
        this.exp = exp;
    }

    @Override
    ElementKind getKind() {
        return direction == null ? ElementKind.TERM
                : direction == DataDirection.InData ? ElementKind.DINPUT : ElementKind.DOUTPUT;
    }

    /**
     * The values a batched term takes, one run each: bottom, bottom + delta, ... up to top. A
     * delta that is not positive gives bottom alone.
     */
    double[] batchValues() {
        int count = batchDelta > 0 ? (int) Math.floor((batchTop - batchBottom) / batchDelta + 1e-9) + 1 : 1;
        double[] values = new double[Math.max(count, 1)];
        for (int i = 0; i < values.length; i++) {
            values[i] = batchBottom + i * batchDelta;
        }
        return values;
    }
}
