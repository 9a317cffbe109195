/*
 * Describes one connection slot by a ChannelType and an optional parameter value, and converts
 * channel data between Java and Rhino script values. The family tests compare the type's position
 * in ChannelType's declaration order, so they depend on that order. setValue reclassifies data and
 * component channels by the class of the value. toScriptable builds a script descriptor and caches
 * it, and setType and setValue clear that cache. The static toJS and fromJS convert values by
 * type, and wrap any conversion failure in a RuntimeException naming the type and value.
 */
package nova.common;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import nova.script.Engine;
import nova.script.util.AgentWrapper;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Channel
{
    private ChannelType type=ChannelType.DATA;
	private Object value=null;
	
  	/**
  	 * Built lazily by toScriptable and cleared whenever the type or value changes.
  	 */
  	private Scriptable cached = null;  
	
	/**
	 * The type is assigned before setValue, so setValue picks the variant within the requested
	 * family; for example, of(COMPONENT, 3) ends up as VECTORCOMPONENT.
	 */
	private Channel(ChannelType type, Object value)
	{
		this.type=type;
		setValue(value);
	}
    
    public boolean isData()
    {
      // Enum compareTo compares declaration positions, so this is true for MATRIXDATA and every
      // constant declared before it.
      return type.compareTo(ChannelType.MATRIXDATA)<=0;
    }
    
    public boolean isComponent()
    {
      // True for COMPONENT through MATRIXCOMPONENT inclusive, by declaration order.
      return type.compareTo(ChannelType.COMPONENT)>=0 &&
             type.compareTo(ChannelType.MATRIXCOMPONENT)<=0;
    }
    
    public boolean isAgent()
    {
      return type.compareTo(ChannelType.AGENTCOUNT)>=0 &&
             type.compareTo(ChannelType.GRIDDIMENSION)<=0;
    }
    
    public synchronized void setType(ChannelType type)
    {
    	this.type=type;
    	cached = null;
    }
	
	public ChannelType getType()
	{
		return type;
	}
	
	public Object getValue()
	{
	  // Agent-family channels return null even when a value is stored.
	  return isAgent() ? null : value;
	}
	
	public synchronized void setValue(Object value)
    {
	  this.value = value;
	  cached = null;
	  // In the data family an Integer gives VECTORDATA, a CellCoords gives MATRIXDATA, and
	  // anything else, including null, gives DATA; for example, dataOf(5) becomes VECTORDATA.
	  // Types outside both families are kept.
	  if (isData())
	  {
		 if (value instanceof Integer) type=ChannelType.VECTORDATA;
		 else if (value instanceof CellCoords) type=ChannelType.MATRIXDATA;
		 else type = ChannelType.DATA;
	  }
	  else if (isComponent())
	  {
		 if (value instanceof Integer) type=ChannelType.VECTORCOMPONENT;
		 else if (value instanceof CellCoords) type=ChannelType.MATRIXCOMPONENT;
		 else type=ChannelType.COMPONENT;
	  }
    }
    
      // General static factories:
    
    public static Channel emptyData()
    {
    	return new Channel(ChannelType.DATA, null);
    }
    
    public static Channel emptyOf(ChannelType type)
    {
    	return new Channel(type, null);
    }
    
    public static Channel of(ChannelType type, Object value)
    {
    	return new Channel(type, value);
    }
    
      // Specialized static factories, I.e., methods with Channel return
      // type which do not return a null value.
    
    public static Channel dataOf(Object value)
    {
    	return new Channel(ChannelType.DATA, value);
    }
    
    public static Channel changesOf(Object value)
    {
      return new Channel(ChannelType.CHANGES, value);
    }
    
    public static Channel componentOf(Object value)
    {
    	return new Channel(ChannelType.COMPONENT, value);
    }
    
      // Generic null-valued channels.
      
    public static Channel nullData()
    {
      return dataOf((Object)null);
    }
    
    public static Channel nullChanges()
    {
      return changesOf(null);
    }
    
    public static Channel nullComponent()
    {
      return componentOf(null);
    }
    
    public Scriptable toScriptable()
    {
      if (cached == null)
      {
        // Needs a Rhino Context entered on the current thread; the object is created in
        // Engine.globalScope.
        Scriptable scriptable = (Scriptable)
          Context.getCurrentContext().newObject(Engine.globalScope);
        
        // The descriptor holds id, the type name, and param only for an Integer or CellCoords
        // value; other values are left out.
        scriptable.put("id",scriptable,type.toString());
        
        if (value instanceof Integer)
        {
          scriptable.put("param",scriptable,value);
        }
        else if (value instanceof CellCoords)
        {
          scriptable.put("param",scriptable,
            ((CellCoords)value).toJSValue());
        }
        cached = scriptable;
      }
      return cached;  
    }
    
    public static Channel ofNamed(String label, Object value)
    {
      // The label must be an exact ChannelType constant name, or Enum.valueOf throws
      // IllegalArgumentException.
      return of(
        Enum.valueOf(ChannelType.class,label),
        unwrap(value));
    }
    
    private static Object unwrap(Object value)
    {
      // Null-like or numeric values pass through unchanged; anything else must be a
      // ScriptableObject, which is converted to CellCoords, or the cast fails.
      if (NSUtil.nullValue(value) || value instanceof Number) return value;
      return CellCoords.fromScriptable((ScriptableObject)value);
    }

    public static Object toJS(String typeStr, Object value, Scriptable scope)
    {
      // An unknown name throws here, outside the try, so that exception is not wrapped.
      ChannelType type = Enum.valueOf(ChannelType.class,typeStr);

      try
      {
        switch (type)
        {
          case AGENTCOUNT:
          case NODECOUNT:
          {
            // A missing count becomes 0.
            if (value==null) return new Integer(0);
            return Context.javaToJS(value,Engine.globalScope);
          }

          case AGENTIDS:
          case AGENTLIST:
          case AGENTBIRTHS:
          case AGENTDEATHS:
          case NODEIDS:
          case NODELIST:
          {
            // value must be a Collection, and its elements become a JS array in scope.
            return NSUtil.
                javaToJSArray(scope,((Collection)value).toArray());
          }

          case VECTORCOMPONENT:
          {
            return ((AgentWrapper)value).core;
          }
          
          case AGGTYPE:
          {
        	  return (value.toString());
          }

          case GRIDDIMENSION:
          {
            GridDimension dims = (GridDimension)value;
            return dims.toScriptValue();
          }

          case CHANGES:
          {
            // Each TimedValue is converted in order by its own toScriptable; for example, a
            // VectorDatum gives {time, id, value}.
            Vector changes = (Vector)value;
            Object [] items = new Object[changes.size()];
            int count = 0;
            for (TimedValue change : (Vector<TimedValue>)changes)
            {
              items[count++] = change.toScriptable(scope);
            }
            return NSUtil.javaToJSArray(scope,items);
          } //case CHANGES

          case NETWORKDATA:
          case VECTORDATA:
          case MATRIXDATA:
          case DATA:
          case MATRIXCOMPONENT:
          case COMPONENT:
          {
            return value;
          }

          default:
          {
            return value;
          }
        } //switch
      }
      catch (Exception e)
      {
        // Cast failures and nulls from the cases above end here; for example, a String passed for
        // AGENTLIST fails its Collection cast.
        throw new RuntimeException(String.format(
          "%s channel, wrong data type: %s",
          type,String.valueOf(value)));
      }
    } //toJS

    public static Object fromJS(ChannelType type, Object value)
    {
      try
      {
        switch (type)
        {
          case AGENTCOUNT:
          case NODECOUNT:
          {
            // A null or JS-null count reads as 0.
            if (NSUtil.nullValue(value)) return 0;
            return (Integer)Context.jsToJava(value,Integer.class);
          }

          case AGENTIDS:
          case AGENTBIRTHS:
          case AGENTDEATHS:
          case NODEIDS:
          {
            Vector output = new Vector();
            // A missing list gives an empty Vector; otherwise each element is converted to an
            // Integer.
            if (NSUtil.nullValue(value)) return output;
            List idList = (List)value;
            for (Object item : idList)
            {
              output.add((Integer)Context.jsToJava(item,Integer.class));
            }
            return output;
          }

          case AGENTLIST:
          case NODELIST:
          {
            Vector output = new Vector();
            if (NSUtil.nullValue(value)) return output;
            // Elements are copied unchanged into a new Vector.
            output.addAll((List)value);
            return output;
          }

          case VECTORCOMPONENT:
          {
            if (NSUtil.nullValue(value)) return null;
            return value;
          }
          
          case AGGTYPE:
          {
        	// value must be a String naming an AggregateKind constant.
        	return Enum.valueOf(AggregateKind.class,(String)value);
          }

          case GRIDDIMENSION:
          {
            // The first two entries are cast to Integer and any further entries are ignored; fewer
            // than two entries fail and are wrapped below.
            Object [] valueData = ((NativeArray)value).toArray();
            return new GridDimension((Integer)valueData[0],
                                     (Integer)valueData[1]);
          }

          case NETWORKDATA:
          case VECTORDATA:
          case MATRIXDATA:
          case DATA:
          case MATRIXCOMPONENT:
          case COMPONENT:
          {
            return value;
          }

          default:
          {
            return value;
          }
        } //switch
      }
      catch (Exception e)
      {
        throw new RuntimeException(String.format(
          "%s channel, wrong data type: %s",
          type,String.valueOf(value)));
      }
    } //fromJS
  		
		/** Returns the name of this channel's type. */
  	public String typeName()
  	{
  		return type==null ? null : type.toString();
  	}
  	
  	/** Returns the script value of this channel. */
  	public Object toJSValue()
  	{
      Object scrValue = null; 
      // A CellCoords becomes a new object holding row and col, which needs a current Context;
      // everything else goes through Context.javaToJS.
      if (value instanceof CellCoords)
      {
        Scriptable coords = (Scriptable)
          Context.getCurrentContext().newObject(Engine.globalScope);
            
        coords.put("row",coords,new Integer(((CellCoords)value).getRow()));
        coords.put("col",coords,new Integer(((CellCoords)value).getCol()));
              
        scrValue = coords;
      }
      else
      {
        scrValue = Context.javaToJS(value,Engine.globalScope);
      }
      return scrValue;
  	}
	
	public String toString()
	{
		// The text is fixed and does not depend on type or value.
		return "Channel";
	}	
}
