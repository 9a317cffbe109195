/*
 * Models a value stepped by a simulation clock: it starts from an initial formula, is advanced by
 * a "next" formula, and records every value in a series keyed by time. resetIterable builds the
 * scripts only when the cached ones are null, evaluates the start value and writes it to the scope
 * and the series. On each step, process runs the next formula and setValue stores the result at
 * the clock's next time, clamped at zero when nonNeg is set. A StockNode proxy, found while a
 * capsule is visible, gets range and value updates for display.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import nova.common.Labeled;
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
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

public class Sequence extends Iterable implements PropertyChangeListener, Labeled, Iterable.State, NSComponent.Flowable, Proxified {
	/**
	 * initial is formula (typically string) for initial value,
	 * next is formula (as string) to compute next value
	 * 
	 */
	
	public String nextExpr="0";
	public String initialExpr="0";
	/**
	 * Cached script for initialExpr; setInit clears it so the next reset rebuilds it from the new
	 * formula.
	 */
	public Script initialScript=null;

	public Map values;
	public Color color;
	public Boolean nonNeg=false;
	
	/**
	 * Maps clock times to computed values; each reset clears it and sets its history length from
	 * pointCount, with null meaning 0.
	 */
	private TimeFunc series=new TimeFunc();
	
	private Script changerScript=null;

	/**
	 * Result of the latest process call, returned by getNxt; it holds the value before any nonNeg
	 * clamp that setValue applies.
	 */
	private Object lastValue=null;
	private Object value=null;
	private Object previousValue=null;
	
	private StockNode proxy;
	private NSConsole console;
	
	/**
	 * Looked up once, when the class loads, so the global script must already define newSequence
	 * by then.
	 */
	private static NativeFunction newSequenceFunction=(NativeFunction)Engine.evalGlobal("newSequence");
	
	public static Sequence newSequence(String name) {
		return (Sequence)newSequenceFunction.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {name});
	}
	
	public Sequence() {}
	public Sequence(String name) {
		super(name);
	}

	@Override
	public String getClassName() {
		return "Sequence";
	}

	@Override
	public Exception resetIterable(Clock c, NSScope s) {
		return resetIterable(c, s, null);
	};

	@Override
	public Exception resetIterable(Clock c, NSScope s, Object oo) {
		super.reset(c);

		console = c.getConsole();
		
		addVisibleCapsuleChangeListener();
		
		series.clear();
		
		series.setTopKey(capsule.clock.getTop());
		series.setHistory(pointCount==null?0:pointCount);
		
			// This runs outside the try, so a failure while building the next-formula script
			// propagates instead of being returned like the other errors.
			if (changerScript==null) { changerScript = getCode(nextExpr); }
			
			try {
				if (initialScript==null) { initialScript = getInitial(initialExpr); }

				// a supplied start value takes precedence over the initial formula
				if (oo == null) { oo = initialScript.exec(Context.getCurrentContext(), s); }
				series.put(objToDouble(c), oo);
				s.putBoth(name, oo);
				this.value = oo;
				lastValue = oo;
				return null;
			} catch(Exception e) {
				return e;
			}
	}
	
	private void dumpAProxy() { 
		proxy.setComponent(null);
		proxy=null; 
	}

	@Override
	public void findAProxy() {
		// Drops the proxy when the capsule is hidden, unless a container holds a visible capsule
		// and no proxy exists yet; in that case one is looked up. If the capsule is hidden, the
		// container visible and a proxy already set, the proxy is dropped.
		if (!capsule.isVisible()&&!(container.containsVisibleCapsule()&&proxy==null)) {
			if (proxy!=null) {
				proxy.setComponent(null);
			}
			proxy = null; 
			return;
		}
		else {
			proxy=(StockNode)ComponentProxy.findProxy(this.getMoniker(),container.getScenario(),StockNode.class,capsule.getConsole().getProject()); 
			if (proxy!=null) {
				proxy.setComponent(this); 
				proxy.onAdded(); 	
			}
		}
	}
	
	@Override
	public void initialize(Clock c, Object oo) {
		series.put(c.current, oo);
		container.scope.put(this.name, oo);
	}
	

	@Override
	Object process(Clock c, NSScope s) {
		try {
			lastValue = changerScript.exec(Context.getCurrentContext(), s);
			return lastValue;
		}
		catch (EcmaError ee) {
			throw new RuntimeException("Error in "+this.getSemiQualifiedName()+": "+ee.getMessage());
		}
	

	}
	
	public Object contents() {
		Double []t=series.getAllKeys();
		Object []v=series.getAllValues();
		// Interleaves times and values into pairs; times [0,1] with values [5,6] give [0,5,1,6].
		Object r[]=new Object[t.length+v.length];
		for (int ii=0;ii<t.length;ii++) {
			r[2*ii]=t[ii];
			r[2*ii+1]=v[ii];
		}
		return NSUtil.javaToJSArray(Engine.globalScope, r);	
	}
	public Object valueAt(Object o) {
		return valueAt(objToDouble(o));
	}
	@Override
	public Object valueAt(Double d) {
		Object obj=series.get(d);
		return obj;
	}
	
	@Override
	void setCurrent(Object obj, NSScope s) {
		
		s.putBoth(name, obj);
		previousValue = value;
		value = obj;	
		
	}

	@Override
	void setValue(Clock c, Object obj, NSScope s) {

		
		Double nextTime = c.next;
		// Only Double values are clamped, so -3.0 becomes 0.0 while an Integer passes unchanged.
		if (obj instanceof Double && nonNeg) {
			Double temp = (Double)obj;
			temp = Math.max(temp, 0d);
			obj = temp;
		}
		s.putLater(name, obj);
		

		// Trims the series only when the run manager is off and nextTime lands on a multiple of
		// steps within 1e-5; with steps 10, the series is trimmed at time 20.0 but not at 21.0.
		if (!console.isRunManagerEnabled() && (nextTime % steps) < 1.e-5) {
			series.purge(nextTime, c.dt);
		}
		series.put(nextTime, obj);
		
		previousValue = value;
		value = obj;

	}
	
	@Override
	public void showInteractive() {
		Object temp=series.get(clock.current);

		if (proxy!=null&&temp instanceof Number) {	
			Object temp2;
			// Enters its own Context and exits in finally, so the enter is matched even when the
			// formula throws.
			Context cx = Context.enter();

			try {
				// Runs the next formula against the current scope to get the value a step would
				// produce now; a non-numeric stored value skips the display update.
				temp2 = changerScript.exec(cx, container.scope);
				temp2 = Context.toNumber(temp2);

				if (temp2 != null && temp2 instanceof Number) {
					proxy.setRangeAndValue(clock.current, ((Number)temp).doubleValue(), ((Number)temp2).doubleValue());
				}
				else {
					proxy.setRange(clock.current, ((Number)temp).doubleValue());
				}
			}
			catch (Exception e) {
				return;

			} finally {
				Context.exit();
			}

		}
	}
	
	@Override
	void setCrib(Clock c, Double nextTime, NSScope s) {
		// Stores the time itself, not a computed value, as the pending value under this name.
		s.putLater(name, nextTime);
	}
	

	void saveRawValue(Double d, Object o) {
		series.put(d,o);
	}

	
	public Object jsFunction_valueAt(Object o) {
		return valueAt((Double)Context.jsToJava(o, Double.class));
	}
	public Object jsGet_next() {
		return nextExpr;
	}
	public Object jsGet_initial() {
		return initialExpr;
	}
	public Object jsGet_history() {
		return pointCount;
	}
	public Object jsGet_run() {
		return RunData.newRunData(series);
	}

	public void jsSet_initial(String s) {
		setInit(s);
	}
	
	public void jsSet_next(String s) {
		setChanger(s);
	}
	
	@Override
	public String info(String prefix) {
		// The label column is the prefix length plus 17 characters wide, so prefix "m" gives an
		// 18-character column.
		int maxLength = prefix.length()+6+3+6+2;
		String str = "%-"+maxLength+"s %12.4f\n";
		String strInt = "%-"+maxLength+"s %7d\n";
		String strString = "%-"+maxLength+"s %s\n";
		String qualName = prefix + "." + name;		
		
		Object v = valueAt(clock.current);
		
		if (v instanceof Double) {
			return String.format(str, qualName, (Double)v);
		}
		else if (v instanceof Integer) {
			return String.format(strInt, qualName, (Integer)v);
		}
		else {
			return String.format(strString, qualName, v.toString());
		}

	}
	
	@Override
	public void setInit(String s) {
		this.initialExpr = s;
		this.initialScript = null;
	}
	

	
	@Override
	public void setChanger(String s) {
		this.nextExpr = s;
		this.changerScript = null;
	}
	
	@Override
	public void setNonNeg(String temp) {
		nonNeg = Boolean.parseBoolean(temp);
	}
	
	@Override
	public boolean isNonneg() {
		return nonNeg;
	}
	
	@Override
	public void setVerbose(String temp) {
		verbose = Boolean.parseBoolean(temp);
	}
	
	@Override
	public boolean isVerbose() {
		return verbose;
	}
	
	@Override
	public void setHistory(String temp) {
		pointCount = Integer.parseInt(temp);		
	}
	
	public void jsSet_verbose(Object o) {
		verbose=(Boolean)Context.jsToJava(o, Boolean.class);
	}
	public Boolean jsGet_verbose() {
		return verbose;
	}
	
	@Override
	public Object history(Double var) {
		// The argument is ignored; every stored value is returned in series order.
		Object[] os=series.getAllValues();
		return NSUtil.javaToJSArray(container.scope,os);	
		
	}
	
	public Object getNxt() {
		return lastValue;
	}
	
	// flowable interface
	@Override
	public Object getValue(double tm, int dir) {
		return getValue(tm);
	}
	
	@Override
	public Object getValue(double tm) {
		return series.get(Double.valueOf(tm));
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Color getColor() {
		return color;
	}
	
	@Override
	public void setColor(Color c) {
		color = c;
	}
	
	@Override
	public void inFlowFrom(Object c) {
		
	}
	
	@Override
	public void outFlowTo(Object c) {
		
	}
	
	@Override
	public Double currentValue() {
		// Returns 0.0 until a clock is attached; otherwise it reads the series at the current
		// time.
		return (this.clock==null)?0.0:(Double)valueAt(this.clock.current);
	}

	@Override
	public void delete() {
		if (capsule.isVisible() && proxy!=null) {
			dumpAProxy();
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String old,new1;
		old = (String)evt.getOldValue();
		new1 = (String)evt.getNewValue();
		// Finds the proxy again when either the old or the new value of the event names this
		// capsule.
		if (this.capsule.isMe(old)||this.capsule.isMe(new1)) {
			this.findAProxy();
		}
	}
	
	@Override
	public void registerInteractive() {
		if (proxy!=null) {
			proxy.onInit();
		}
	}
	
	@Override
	public Object mostRecentValue() {
		return previousValue;
	}

}
