package nova.common;

/**
 * How an element gets its value: the scale of a DocElement. A plain layout holds one value; its
 * text is the element's label. ExpressionLayout takes its value from a script expression.
 */
public class Layout
{
	protected Object value;
	
	public Layout(Object value)
	{
		this.value = value;
	}
	
	/**
	 * The value at time t; a plain layout has the same value at every time.
	 */
	public Object valueAt(double t)
	{
		return value;
	}
	
	/**
	 * Whether the element is shown with this layout; a plain layout always is.
	 */
	public boolean isEnabled()
	{
		return true;
	}
	
	/**
	 * The label text: the value's text, or "" without a value.
	 */
	public String toString()
	{
		return value == null ? "" : value.toString();
	}
}
