package nova.visual.doc.display;

import java.awt.Color;
import java.io.Serializable;

import nova.visual.doc.DisplayBlock;
import nova.visual.doc.PlotType;
import nova.visual.util.DisplayItem;
import nova.visual.view.DisplayMode;
import nova.visual.view.display.GraphDisplay;
import nova.xml.XmlWriter;

/**
 * Display info for a graph.
 */
@SuppressWarnings("serial")
public class GraphInfo extends DisplayInfo implements Serializable, Cloneable {
    
    // ********** FIELDS **********

	private PlotType graphType = PlotType.TIMESERIES;
    private Boolean connect = false;
    private Boolean xRange = true;
    private Boolean manualColors = false;
    
    /**
     * Default x-axis range is 0 to 12.
     */
    private Double xlo = 0.0, xhi = 12.0;
    private int dotSize = 1; // Size of a graph point
    private String xUnit = null;
    private String yUnit = null;
    private int pointCount; // number of datapoints currently plotted on graph

    // ********** CONSTRUCTORS **********
    
    /**
     * Creates new graph info given identifying info.
     */
    public GraphInfo(String title, DisplayBlock source, boolean compDisplay) {
	super(title, 1, source, compDisplay);
    }

    /**
     * gt must match a PlotType constant name exactly, or valueOf throws IllegalArgumentException.
     * A null xr, mc or conn reads as false. rate is set here because this(...) fixes it at 1.
     */
    public GraphInfo(String title, String gt, double xl, double xh, String xr, String xu, String yu, String mc, String conn, DisplayBlock s, int r, int ds, boolean cD) {
	this(title, s, cD);
	graphType = PlotType.valueOf(gt);
	xlo = xl;
	xhi = xh;
	xRange = (xr==null) ? false : Boolean.parseBoolean(xr); // some elements don't have the attribute
	xUnit = xu;
	yUnit = yu;
	manualColors = (mc==null) ? false : Boolean.parseBoolean(mc); // some elements don't have the attribute
	connect = Boolean.parseBoolean(conn);
	rate = r;
	dotSize = ds;
    }

    // ********** ACCESSOR **********

    public int getItemCount() {
    	// Component displays always report 50, whatever the items list holds.
    	return isCompDisplay() ? 50 : items.size();
    }
    
    public DisplayItem getItem(int index) {
    	// for scatter plots, every 2 plots alternate between the first two items
    	if(isCompDisplay()) {
    		// Scatter indexes 0,1,2,3 map to items 0,1,0,1, so at least two items are needed.
    		// Other types always use item 0.
    		index = graphType == PlotType.SCATTER ? index % 2 : 0;
    	}
    	return (index < items.size()) ? items.elementAt(index) : null;
    }
    
    /**
     * Does not clear the inherited samples and does nothing for non-component displays. Scatter
     * doubles the count: idx 10 sets 20 points.
     */
    public void clearSamples(int idx) {
    	if(!isCompDisplay()) { return; }
    	
    	// if scatterplot, double the number of points
    	setPointCount(graphType == PlotType.SCATTER ? 2*idx : idx);
    }
    
    public PlotType getGraphType() { return graphType; }
    public void setGraphType(PlotType type) { graphType = type; }
    
    public void setConnect(boolean conn) { connect = conn; }
    public boolean isConnect() { return connect; }
    
    public int getDotSize() { return dotSize; }
    public void setDotSize(int ds) { dotSize = ds; }
    
    public Double getXValue(int i) {
	// The bound check uses items.size(), but getItem may remap the index. Items must be
	// GraphDisplay instances, or the cast throws.
	return (i >= items.size()) ? null : ((GraphDisplay)getItem(i)).getLo();
    }

    public Double getYValue(int i) {
	return (i >= items.size()) ? null : ((GraphDisplay)getItem(i)).getHi();
    }

    public DisplayMode getPointStyle(int i) {
	return (i >= items.size()) ? null : ((GraphDisplay)getItem(i)).getMode();
    }

