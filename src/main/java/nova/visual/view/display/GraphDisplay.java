/*
 * Describes one plotted port: the node and pin referenced through PortRef plus a scaling mode, lo
 * and hi bounds, a display alias, a colour and a precision. Values are read at a given time
 * through an optional Labeled source, and the whole description is written out as a GraphDisplay
 * XML element. ChartDisplayPanel writes its axis bounds back into lo and hi for items in AUTO mode
 * when a run reaches the domain end.
 */
package nova.visual.view.display;

import java.awt.Color;

import nova.common.Labeled;
import nova.visual.doc.util.DocElement;
import nova.visual.util.DisplayItem;
import nova.visual.util.PortRef;
import nova.visual.view.DisplayMode;
import nova.xml.XmlWriter;

public class GraphDisplay extends PortRef implements DisplayItem {
    private double lo, hi;

    private DisplayMode mode;
    private Color color;
    private String alias;

    /**
     * Defaults to 2 unless the precision constructor or setPrecision changes it; written to XML
     * under precision.
     */
    private Integer precision = 2;

    private Labeled valueSource = null;

    public GraphDisplay(
        DocElement src, int groupId, String mode, double lo, double hi, String alias, Color color) {
        super(src, groupId);
        setModeName(mode);
        this.lo = lo;
        this.hi = hi;
        setAlias(alias);
        this.color = color;
    }

	/**
	 * The given precision replaces the default, even when it is null.
	 */
	public GraphDisplay(
        Labeled value, int groupId, String mode, double lo, double hi, String alias, Color color, Integer precision) {
        super(value, groupId);
        setModeName(mode);
        this.lo = lo;
        this.hi = hi;
        setAlias(alias);
        setPrecision(precision);
        this.color = color;
    }

    public GraphDisplay(
        Labeled value, String mode, double lo, double hi, String alias, Color color) {
        super(value, -1);
        setModeName(mode);
        this.lo = lo;
        this.hi = hi;
        setAlias(alias);
        this.color = color;
    }

    /**
     * Copies node and pin from an existing reference and takes the mode directly rather than by
     * name; precision keeps its default.
     */
    public GraphDisplay(PortRef port, double lo, double hi, String alias, DisplayMode mode, Color color) {
        super(port.getNode(), port.getPin());
        this.lo = lo;
        this.hi = hi;
        setAlias(alias);
        this.mode = mode;
        this.color = color;
    }

    @Override
    public void setValueSource(Labeled source) {
        this.valueSource = source;
    }

    /**
     * Reads the source at the given time for this item's index; with no source every time gives 0.
     */
    @Override
    public Object valueAt(double time) {
        if (valueSource != null) {
            return valueSource.getValue(time, index.intValue());
        }
        else
            return 0;
    }

    /**
     * Relies on PortRef's copyAsBase returning a GraphDisplay; clone, copyAsBase and asDisplay all
     * go through here.
     */
    public GraphDisplay copy() {
        return (GraphDisplay) super.copyAsBase();
    }

    public void setLo(double lo) {
        this.lo = lo;
    }

    public void setHi(double hi) {
        this.hi = hi;
    }

    public void setMode(DisplayMode mode) {
        this.mode = mode;
    }

    /**
     * Only the exact, case-sensitive name Self selects SELF; any other name, such as self, selects
     * AUTO. A null name throws.
     */
    public void setModeName(String mode) {
        if (mode.equals("Self"))
            this.mode = DisplayMode.SELF;
        else
            this.mode = DisplayMode.AUTO;
    }

    public Double getLo() {
        return lo;
    }

    public Double getHi() {
        return hi;
    }
    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public DisplayMode getMode() {
        return mode;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public void writeXml(StringBuffer sb, int indent) {
        // The colour is written as a signed RGB int and a missing super id as 0; scale holds the
        // mode's toString.
        XmlWriter.writeElement(sb, indent, "GraphDisplay", new String[] {"id",
        Integer.toString(
        element.getSuperId() == null ? 0 : element.getSuperId().intValue()),"index",
        Integer.toString(getPin().intValue()),"color",
        Integer.toString(color.getRGB()), "precision",
        Integer.toString(precision.intValue()), "scale",
        mode.toString(),"lo", Double.toString(lo),"hi",
        Double.toString(hi), "alias", this.alias});
    }

    @Override
    public Integer getPrecision() {
        return this.precision;
    }

    @Override
    public void setPrecision(Integer _prec) {
        this.precision = _prec;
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
}
