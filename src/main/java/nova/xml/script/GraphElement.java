package nova.xml.script;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A graph. Each display page (GraphInfoElement) is one plot of the run-time graph.
 */
class GraphElement extends ComponentBase {

    List displays = new Vector();

    GraphElement(int id, String base, String seqNo, String x, String y, String w, String h,
            String pagesize) {
        super(id, base, seqNo);
    }

    @Override
    ElementKind getKind() {
        return ElementKind.GRAPH;
    }

    /**
     * The series plotted, one list per page, e.g. "[[Pop, births], [rate]]".
     */
    String displayList() {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = displays.iterator(); i.hasNext();) {
            sb.append(((GraphInfoElement) i.next()).row());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }

    /**
     * The plot type of each page, e.g. "[TIMESERIES, SCATTER]".
     */
    String typeNames() {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = displays.iterator(); i.hasNext();) {
            GraphInfoElement page = (GraphInfoElement) i.next();
            sb.append(page.type == null ? "TIMESERIES" : page.type);
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }

    /**
     * Whether each page joins its points (read for scatter plots), e.g. "[false, true]".
     */
    String flagValues() {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = displays.iterator(); i.hasNext();) {
            GraphInfoElement page = (GraphInfoElement) i.next();
            sb.append(page.connect != null && page.connect.booleanValue());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
