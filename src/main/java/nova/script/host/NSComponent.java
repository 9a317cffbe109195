/*
 * Base for every simulator component, built on Rhino's ScriptableObject. Each component holds a
 * name, a clock, a container Simulator, and, when that container is a Capsule, the capsule and its
 * engine. It supplies conversion of script values to Double, compiled-script caching through the
 * owning Capsule, lookup of optional entries in Maps, and dotted names built from the chain of
 * containers. Subclasses must provide currentValue, getClassName and reset.
 */
package nova.script.host;

import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import nova.script.Engine;
import nova.script.NSScope;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

/**
 * Base class for simulator components.
 */

public abstract class NSComponent extends ScriptableObject {

    public static String capsuleTypeName = "Capsule";

    public String name = null;
    public Engine engine;
    protected Clock clock;
    protected Simulator container;

    public Capsule capsule = null;

    protected Integer id = -1;
    /**
     * A null here makes getSuperId fall back to id.
     */
    protected Integer superId = null;
    protected Integer pinNo = -1;
    public Project project = null;
    public String description = "";
    public boolean visibleListenerAdded = false;
    public boolean enabled = true;


    public NSComponent() {
    }

    protected NSComponent(String name) {
        this.name = name;
        // The project is captured at construction from whatever Project.current holds at that
        // moment.
        project = Project.current;
    }

    public abstract Double currentValue();

    protected void setEngine(Engine engine) {
        this.engine = engine;
    }

