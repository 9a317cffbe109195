package nova.script;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import nova.script.host.Clock;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;

/**
 * The clock's random streams (uniform, normal, binomial). A draw is one number, or an array of
 * size numbers when a size is given. With a period the draw is held for that much clock time: the
 * same call returns the same draw until the clock enters the next period. Calls without a seed use
 * the clock's default stream; each seed has a stream of its own, restarted by clear.
 */
public class RandOps
{
    private Clock clock;
    private Random random = new Random();
    private HashMap seeded = new HashMap();
    /**
     * Held draws by call (kind, size, period, parameters, seed): {period number, draw}.
     */
    private HashMap held = new HashMap();

    public RandOps(Clock clock)
    {
        this.clock = clock;
    }

    /**
     * Reseeds the default stream; a null seed gives it a fresh one.
     */
    public void reset(Object seed)
    {
        random = (seed == null) ? new Random() : new Random(((Number) seed).longValue());
    }

    /**
     * Forgets the held draws and the seeded streams.
     */
    public void clear()
    {
        held.clear();
        seeded.clear();
    }

    public Object uniform(Object size, Object period, Double min, Double max)
    {
        return draw("uniform", size, period, min, max, null);
    }

    public Object uniform(Object size, Object period, Double min, Double max, Double seed)
    {
        return draw("uniform", size, period, min, max, seed);
    }

    public Object normal(Object size, Object period, Double mean, Double dev)
    {
        return draw("normal", size, period, mean, dev, null);
    }

    public Object normal(Object size, Object period, Double mean, Double dev, Double seed)
    {
        return draw("normal", size, period, mean, dev, seed);
    }

    public Object binomial(Object size, Object period, Integer trials, Double p)
    {
        return draw("binomial", size, period, trials, p, null);
    }

    public Object binomial(Object size, Object period, Integer trials, Double p, Double seed)
    {
        return draw("binomial", size, period, trials, p, seed);
    }

    private Object draw(String kind, Object size, Object period, Number a, Number b, Double seed)
    {
        Object key = null;
        long periodNo = 0;
        if (!NSUtil.nullValue(period))
        {
            periodNo = (long) Math.floor((clock.current - clock.low) / Context.toNumber(period));
            key = Arrays.asList(kind, NSUtil.undefToNull(size), Context.toNumber(period), a, b, seed);
            Object[] h = (Object[]) held.get(key);
            if (h != null && ((Long) h[0]).longValue() == periodNo)
                return h[1];
        }
        Random stream = random;
        if (seed != null)
        {
            stream = (Random) seeded.get(seed);
            if (stream == null)
            {
                stream = new Random(seed.longValue());
                seeded.put(seed, stream);
            }
        }
        Object result;
        if (NSUtil.nullValue(size))
            result = next(kind, stream, a, b);
        else
        {
            Object[] values = new Object[(int) Context.toNumber(size)];
            for (int i = 0; i < values.length; i++)
                values[i] = next(kind, stream, a, b);
            result = NSUtil.javaToJSArray(Engine.globalScope, values);
        }
        if (key != null)
            held.put(key, new Object[] { periodNo, result });
        return result;
    }

    private Double next(String kind, Random stream, Number a, Number b)
    {
        if (kind.equals("uniform"))
            return a.doubleValue() + stream.nextDouble() * (b.doubleValue() - a.doubleValue());
        if (kind.equals("normal"))
            return a.doubleValue() + b.doubleValue() * stream.nextGaussian();
        // binomial: the number of successes in a trials of probability b
        double successes = 0;
        for (int i = 0; i < a.intValue(); i++)
            if (stream.nextDouble() < b.doubleValue())
                successes++;
        return successes;
    }
}
