package nova.visual.util;

/**
 * A view that shows a value it is given.
 */
public interface ValueDisplay {

	public void setValue(Object value);
}
