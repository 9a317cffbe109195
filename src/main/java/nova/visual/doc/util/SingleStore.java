/*
 * Holds only the latest value, ignoring time and channel; clearing sets it to 0.0 rather than
 * null.
 */
package nova.visual.doc.util;

import nova.common.Channel;

class SingleStore extends Store {
	Object value;

	public SingleStore() {
		super(ValueTable.TYPE_SINGLE);
	}
	public void setValue(Double t, Channel x, Object v) { value = v; }
	public Object getValue(Double t, Channel x) { return value; }
	@Override
	public void trim(double t, int trim) {}

	public void clear() { value = 0.0; }
}
