/*
 * Models a stock: a quantity whose value over time is kept in a TimeFunc series and advanced by an
 * increment each step. resetIterable must run before stepping: it chooses how change is computed
 * (the deriv expression when no flows are attached, otherwise the attached inflows and outflows),
 * builds the reserve cache used by mediate, evaluates the initial expression and records the first
 * point. Each step, process evaluates the derivative, and setValue adds the increment to
 * currentValue, snaps tiny results to zero, clamps at zero when nonNeg is set and stores the
 * result at the next clock time. The StockNode view is found by moniker and looked up again when
 * the capsule's name changes.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import nova.common.Labeled;
import nova.script.Cache;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.reflect.RunData;
import nova.script.store.TimeFunc;
import nova.script.util.NSUtil;
import nova.script.util.Proxified;
import nova.visual.doc.StockNode;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

/**
 *  Model element
 */
public class Stock extends Iterable
		implements PropertyChangeListener, Labeled, Iterable.State, NSComponent.Flowable, Proxified {
	/**
	 * Expression text used only when no flows are attached; setChanger also clears derivative so
	 * the next reset recompiles it.
	 */
	public String deriv = "0";
	public String initial = "0";
	/**
	 * Compiled form of initial; null makes the next reset compile it again, which setInit relies
	 * on.
	 */
	public Script initScript = null;
	public Boolean nonNeg = false;
	/**
	 * Passed to the time series as its history length; null gives 0.
	 */
	private Integer history = 10;
	public Map flows;
	public Color color;

	private TimeFunc timeSeries = new TimeFunc();

	private Derivative derivative = null;

	/**
	 * Zeroed at each reset and set to the new value by setValue; the reserve cache reads it
	 * through getBalanceCache.
	 */
	private double balance = 0;

	private Cache cache = null;

	private HashSet inflows = new HashSet();

	HashSet outflows = new HashSet();

	private StockNode view;

	private NSConsole console;

    static private NativeFunction newStockFunction = (NativeFunction)Engine.evalGlobal("newStock");

	/**
	 * setValue and setCurrent shift this into previousValue before replacing it, and
	 * mostRecentValue returns previousValue.
	 */
	private Double currentValue = 0.0;

	private Double previousValue = 0.0;

	static public Stock newStock(String name) {
		Context cx = Context.getCurrentContext();
		return (Stock) newStockFunction.call(cx, Engine.globalScope, Engine.globalScope, new Object[] {name});
		}

	public Stock() { }

	public Stock(String name) { 
		super(name);
		}
	
	@Override
	public String getClassName() { return "Stock";}

	@Override
	public Exception resetIterable(Clock clock, NSScope scope) {
		return resetIterable(clock, scope, null);
	}

	@Override
	public Exception resetIterable(Clock clock, NSScope scope, Object initialValue) {

		super.reset(clock);

		console = clock.getConsole();
		addVisibleCapsuleChangeListener();
		// Built only while null, so a derivative chosen at an earlier reset is reused until
		// setChanger clears it.
		if (derivative == null)
			/**
			 * No change in Flows attached to the Stock
			 */
			if (useDeriv()) {
				if(deriv == null)
					throw Context.reportRuntimeError(this + " contains an empty derivative");
				Script deriv1 = getCode(deriv);
				derivative = new Derivative.Exp(this, deriv1);
			} else
				derivative = new Derivative.Flows(this, inflows, outflows);

		balance = 0;
		// Reserve is balance plus outflow values minus inflow values at the given scope; for
		// example balance 10, one outflow of 3 and one inflow of 1 give 12.
		cache = new Cache(new Cache.Cacheable() {
			public Object cacheValue(Object owner, Object... args) {
				NSScope scope = (NSScope) owner;
				double balance = getBalanceCache().doubleValue();
				double sum = 0;
				for (Iterator it = outflows.iterator(); it.hasNext();)
					sum += ((Double) ((Flow) it.next()).valueAt(scope)).doubleValue();
				for (Iterator it = inflows.iterator(); it.hasNext();)
					sum -= ((Double) ((Flow) it.next()).valueAt(scope)).doubleValue();

				double reserve = balance + sum;
				return reserve;
			}
		});
		
		// The series is cleared before the new top key and history are set, so no points from an
		// earlier run remain.
		timeSeries.clear();
		timeSeries.setTopKey(capsule.clock.getTop());
		timeSeries.setHistory(history == null ?  0 : history.intValue());

		if (initScript == null)
			initScript = getInitial(initial);
		try {
			Object valJS;

			// A supplied initialValue skips the initial expression; otherwise the compiled script
			// runs in the given scope.
			if (initialValue == null) {
				Context cx = Context.getCurrentContext();
				valJS = initScript.exec(cx, scope);
			} else
				valJS = initialValue;

			Double val = objToDouble(valJS);
			Double time = objToDouble(clock);
			timeSeries.put(time, val);
			scope.putBoth(name, valJS);

			currentValue = val;
		} catch (Exception x) {
			return x;
		}

		return null;
	}

	private void dumpAProxy() {
		if (view != null)
			view.setComponent((NSComponent) null);
		view = null;
	}

	@Override
	public void findAProxy() {
		// Detaches when the capsule is hidden and either no visible capsule exists in the
		// container or a view is already bound; otherwise it looks the view up and, if found,
		// attaches this stock to it.
		if (!capsule.isVisible()
				&& (!container.containsVisibleCapsule() || view != null)) {
			if (view != null)
				view.setComponent((NSComponent) null);
			view = null;
			return;
		}

		view = (StockNode) ComponentProxy.findProxy(getMoniker(), container.getScenario(),
				StockNode.class, capsule.getConsole().getProject());
		if(view != null) {
			view.setComponent(this);
			view.onAdded();
			}
	}

	@Override
	public void initialize(Clock clock, Object value) {
		timeSeries.put(clock.current, objToDouble(value));
		container.scope.put(name, value);
	}

	@Override
	Double process(Clock clock, NSScope scope) {
		Object o = derivative.evaluate(scope);
		return Context.toNumber(o);
	}

	/**
	 * Returns times and values interleaved as [t0, v0, t1, v1, ...], pairing them by position.
	 */
	public Object contents() {
		Double[] times = timeSeries.getAllKeys();
		Object[] vals = timeSeries.getAllValues();
		Object[] result = new Object[times.length + vals.length];
		for (int i = 0; i < times.length; i++) {
			result[2 * i] = times[i];
			result[2 * i + 1] = vals[i];
		}
		NSScope scope = container.scope;
		return NSUtil.javaToJSArray(scope, result);
	}

	@Override
	public Double valueAt(Double time) {
		Object obj = timeSeries.get(time);
		return (Double) obj;
	}

	/**
	 * Replaces the value outright instead of adding an increment, and publishes it with putBoth.
	 */
	@Override
	void setCurrent(Object value, NSScope scope) {
		scope.putBoth(name, value);
		previousValue = currentValue;
		currentValue = (Double) value;
	}

	@Override
	void setValue(Clock clock, Object increment, NSScope scope) {
		// A sum nearer to zero than 1e-6 becomes exactly 0, e.g. 5.0 plus -5.0000004 gives 0.0;
		// with nonNeg, a result of -2 becomes 0.
		Double next = currentValue + (Double) increment;
		if(Math.abs(next) < 1e-6)
			next = 0.0;
		if (nonNeg)
			next = Math.max(next, 0.0);

		balance = next;

		// The new value is stored under clock.next, since it belongs to the step being entered,
		// and written to scope with putLater.
		Double t = clock.next;
		scope.putLater(name, next);

		previousValue = currentValue;
		currentValue = next;
		
		// Purging happens only when the run manager is disabled and t is a multiple of steps
		// within 1e-05.
		if (!console.isRunManagerEnabled()
			&& t%steps < 1e-05)	
			timeSeries.purge(t, clock.dt);
		timeSeries.put(t, next);
	}

	@Override
	public void showInteractive() {
		if (view != null)
			view.setRange(clock.current, (Double) timeSeries.get(clock.current));
	}

	@Override
	public void registerInteractive() {
		if (view != null)
			view.onInit();
	}

	/**
	 * Only publishes current plus increment to scope; currentValue, balance and the series stay
	 * unchanged.
	 */
	@Override
	void setCrib(Clock clock, Double increment, NSScope scope) {
		Double current = currentValue;
		Double next = current + increment;
		scope.putLater(name, next);
	}

	void saveRawValue(Double t, Double value) {
		timeSeries.put(t, value);
	}

	/**
	 * Registers the flow as an inflow and makes this stock the flow's out end; any other object
	 * raises a script error.
	 */
	@Override
	public void inFlowFrom(Object flow) {
		if (flow instanceof Flow) {
			inflows.add(flow);
			((Flow) flow).setOut(this);
		} else
			throw Context.reportRuntimeError("Error at " + this + ": " + flow
											 + " is not a flow");
	}

	/**
	 * Registers the flow as an outflow and makes this stock the flow's in end.
	 */
	@Override
	public void outFlowTo(Object flow) {
		if (flow instanceof Flow) {
			outflows.add(flow);
			((Flow) flow).setIn(this);
		} else
			throw Context.reportRuntimeError("Error at " + this + ": " + flow
											 + " is not a flow");
	}

	public Object inFlows() {
		Object[] flowSet = inflows.toArray();
		NSScope scope = container.scope;
		return NSUtil.javaToJSArray(scope, flowSet);
	}

	public Object outFlows() {
		Object[] flowSet = outflows.toArray();
		NSScope scope = container.scope;
		return NSUtil.javaToJSArray(scope, flowSet);
	}

	void addToInflows(Flow flow) {
		inflows.add(flow);
	}

	void removeFromInflows(Flow flow) {
		inflows.remove(flow);
	}

	void addToOutflows(Flow flow) {
		outflows.add(flow);
	}

	void removeFromOutflows(Flow flow) {
		outflows.remove(flow);
	}

	/**
	 * True only when no inflows and no outflows are attached, which selects the deriv expression
	 * at reset.
	 */
	private boolean useDeriv() {
		return inflows.size() == 0 && outflows.size() == 0;
	}

	/**
	 * Scales val by the flow's share of the reserve, e.g. val 8, flow 2 and reserve 4 give 4; a
	 * zero reserve returns val unchanged.
	 */
	public double mediate(NSScope scope, Double val, Flow flow) {
		double flowValue = (Double) flow.valueAt(scope);
		double stockValue = ((Double) cache.getValue(scope)).doubleValue();
		if (stockValue == 0)
			return val;
		else
			return val * (flowValue / stockValue);
	}

	Double getBalanceCache() {
		return balance;
	}

	/***** interface Flowable *********************************/
	@Override
	public Object getValue(double time, int no) {
		return getValue(time);
	}

	/***** interface Flowable *********************************/
	@Override
	public Object getValue(double time) {
		return timeSeries.get(Double.valueOf(time));
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	public void jsSet_verbose(Object val) {
		verbose = (Boolean) Context.jsToJava(val, Boolean.class);
	}

	public Boolean jsGet_verbose() {
		return verbose;
	}

	public Object jsFunction_valueAt(Object val) {
		return valueAt((Double) Context.jsToJava(val, Double.class));
	}

	public Object jsGet_exp() {
		return derivative;
	}

	public Object jsGet_initial() {
		return initial;
	}

	public Object jsGet_deriv() {
		return deriv;
	}

	public Object jsGet_history() {
		return history;
	}

	public Object jsGet_run() {
		return RunData.newRunData(timeSeries);
	}

	public void jsSet_initial(String initial) {
		setInit(initial);
	}

	public void jsSet_deriv(String deriv) {
		setChanger(deriv);
	}

	@Override
	public String info(String prefix) {
		// Pads the qualified name to the prefix length plus 17, e.g. width 18 for prefix "m", then
		// prints the current value with four decimals.
		String namePlus = prefix + "." + name;
		int w = prefix.length() + 17;
		String fmt = "%-" + w + "s %12.4f\n";
		return String.format(fmt, namePlus, valueAt(clock.current));
	}

	@Override
	public void setInit(String expn) {
		this.initial = expn;
		initScript = null;
	}

	@Override
	public void setChanger(String expn) {
		this.deriv = expn;
		derivative = null;
	}

	@Override
	public void setNonNeg(String val) {
		this.nonNeg = Boolean.parseBoolean(val);
	}

	@Override
	public void setHistory(String val) {
		this.history = Integer.parseInt(val);
	}

	@Override
	public boolean isNonneg() {
		return nonNeg;
	}

	@Override
	public void setVerbose(String val) {
		verbose = Boolean.parseBoolean(val);
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}

	@Override
	public Object history(Double n) {
		Object[] history = timeSeries.getAllValues();
		return NSUtil.javaToJSArray(container.scope, history);
	}

	@Override
	public Double currentValue() {
		// Gives 0 before a clock has been set by reset.
		return (clock == null) ? 0 : valueAt(clock.current).doubleValue();
	}

	@Override
	public void delete() {
		if (capsule.isVisible())
			dumpAProxy();
	}

	/**
	 * Looks the view up again when either the old or the new name refers to this capsule.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		String oldN = (String) arg0.getOldValue();
		String newN = (String) arg0.getNewValue();
		if (capsule.isMe(oldN) || capsule.isMe(newN))
			findAProxy();
	}

	@Override
	public Object mostRecentValue() {
		return previousValue;
	}
}
