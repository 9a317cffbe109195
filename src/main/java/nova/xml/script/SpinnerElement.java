package nova.xml.script;

/**
 * A spinner, a control the run time reads through its widget. Its number is value times
 * exponent raised to evalue.
 */
class SpinnerElement extends ComponentBase {

    final Double lo, hi, value;
    final Integer dec;
    final double elo, ehi, evalue, exponent;
    final int edec;

    SpinnerElement(int id, String base, String seqNo, String x, String y, String w, String h,
            Double lo, Double hi, Double value, Integer dec, double elo, double ehi,
            double evalue, int edec, double exponent) {
        super(id, base, seqNo);
        this.lo = lo;
        this.hi = hi;
        this.value = value;
        this.dec = dec;
        this.elo = elo;
        this.ehi = ehi;
        this.evalue = evalue;
        this.edec = edec;
        this.exponent = exponent;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.SPINNER;
    }

    /**
     * The control entry of the schema, as ControlGen reads it.
     */
    String spec() {
        return "{specifies: \"SPINNER\", className: " + ModelElement.quote(getName())
                + ", value: " + ModelElement.number(value) + ", lo: " + ModelElement.number(lo)
                + ", hi: " + ModelElement.number(hi) + ", dec: " + dec
                + ", exponent: " + ModelElement.number(exponent) + ", elo: " + ModelElement.number(elo)
                + ", ehi: " + ModelElement.number(ehi) + ", edec: " + edec
                + ", evalue: " + ModelElement.number(evalue) + "}";
    }
}
