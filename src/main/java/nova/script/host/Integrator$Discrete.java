/*
 * Produces one value per time step with no derivative: the base initializer sets the step to the
 * clock's dt, and for a Sequence that is then overridden. On each call, work happens only when the
 * clock is at stage K0, and the result of process goes straight to setValue.
 */
package nova.script.host;

import java.io.Serializable;

import nova.script.NSScope;

public class Integrator$Discrete extends Integrator implements Serializable {
        public Integrator$Discrete(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        protected void init(Iterable iterable, Clock clock) {
            super.init(iterable, clock);
            step = iterable instanceof Sequence ? 1.0 : step; // sequences use a unit step
        }

        public void integrate(NSScope timeScope) {
            // done() is K0, so only the first stage of a step does any work, and later stages pass
            // through untouched.
            if (clock.clockId.equals(done())) {
                Object result=iterable.process(clock, timeScope);
                iterable.setValue(clock, result, timeScope);
            }
        }

        public Integrator.ClockId done() {
            return Integrator.ClockId.K0;
        }
    }
