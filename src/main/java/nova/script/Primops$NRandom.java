/*
 * Supplies uniform and Gaussian random numbers from one shared Random, each request going through
 * its own Cache together with the clock; both Cache objects are built with this object as their
 * source.
 */
package nova.script;

import java.util.Random;

import nova.script.host.Clock;

class Primops$NRandom implements Cache.Cacheable
{
	private Random random = new Random();
    private Clock clock;
	private Cache doubleCache = new Cache(this);
	private Cache gaussianCache = new Cache(this);
	public Primops$NRandom(Clock clock)
        {  this.clock = clock;
        }
	public double nextDouble()
	{	return (double)doubleCache.getValue(clock, "double");
	}
	public double nextGaussian()
	{	return (double)gaussianCache.getValue(clock, "gaussian");
	}
	@Override
	public Object cacheValue(Object owner, Object...args)
	{	if(args[0].equals("double"))
			return random.nextDouble();
		return random.nextGaussian();
	}
	public void setSeed(long seed)
	{	random.setSeed(seed);
	}
}
