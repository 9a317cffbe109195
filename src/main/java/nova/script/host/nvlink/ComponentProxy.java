/*
 * Base for script components that mirror themselves onto document items, with strobe left for
 * subclasses. The static findProxy scans a view's sheet for an item whose name matches
 * case-insensitively and whose class fits a requested type. setDisplays and nativeToJava turn a
 * display description (a name, or nested arrays or lists of names and Labeled objects) into
 * displayList, a Vector of layers of Labeled, resolving names through the container.
 * ArrayConverter turns script or Java values into a typed Vector.
 */
package nova.script.host.nvlink;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nova.common.Labeled;
import nova.script.host.NSComponent;
import nova.script.util.NSUtil;
import nova.visual.Project2;
import nova.visual.doc.DocItem;

import org.mozilla.javascript.Context;

public abstract class ComponentProxy extends NSComponent {
    public Object extra;
    public Object title;
    public Object display;
    /**
     * Each element is a Vector of Labeled forming one layer. setDisplays replaces it wholesale.
     */
    protected Vector displayList;
    public ComponentProxy() { }
    public ComponentProxy(String name) {
	super(name);
    }
    public abstract void strobe(Object coordObj);
    public DocItem findProxy(String title, String view, Class cls) {
        // Searches the project of the container's console.
        return findProxy(title, view, cls, container.getConsole().getProject());
    }
    /**
     * Classes are tried in order and the first match wins, so put the preferred type first.
     */
    public static DocItem findProxy(String title, String view, Class[] classes, Project2 proj) {
        for (Class content: classes) {
            DocItem di = findProxy(title, view, content, proj);
            if (di != null) return di;
        }
        return null;
    }
    public static DocItem findProxy(String title, String view, Class cls, Project2 proj) {
        DocItem match = null;
        // A null title returns null before the project is touched.
        if (title == null) return null;
        Vector items = proj.findChip(view).getSheet().getItems();
        Iterator itn = items.iterator();
        while (itn.hasNext()) {
            DocItem di = (DocItem)itn.next();
            // The first item whose name matches and whose class is assignable to cls wins.
            // asSubclass throws ClassCastException otherwise, and the catch lets the scan go on.
            if (di.getName() != null && di.getName().equalsIgnoreCase(title)) {
                try {
                    di.getClass().asSubclass(cls);
                    match = di;
                    break;
                } catch (ClassCastException cce) {
                    /* fine, we'll try the next one if needed */
                }
            }
        }
        return match;
    }
    protected void getDisplayables() {
        // Rebuilds displayList from the current display field.
        setDisplays(this.display);
    }
	public void setDisplays(Object inside) {
		// An array goes through nativeToJava. A string gives one layer holding its resolved
		// object, or an empty layer. Any other value, null included, gives an empty list.
		if (inside instanceof Object[]) displayList = nativeToJava(inside);
		else {
                    displayList = new Vector();
                    if (inside instanceof String) {
                        Vector layer = new Vector();
                        NSComponent obj = getContainer().stringToObject((String)inside);
                        if (obj instanceof Labeled) layer.add((Labeled)obj);
                        displayList.add(layer);
                    }
                }
	}
	protected Vector nativeToJava(Object nativeParam) {
		Vector javaDisplay = new Vector();
	    // Each outer element yields exactly one layer, even an empty one, so layer positions match
	    // the input. ["a", ["b", 5]] gives [[a], [b]] when both names resolve to Labeled objects.
	    if (nativeParam instanceof Object[]) {
	    	Object[] outside = (Object[])nativeParam;
	    	for (Object inside: outside) {
	    		Vector layer = new Vector();
	    		if (inside instanceof Object[]) {
	    			Object[] tmpInside = (Object[])inside;
	    			for (Object o: tmpInside) {
	    				if (o instanceof String) {
                                            NSComponent obj = container.stringToObject((String)o);
                                            // Names that do not resolve to a Labeled object are
                                            // dropped without error.
                                            if (obj instanceof Labeled) layer.add((Labeled)obj);
	    				}
	                    else if (o instanceof Labeled) layer.add((Labeled)o);
	    			}
	    		}
	    		else if (inside instanceof List) {
	    			List tmpInside = (List)inside;
	    			for (Object o: tmpInside) {
	    				if (o instanceof String) {
                                            NSComponent obj = container.stringToObject((String)o);
                                            if (obj instanceof Labeled) layer.add((Labeled)obj);
	    				}
	                    else if (o instanceof Labeled) {
	                        layer.add((Labeled)o);
	                    }
	    			}
	    		}
	    		else if (inside instanceof String) {
                            NSComponent obj = container.stringToObject((String)inside);
                            if (obj instanceof Labeled) layer.add((Labeled)obj);
	    		}
                        else if (inside instanceof Labeled) layer.add((Labeled)inside);
	    		javaDisplay.add(layer);
	    	}
	    }
	    return javaDisplay;
	}

	public void setTitle(Object o) {
	    this.title = o;
	}
        public void setDisplay(Object display) {
            this.display = display;
        }
	/**
	 * Turns a script array, a Java array or a list into a vector of elements converted to the
	 * given type; a single value gives one element, null or undefined none.
	 */
	public static class ArrayConverter {
		public Vector toJava(Object jsOrJava, Class elemType) {
			Vector result = new Vector();
			// Null or undefined yields an empty vector.
			if (NSUtil.nullValue(jsOrJava)) return result;
			// Arrays become a list, collections are used as they are, and any other single value
			// becomes a one-element list.
			Collection elements = (jsOrJava instanceof Object[]) ? Arrays.asList((Object[])jsOrJava)
				: (jsOrJava instanceof Collection) ? (Collection)jsOrJava : Collections.singletonList(jsOrJava);
			// Each element goes through Context.jsToJava, so an unconvertible element throws.
			for (Object o: elements) result.add(Context.jsToJava(o, elemType));
			return result;
		}
	}
}
