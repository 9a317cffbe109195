/*
 * Forward Euler in one stage. At K0 the rate that process returns is scaled by the current step,
 * and that product is handed to setValue. done() reports K0, so each step ends after that single
 * stage.
 */
package nova.script.host;

import java.io.Serializable;

import nova.script.NSScope;

public class Integrator$Euler extends Integrator implements Serializable {
        public Integrator$Euler(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        public void integrate(NSScope timeScope) {
            switch (clock.clockId) {
                case K0:
                    // The step is taken from the clock's own interval each time rather than from
                    // dt, so a shortened final step is honoured.
                    step = clock.next - clock.last;
                    Double k1 = (Double) iterable.process(clock, timeScope);
                    // For example, a rate of 2.0 over a step of 0.5 passes 1.0 to setValue.
                    double k2 = step * k1;
                    iterable.setValue(clock, k2, timeScope);
                    break;
            }

        }

        public Integrator.ClockId done() {
            return Integrator.ClockId.K0;
        }
    }