    public Color getPointColor(int i) {
	return (i >= items.size()) ? null : ((GraphDisplay)getItem(i)).getColor();
    }
    
    public Double getXlo() { return xlo; }
    public void setXlo(Double xl) { xlo = xl; }
    public Double getXhi() { return xhi; } 
    public void setXhi(Double xh) { xhi = xh; }
    
    public void setXRange(Boolean xR) { xRange = xR; }
    public Boolean isXRange() { return xRange; }
    
    public int getRate() { return rate; }
    public void setRate(int r) { rate = r; }
    
    /**
     * Sets count of data points being plotted.
     */
    public void setPointCount(int count) { pointCount = count; }
    
    /**
     * Returns count of data points being plotted.
     */
    public int getPointCount() { return pointCount; }   
    
    /**
     * Returns xUnit label
     */
    public String getXUnit() { return this.xUnit; }
    
    /**
     * Sets xUnit label
     */
    public void setXUnit(String xUnit) { this.xUnit = xUnit; }
    
    /**
     * Returns yUnit label.
     */
    public String getYUnit() { return this.yUnit; }
    
    /**
     * Sets the yUnit label to the given string.
     */
    public void setYUnit(String yUnit) { this.yUnit = yUnit; }
    
    /**
     * Returns value of manualColors flag (i.e. a boolean flag to use
     * manually assigned colors for multi-plot graphs)
     */
    public Boolean getManualColors() { return this.manualColors; }
    
    /**
     * Sets the manualColors flag to the given boolean value.
     */
    public void setManualColors(Boolean mc) { this.manualColors = mc; }
    

    // ********** OUTPUT METHODS **********

    public void writeXml(StringBuffer b, int ind) {
	// TIMESERIES and BAR omit connect and dotsize, so a reader must supply defaults for them.
	// Other types write both.
	if (graphType.equals(PlotType.TIMESERIES) || graphType.equals(PlotType.BAR)) { // connect and dotsize not written in these modes
	    XmlWriter.openTag(b, ind, "GraphInfo", 
	            "title", title, 
	            "type", graphType.toString(), 
	            "xlo", Double.toString(xlo), 
	            "xhi", Double.toString(xhi), 
	            "xRange", Boolean.toString(xRange),
	            "manualColors", Boolean.toString(manualColors),
	            "rate", Integer.toString(rate));
	} else {
	XmlWriter.openTag(b, ind, "GraphInfo", 
	        "title", title, 
	        "type", graphType.toString(), 
	        "connect", connect.toString(), 
	        "dotsize", Integer.toString(dotSize), 
	        "xlo", Double.toString(xlo), 
	        "xhi", Double.toString(xhi), 
	        "xRange", Boolean.toString(xRange),
	        "manualColors", Boolean.toString(manualColors),
	        "rate", Integer.toString(rate));
	}
        // Units are written only when non-empty, so null and "" read back the same as an absent
        // attribute.
        if( xUnit != null && xUnit.length() > 0 ) { XmlWriter.writeAttributes(b, new String[]{"xunit", xUnit}); }
        if( yUnit != null && yUnit.length() > 0 ) { XmlWriter.writeAttributes(b, new String[]{"yunit", yUnit}); }
	    if(isCompDisplay()) { XmlWriter.writeAttributes(b, new String[]{"compDisplay", Boolean.toString(isCompDisplay())}); }
	    XmlWriter.closeStartTag(b);
        for (DisplayItem w: items) { w.writeXml(b, ind+3); }
        XmlWriter.writeEndTag(b, ind, "GraphInfo");
    }
    
    // ********** COPY METHODS **********

    public GraphInfo copyGraph() {
	// Object.clone keeps the runtime class, so the base copy is a GraphInfo with all scalar fields
	// copied. Calling super.deepCopy directly keeps it from recursing into this class's deepCopy.
	return (GraphInfo)super.deepCopy();
    }

    public DisplayInfo deepCopy() {
	return copyGraph();
    }

    public Object clone() { return copyGraph(); }
    
}
