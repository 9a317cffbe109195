/*
 * A TimedValue with no key. TimedValue.create uses it for DATA and every type other than
 * VECTORDATA and MATRIXDATA.
 */
package nova.common;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScalarDatum extends TimedValue
{	
	public ScalarDatum(double time, Object value)
	{
		this(time,value,0);
	}
	
	public ScalarDatum(double time, Object value, int mode)
	{
		super(time,value,mode);
	}
	
	/**
	 * The key is ignored; only the time, value and mode are replaced.
	 */
	public void update(double time, Object key, Object value, int mode)
	{
		super.init(time,value,mode);
	}
	public String toString()
	{
		return "["+time+" "+value+"]";
	}
	
	/**
	 * Builds {time, value}, which needs a current Rhino Context.
	 */
	public ScriptableObject toScriptable(Scriptable parent)
	{
		ScriptableObject object = (ScriptableObject)
			Context.getCurrentContext().newObject(parent);
		
		ScriptableObject.putProperty(object,"time",time);
		ScriptableObject.putProperty(object,"value",value);
		
		return object;		
	}
	
	public Integer getId()
	{
		return null;
	}
	/**
	 * With no key, this always returns null.
	 */
	public Object getData()
	{
		return getId();
	}
}
