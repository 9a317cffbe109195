package nova.visual.view.display;

import nova.common.Labeled;
import nova.visual.doc.util.DocElement;
import nova.visual.util.DisplayItem;
import nova.visual.util.PortRef;
import nova.xml.XmlWriter;

/**
 * One column of a table page: the port shown, its title (alias) and the number of decimals.
 */
public class TableCell extends PortRef implements DisplayItem {

    private String alias;

    private Integer precision;

    private Labeled valueSource = null;

    /**
     * Set when the value comes from an element inside another model: the id of the block of that
     * model here, written in place of the element's own id.
     */
    private Integer containerId = null;

    public TableCell(DocElement src, int index, String alias, Integer precision) {
        super(src, Integer.valueOf(index));
        this.alias = alias;
        this.precision = precision;
    }

    /**
     * A column that reads its values from the holder.
     */
    public TableCell(Labeled holder, int index, String alias, Integer precision) {
        super(holder, index);
        this.valueSource = holder;
        this.alias = alias;
        this.precision = precision;
    }

    /**
     * A new column for the port, without a title.
     */
    public TableCell(PortRef port, Integer precision) {
        super(port.getNode(), port.getPin());
        this.alias = "";
        this.precision = precision;
    }

    public void setContainerId(Integer id) {
        this.containerId = id;
    }

    @Override
    public void setValueSource(Labeled source) {
        this.valueSource = source;
    }

    /**
     * Without a value source this returns a boxed Integer 0, as a graph item does.
     */
    @Override
    public Object valueAt(double time) {
        if (valueSource != null)
            return valueSource.getValue(time, index.intValue());
        return 0;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Integer getPrecision() {
        return precision;
    }

    @Override
    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public TableCell copy() {
        return (TableCell) super.copyAsBase();
    }

    @Override
    public PortRef copyAsBase() {
        return copy();
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public DisplayItem asDisplay() {
        return copy();
    }

    /**
     * Writes the column as a TableDisplay element, read back by the project loader.
     */
    @Override
    public void writeXml(StringBuffer sb, int indent) {
        Integer id = (containerId != null) ? containerId
                : (element == null || element.getSuperId() == null) ? Integer.valueOf(0) : element.getSuperId();
        XmlWriter.writeElement(sb, indent, "TableDisplay", new String[] {"id", id.toString(),
            "index", getPin().toString(), "alias", alias,
            "precision", (precision == null) ? null : precision.toString()});
    }
}
