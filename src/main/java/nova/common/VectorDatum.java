/*
 * A TimedValue keyed by an Integer id. TimedValue.create builds one for VECTORDATA channels from
 * the channel's Integer value.
 */
package nova.common;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class VectorDatum extends TimedValue
{
	public Integer id;
	
	public VectorDatum(double time, Integer id, Object value)
	{
		this(time,id,value,0);
	}
	
	public VectorDatum(double time, Integer id, Object value, int mode)
	{
		super(time,value,mode);
		this.id = id;
	}
	 
	/**
	 * Overwrites this instance in place; the key must be an Integer or null, or the cast throws
	 * ClassCastException.
	 */
	public void update(double time, Object id, Object value, int mode)
	{
		super.init(time,value,mode);
		this.id = (Integer)id;
	}
	
	public String toString()
	{
		return "["+time+" "+id+" "+value+"]";
	}
	
	/**
	 * Builds {time, id, value}, which needs a current Rhino Context.
	 */
	public ScriptableObject toScriptable(Scriptable parent)
	{
		ScriptableObject object = (ScriptableObject)
			Context.getCurrentContext().newObject(parent);
		
		ScriptableObject.putProperty(object,"time",time);
		ScriptableObject.putProperty(object,"id",id);
		ScriptableObject.putProperty(object,"value",value);
		
		return object;		
	}
	
	public Integer getId()
	{
		return id;
	}
	
	/**
	 * Returns the id key, not the stored value.
	 */
	public Object getData()
	{
		return getId();
	}
}
