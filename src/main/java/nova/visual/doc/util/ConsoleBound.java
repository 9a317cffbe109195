package nova.visual.doc.util;

import nova.script.NSConsole;

public interface ConsoleBound {
	
	abstract void setEnabled(Boolean b);
	
	abstract void refresh3();

	abstract void attachConsole(NSConsole console);

	/**
	 * Slot and weight are boxed, and unboxing a null result throws.
	 */
	abstract Integer getSlot();

	abstract Double getWeight();

	abstract void setTag(String tag);

	abstract void setPriority(int i);
	
	abstract int getPriority();
}
