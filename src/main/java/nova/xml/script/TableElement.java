package nova.xml.script;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A table. Each display page (DisplayInfoElement) is one column of the run-time table.
 */
class TableElement extends ComponentBase {

    List displays = new Vector();

    TableElement(int id, String base, String seqNo, String x, String y, String w, String h,
            String pagesize) {
        super(id, base, seqNo);
    }

    @Override
    ElementKind getKind() {
        return ElementKind.TABLE;
    }

    /**
     * The values shown, one list per column, in the form NSUtil.stringToArray reads: for example
     * "[[Pop, births], [rate]]".
     */
    String displayList() {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = displays.iterator(); i.hasNext();) {
            sb.append(((DisplayInfoElement) i.next()).row());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
