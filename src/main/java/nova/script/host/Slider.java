/*
 * Slider control for scripts whose value, bounds and decimals all live in a SliderWidget found by
 * moniker; with no widget attached the getters return zero and the setters do nothing. Script code
 * creates it through the global newSlider function. The constructor only records lo, hi, dec and
 * step, converted from JS, and nothing in this class passes them to the widget. The widget is
 * looked up on reset and rebound to the container's console.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.visual.doc.SliderWidget;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class Slider extends ComponentProxy 
implements PropertyChangeListener, Control {

	SliderWidget proxy;
	Double lo, hi, step;
	Integer dec;

	private static NativeFunction newSliderFunction = 
		(NativeFunction) Engine.evalGlobal("newSlider");
	public static Slider newSlider(String name, Object lo, Object hi, Object dec, Object step) {
		return 
			(Slider) newSliderFunction.call(
				Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {name, lo, hi, dec, step});
	}

	@Override
	public String getClassName() {
		return "Slider";
	}
	
	public Object getNovaType() {
		return getClassName();
	}
	
	public Slider() {
		super();
		lo = null;
		hi = null;
		step = null;
	}
	
	public Slider(String name, Object lo, Object hi, Object dec, Object step) {
		super(name);
		this.lo = null;
		this.hi = null;
		this.step = null;
		this.dec = null;
		// Each argument that is JS undefined or null leaves its field null; any other value is
		// converted with Context.jsToJava.
		if(!(lo == Context.getUndefinedValue() || lo == null))
			this.lo = (Double) Context.jsToJava(lo, Double.class);
		if(!(hi == Context.getUndefinedValue() || hi == null))
			this.hi = (Double) Context.jsToJava(hi, Double.class);
		if(!(dec == Context.getUndefinedValue() || dec == null))
			this.dec = (Integer) Context.jsToJava(dec, Integer.class);
		if(!(step == Context.getUndefinedValue() || step == null))
			this.step = (Double) Context.jsToJava(step, Double.class);
	}
	
	public double getLo() {
		// The bounds are read from the widget, not from the lo and hi fields set by the
		// constructor.
		return proxy == null ? 0.0d : proxy.getLowBound();
	}
	public void setLo(double lo) {
		if(proxy != null) {
			proxy.setLowBound(lo);
		}
	}
	public double getHi() {
		return proxy == null ? 0.0d : proxy.getHighBound();
	}
	public void setHi(double hi) {
		if(proxy != null) {
			proxy.setHighBound(hi);
		}
	}
	public int getDec() {
		return proxy == null ? 0 : proxy.getDecimals();
	}
	public void setDec(int dec) {
		if(proxy != null) {
			proxy.setDecimals(dec);
		}
	}
	
	@Override
	public synchronized Object getValue() {
		// Reads the widget's current value as a double, or returns 0.0 when no widget is attached.
		return proxy == null ? 
				0.0d : proxy.getCurrent().doubleValue();
	}
	@Override
	public synchronized void setValue(Object v) {
		// The value is converted before the widget check, so a value that cannot become a Double
		// fails even when no widget is attached.
		Double d = (Double) Context.jsToJava(v, Double.class);
		if(proxy != null) {
			proxy.applyValue(d.doubleValue());
		}
	}
	
	@Override
	public boolean reset(Clock clock, NSScope secondary) {
		// reset() runs before the clock is stored, so findAProxy works without the clock.
		reset();
		this.clock = clock;
		addVisibleCapsuleChangeListener();
		return true;
	}
	@Override
	public void reset() {
		// An attached widget is kept across resets; a lookup happens only when none is attached.
		if(proxy == null) {
			findAProxy();
		}
	}
	private void dumpAProxy(String capsuleChange) {
		if (capsuleChange != null && 
				capsule.contains(capsuleChange)) {
			return;
		}
		proxy = null;
	}
	private void findAProxy() {
		// An unnamed slider never looks for a widget.
		if (name == null) return;
		proxy = 
			(SliderWidget) findProxy(
				getMoniker(), 
				container.getScenario(), SliderWidget.class);
		if (proxy == null) return;
		// The console is unbound before binding the container's console, and reapply then runs on
		// the widget.
		proxy.unbindConsole();
		proxy.bindConsole(container.getConsole());
		proxy.reapply();
	}
	public Object jsGet_value() {
		return getValue();
	}
	public void jsSet_value(Object value) {
		setValue(value);
	}
	@Override
	public void strobe(Object tm) { }
	@Override
	public String toString() {
		// The name is shown only while a widget is attached.
		return String.format("[Object Slider %s]",
				proxy == null ? "" : name);	
	}
	
	@Override
	public Object value(Object... input) {
		return getValue();
	}

	@Override
	public Simulator getContainer() {
		return container;
	}

	@Override
	public Double currentValue() {
		// The value from getValue is always a boxed double, including 0.0 when no widget is
		// attached, so the cast holds.
		return (Double) getValue();
	}
	
	@Override
	public void delete() {
		if(capsule.isVisible()) {
			dumpAProxy(null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
