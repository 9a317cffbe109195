package nova.xml.script;

import java.util.Iterator;
import java.util.List;

/**
 * A continuous stock, kept by the run time as a Stock that integrates its attached flows.
 */
class ContainerStock extends StockElement {

    ContainerStock(int id, String base, String seqNo, String x, String y, String w, String h,
            boolean noNeg, String history, String repeaterNormal, String exp) {
        super(id, base, seqNo, x, y, w, h, noNeg, history, repeaterNormal, exp);
    }

    /**
     * Attaches the flows: "births.output = Pop" makes births fill Pop, "deaths.input = Pop" makes
     * deaths drain it.
     */
    @Override
    void resolve(List dynamics) {
        for (Iterator i = inflows.iterator(); i.hasNext();) {
            dynamics.add(((FlowElement) i.next()).getName() + ".output = " + getName());
        }
        for (Iterator i = outflows.iterator(); i.hasNext();) {
            dynamics.add(((FlowElement) i.next()).getName() + ".input = " + getName());
        }
    }
}
