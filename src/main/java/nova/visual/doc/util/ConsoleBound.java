package nova.visual.doc.util;

import nova.script.NSConsole;

public interface ConsoleBound {
	
	abstract void setEnabled(Boolean b);
	
	abstract void detachConsole();

	abstract void attachConsole(NSConsole console);

	/**
	 * Precision and scale value are boxed, and unboxing a null result throws.
	 */
	abstract Integer getPrecision();

	abstract Double getScaleValue();

	abstract void setExpression(String expression);

	abstract void setBatchOrder(int i);
	
	abstract int getBatchOrder();
}
