package nova.xml.script;

/**
 * A slider, a control the run time reads through its widget.
 */
class SliderElement extends ComponentBase {

    final Double lo, hi, value;
    final Integer dec;

    SliderElement(int id, String base, String seqNo, String x, String y, String w, String h,
            Double lo, Double hi, Double value, Integer dec) {
        super(id, base, seqNo);
        this.lo = lo;
        this.hi = hi;
        this.value = value;
        this.dec = dec;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.SLIDER;
    }

    /**
     * The control entry of the schema, as ControlGen reads it.
     */
    String spec() {
        return "{specifies: \"SLIDER\", className: " + ModelElement.quote(getName())
                + ", lo: " + ModelElement.number(lo) + ", hi: " + ModelElement.number(hi)
                + ", value: " + ModelElement.number(value) + ", dec: " + dec + "}";
    }
}
