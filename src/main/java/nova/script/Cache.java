package nova.script;

import java.util.EnumMap;

import nova.script.host.Clock;
import nova.script.host.Integrator;

/**
 * Keeps one value per integrator clock id, so repeated requests at the same clock time reuse it.
 */
public class Cache {

    private EnumMap clockValues = new EnumMap(Integrator.ClockId.class);
    public Cacheable cacheable;
    /**
     * -1.0 until the first value is cached; reset restores it.
     */
    public Double lastVisitTime = -1.0;
    private Object recentValue = null;

    public Cache(Cacheable valueGenerator) {
        cacheable = valueGenerator;
    }

    public void initSim() {
        //stub
    }

    public void reset() {
        clockValues.clear();
        lastVisitTime = -1.0;
        recentValue = null;
    }

    public Object getValue(Object clock, Object... context) {
        // if clock is not a Clock instance, just return cacheable.cacheValue
        if (!(clock instanceof Clock)) {
            return cacheable.cacheValue(clock, context);
        } else {
            Clock c = (Clock) clock;
            Integrator.ClockId key = c.clockId;

            // Only ids K0 through K3 by ordinal are cached; null and other ids always recompute.
            if (key == null || key.ordinal() < Integrator.ClockId.K0.ordinal() ||
                    key.ordinal() > Integrator.ClockId.K3.ordinal()) {
                // called clock is not an integrator, so don't bother with cache
                return cacheable.cacheValue(clock, context);
            }

            CachePair cv =
                    (CachePair) clockValues.get(key);

            // Reuse while the clock is still at the stored time or has run past its high bound.
            if (cv != null && (c.current == cv.time || c.current > c.high)) {
                return cv.value;
            }

            // get fresh value then store it and then return it
            Object freshval = cacheable.cacheValue(clock, context);

            if (key != null) {
                clockValues.put(key, new CachePair(c.current, freshval));
                recentValue = freshval;
                lastVisitTime = c.current;
            }

            return freshval;
        }
    }

    public Double lastVisit() {
        return lastVisitTime;
    }

    public Object mostRecentValue() {
        return recentValue;
    }

    /**
     * Computes the value to cache; owner is the clock, or whatever getValue was given in its place.
     */
    public interface Cacheable {
        Object cacheValue(Object owner, Object... args);
    }

    /**
     * A cached value with the clock time it was computed at.
     */
    public static class CachePair {
        public double time;
        public Object value;

        public CachePair(double time, Object value) {
            this.time = time;
            this.value = value;
        }
    }
}
