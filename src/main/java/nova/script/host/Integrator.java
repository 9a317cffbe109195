package nova.script.host;

import nova.script.NSScope;

import org.mozilla.javascript.Scriptable;

/**
 * Advances one Iterable through the clock's stages over the step from clock.last to clock.next,
 * which the last step of a range that is no whole number of steps makes shorter than dt.
 */
public abstract class Integrator {
    protected Iterable iterable;
    protected Clock clock;
    protected double step;
    protected Scriptable scriptScope;
    protected Scriptable backupScope;

    public abstract void integrate(NSScope timeScope);

    public abstract Integrator.ClockId done();

    protected Integrator(Iterable iterable, Clock clock) {
        init(iterable, clock);
    }

    protected void init(Iterable iterable, Clock clock) {
        this.iterable = iterable;
        this.clock = clock;
        step = clock.dt;
    }

    /**
     * Integration stage within one time step; RK4 uses all four, Euler only K0.
     */
    public enum ClockId {
        K0, K1, K2, K3
    }
}
