package nova.xml.script;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One page (column) of a table, listing the values it shows.
 */
class DisplayInfoElement extends ComponentBase {

    /** TableDisplayElements, in column order. */
    List items = new Vector();

    DisplayInfoElement(String title, boolean comp, boolean collect, boolean repeaterNormal,
            int rate) {
        super();
    }

    /**
     * The column's values, e.g. "[Pop, births]". An empty column is written "[_]" (a name that
     * finds no component).
     */
    String row() {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = items.iterator(); i.hasNext();) {
            sb.append(((TableDisplayElement) i.next()).reference());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(items.isEmpty() ? "_]" : "]").toString();
    }
}
