/*
 * Abstract time-stamped sample with a value and a mode that defaults to 0. Each subclass adds its
 * own key (none, an id or a cell) and its own script form, and create picks the subclass from a
 * channel's type.
 */
package nova.common;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class TimedValue
{
	public double time;
	public Object value;
	public int mode = 0;
	
	public TimedValue(double time, Object value)
	{
		init(time,value,0);
	}
	
	public TimedValue(double time, Object value, int mode)
	{
		init(time,value,mode);
	}
	
	/**
	 * Package-private so that subclasses' update methods can overwrite an existing instance in
	 * place.
	 */
	void init(double time, Object value, int mode)
	{
		this.time = time;
		this.value = value;		
		this.mode = mode;
	}
	
	public abstract Object getData();
	
	public abstract void update(double time, Object key, Object value, 
		int mode);
	
	public abstract ScriptableObject toScriptable(Scriptable parent);
	
	public static TimedValue create(double time, Channel ch, Object value)
	{	
		// The channel's value becomes the key; for example, a VECTORDATA channel with value 7
		// yields a VectorDatum with id 7. Every other type yields a ScalarDatum, and the channel's
		// value is not used.
		switch (ch.getType())
		{
			case VECTORDATA:
				return new VectorDatum(time,(Integer)ch.getValue(),value);
				
			case MATRIXDATA:
				return new MatrixDatum(time,(CellCoords)ch.getValue(),value);
				
			case DATA:
		  	default:
		  	
		  		return new ScalarDatum(time,value);
		  }	  
	}
}
