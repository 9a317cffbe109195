package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import nova.common.Labeled;
import nova.script.Cache;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.store.TimeFunc;
import nova.script.util.Preferences;
import nova.script.util.Proxified;
import nova.script.util.Special;
import nova.visual.doc.InputPin;
import nova.visual.doc.OutputPin;
import nova.visual.doc.TermDocument;
import nova.visual.doc.util.ConsoleBound;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * A component whose value is computed from a script expression.
 */
public class Term extends NSComponent implements PropertyChangeListener, Labeled, Cache.Cacheable, Preferences, Proxified, Special {
    public String exp = "0";
    public String tempExp = null;   // set when exp is overridden temporarily; restored on a soft reset
    public Map map;
    public Color color;
    private boolean property = false;
    private boolean valueCached = false;
    private boolean valid = true;
    private boolean inPin = false;
    private boolean outPin = false;
    private boolean clocked = false;
    private Script code;    // javascript code compiled from exp
    private Cache cache = new Cache(this); // computed values
    private static NativeFunction newTermFn;
    private Object cachedResult = null;
    private TimeFunc store = new TimeFunc();   // for inner history
    private DocElement proxy;      // visible proxy

    // document classes that can act as a Term proxy
    final static Class[] proxyClasses = {
        TermDocument.class, InputPin.class, OutputPin.class
    };

    static {
        newTermFn = (NativeFunction) Engine.evalGlobal("newTerm");
    }

    public static Term newTerm(String name) {
        return (Term) newTermFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[]{name});
    }
    
//==========================================================================
//  Constructors

    public Term() {
    }

    public Term(String n) {
        super(n);
    }

//==========================================================================
//	Population methods

    @Override
    public boolean reset(Clock clock, NSScope scope) {
        // A reset without a type counts as SUPERHARD, so any temporary expression stays in place.
        return reset(clock, scope, Simulator.ResetType.SUPERHARD);
    }
    
    @Override
    public boolean reset(Clock clock, NSScope scope, Simulator.ResetType resetType) {
        super.reset(clock);
        addVisibleCapsuleChangeListener();
        // Clearing valueCached lets a Property take a fresh first value after every reset.
        cache.reset(); // clear cache
        valueCached = false;
        store.clear();
        store.setHistory(10);
        // Only a SOFT reset restores the expression saved by setTempExp. Clearing code forces the
        // restored text to be recompiled, and clearing tempExp lets the next setTempExp save the
        // original again.
        if (tempExp != null && resetType == Simulator.ResetType.SOFT) {
            exp = tempExp;
            code = null;
            tempExp = null;
        }
        if (code == null) {
            code = getCode(exp);
        }

        return true;
    }
    
//==========================================================================
//  Terms live in proxies on screen

    @Override
    public void findAProxy() {
        // do we have a screen proxy?
        if (capsule.isVisible() || container.containsVisibleCapsule() && proxy == null) {
            final NSConsole console = capsule.getConsole();
            proxy = (DocElement) ComponentProxy.findProxy(getMoniker(), container.getScenario(), proxyClasses, console.getProject());
            if (proxy == null) {
                return;
            }
            proxy.setComponent(this);
            // hook up the console
            if (proxy instanceof ConsoleBound) {
                ((ConsoleBound) proxy).attachConsole(console);
            }
        }
    }

    private void dumpAProxy() {
        if (proxy == null) {
            return;
        }
        proxy.setComponent((NSComponent) null);
        if (proxy instanceof ConsoleBound) {
            ((ConsoleBound) proxy).detachConsole();
        }
        proxy = null;
    }
    
