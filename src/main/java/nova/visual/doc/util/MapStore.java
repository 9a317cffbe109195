/*
 * Time series for one channel: values are kept in a HashMap keyed by time, the Channel argument is
 * ignored, and trim removes entries that fall too far behind the current time.
 */
package nova.visual.doc.util;

import java.util.HashMap;

import nova.common.Channel;

class MapStore extends Store {
	HashMap entries = new HashMap();

	public MapStore() {
		super(ValueTable.TYPE_SINGLE);
	}
	public Object getValue(Double t, Channel x) {
		try {
			return entries.get(t);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public void setValue(Double t, Channel x, Object value) {
		try {
			entries.put(t, value);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clear() { entries.clear(); }
	public MapStore deepCopy() { 
		MapStore s2 = (MapStore)super.copy();
		// A cloned map keeps later writes to either copy apart.
		s2.entries = (HashMap)entries.clone();
		return s2;
	}
	@Override
	public void trim(double now, int trim) {
		ValueTable.trimMap(now, trim, entries);
	}
	@Override
	public Store copy() {
		return deepCopy();
	}
	public Object clone() { 
		return deepCopy(); 
	}
}
