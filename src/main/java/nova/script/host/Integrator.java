package nova.script.host;

import nova.script.NSScope;

import org.mozilla.javascript.Scriptable;

/**
 * Advances one Iterable through the clock's stages. The step is copied from clock.dt only in init,
 * so a changed dt takes effect only after init runs again.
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
