/*
 * Base for time-stepped state components, such as stocks and sequences. reset(Clock) binds the
 * clock and picks an Integrator matching the clock's method, with a Sequence always getting the
 * discrete one. iterate then drives that integrator once per clock stage. The integrator calls
 * back into this object's abstract process, setCrib and setValue hooks, which subclasses
 * implement.
 */
package nova.script.host;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.util.Preferences;

import org.mozilla.javascript.Script;

public abstract class Iterable extends NSComponent implements Preferences {
    protected Integer pointCount = 5;
    protected int steps;
    public Boolean verbose = false;
    protected Integrator integrator = null;
    protected Clock.Method method;

    public Iterable() {
    }

    public Iterable(String name) {
        super(name);
    }

    protected void reset(Clock clock) {
        super.reset(clock);
        // This truncates toward zero: a dt of 0.25 gives 25, and a dt below 0.01 gives 0.
        steps = (int) (100 * this.clock.dt);
        // Sequences step discretely whatever method the clock asks for.
        method = this instanceof Sequence ? Clock.Method.DISCRETE : this.clock.method;
        switch (method) {
            case EULER:
                // An integrator of the right class is reused and re-bound through init, which also
                // resets its step. Only a change of method creates a new one.
                if (!(integrator instanceof Integrator$Euler))
                    integrator = new Integrator$Euler(this, this.clock);
                else
                    integrator.init(this, this.clock);
                break;
            case RK4:
                if (!(integrator instanceof Integrator$RK4))
                    integrator = new Integrator$RK4(this, this.clock);
                else
                    integrator.init(this, this.clock);
                break;
            case RK2:
                if (!(integrator instanceof Integrator$RK2))
                    integrator = new Integrator$RK2(this, this.clock);
                else
                    integrator.init(this, this.clock);
                break;
            case DISCRETE:
                if (!(integrator instanceof Integrator$Discrete))
                    integrator = new Integrator$Discrete(this, this.clock);
                else
                    integrator.init(this, this.clock);
                break;
        }
    }

    abstract Object process(Clock clock, NSScope timeScope);

    abstract void setCrib(Clock clock, Double k, NSScope timeScope);

    abstract void setValue(Clock clock, Object o, NSScope timeScope);

    abstract void setCurrent(Object o, NSScope timeScope);

    abstract Exception resetIterable(Clock clock, NSScope timeScope);

    abstract Object valueAt(Double pos);

    /**
     * A null exception from resetIterable means the reset succeeded.
     */
    public boolean reset(Clock clock, NSScope timeScope) {
        return resetIterable(clock, timeScope) == null;
    }

    /**
     * At this level the initializer is not used; the call simply delegates to the two-argument
     * form.
     */
    public Exception resetIterable(Clock clock, NSScope timeScope, Object initializer) {
        return resetIterable(clock, timeScope);
    }

    public void iterate(NSScope timeScope) {
        // When running in reverse, nothing is integrated; the stored value at clock.next is
        // restored directly.
        if (clock.isReverse())
            setCurrent(valueAt(clock.next), timeScope);
        else {
            // Past the clock's top, the integrator is skipped and the time scope is swapped
            // instead.
            if (clock.current <= clock.getTop())
                integrator.integrate(timeScope);
            else {
                timeScope.swap();
            }

        }
    }

    public int getPinType(int pinNo) {
        return 0;
    }

    public Script getInitial(String initial) {
        Script initCode = null;
        // Inside a Capsule, compiled initializers are cached by component name and source text, so
        // the script is compiled only on a cache miss. Elsewhere it is compiled on every call.
        if (container instanceof Capsule) {
            initCode = ((Capsule) container).getCompToInitial(name, initial);
            if (initCode == null) {
                initCode = Engine.compile(initial, getSemiQualifiedName());
                ((Capsule) container).putCompToInitial(name, initial, initCode);
            }
        } else initCode = Engine.compile(initial, getSemiQualifiedName());
        return initCode;
    }

    /**
     * A state variable (stock, variable, sequence) as the capsule sets it up from the model's
     * equations and reads its history.
     */
    public interface State {
        public void initialize(Clock clock, Object value);
        public void setInit(String expression);
        public void setChanger(String expression);
        public void setNonNeg(String value);
        public boolean isNonneg();
        public void setHistory(String value);
        public void setVerbose(String value);
        public boolean isVerbose();
        public Object history(Double time);
        public Object valueAt(Double time);
    }

}
