/*
 * A TimedValue keyed by a matrix cell: it keeps a CellCoords alongside the time, value and mode.
 * TimedValue.create builds one for MATRIXDATA channels from the channel's coordinates.
 */
package nova.common;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MatrixDatum extends TimedValue
{
	public CellCoords coords;
	
	public MatrixDatum(double time, CellCoords coords, Object value)
	{
		this(time,coords,value,0);
	}

	public MatrixDatum(double time, CellCoords coords, Object value, int mode)
	{
		super(time,value,mode);
		this.coords = coords;
	}
	
	/**
	 * Overwrites this instance in place; the key must be a CellCoords or null, or the cast throws
	 * ClassCastException.
	 */
	public void update(double time, Object coords, Object value, int mode)
	{
		super.init(time,value,mode);
		this.coords = (CellCoords)coords;
	}
	
	public String toString()
	{
		return "["+time+" "+coords+" "+value+"]";
	}
	
	/**
	 * Builds {time, coords, value} in a current Rhino Context; coords must not be null because it
	 * is converted too.
	 */
	public ScriptableObject toScriptable(Scriptable parent)
	{
		ScriptableObject object = (ScriptableObject)
			Context.getCurrentContext().newObject(parent);
		
		ScriptableObject.putProperty(object,"time",time);
		ScriptableObject.putProperty(object,"coords",
			coords.toScriptable(parent));
		ScriptableObject.putProperty(object,"value",value);
		
		return object;		
	}
	public CellCoords getCoords()
	{
		return coords;
	}
	
	/**
	 * Returns the cell key, not the stored value.
	 */
	public Object getData()
	{
		return getCoords();
	}
}