//==========================================================================
//  Value computation

    @Override
    public Object getValue() {
        return value();
    }

    @Override
    public String getClassName() {
        return "Term";
    }

    @Override
    public Object value(Object... a) {
        Object v = null;

        // An out-pin in a clocked capsule reuses the latest cached value and only computes when
        // the cache is still empty.
        if (outPin && ((Capsule)container).isClocked()) {
            v = cache.mostRecentValue();
            if (v != null) {
                return v;
            }
        }
            v = cacheValue();

            // A Property still evaluates on every call, so the cache and history keep updating,
            // but it always returns the first result after the reset.
            if (!property) {
                return v;
            } // a Property keeps the first value computed after a reset
            if (!valueCached) {
                cachedResult = v;
                valueCached = true;
            }

            return cachedResult;
    }

    public Object cacheValue() {
        return cache.getValue(clock, container.getScope());
    }

    @Override
    public Object cacheValue(Object caller, Object... x) {
        if (code == null) {
            if (exp == null) {
                throw Context.reportRuntimeError("Error: expression missing in " + getName());
            }
            code = getCode(exp);
        }
        Object v = null;

        // Callers must pass the scope as the first extra argument.
        final NSScope sc = (NSScope) x[0];
        // execute the code in-scope
        try {
            // Every Context.enter needs a matching exit, which the finally block provides on both
            // the normal and the error path.
            Context cx = Context.enter();

            // an in-pin function is called rather than executed
            if (code instanceof NativeFunction && inPin) {

                // no enclosing container
                if (container.getContainer() == null) {
                    v = code.exec(cx, sc);

                } else if (container.getContainer() instanceof AgentVector ||
                           container.getContainer() instanceof NodeNetwork) {
                    // unwrap 1: the code is a function, call it with the id
                    v = ((NativeFunction)code).call(cx, sc, container, new Object[]{sc.get("myId")});

                    // unwrap 2: it returned a function, call that too
                    if (v instanceof NativeFunction) {
                        v = ((NativeFunction)v).call(cx, sc, container, new Object[]{sc.get("myId")});
                    }

                } else if (container.getContainer() instanceof CellMatrix) {
                    final Object coordinates = sc.get("coords");

                    // coords must be a script object with numeric row and col, otherwise the casts
                    // throw.
                    final int row = ((Number)((ScriptableObject)coordinates).get("row")).intValue();
                    final int col = ((Number)((ScriptableObject)coordinates).get("col")).intValue();

                    // unwrap 1: the code is a function, call it with the cell coordinates
                    v = ((NativeFunction)code).call(cx, sc, container, new Object[]{row, col});

                    // unwrap 2: it returned a function, call that too
                    if (v instanceof NativeFunction) {
                        v = ((NativeFunction)v).call(cx, sc, container, new Object[]{row, col});
                    }

                // all other containers
                } else {
                    v = code.exec(cx, sc);
                }

                
            // otherwise just execute
            } else {
                v = code.exec(cx, sc);
            }
        } catch (EcmaError e) {
            // Only script errors are rewrapped with the term's name; other exceptions pass through
            // unchanged.
            throw new RuntimeException("Error in " + getSemiQualifiedName() + ": " + e.getMessage());
        } finally {
            Context.exit();
        }
        // Control results are unwrapped and not recorded in the history.
        if (v instanceof Control) {
            return ((Control) v).getValue();
        }
        // Only numeric results go into the history, keyed by clock time (0.0 without a clock), so
        // valueAt can only return past values that were numbers.
        if (v instanceof Number) {
            store.put(clock == null ? 0.0 : clock.current.doubleValue(), ((Number) v).doubleValue());
        }

        return v;
    }

    @Override
    public Object mostRecentValue() {
        return cache.mostRecentValue();
    }

    /**
     * Needs a clock and a non-null time. The current time gives a live value, a negative time is
     * clamped to 0, and any other time is looked up in the history.
     */
    public Object valueAt(Double t) {
        if (t.equals(clock.current)) {
            return value();
        }
        if (t < 0) {
            return valueAt(0.0);
        }
        return store.get(t);
    }

    /**
     * Returns the current value of this element; the time and pin are ignored.
     * @param t time
     * @param pin pin number
     * @return the current value
     */
    @Override
    public Object getValue(double t, int pin) {
        return getValue(t);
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
    
//=============================================================================
//  Term's js interface

    public Object jsFunction_value() {
        return value();
    }
    
    public Object jsFunction_valueAt(Object o1) {
        return valueAt((Double)Context.jsToJava(o1, Double.class));
    }
    
    public Object jsGet_exp() {
        return this.exp;
    }

    public void jsSet_exp(String s) {
        setExp(s);
    }
    
//=============================================================================
//  Bag stuff

    @Override
    public String info(String padding) {
        String l = padding+"."+name;
        // The name column is the padding length plus 17 wide, so a two-space padding gives a
        // 19-character column.
        int n = padding.length()+17;
        Object v = value();
        if (v instanceof Double) {
            return String.format("%-"+n+"s %12.4f\n", l, v);
        }
        if (v instanceof Integer) {
            return String.format("%-"+n+"s %7d\n", l, v);
        }
        return String.format("%-"+n+"s %12s\n", l, v.toString());
    }
    
    public synchronized void setTempExp(String exp) {
        // Only the first override saves the original, so after several setTempExp calls a soft
        // reset still returns to the expression from before any of them.
        if (tempExp == null) {
            tempExp = this.exp;
        }
        setExp(exp);
    }

    public synchronized void setExp(String newExp) {
        exp = preproc(newExp);
        code = null;
    }

    @Override
    public int getPinType(int pin) {
        return 0;
    }
    
    /**
     * Returns the value at the current clock time.
     * @return the current value, or 0 when there is no clock.
     */
    @Override
    public Double currentValue() {
        // Throws if the current value is not a Double, for example an Integer.
        return clock == null ? 0.0 : (Double) valueAt(clock.current);
    }
    
//=============================================================================
//  Accessors

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean b) {
        this.valid = b;
    }
    
    public boolean isProperty() {
        return property;
    }
    public void setProperty(boolean b) {
        this.property = b;
    }

    public boolean isInPin() {
        return inPin;
    }
    public void setInPin(boolean b) {
        this.inPin = b;
    }

    public boolean isOutPin() {
        return outPin;
    }
    public void setOutPin(boolean b) {
        this.outPin = b;
    }

    public boolean isClocked() {
        return clocked;
    }
    public void setClocked(boolean b) {
        this.clocked = b;
    }


    @Override
    public void delete() {
        if (capsule.isVisible()) {
            dumpAProxy();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String a = (String)evt.getOldValue();
        String b = (String)evt.getNewValue();

        // find / dump proxy if name changes
        if (capsule.isMe(a)) {
            dumpAProxy();
        } else if (capsule.isMe(b)) {
            findAProxy();
        }

        // live update anything
        if (capsule.isInteractive()) {
            showInteractive();
        }
    }

    /**
     * Text containing "return" anywhere is passed through unchanged. A leading "if" is also left
     * alone, because wrapping it would need braces. Otherwise, two or more ';'-separated
     * statements are wrapped in a function that returns the last one. For example, "a=1; b=2; a+b"
     * becomes "(function(){a=1; b=2; return a+b; })();".
     */
    private String preproc(String exp) {
        if (exp.contains("return")) {
            return exp;
        }
        String tmp = exp.trim();
        // handle case where it's an if without curlies. It's a syntax error
        // to parse "(function(){if (x) return 0.1; return 0;})();"
        if (tmp.startsWith("if")) {
            return tmp;
        }
        String[] expr = tmp.trim().split(";");
        Vector v = new Vector();
        for (String e : expr) {
            if (e.length() > 0) {
                v.add(e);
            }
        }
        // A single statement comes back trimmed but otherwise as written, so "x+1;" keeps its
        // semicolon.
        if (v.size() <= 1) {
            return tmp;
        }
        StringBuffer buf = new StringBuffer("(function(){");
        for (int i=0; i<v.size(); i++) {
            String s = (String)v.elementAt(i);
            if (i == v.size() - 1) {
                buf.append("return ");
            }
            buf.append(s.trim()).append("; ");
        }
        buf.append("})();");
        return buf.toString();
    }

    @Override
    public void registerInteractive() {
        if (proxy != null) {
            proxy.onInit();
        }
    }

    @Override
    public void showInteractive() {
        // Shown at a reset too, where a sub-model's pin may read the holder's stocks before they
        // are reset: such a term has no value yet, and the run shows it (or its error) later.
        try {
            getValue();
        } catch (RuntimeException e) {}
    }
}
