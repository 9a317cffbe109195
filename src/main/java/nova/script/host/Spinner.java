/*
 * Exposes a spinner control to scripts by forwarding its mantissa and exponent settings to a bound
 * nova.visual.doc.Spinner view. The view is found lazily: reset looks it up by moniker in the
 * container's scenario and rebinds its console, and delete drops it while the capsule is visible.
 * Every getter returns 0 while no view is bound, and every setter does nothing then. Range,
 * exponent and decimal setters call pushToView so the display refreshes, while value setters write
 * the display value only. Script reads of value, value() and currentValue all go through getValue.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class Spinner extends ComponentProxy
		implements PropertyChangeListener, Control {

	private nova.visual.doc.Spinner view;

	private Double baseValue = null, loValue = null, hiValue = null;

	private Double eBaseValue = null, eLoValue = null, eHiValue = null;

	private Double eValue = null;

	private Integer decimals = null, eDecimals = null;

    /**
     * Resolved once, when the class loads, from the script engine's global scope; newSpinner calls
     * this script function and casts its result, so the function must return a Spinner.
     */
    static private NativeFunction newSpinnerFunction = (NativeFunction)Engine.evalGlobal("newSpinner");

	static public Spinner newSpinner(String name, Object baseValue, Object loValue, Object decimals, 
		Object hiValue, Object ebaseValue, Object eloValue, Object ehiValue, Object edecimals,
		Object eValue) {
		Context cx = Context.getCurrentContext();
		return (Spinner) newSpinnerFunction.call(cx, Engine.globalScope, Engine.globalScope,
			new Object [] {name, baseValue, loValue, decimals, hiValue, 
				ebaseValue, eloValue, ehiValue, edecimals, eValue}
		);
		}

	@Override
	public String getClassName() { return "Spinner";}
	
	public Object getNovaType() {return getClassName(); }
	
	public Spinner() {
	}

	/**
	 * Each argument may be script undefined or null, which leaves the matching field null;
	 * otherwise Context.jsToJava converts it, so a script number 3 becomes Double 3.0, or Integer
	 * 3 for the two decimals arguments.
	 */
	public Spinner(
			String name, Object baseV, Object loV, Object decV, 
			Object hiV, Object ebaseV, Object eloV, 
			Object ehiV, Object edecV, Object eV) {
		super(name);

		if (baseV != Context.getUndefinedValue() && baseV != null) {
			baseValue = (Double) Context.jsToJava(baseV, Double.class);
		}
		if (loV != Context.getUndefinedValue() && loV != null) {
			loValue = (Double) Context.jsToJava(loV, Double.class);
		}
		
		if (decV != Context.getUndefinedValue() && decV != null) {
			decimals = (Integer) Context.jsToJava(decV, Integer.class);
		}
		
		if (hiV != Context.getUndefinedValue() && hiV != null) {
			hiValue = (Double) Context.jsToJava(hiV, Double.class);
		}
		
		if (ebaseV != Context.getUndefinedValue() && ebaseV != null) {
			eBaseValue = (Double) Context.jsToJava(ebaseV, Double.class);
		}
		
		if (eloV != Context.getUndefinedValue() && eloV != null) {
			eLoValue = (Double) Context.jsToJava(eloV, Double.class);
		}
		
		if (ehiV != Context.getUndefinedValue() && ehiV != null) {
			eHiValue = (Double) Context.jsToJava(ehiV, Double.class);
		}
		if (edecV != Context.getUndefinedValue() && edecV != null) {
			eDecimals = (Integer) Context.jsToJava(edecV, Integer.class);
		}
		
		if (eV != Context.getUndefinedValue() && eV != null) {
			eValue = (Double) Context.jsToJava(eV, Double.class);
		}
	}


	/**
	 * Returns 0 when no view is bound, for example before reset has found one, so a caller cannot
	 * tell an unbound spinner from a bound one with a low of 0.
	 */
	public double getMLo() {
		return view == null ? 0 : view.getLo();
	}

	/**
	 * Ignored without a view; pushToView is needed so the new bound reaches the displayed control.
	 */
	public void setMLo(double lo) {
		if (view != null) {
			view.setLo(lo);
			view.pushToView();
		}
	}

	public double getMHi() {
		return view == null ? 0 : view.getHi();
	}

	public void setMHi(double hi) {
		if (view != null) {
			view.setHi(hi);
			view.pushToView();
		}
	}

	public int getMDec() {
		return view == null ? 0 : view.getDecimals();
	}

	public void setMDec(int decimal) {
		if (view != null) {
			view.setDecimals(decimal);
			view.pushToView();
		}
	}

	/**
	 * The value accessors here and for the exponent are synchronized on this proxy, unlike the
	 * range and decimal accessors.
	 */
	synchronized public double getMValue() {
		return view == null ? 0 : view.getValue();
	}

	/**
	 * Writes the display value directly, without pushToView.
	 */
	synchronized public void setMValue(double value) {
		if (view != null)
			view.setDisplayValue(value);
	}

	/**
	 * The exponent accessors mirror the mantissa ones but read and write the view's exponent
	 * fields.
	 */
	public double getEBase() {
		return view == null ? 0 : view.getExponent();
	}

	public void setEBase(double ebase) {
		if (view != null) {
			view.setExponent(ebase);
			view.pushToView();
		}
	}

	public double getELo() {
		return view == null ? 0 : view.getExpLo();
	}

	public void setELo(double elo) {
		if (view != null) {
			view.setExpLo(elo);
			view.pushToView();
		}
	}

	public double getEHi() {
		return view == null ? 0 : view.getExpHi();
	}

	public void setEHi(double ehi) {
		if (view != null) {
			view.setExpHi(ehi);
			view.pushToView();
		}
	}

	public int getEDec() {
		return view == null ? 0 : view.getExpDecimals();
	}

	public void setEDec(int edec) {
		if (view != null) {
			view.setExpDecimals(edec);
			view.pushToView();
		}
	}

	synchronized public double getEValue() {
		return view == null ? 0 : view.getExpValue();
	}

	synchronized public void setEValue(double value) {
		if (view != null)
			view.setExpValue(value);
	}

	/**
	 * Conversion matters because a script may pass an Integer such as 4, which jsToJava turns into
	 * 4.0 before unboxing.
	 */
	@Override
	public void setValue(Object d) {
		// Script numbers may arrive as Integer, so the value is converted, as Slider does.
		if (view != null)
			view.setDisplayValue(((Double) Context.jsToJava(d, Double.class)).doubleValue());
	}

	@Override
	synchronized public Object getValue() {
		// Returns a boxed Double in both branches, which the cast in currentValue relies on.
		if (view == null)
			return 0d;
		return view.getNumber().doubleValue();
	}

	/**
	 * reset() runs first so the view is bound before the clock is stored; returns true even when
	 * no view was found.
	 */
	@Override
	public boolean reset(Clock clock, NSScope scope) {
		reset();
		this.clock = clock;
		addVisibleCapsuleChangeListener();
		return true;
	}

	@Override
	public void reset() {
		if (view == null)
			findAProxy();
	}

	@Override
	public void delete() {
		if (capsule.isVisible())
			dumpAProxy(null);
	}

	/**
	 * Called with null, it always clears the view; with a name the capsule contains, the view is
	 * kept.
	 */
	private void dumpAProxy(String p) {
		if(p != null && capsule.contains(p))
			return;
		view = null;
	}

	/**
	 * Needs a name to build the moniker; the console is unbound before binding so the view follows
	 * this container's console.
	 */
	private void findAProxy() {
		if(name == null)
			return;
		view = (nova.visual.doc.Spinner) findProxy(getMoniker(),
				container.getScenario(), nova.visual.doc.Spinner.class);
		if (view == null)
			return;
		view.unbindConsole();
		view.bindConsole(container.getConsole());
	}

	/**
	 * Spinners have no per-step work, so strobe does nothing.
	 */
	@Override
	public void strobe(Object arg) {
		return;
	}

	@Override
	public String toString() {
		// The name appears only while a view is bound, e.g. "[Object Spinner ]" when unbound.
		return "[Object Spinner " + (view == null ? "" : name) + "]";
	}

	@Override
	public Object value(Object... args) {
		return getValue();
	}
	
	public Object jsGet_value() {
		return getValue();
	}
	
	public void jsSet_value(Object value) {
		setValue(value);
	}
	
	@Override
	public Simulator getContainer() {
		return container;
	}
	
	@Override
	public Double currentValue() {
		return (Double) getValue();
	}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		return;
	}
}
