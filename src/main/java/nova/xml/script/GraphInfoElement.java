package nova.xml.script;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One page (plot) of a graph, listing its series.
 */
class GraphInfoElement extends ComponentBase {

    /** GraphDisplayElements, in series order. */
    List series = new Vector();
    /** A PlotType name, e.g. "TIMESERIES". */
    final String type;
    final Boolean connect;

    GraphInfoElement(String title, boolean comp, boolean collect, boolean repeaterNormal,
            String type, Double xlo, Double xhi, boolean xRange, Boolean connect, int rate) {
        super();
        this.type = type;
        this.connect = connect;
    }

    /**
     * The page's series, e.g. "[Pop, births]"; "[_]" when it has none (see DisplayInfoElement).
     */
    String row() {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = series.iterator(); i.hasNext();) {
            sb.append(((GraphDisplayElement) i.next()).reference());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(series.isEmpty() ? "_]" : "]").toString();
    }
}
