package nova.visual.doc.display;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import nova.visual.doc.DisplayBlock;
import nova.visual.doc.DocItem;
import nova.visual.util.DisplayItem;
import nova.xml.XmlWriter;

/**
 * Describes a set of items shown together as a unit.
 */
@SuppressWarnings("serial")
public class DisplayInfo implements Serializable, Cloneable {
    
    // Items to be displayed in this info item
    protected Vector<DisplayItem> items = new Vector<DisplayItem>();

    protected String title;                 // name/heading for this display
    protected DisplayBlock source;
    protected int rate = 1;
    
    // flag which indicates that this display info describes an entire component
    private boolean compDisplay = false;
    
    /**
     * Appends "-i" to the current title, so repeated calls stack: "Plot" with 2 then 3 gives
     * "Plot-2-3". A null title gives "null-2".
     */
    public void setIndexedTitle(int i) {
    	setTitle(this.title + "-" + i);
    }
    
    // per-index samples used by component displays
    public Vector<HashMap<Double, Double>> samples = new Vector<HashMap<Double, Double>>();
    
    // ********** CONSTRUCTORS **********

    public DisplayInfo() {}
    
    public DisplayInfo(String title, int rate, DisplayBlock source, boolean cDisplay) {
	this.title = title;
	this.rate = rate;
	this.source = source;
	compDisplay = cDisplay;
    }
        
    // ********** ITEM ADMIN **********
    
    /**
     * Returns list of items.
     */
    public Vector getItems() { return items; }

    /**
     * Adds item to list.
     */
    public void addItem(DisplayItem w) {
        // Duplicates, by equals, are ignored, so an item appears at most once.
        if (!items.contains(w)) { items.add(w); }
    }

    /**
     * Removes every item equal to w. The iterator's remove avoids ConcurrentModificationException.
     * A null w throws NullPointerException.
     */
    public void removeItem(Object w) {
        Iterator i1 = items.iterator();
        while (i1.hasNext()) {
            Object o1 = i1.next();
            if (w.equals((DisplayItem)o1)) { i1.remove(); }
        }
    }

    /**
     * Returns indexed item, or null if none.
     */
    public DisplayItem getItem(int index) {
    	if(isCompDisplay()) { index = 0; } // component displays always use the first item
        // A negative index throws from elementAt. Only indexes past the end give null.
        return (index < items.size()) ? (DisplayItem)items.elementAt(index) : null;
    }
    
    /**
     * Returns item count.
     */
    public int getItemCount() { 
    	// Component displays count sample slots, not items. size() and count() always count items.
    	return isCompDisplay() ? samples.size() : items.size();
    }
    
    /** 
     * Returns count of items attached to it.
     */
    public int size() {
        return items.size(); 
    }
    
    /**
     * Clears all samples; the index is not used.
     */
    public void clearSamples(int idx) {
    	samples.clear();
    }
    
    /**
     * Returns the sample at the specified idx for the given key, or null if the index has no samples.
     */
    public Double getSample(int idx, Double key) {
    	// idx must be non-negative. An unknown key in an existing slot also returns null.
    	return (idx < samples.size()) ? samples.elementAt(idx).get(key) : null;
    }
    
    /**
     * Adds a sample with the given key and value at the specified idx.
     */
    public void putSample(int idx, Double key, Double value) {
    	// grow the sample list until the index exists
    	while(idx >= samples.size()) {
    		// Fills every gap, so putSample(3, ...) on an empty list adds four maps, for slots 0
    		// to 3.
    		samples.add(new HashMap<Double, Double>());
    	}

    	samples.elementAt(idx).put(key, value);
    }
    
    public void prepare() { /*do nothing*/ }
    
    /**
     * super.clone copies fields shallowly, so the copy shares the samples vector. Only the items
     * list is rebuilt from per-item copies.
     */
    public DisplayInfo deepCopy() {
	try {
	    DisplayInfo copy = (DisplayInfo)super.clone();
	    Vector<DisplayItem> items2 = new Vector<DisplayItem>();
	    for (DisplayItem w: items) { items2.add(w.copy()); }
	    copy.items = items2;
	    return copy;
	} catch (CloneNotSupportedException e) {
	    e.printStackTrace();
	}
	return null;
    }

    public void clearItems() { items.removeAllElements(); }
    public int count() { return items.size(); }


    // ********** OUTPUT METHODS **********
    
    public String toString() {
        StringBuffer s = new StringBuffer();
        for (DisplayItem w: items) {
            // Compares by identity with the last element, so items a and b give "a,b" with no
            // trailing comma.
            String end = (w == items.lastElement()) ? "" : ",";
            s.append(w.getName() + end);
        }
        return s.toString().trim();
    }
    public String[] getLabels() {
    	String[] labels = new String[items.size()];
    	for(int i = 0; i < items.size(); i++) {
    		DisplayItem l =items.get(i);
        	// prefer the alias when one is set
    		if( l.getAlias() != null && l.getAlias().length() != 0 )
    			labels[i] = l.getAlias(); 
    		else
    			labels[i] = l.getName(); 
    	}
    	
    	return labels;
    }
    public Integer[] getIds() {
    	Integer[] ids = new Integer[items.size()];
    	for(int i = 0; i < items.size(); i++) {
        	ids[i] = items.get(i).getId();
    	}
    	return ids;
    }
    public void setTitle(String l) { title = l; }
    public String getTitle() { return title; }
    
    public void writeXml(StringBuffer b, int ind) {
    	XmlWriter.openTag(b, ind, "DisplayInfo", 
    			"title", title, 
    			"rate", Integer.toString(rate));
        // The attribute is written only when true, so its absence in the XML means false.
        if(isCompDisplay()) { XmlWriter.writeAttributes(b, new String[]{"compDisplay", Boolean.toString(isCompDisplay())}); }
        XmlWriter.closeStartTag(b);
        for (DisplayItem w: items) { w.writeXml(b, ind+3); }
        XmlWriter.writeEndTag(b, ind, "DisplayInfo");
    }

    public void collectItems(Collection c) {
    	for (DisplayItem w: items) { w.collect(c); }
    }

    /**
     * Items whose key has no DocItem in docmap are dropped. The rest get their target set.
     */
    public void resolveItems(HashMap docmap) {
	Iterator<DisplayItem> i2 = items.iterator();
	while (i2.hasNext()) {
	    DisplayItem w = i2.next();
	    DocItem elem = (DocItem)docmap.get(w.getNode());
	    if (elem==null) {
		i2.remove(); 
		continue;
	    }
	    w.setTarget(elem);
	}
    }
    
    public int getRate() {
    	return rate;
    }
    
    public void setRate(int rate) {
	this.rate = rate;
    }

	/**
	 * @return the compDisplay
	 */
	public boolean isCompDisplay() {
		return compDisplay;
	}

	/**
	 * @param compDisplay the compDisplay to set
	 */
	public void setCompDisplay(boolean compDisplay) {
		this.compDisplay = compDisplay;
	}
	/**
	 * Goes through deepCopy, so a subclass that overrides deepCopy also changes what clone
	 * returns.
	 */
	public Object clone() { return deepCopy(); }

    
}
