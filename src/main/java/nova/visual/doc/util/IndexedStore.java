/*
 * Store keyed by the Integer carried in a Channel, with one value per index; the time argument is
 * ignored and trim does nothing.
 */
package nova.visual.doc.util;

import java.util.HashMap;

import nova.common.Channel;

class IndexedStore extends Store {
	HashMap entries = new HashMap();

	public IndexedStore() {
		super(ValueTable.TYPE_INDEXED);
	}
	public void setValue(Double t, Channel x, Object value) {
		Integer index = (Integer)x.getValue();
		entries.put(index, value);
	}
	public Object getValue(Double t, Channel x) {
		Integer index = (Integer)x.getValue();
		return entries.get(index);
	}
	@Override
	public void trim(double t, int trim) {}

	public void clear() { entries.clear(); }
	
	public IndexedStore deepCopy() { 
		IndexedStore s2 = (IndexedStore)super.copy();
		// super.copy leaves both stores sharing one map, so the copy's reference is replaced by a
		// clone of it.
		s2.entries = (HashMap)s2.entries.clone();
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
