package nova.script.util;

import nova.common.Channel;

/**
 * A source whose values are read by pin, named or numbered, at a given time; the channel tells
 * which kind of value is wanted.
 */
public interface PinnedValueProvider {
	public Object getValue(Double time, String pinName, Channel channel);
	public Object getValue(Double time, Integer pin, Channel channel);
}
