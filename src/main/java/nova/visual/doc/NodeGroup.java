/*
 * An abstract document element owning a main view plus child views keyed by integer id; attaching
 * to a canvas, moving, notifying, renaming, gathering links and removal each act on the main view
 * and then on every child. Subclasses supply createView(index), and placeAt and addView draw ids
 * from the running lastId counter when none is given. A deep duplicate copies each child view into
 * the new group under its existing id, and copyFrom gives a copy its own fresh maps.
 */
package nova.visual.doc;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.Sheet;
import nova.visual.doc.util.DocElement;
import nova.visual.view.BaseView;
import nova.visual.view.ViewKey;

public abstract class NodeGroup extends DocElement {
    /**
     * Stroke 1 unit wide with 2-unit dashes and 2-unit gaps, rounded caps and joins.
     */
    public static final Stroke dashStroke =
            new BasicStroke(1F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1F, new float[]{2F, 2F}, 0F);

    /**
     * Child views keyed by their Integer view id; the main view is not in this map.
     */
    protected HashMap children;
    /**
     * Highest view id assigned so far, used to number views placed or added without an index.
     */
    protected int lastId;
    /**
     * ViewKey to Integer index map, read by getIndex and written nowhere in this class.
     */
    protected Hashtable indexes;

    public NodeGroup(String name, Integer type, NVFrame frame) {
        super(name, type,frame);
        children = new HashMap();
        lastId = 0;
        indexes = new Hashtable();
    }

    public NodeGroup(BaseView nodePanel, NVFrame frame) {
        super(nodePanel, frame);
        children = new HashMap();
        lastId = 0;
        indexes = new Hashtable();
    }
    public NodeGroup(BaseView nodePanel,Integer type, NVFrame frame) {
        super(nodePanel, type, frame);
        children = new HashMap();
        lastId = 0;
        indexes = new Hashtable();
    }

    public BaseView getDefaultView() {
        return createView(null);
    }
    public abstract BaseView createView(Integer index);

    public DocItem duplicate(boolean deep) {
        NodeGroup newGroup = (NodeGroup) super.duplicate(deep);
        if (deep) {
            // Emptied so the copy holds only the fresh child copies made below, each keeping its
            // source's id.
            newGroup.children.clear();
            for (Iterator it = children.values().iterator(); it.hasNext();) {
                BaseView child = (BaseView) it.next();
                newGroup.addView(child.copyFor(newGroup), child.getViewId());
            }
        }
        return newGroup;
    }
    protected void copyFrom(DocItem docItem) {
        super.copyFrom(docItem);
        children = new HashMap();
        indexes = new Hashtable();
    }    

    public void createViewFor(SchematicCanvas canvas) {
        super.createViewFor(canvas);
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView child = (BaseView) it.next();
            child.attachTo(canvas);
        }
    }

    public void moveBy(Point delta) {
        super.moveBy(delta);
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView child = (BaseView) it.next();
            child.moveBy(delta);
        }
    }

    public void notifyOwner(String message) {
        if (view != null)
            view.notifyView(message);
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView child = (BaseView) it.next();
            child.notifyView(message);
        }
    }

    public void placeAt(int x, int y, Integer index) {
        // Pre-increment gives the next id, e.g. lastId 4 yields 5.
        if (index == null)
            index = new Integer(++lastId);

        BaseView view = createView(index);
        // An explicit index above lastId raises it so later automatic ids follow it, e.g. placing
        // at 9 makes the next automatic id 10.
        lastId = Math.max(index.intValue(), lastId);
        view.moveTo(x, y);
    }
    public void addView(BaseView view, Integer index) {
        // An explicit index leaves lastId unchanged here.
        if (index == null)
            index = new Integer(++lastId);

        view.setViewId(index);
        // A child already stored under the same id is replaced.
        children.put(view.getViewId(), view);
    }

    public void removeView(BaseView view) {
        children.remove(view.getViewId());
        // Removed from the map before detaching from its canvas.
        view.detach(view.getViewCanvas());
    }
    public void removeFromModel(Sheet sheet) {
        super.removeFromModel(sheet);
        // The canvas is read from the main view's container after the superclass removal; each
        // child is detached and then pointed at that canvas when it is non-null.
        SchematicCanvas canvas = (SchematicCanvas) getView().getContainer();
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView view = (BaseView) it.next();
            view.detach(view.getViewCanvas());
            if (canvas != null)
                view.setCanvas(canvas);
        }
    }

    public void layoutAll() {
        getView().relayout();
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView view = (BaseView) it.next();
            view.relayout();
        }
    }
    
    public Collection getViews() {
        return children.values();
    }

    public Integer getIndex(ViewKey key) {
        // Returns null for a key with no entry.
        return (Integer) indexes.get(key);
    }

    public BaseView getViewById(int id) {
        // The int id is boxed to an Integer key; returns null when no child has that id.
        return (BaseView) children.get(id);
    }
    public void rename(String value) {
        super.rename(value);
        // Read back through getName after super.rename, and that name is applied to the main view
        // and every child.
        String name = getName();
        view.setLabelText(name);
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView docView = (BaseView) it.next();
            docView.setLabelText(name);
        }
    }

    public BaseView getMainView()
    {
        return view;
    }
    public Collection getAllLinks()
    {
        // A set, so a connection reached from two views appears once.
        HashSet hs=new HashSet();
        hs.addAll(view.getConnections());
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView view = (BaseView) it.next();
            hs.addAll(view.getConnections());
        }
        return hs;
    }
    public boolean containsView(BaseView linkedView)
    {
        // Compares by identity, not equals.
        if (linkedView==this.view) return true;
        for (Iterator it = children.values().iterator(); it.hasNext();) {
            BaseView view = (BaseView) it.next();
            if (linkedView==view) return true;
        }
        return false;
    }
}