    /**
     * Conversion rules: a wrapped Java object is unwrapped and cast to Double, an Integer is
     * widened, and a Boolean maps to 1 or 0. A Clock is reduced to its current value recursively,
     * and anything else raises a script runtime error. For example, true gives 1.0 and Integer 3
     * gives 3.0.
     */
    public static Double objToDouble(Object result) {
        if (result instanceof NativeJavaObject)
            return (Double) ((NativeJavaObject) result).unwrap();
        if (result instanceof Number) {
            return result instanceof Integer ? ((Integer) result).doubleValue() : (Double) result;
        } else if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue() ? 1d : 0d;
        } else if (result instanceof Clock) {
            return objToDouble(((Clock) result).current);
        } else
            throw Context.reportRuntimeError(result.toString() + " is not a number");
    }

    public void delete() {
    }

    protected void addVisibleCapsuleChangeListener() {
        if (visibleListenerAdded) return;
        // The cast requires the subclass to implement PropertyChangeListener, and the flag set
        // next ensures registration happens only once.
        clock.getConsole().addVisibleCapsuleChangeListener((PropertyChangeListener) this);
        visibleListenerAdded = true;
    }

    /**
     * Numbers are normalised to Double, and anything else is returned untouched.
     */
    public static Object dryClean(Object element) {
        if (element instanceof Number)
            return objToDouble(element);
        return element;
    }



    /**
     * The reset type is dropped here; subclasses that care about it override this method.
     */
    public boolean reset(Clock clock, NSScope timeScope, Simulator.ResetType resetType) {
        return reset(clock, timeScope);
    }

    public abstract boolean reset(Clock clock, NSScope timeScope);

    protected void reset(Clock clock) {
        this.clock = clock;
    }

    public Object evaluate(Script code, NSScope timeScope) {
        // This needs a Rhino Context already entered on the current thread.
        return code.exec(Context.getCurrentContext(), timeScope);
    }

    /**
     * Delimiters are returned as tokens too, so the source is rebuilt exactly, except that dup is
     * appended after each token found in terminals. For example, "a+b" with terminals {a} and dup
     * "_x" gives "a_x+b".
     */
    public static String termifier(String src, Set terminals, String dup) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(src, " !@#$%^&*()+_-{}][;:'\"\\<>,.?/", true);
        while (st.hasMoreElements()) {
            String next = st.nextToken();
            if (terminals.contains(next)) sb.append(next).append(dup);
            else sb.append(next);
        }
        return sb.toString();
    }

    public String name() {
        return name;
    }

    public abstract String getClassName();

    public String novaType() {
        return getClassName();
    }

    /**
     * The capsule and engine are set only when the container is a Capsule; otherwise they keep
     * their previous values.
     */
    public boolean setContainer(Simulator container) {
        this.container = container;
        if (container instanceof Capsule) {
            capsule = (Capsule) container;
            setEngine(container.engine);
        }
        return true;
    }

    public Simulator getContainer() {
        return container;
    }

    public void setPinNo(int pinNo) {
        this.pinNo = pinNo;
    }

    public Integer getPinNo() {
        return pinNo;
    }

    public Object getValue() {
        return null;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    protected void setSuperId(Integer id) {
        superId = id;
    }

    public Integer getId() {
        return id;
    }

    public Integer getSuperId() {
        return superId == null ? id : superId;
    }

    public void setProjectHost(Project project) {
        this.project = project;
    }

    protected Object[] getAuxArray(Map map, String key) {
        Object val = map.get(key);
        // A missing, undefined or non-array entry all yield null.
        if (nonExist(val))
            return null;
        return val instanceof Object[] ? (Object[]) val : null;
    }

    protected Object getAuxElt(Map map, String key, Class clazz) {
        return getAuxElt(map, key, clazz, null);
    }

    protected Object getAuxElt(Map map, String key, Class clazz, Object altvalue) {
        // A null map returns null, not altvalue. A missing entry, or a value that Rhino cannot
        // convert to clazz, yields altvalue.
        if (map == null)
            return null;
        Object val = map.get(key);
        if (nonExist(val))
            return altvalue;
        try {
            val = Context.jsToJava(val, clazz);
        } catch (EvaluatorException e) {
            val = altvalue;
        }
       return val;
    }

    protected Boolean nonExist(Object val) {
        // UniqueTag covers Rhino markers such as NOT_FOUND, which a lookup in a scriptable map can
        // return.
        return (val == null || val.equals(Context.getUndefinedValue()) || val instanceof UniqueTag);
    }

    public Object getDefaultValue(Class clazz) {
        return this.toString();
    }

    public void showInteractive() {
    }

    public String info(String key) {
        return "";
    }

    public String toString() {
        return String.format("[%s %s %x]", getClassName(), name, hashCode());
    }

    /**
     * This uses the same per-Capsule compile cache as getInitial, but in the code table.
     */
    public Script getCode(String code) {
        Script exec = null;
        if (container instanceof Capsule) {
            exec = ((Capsule) container).getCompToCode(name, code);
            if (exec == null) {
                exec = Engine.compile(code, getSemiQualifiedName());
                ((Capsule) container).putCompToCode(name, code, exec);
            }
        } else exec = Engine.compile(code, getSemiQualifiedName());
        return exec;
    }

    public String getQualifiedName() {
        // Only a container that itself has a container adds a prefix. For example, x in capsule c
        // under a root gives "c.x", while a direct child of the root stays bare.
        if (container != null && container.container != null) {
            String prefix = container.getQualifiedName();
            return String.format("%s.%s", prefix, name);
        } else {
            return name;
        }
    }

    public String getSemiQualifiedName() {
        // The capsule's scenarioType replaces the full path, so every instance of one capsule type
        // shares these names.
        if (container != null && container.container != null && container instanceof Capsule) {
            return String.format("%s.%s", ((Capsule) container).scenarioType, name);
        } else {
            return name;
        }
    }

    public String getName() {
        // This returns the qualified name, not the bare name field.
        return getQualifiedName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMoniker() {
        return name;
    }

    public Object mostRecentValue() {
        return 0d;
    }

    /**
     * A component a flow can run from or to: the capsule links the flow's input and output.
     */
    public interface Flowable {
        public void inFlowFrom(Object source);
        public void outFlowTo(Object target);
    }
}
