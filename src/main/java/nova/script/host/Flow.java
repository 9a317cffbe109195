/*
 * A rate component that moves quantity between two stocks. Its expression is compiled lazily and
 * evaluated through a Cache; when uniflow is on, negative rates become zero, and when directValue
 * is false the rate is capped by the input stock's value. inFlowFrom and outFlowTo register the
 * flow in each stock's outflow and inflow lists. checkForRebalance flags flows touching a
 * non-negative stock, and rebalance then shifts a mediated amount between the two stocks at the
 * next clock time. A FlowDoc proxy is attached or detached as capsule visibility and names change.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nova.common.Labeled;
import nova.script.Cache;
import nova.script.Cache.Cacheable;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.Proxified;
import nova.script.util.Special;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class Flow extends NSComponent implements PropertyChangeListener,
	Labeled, Cacheable, NSComponent.Flowable, Proxified, Special {
	// Properties
	public String exp = "0";
	/**
	 * input is the stock this flow draws from (it sits in that stock's outflows) and output the
	 * one it feeds.
	 */
	public Stock input, output;
	private org.mozilla.javascript.Script script;
	private Color color;
	/**
	 * uniflow defaults to true: rates are clamped at zero and the reverse rebalance branch is
	 * skipped. rebalanceNeeded is set only by checkForRebalance.
	 */
	public Boolean uniflow = true, rebalanceNeeded = false;
	/**
	 * Set back to true by every reset; while true, cacheValue returns the rate without capping it
	 * by the input stock.
	 */
	public Boolean directValue = true;
	private Cache cache = new Cache(this);
	private DocElement proxy;

	/**
	 * Evaluated at class load, so the global scope must already define newFlow.
	 */
	private static NativeFunction newFlowFn = (NativeFunction)Engine.evalGlobal("newFlow");

	// NOTE: Nova object constructor for Flow
	public static Flow newFlow(String name) {
		return (Flow)newFlowFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope,
			new Object[] { name });
	}

	public Flow() {}

	public Flow(String name) {
		super(name);
	}

	@Override
	public String getClassName() {
		return "Flow";
	}

  	//	----------------------------------------------------------
	//	CAPSULE METHODS

	@Override
	public boolean reset(Clock givenClock, NSScope scope) {
		super.reset(givenClock);

		// Enable Cross-Capsule Communication
		addVisibleCapsuleChangeListener();

		// Clearing the cache keeps values from a previous run from being reused at the same times.
		cache.reset();

		// Compiled only when absent; setExp clears it so the next reset or evaluation recompiles.
		if (script == null)
			script = getCode(exp);

		directValue = true;

		return true;
	}

  	//	----------------------------------------------------------
	//	NVLink capsule-specific methods

	private void dumpAProxy() {
		if (proxy != null)
			proxy.setComponent((NSComponent)null);
		proxy = null;
	}

	@Override
	public void findAProxy() {
		// A hidden capsule drops its proxy when it holds one, or when no visible capsule is in the
		// container. A hidden capsule with no proxy inside a container that has one falls through
		// to the lookup below.
		if (!capsule.isVisible() && (proxy != null || !container.containsVisibleCapsule())) {
			if (proxy != null)
				proxy.setComponent((NSComponent)null);

			proxy = null;
			return;
		}
		if (capsule.isVisible() || container.containsVisibleCapsule()) {
			proxy = (DocElement)ComponentProxy.findProxy(getMoniker(),
				container.getScenario(), FlowDoc.class, capsule.getConsole().getProject());
			if (proxy != null) {
				// onAdded is called before the proxy is bound to this flow.
				proxy.onAdded();
				proxy.setComponent(this);
			}
		}
	}

  	//	----------------------------------------------------------
	//	Flowable interface

	@Override
	public void inFlowFrom(Object o) {
		if (o instanceof Stock) {
			// Rebinding through this method first unlinks the flow from the previous stock's list;
			// setIn and setOut only assign the field.
			if (input != null)
				input.removeFromOutflows(Flow.this);
			input = (Stock)o;
			input.addToOutflows(Flow.this);
		} else
			throw Context.reportRuntimeError("Error at " + this + ": " + o + " is not a Stock");
	}

	@Override
	public void outFlowTo(Object o) {
		if (o instanceof Stock) {
			if (output != null)
				output.removeFromInflows(Flow.this);
			output = (Stock)o;
			output.addToInflows(Flow.this);
		} else
			throw Context.reportRuntimeError("Error at " + this + ": " + o + " is not a Stock");
	}

  	//	----------------------------------------------------------
	//	Visitor access of the value in a given scope
	public Object valueAt(NSScope scope) {
		return cache.getValue(clock, scope);
	}

  	//	----------------------------------------------------------
	//	Visitor cache access of the current value 

	@Override
	public Object value(Object... args) {
		return cache.getValue(clock, container.getScope());
	}

	@Override
	public Object mostRecentValue() {
		return cache.mostRecentValue();
	}

	public boolean checkForRebalance() {
		// False whenever either end is missing; otherwise true when either stock is non-negative.
		rebalanceNeeded = input == null || output == null ? false : input.isNonneg() || output.isNonneg();
		return rebalanceNeeded;
	}

  	//	----------------------------------------------------------
	//	Visitor cache state manager 

	@Override
	public Object cacheValue(Object time, Object... args) {
		try {
			if (script == null)
				script = getCode(exp);
			Object rawValue = evaluate(script, (NSScope)args[0]);
			// A non-numeric result becomes 0.0. With uniflow on, a rate of -3 gives 0; with
			// directValue false, a rate of 5 and an input stock of 2 at that time give 2.
			Double value = rawValue instanceof Number ?
				((Number)rawValue).doubleValue() : 0.0;

			if (uniflow) value = Math.max(0, value);

			if (directValue) return value;

			// time may be null (taken as 0), a Clock (its current time) or a Number.
			Double parsedTime = time == null ?
				0.00 : time instanceof Clock ?
				((Clock)time).current : ((Number)time).doubleValue();

			return Math.min(value, input.valueAt(parsedTime));
		} catch(org.mozilla.javascript.EcmaError e) {
			// wrap js error message with name
			throw new RuntimeException("Error in " + getSemiQualifiedName() + ": " + e.getMessage());
		}
	}

	Object getExp() {
		return exp;
	}

  	//	----------------------------------------------------------
	//	Flowable interface

	public Object getSuperComputeValue(NSScope scope) {
		Object v = valueAt(scope);
		// With uniflow, a Double rate is clamped at zero once more; other values pass through.
		return (uniflow && v instanceof Double) ?
			Double.valueOf(Math.max(((Double)v).doubleValue(), 0)) : v; 
	}

	public void rebalance(NSScope scope) {		
		// Acts only after checkForRebalance has set the flag and both stocks are attached.
		if (!rebalanceNeeded) return;
		if (input == null || output == null) return;

		// Stocks are read and rewritten at clock.next, the coming step, or at 0 without a clock.
		Double t = clock == null ? 0 : clock.next;
		Double inBalance = input.getBalanceCache();
		Double outBalance = output.getBalanceCache();
		Double iv = input.valueAt(t), ov = output.valueAt(t);

		// A non-negative input stock that has gone negative while the output is positive gets the
		// mediated amount moved back: iv 10, ov 4 and mediated 3 give input 7 and output 7.
		if (input.nonNeg && inBalance < 0 && outBalance > 0) {
			Double mediated = input.mediate(scope, inBalance, this);
			input.saveRawValue(t, iv - mediated);
			output.saveRawValue(t, ov + mediated);
		} else
		if (!uniflow && output.nonNeg && outBalance < 0 && inBalance > 0) {
			Double mediated = output.mediate(scope, outBalance, this);
			output.saveRawValue(t, ov - mediated);
			input.saveRawValue(t, iv + mediated);
		}
	}

  	//	----------------------------------------------------------
	//	Getters/setters

	public void setIn(Stock stock)  {
		input = stock;
 	}

	public void setOut(Stock stock)  {
		output = stock;
 	}

	public Object jsFunction_value() {
		return value();
	}

	public void jsSet_exp(String exp) {
		setExp(exp);
	}

	public Object jsGet_exp() {
		return exp;
	}

	public void jsSet_output(Object o) {
		outFlowTo(o);
	}

	public Object jsGet_output() {
		return output;
	}

	public void jsSet_input(Object o) {
		inFlowFrom(o);
	}

	public Object jsGet_input() {
		return input;
	}

	@Override
	public String info(String prefix) {
		String fullname = prefix + "." + name;
		int spaceCount = 17 + prefix.length();
		// Evaluates the rate through the cache; the name column is padded to 17 plus the prefix
		// length.
		Object val = value();
		if (val instanceof Double)
			return String.format("%-" + spaceCount + "s %12.4f\n", fullname, val);
		else if (val instanceof Integer)
			return String.format("%-" + spaceCount + "s %7d\n", fullname, val);
		else
			return String.format("%-" + spaceCount + "s %12s\n", fullname, val.toString());
	}

  	//	----------------------------------------------------------
	//	Custom JS methods

	public void setExp(String exp) {
		this.exp = exp;
		script = null;
	}

	public boolean needsRebalance() {
		return rebalanceNeeded.booleanValue();
	}

	public Boolean isUniflow() {
		return uniflow;
	}

	public void setUniflow(String value) {
		// Only "true", in any case, gives true; null or any other string gives false.
		uniflow = Boolean.parseBoolean(value);
	}

  	//	----------------------------------------------------------
	//	Compatability methods
  
	@Override
	public Double currentValue() {
		return 0.0;
	}

	@Override
	public Object getValue(double time, int primaryStrandNo) {
		// The strand number is ignored; a flow has one value.
		return getValue(time);
	}

	@Override
	public Object getValue(double t) {
		return value();
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public int getPinType(int pinIndex) {
		return 0;
	}

  	//	----------------------------------------------------------
	//	Capsule-aware implementation

	@Override
	public void delete() {
		if (capsule.isVisible())
			dumpAProxy();
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		String oldName = (String)ev.getOldValue(),
			newName = (String)ev.getNewValue();
		// A rename involving this capsule's name, old or new, reruns findAProxy, which both
		// attaches and detaches.
		if (capsule.isMe(oldName) || capsule.isMe(newName))
			findAProxy();
	}

	@Override
	public void registerInteractive() {
		if (proxy != null)
			proxy.onInit();
	}

	@Override
	public void showInteractive() {
		// The rate at the clock's time, which the canvas shows; as with a term, at a reset it may
		// have no value yet, and the run shows it (or its error) later.
		try {
			value();
		} catch (RuntimeException e) {}
	}
}
