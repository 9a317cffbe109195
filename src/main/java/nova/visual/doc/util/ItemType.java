package nova.visual.doc.util;

import java.util.HashMap;
import java.util.Iterator;

import nova.common.Channel;

/**
 * Indexed store that keeps a history: values keyed by the channel's index and then by time.
 * Registers as TYPE_INDEXED.
 */
class ItemType extends Store {
	HashMap entries = new HashMap();

	public ItemType() {
		super(ValueTable.TYPE_INDEXED);
	}

	/**
	 * The channel value must be an Integer index. A missing index or time reads null.
	 */
	public Object getValue(Double t, Channel x) {
		HashMap times = (HashMap)entries.get((Integer)x.getValue());
		return times == null ? null : times.get(t);
	}

	public void setValue(Double t, Channel x, Object value) {
		Integer index = (Integer)x.getValue();
		HashMap times = (HashMap)entries.get(index);
		if (times == null) {
			times = new HashMap();
			entries.put(index, times);
		}
		times.put(t, value);
	}

	@Override
	public void trim(double now, int trim) {
		// Applies the trimMap age cutoff separately to every index.
		for (Iterator i = entries.values().iterator(); i.hasNext();) {
			ValueTable.trimMap(now, trim, (HashMap)i.next());
		}
	}

	public void clear() { entries.clear(); }

	public ItemType deepCopy() {
		ItemType s2 = (ItemType)super.copy();
		// Separate maps per copy, down to each index's history. Values are shared.
		s2.entries = new HashMap();
		for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
			Object index = i.next();
			s2.entries.put(index, ((HashMap)entries.get(index)).clone());
		}
		return s2;
	}
	@Override
	public Store copy() {
		return deepCopy();
	}
	public Object clone() { 
		return deepCopy(); 
	}
}
