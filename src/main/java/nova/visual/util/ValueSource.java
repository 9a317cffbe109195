package nova.visual.util;

/**
 * Receives values published through the clock (ValueEntry): index, value and the entry's flag.
 */
public interface ValueSource {

	public void setValue(int index, Object value, boolean flag);
}
