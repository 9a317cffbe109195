/*
 * Keeps one Store per numbered slot and passes each get, set, clear and trim on to the store of
 * that slot. The store kind is chosen when the table is built, from a type flag and the simple
 * switch. Copies give each slot its own store copy through Store.copy.
 */
package nova.visual.doc.util;

import java.util.HashMap;
import java.util.Iterator;

import nova.common.Channel;
import nova.visual.doc.PluginBase;

public class ValueTable implements Cloneable {
	
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_INDEXED = 1 << 1;
	public static final int TYPE_GRID = 1 << 2;
	public static final int TYPE_ALL = TYPE_SINGLE | TYPE_INDEXED | TYPE_GRID;

	Store[] stores;
	PluginBase owner;
	
	public ValueTable(int count, PluginBase owner, boolean simple) {
		stores = new Store[count];
		this.owner = owner;
		// A simple table holds SingleStore slots that keep one value each; otherwise each slot is
		// a MapStore keyed by time.
		for (int i=0; i<count; i++) stores[i] = simple ? new SingleStore() : new MapStore();
	}
	public ValueTable(int[] types, int rows, int cols, PluginBase owner, boolean simple) {
		stores = new Store[types.length];
		this.owner = owner;
		for (int i=0; i<types.length; i++) {
			stores[i] = createStore(types[i], rows, cols, simple);
		}
	}
	private Store createStore(int type, int rows, int cols, boolean simple) {
		// TYPE_SINGLE gives a MapStore whatever simple is. A flag value outside the cases returns
		// null, for example TYPE_ALL (7) or 0.
		switch (type) {
		case TYPE_SINGLE: return new MapStore();
		case TYPE_INDEXED:
		case TYPE_SINGLE | TYPE_INDEXED: return simple ? new IndexedStore() : new ItemType();
		case TYPE_GRID:
		case TYPE_GRID | TYPE_SINGLE:
		case TYPE_GRID | TYPE_INDEXED:
			return simple ? new ArrayStore(rows, cols) : new GridStore(rows, cols);
		}
		return null;
	}

	public Object getValue(int slot, Double t) { 
		return getValue(slot, t, Channel.emptyData()); 
	}
	public Object getValue(int slot, Double t, Channel ref) {
		return stores[slot].getValue(t, ref); 
	}	
	public void setValue(int slot, Double t, Object v) { setValue(slot, t, Channel.emptyData(), v); }
	public void setValue(int slot, Double t, Channel data, Object v) {
		stores[slot].setValue(t, data, v);
	}
	
	public void clearAll() {
		for (Store s: stores) s.clear();
	}
	public ValueTable deepCopy() {
		try {
			ValueTable t2 = (ValueTable)super.clone();
			t2.stores = new Store[t2.stores.length];
			for (int i=0; i<t2.stores.length; i++) { t2.stores[i] = stores[i].copy(); }
			return t2;
		} catch (CloneNotSupportedException e) { e.printStackTrace(); return null; }
	}
	public int size() { return stores.length; }

	public void trimStore(int slot, double now, int trim) {
		stores[slot].trim(now, trim);
	}
	protected static void trimMap(double now, int trim, HashMap m) {
		// Worked example: now 20.4 and trim 10 give t1 20 and trimMax 15; a key at 4.0 (diff 16)
		// is removed, while one at 5.0 (diff 15) stays. Keys must be Double.
		int trimMax = trim + 5;
		int t1 = (int)Math.rint(now);
		Iterator i = m.keySet().iterator();
		while (i.hasNext()) {
			Double t2 = (Double)i.next();
			double diff = t1 - t2;
			// Removing through the iterator keeps the walk over the key set valid.
			if (diff > trimMax) i.remove();
		}
	}

	// copyFrom
	public void copyFrom(ValueTable that) {
		// Replaces this table's stores with copies of the other table's; owner is left as it was.
		stores = new Store[that.stores.length];
		for (int i=0; i<stores.length; i++) { stores[i] = that.stores[i].copy(); }
	}
	public Object clone() { 
		return deepCopy(); 
	}
}
