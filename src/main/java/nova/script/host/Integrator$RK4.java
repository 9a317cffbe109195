/*
 * Classic four-stage Runge–Kutta, spread over one integrate call per clock stage K0 to K3. The
 * fields k1, k2 and k3 carry the step-scaled slopes between calls. Each of the first three stages
 * passes a trial offset to setCrib: half of k1, half of k2, then all of k3. K3 combines the four
 * slopes and hands the result to setValue.
 */
package nova.script.host;

import java.io.Serializable;

import nova.script.NSScope;

    public class Integrator$RK4 extends Integrator implements Serializable {
        /**
         * These are valid only while the stages run in order within one step; a K3 call without
         * the earlier stages would reuse stale values.
         */
        double k1, k2, k3;

        public Integrator$RK4(Iterable iterable, Clock clock) {
            super(iterable, clock);
        }

        public void integrate(NSScope timeScope) {
            switch (clock.clockId) {
                case K0:
                    step = clock.next - clock.last;
                    k1 = step * (Double) iterable.process(clock, timeScope);
                    double k1_ = k1 / 2;
                    iterable.setCrib(clock, k1_, timeScope);
                    break;
                case K1:
                    k2 = step * (Double) iterable.process(clock, timeScope);
                    double k2_ = k2 / 2;
                    iterable.setCrib(clock, k2_, timeScope);
                    break;
                case K2:
                    k3 = step * (Double) iterable.process(clock, timeScope);
                    iterable.setCrib(clock, k3, timeScope);
                    break;
                case K3:
                    double k4 = (Double) iterable.process(clock, timeScope);
                    k4 *= step;
                    // The weights 1/6, 1/3, 1/3 and 1/6 add up to 1. With a constant rate of 2 and
                    // a step of 0.5, each k is 1.0, so the sum is 1.0.
                    double k5 = k1 / 6 + k2 / 3 + k3 / 3 + k4 / 6;
                    iterable.setValue(clock, k5, timeScope);
                    break;
            }

        }

        public Integrator.ClockId done() {
            return Integrator.ClockId.K3;
        }
    }
