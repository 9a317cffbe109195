/*
 * Base of the per-slot value stores in ValueTable; the constructor ignores its type.
 */
package nova.visual.doc.util;

import nova.common.Channel;

abstract class Store implements Cloneable {

	public Store(int type) {
	}

	/**
	 * Shallow field copy; subclasses with containers override copy to clone them.
	 */
	public Store copy() { 
		try {
			return (Store)super.clone(); 
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract void setValue(Double t, Channel x, Object value);
	public abstract Object getValue(Double t, Channel x);
	public abstract void trim(double t, int trim);
	public abstract void clear();

	public Object clone() { 
		return copy(); 
	}

}
