/*
 * Models a stock whose value is set at reset from an initial script or an override, stored in a
 * TimeFunc keyed by time, and advanced each step by adding a net flow. The initial and changer
 * (prime) expressions are compiled only when needed, and setInit and setChanger drop the compiled
 * form so the next reset recompiles it. process evaluates the changer into nxt, and setValue then
 * adds the summed flow to current, clamps it, publishes it with putLater and records it. A
 * StockNode found by moniker mirrors the stock on screen, and jsGet_/jsSet_/jsFunction_ members
 * are what scripts see.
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

/**
 * A stock with an initial value expression and an update (prime) expression.
 */
public class Variable extends Iterable implements PropertyChangeListener,
                                                  Labeled,
                                                  Iterable.State,
                                                  NSComponent.Flowable, Proxified {
    //-------------fields----------
    public String changer="0";
    public String initial = "0";
    /**
     * Compiled form of initial; null means resetIterable compiles it again before evaluating.
     */
    public Script initialScript=null;
    /**
     * When true, setValue raises a negative result to 0.0. Results within 1e-6 of zero become 0.0
     * either way.
     */
    public Boolean nonneg=false;
    /**
     * Passed to data.setHistory on each reset; a null here is passed as 0.
     */
    public Integer history = 5;
    public Map map;
    public Color color;
    private TimeFunc data= new TimeFunc();
    private Script changerScript;
    private Double current=0.0; //stock variable has it DIRECTLY
    /**
     * Value held before the latest setCurrent or setValue; mostRecentValue returns it.
     */
    private Double previous=0.0;
    private StockNode proxy=null;
    private NSConsole console;
    /**
     * Last rate computed by process. findAProxy resets it to null.
     */
    private Double nxt=null;
    /**
     * Evaluated once when the class is initialized, so the global script must already define
     * newVariable as a function by then.
     */
    private static NativeFunction newVariableFunction =
        (NativeFunction)Engine.evalGlobal("newVariable");

    /**
     * Builds the instance by calling the script function with the name, in the global scope of the
     * current Context, so a Context must be entered.
     */
    public static Variable newVariable(String name) {
        return (Variable)newVariableFunction.call(
            Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[]{ name });
    }

    //------------methods------------
    public Variable() {
        changerScript=null;
    }
    public Variable(String name) {
        super(name);
        changerScript=null;
    }
    
    public String getClassName() { return "Variable"; }
    /**
     * Clears the stored data and evaluates the initial value for a new run.
     */

    public Exception resetIterable(Clock clock,NSScope scope) {
        // A null override lets the initial script decide the starting value.
        return resetIterable(clock, scope, null);
    }

    /**
     * The base reset runs first and the data is set up before anything is evaluated. Failures in
     * evaluation are returned, not thrown; null means success.
     */
    public Exception resetIterable(Clock clock,NSScope scope, Object overrideState) {
        super.reset(clock);
        console = clock.getConsole();
        addVisibleCapsuleChangeListener();
        data.clear();
        data.setTopKey(capsule.clock.getTop());
        data.setHistory(history == null ? 0 : history.intValue());
        // Scripts are compiled only when missing, so repeated resets reuse them until a setter
        // clears them.
        if (changerScript==null) changerScript=getCode(changer);
        if (initialScript==null) initialScript=getInitial(initial);
        try {
            // A non-null overrideState is used as the start value without running the initial
            // script.
            Object initialValue=overrideState!=null?overrideState:initialScript.exec(
                Context.getCurrentContext(), scope);
            Double dinitialValue=objToDouble(initialValue);
            // The start point is keyed by the clock converted to a double, and the same value
            // becomes current.
            data.put(objToDouble(clock), dinitialValue);
            scope.putBoth(name,dinitialValue);
            current=dinitialValue;
            return null;
        } catch (Exception e) {
            return e;
        }
    }
    private void dumpAProxy() {
        proxy.setComponent(null);
        proxy=null;
    }
    public void findAProxy() {
        // && binds tighter than ||, so a visible capsule always triggers a lookup, while a visible
        // capsule elsewhere in the container triggers one only when no proxy is held.
        if (capsule.isVisible() || container.containsVisibleCapsule() && proxy == null) {
            proxy= (StockNode)ComponentProxy.findProxy(getMoniker(),
                      container.getScenario(), StockNode.class, capsule.getConsole().getProject());
            //Start-time grab...
            if (proxy != null) {
                proxy.setComponent(this);
                proxy.onAdded();
            }
        } else {
            if (proxy != null) proxy.setComponent(null);
            proxy = null;
        }
        // Runs on both branches, so the next rate is reset whenever the proxy link is rechecked.
        nxt=null;
    }
    /**
     * Records the value at the clock's current time and uses scope.put, not putBoth.
     */
    public void initialize(Clock clock,Object value) {
        data.put(clock.current,objToDouble(value));
        container.scope.put(name,value);
    }
    /**
     * Runs the changer in the given scope and coerces the result with Context.toNumber. EcmaError
     * is rethrown with the component's name, and other exceptions pass through unchanged.
     */
    Double process(Clock clock, NSScope scope) {
        try {
            nxt=Context.toNumber(changerScript.exec(Context.getCurrentContext(),
                scope));
            return nxt;
        } catch (EcmaError ee) {
            throw new RuntimeException("Error in "+getSemiQualifiedName()+": "+ee.getMessage());
        }
    }

    /**
     * Interleaves times and values. Keys {0, 1} with values {5, 6} give the script array [0, 5, 1,
     * 6].
     */
    public Object contents() {
        Double[] keys=data.getAllKeys();
        Object[] values=data.getAllValues();
        Object[] flattened=new Object[keys.length+values.length];
        for (int i=0;i<keys.length;i++) {
            flattened[2*i]=keys[i];
            flattened[2*i+1]=values[i];
        }
        return NSUtil.javaToJSArray(container.scope,flattened);
    }
    public Double valueAt(Double time) {
        return (Double)data.get(time);
    }
    void setCurrent(Object ncurrent,NSScope scope) {
        // Scope is written before the cast, so a non-Double argument updates scope and then throws
        // ClassCastException.
        scope.putBoth(name,ncurrent);
        previous=current;
        current=(Double)ncurrent;
    }
    /**
     * Calculating contribution from outflow and push that into that object
     *
     * @param clock A clock
     * @param outflow The summed outflows expressed as net change over this period.
     * @param scope The object to push the value into
     *
     */
    void setValue(Clock clock,Object outflow,NSScope scope) {
        // current 10 plus outflow -10.0000001 gives about -1e-7, below 1e-6, so it becomes 0.0.
        // current 2 plus -5 gives -3, which becomes 0.0 if nonneg and stays -3 otherwise.
        Double nvalue=current+(Double)outflow;
        if (Math.abs(nvalue)<1.0e-6) nvalue=0.0;
        else if (nonneg) nvalue=Math.max(nvalue,0.0);
        // This local holds clock.next and shadows the field, so the field nxt is left unchanged.
        Double nxt=clock.next;
        scope.putLater(name,nvalue); //push new value into value container
        previous=current;
        current=nvalue;
        // Purges only when the run manager is off and the next time sits just above a multiple of
        // steps. With steps 10, next 20.0 gives remainder 0 and purges, while 19.999999 gives
        // about 10 and does not.
        if (!console.isRunManagerEnabled() && ((nxt%steps) < 1.0e-5)) data.purge(nxt, clock.dt);
        // The new point is put after any purge.
        data.put(nxt,nvalue);
    }
    public void showInteractive() {
        // Only a Number stored at the current time reaches the proxy. The changer is evaluated
        // again in container.scope inside a Context entered here and exited in finally, and
        // exceptions are printed rather than thrown.
        Object value = data.get(clock.current);
        if (proxy != null && value instanceof Number) {
            Context.enter();
            try {
                Number nextValue = Context.toNumber(
                    changerScript.exec(Context.getCurrentContext(), container.scope));
                if (nextValue == null || !(nextValue instanceof Number)) {
                    proxy.setRange(clock.current, ((Number)value).doubleValue());
                }
                else proxy.setRangeAndValue(
                    clock.current, ((Number)value).doubleValue(), ((Number)nextValue).doubleValue());
            } catch(Exception e) {
                e.printStackTrace();
            } finally { Context.exit(); }
        }
    }
    /* Keep states as doubles... */
    void setCrib(Clock clock,Double netChange, NSScope scope) {
        // Publishes current plus netChange for later, without changing current, previous or the
        // stored data.
        scope.putLater(name,current+netChange);
    }
    public Object getNxt() {
        return nxt;
    }

    void saveRawValue(Double curr, Double value) {
        // Stores the value as given, with no zero snapping or nonneg clamp.
        data.put(curr,value);
    }
    /**
     *  This assumes that both value and object are of type double.
     */
    public Object getValue(double timepoint, int index) { return getValue(timepoint); }

    /**
     * The index-taking overload delegates here, so the index has no effect.
     */
    public Object getValue(double timepoint) {
        return data.get(timepoint);
    }
    public java.awt.Color getColor() {
        return color;
    }

    public void setColor(java.awt.Color color) {
        this.color = color;
    }


    //Javascript stuff
    public Object jsFunction_valueAt(Object time) {
        // The script argument is converted to Double before lookup.
        return valueAt((Double)Context.jsToJava(time, Double.class));
    }
    public Object jsGet_initial() { return initial; }
    public void jsSet_initial(String initial) {
        // Goes through setInit, so the compiled initial script is dropped and recompiled at the
        // next reset.
        setInit(initial);
    }
    public Object jsGet_history() { return history; }
    public Object jsGet_prime() { return changer; }
    public Object jsGet_next() { return nxt; }
    public Object jsGet_run() {
        return RunData.newRunData(data);
    }
    public void jsSet_prime(String prime) {
        setChanger(prime);
    }
    public String info(String prefix) {
        String namex=prefix+"."+name;
        // The name column is the prefix length plus 17 wide. Prefix "m" gives "m.x" left-justified
        // in 18 characters, then the value in 12 characters with 4 decimals.
        int plen=prefix.length()+17;
        return String.format("%-"+plen+"s %12.4f\n",namex,valueAt(clock.current));
    }
    public void setInit(String initial) {
        this.initial=initial; 
        initialScript=null;
    }
    public void setChanger(String changer) {
        this.changer=changer;
        changerScript=null;
    }
    public void setNonNeg(String nonneg) {
        // Boolean.parseBoolean yields true only for "true", ignoring case; anything else, null
        // included, gives false.
        this.nonneg=Boolean.parseBoolean(nonneg);
    }

    public boolean isNonneg() {
        return nonneg;
    }
    public void setVerbose(String verbose) { this.verbose = Boolean.parseBoolean(verbose); }
    public boolean isVerbose() { return this.verbose; }
    /**
     * Integer.parseInt throws NumberFormatException on text that is not an integer.
     */
    public void setHistory(String history){ this.history=Integer.parseInt(history); }
    public void jsSet_verbose(Object verbose) { this.verbose=(Boolean)Context.jsToJava(verbose, Boolean.class); }
    public Boolean jsGet_verbose() { return verbose; }
    public Object history(Double hlen) {
        return NSUtil.javaToJSArray(container.scope,data.getAllValues());
    }
    public Double currentValue() {
        // Returns 0.0 when no clock is set; otherwise returns the stored value at the clock's
        // current time.
        return clock == null ? 0.0 : valueAt(clock.current).doubleValue();
    }
    public void delete() {
        // The proxy is detached only while the capsule is visible.
        if (capsule.isVisible()) dumpAProxy();
    }
    public void propertyChange(PropertyChangeEvent e) {
        String oldName=(String)e.getOldValue();
        String newName=(String)e.getNewValue();
        // A rename that touches this capsule under either its old or new name repeats the proxy
        // lookup.
        if (capsule.isMe(oldName) || capsule.isMe(newName)) findAProxy();
    }
    public void registerInteractive() {
        // No-op until findAProxy has linked a proxy.
        if (proxy != null) proxy.onInit();
    }
    public Object mostRecentValue() {
	return previous;
    }
	public void inFlowFrom(Object object) {
	}
	public void outFlowTo(Object object) {
	}
}
