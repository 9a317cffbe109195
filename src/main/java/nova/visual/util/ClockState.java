package nova.visual.util;

import nova.script.host.Clock;

/**
 * The clock settings of a model: time range, step, speed and integration method.
 */
public class ClockState {
	public Integer bot, top, delta;
	public Integer speed;
	public Clock.Method method;

	public ClockState(Integer bot, Integer top, Integer delta, Integer speed, Clock.Method method) {
		this.bot = bot;
		this.top = top;
		this.delta = delta;
		this.speed = speed;
		this.method = method;
	}
}
