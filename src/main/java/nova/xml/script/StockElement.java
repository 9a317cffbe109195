package nova.xml.script;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A stock. A StockElement of its own is a discrete stock, which the run time keeps as a Sequence;
 * a continuous stock is a ContainerStock.
 */
class StockElement extends ComponentBase {

    /** Flows that fill this stock. */
    List inflows = new Vector();

    /** Flows that drain this stock. */
    List outflows = new Vector();

    final boolean noNeg;
    final String history;
    final String exp;

    StockElement(int id, String base, String seqNo, String x, String y, String w, String h,
            boolean noNeg, String history, String repeaterNormal, String exp) {
        super(id, base, seqNo);
        this.noNeg = noNeg;
        this.history = history;
        this.exp = exp;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.STOCK;
    }

    /**
     * A discrete stock takes as next value its value plus its inflows minus its outflows, so
     * "Pop" with inflow "births" and outflow "deaths" gives "Pop.next = Pop + births - deaths", and
     * a stock without flows keeps its value.
     */
    void resolve(List dynamics) {
        StringBuffer next = new StringBuffer(getName());
        for (Iterator i = inflows.iterator(); i.hasNext();) {
            next.append(" + ").append(((FlowElement) i.next()).getName());
        }
        for (Iterator i = outflows.iterator(); i.hasNext();) {
            next.append(" - ").append(((FlowElement) i.next()).getName());
        }
        dynamics.add(getName() + ".next = " + next);
    }
}
