/*
 * Two-stage Runge–Kutta, using the midpoint form. At K0 the first slope times the step is kept in
 * the k1 field, and half of it is given to setCrib for the next evaluation. At K1 the second slope
 * times the step goes to setValue. done() reports K1, and k1 is left over from the previous call.
 */
package nova.script.host;

import java.io.Serializable;

import nova.script.NSScope;

public class Integrator$RK2 extends Integrator implements Serializable {
        double k1;

        public Integrator$RK2(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        public void integrate(NSScope timeScope) {
            switch (clock.clockId) {
                case K0:
                    step = clock.next - clock.last;
                    // k1 must survive until the K1 call, which is why it is a field and not a
                    // local.
                    k1 = step * (Double) iterable.process(clock, timeScope);
                    iterable.setCrib(clock, k1 / 2, timeScope);
                    break;
                case K1:
                    // This evaluation sees whatever state setCrib left at K0, so K0 must run first
                    // in the same step.
                    Double k2 = (Double) iterable.process(clock, timeScope);
                    k2 *= step;
                    iterable.setValue(clock, k2, timeScope);
                    break;
            }
        }

        public Integrator.ClockId done() {
            return Integrator.ClockId.K1;
        }

    }
