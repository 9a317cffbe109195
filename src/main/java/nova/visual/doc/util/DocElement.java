/*
 * Base element of a doc whose shown value comes from its scale layout: getValue evaluates the
 * scale at a time, and setScale or setLabel replace it. Owners are told of label text through
 * notifyOwner, which reaches only a view and skips BaseBlock instances. Related items for linking
 * are gathered from inputs, model connections, console targets and doc sources. attachAll and
 * attachTo rewire this element's inputs to port 0 of each console target in a given set.
 */
package nova.visual.doc.util;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import nova.common.BaseBlock;
import nova.common.Layout;
import nova.common.ExpressionLayout;
import nova.script.host.NSComponent;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.util.DialogBuilder;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;
import nova.xml.XmlWriter;

/**
 * Element of a doc.
 */
public abstract class DocElement extends DocItem implements Cloneable, nova.common.Labeled {

	protected Layout scale = DialogBuilder.DEFAULT_LAYOUT;
	/**
	 * Starts as the text of the default layout, so label and scale agree until one of them is
	 * changed.
	 */
	protected String label = scale.toString();
	
	protected NSComponent component;

	public void link(DocElement other, int index) {}

	public DocElement() {}
	public DocElement(String name, Integer id, NVFrame m) { super(name, id.intValue(), m); }
    public DocElement(BaseView v, NVFrame m) { super(v, m); }
    public DocElement(BaseView v, Integer id, NVFrame m) { super(v, id, m); }
    
    @Override
    public String describe(int id) {
    	return toString();
    }

	public Layout getScale() { 
		return scale; 
	}
	/**
	 * Order matters: the owner sees the new text, visibility follows the layout's enabled flag,
	 * and then the parent is updated.
	 */
	public void setScale(Layout layout) { 
		scale = layout; 
		notifyOwner(layout.toString());
		setVisible(layout.isEnabled()); 
		updateParent();
	}
	
	/**
	 * Pushes the current label to the owner.
	 */
    @Override
	public void clearState() {
	    pushLabel();
    }

    public void setLabel(String text) {
    	label = text;
    	// The label becomes a new ExpressionLayout named after this element, so getDisplayText and
    	// getValue follow it; the owner is not notified here.
    	scale = new ExpressionLayout(label, getName());
    }
    public String getLabel() { return label; }
    public String getDisplayText() {
    	return scale.toString();
    }

    public void pushLabel() { notifyOwner(label); }
	public void notifyOwner(String label2) {
		// Needs a view; BaseBlock subclasses never forward text this way.
		if (view != null && !(this instanceof BaseBlock)) {
			view.notifyView(label2);
		}
	}

    public int getPinType(int id) { return 1; }
	/**
	 * Calls the superclass cloneNode, not the override below, which would loop back here.
	 */
	public DocElement cloneElement() { return (DocElement)super.cloneNode(); }

    /**
     * The index is ignored; every index returns the value at time t.
     */
    public Object getValue(double t, int i) { return getValue(t); }
    public Object getValue(double t) {
		return scale.valueAt(t);
	}
    public boolean isLocked() {
		// Only ExpressionLayout scales can report locked.
		return (scale instanceof ExpressionLayout) ? ((ExpressionLayout)scale).isEnabled() : false;
	}

	/**
	 * Collects inputs, the sources wired into this element, a port-0 PortRef for each console
	 * target, and each doc source; the HashSet drops duplicates by equals.
	 */
	public Collection getRelated() {
		HashSet defaultItems = new HashSet();
		defaultItems.addAll(inputs);
		
		defaultItems.addAll(getModel().getConnections().getSourcesOf(this));
		
		for (ConsoleTarget cb : (Vector<ConsoleTarget>)getModel().getConsoleTargets()) {
			defaultItems.add(new PortRef((DocItem)cb, Integer.valueOf(0)));
		}
		
		for(DocSource osink : (Vector<DocSource>)getModel().getDocSources()) {
			defaultItems.add(osink);
		}
		
		return defaultItems;
	}
	public Collection getSelfSet() {
		HashSet selfItems = new HashSet();
		selfItems.add(new PortRef(this, Integer.valueOf(0)));
		return selfItems;
	}

	public Collection getDefaultSet() {
		return getSelfSet();
	}
	
	// hook to reset any state
	public void onReset() { /* in base class do nothing */ }
	
	public  void acceptValue(Object v) { /* do nothing */ }
	
	public void setVisible(boolean b) {
    	// hide/show canvas
		if (view != null) {
			// Hiding sets the view highlighted, since the flag is inverted.
			getView().setHighlighted(!b);
		}
		if(null != parent) {
			parent.refresh();
		}
	}

    public void writeXml(StringBuffer b, int ind) {
    	super.writeXml(b, ind);
    	if (getScale()!=null) {
    		XmlWriter.writeAttributes(b, new String[]{"exp", getScale().toString()});
    	}
    }

	@Override
	public Color getColor() { return null; }
	@Override
	public void setColor(Color color2) {}
	
	public void attachAll(HashSet newOwners) {
		// Resets the scale first, which notifies the owner and refreshes visibility, then wires
		// port 0 of each owner in as this element's inputs. Owners are cast to DocItem, so each
		// must be one.
		setScale(DialogBuilder.DEFAULT_LAYOUT);
		PortRef[] refs = new PortRef[newOwners.size()];
		int i = 0;
		for (ConsoleTarget o : (HashSet<ConsoleTarget>)newOwners) {
			refs[i++] = new PortRef((DocItem)o, 0);
		}
		getConnectionSet().replaceInputs(refs, this, -1);
	}
	public void attachTo(ExpressionLayout layout, HashSet newOwners) {
		// Like attachAll, but keeps the given expression layout.
		setScale(layout);
		PortRef[] refs = new PortRef[newOwners.size()];
		int i = 0;
		for (ConsoleTarget o : (HashSet<ConsoleTarget>)newOwners) {
			refs[i++] = new PortRef((DocItem)o, 0);
		}
		getConnectionSet().replaceInputs(refs, this, -1);
	}
	
	// nothing to do for generic element
	public void onDetach(Object other) {}

	public void setProperty(String key, String value) {
		// Ignored unless the scale is an ExpressionLayout.
		if (scale instanceof ExpressionLayout) ((ExpressionLayout)scale).put(key, value);
	}
	public void setComponent(NSComponent comp) {
		this.component = comp;
	}
	public void onInit() {}
	public Object getRecentValue() {
		// With no component attached, the recent value is 0.0.
		return (component == null) ? Double.valueOf(0.0) : component.mostRecentValue();
	}

	@Override
	public DocItem cloneNode() {
		return cloneElement();
	}

	@Override
	public Object clone() { 
		return cloneElement(); 
	}
}
