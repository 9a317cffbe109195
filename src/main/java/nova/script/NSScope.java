/*
 * Provides a Rhino scope that keeps two copies of its local variables, an active and a standby
 * object, and swaps them whenever the attached clock's marker changes. Because of the swap, values
 * written with putLater become visible only after the next clock step. Lookups read the active
 * copy first and fall back to the outer scope, while ordinary puts write both copies so they stay
 * in step. Instances come from the script function newNSScope, fetched once when the class loads.
 * Without an extension the class behaves as a plain ScriptableObject.
 */
package nova.script;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import nova.script.host.Clock;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * nova-script scope manager class
 * 
 */

public class NSScope extends ScriptableObject
{
    public ScriptableObject activeScope;
    public ScriptableObject standbyScope;
    public nova.script.host.Clock clock;
    /**
     * Clock marker at the last flip; push compares against it to decide whether to flip.
     */
    public Double marker = 0.0;
    public Scriptable parentScope = null;
    /**
     * The same object as activeScope once init has run; null only for an instance made with the
     * no-argument constructor, which then acts as a plain ScriptableObject.
     */
    public Scriptable extension = null;
    /**
     * Evaluated when the class loads, so the script function newNSScope must already be defined in
     * the global engine scope.
     */
    private static NativeFunction newScopeFunction =
    		(NativeFunction) Engine
            .evalGlobal("newNSScope");
    
    public static NSScope newNSScope(Object objectRegister)
    {
        return (NSScope) newScopeFunction.call(Context.getCurrentContext(),
				Engine.globalScope, Engine.globalScope, new Object[] { objectRegister, null });
    }

    public static NSScope newNSScope(Object objectRegister,
					Object innerScopeTree)
    {
			return (NSScope) 
				newScopeFunction.call(Context.getCurrentContext(),
					Engine.globalScope, Engine.globalScope,
								new Object[] { objectRegister,
											innerScopeTree });
    }
	 
    public NSScope()
    {
    }
   
    public NSScope(Engine outerScope, Object lst)
    {
        // outer scope of the engine
        parentScope = outerScope;

        // A Map becomes map-backed NSBindings; anything else gets a fresh empty object whose
        // parent is the outer scope.
        if(lst == null || !(lst instanceof Map))      
				  extension = Context.getCurrentContext().newObject(parentScope);
        else
				   extension = new NSBindings((Map)lst);
  
        init();
    }
   
    public String getClassName()
    {
        return "NSScope";
    }
    
    public void setClock(Clock c) {
        clock = c;
        
        // The clock is passed up through each outer NSScope, so the whole chain flips on the same
        // marker.
        if (parentScope instanceof NSScope) {
            ((NSScope) parentScope).setClock(c);
        }
    }
   
    public void init()
    {
        extension.setParentScope(parentScope);
        setParentScope(parentScope.getParentScope());
      
        activeScope = (ScriptableObject) extension;
        standbyScope = copy((ScriptableObject) extension);
    }
    
    public Object get(String name)
    {
        return get(name, this);
    }
    
    /**
     * push runs first, so a clock step since the last access flips the copies before the read.
     */
    public Object get(String name, Scriptable start)
    {
        // need outerscope reference, if available
        if(extension == null)
            return super.get(name, start);
        
        //if possible, flip NSScopes prior to perform lookup
        push();
    		
        //if not found in local, look in higher scope
        Object val = extension.get(name, start);

        // A local name that is undefined counts as missing and is looked up in the outer scope; a
        // local null is returned as is, unlike the index lookup below, which also treats null as
        // missing.
        if (val == Context.getUndefinedValue() || val == NOT_FOUND)
            return parentScope.get(name, start);
        else
            return val;
    }

    /*
     Looks up the index locally. If not found, null or undefined, tries the
     outer scope.
     */
    public Object get(int index, Scriptable start)
    {
        // need outerscope reference, if available
        if(extension == null)
            return super.get(index, start);
        
        //if possible, flip NSScopes prior to perform lookup
        push();
        
        //if not found in local, look in higher scope
        Object val = extension.get(index, start);

        if (val == null || val == Context.getUndefinedValue() || val == NOT_FOUND)
            return parentScope.get(index, start);
        else
            return val;
    }
        
    /**
     * Writes straight to the outer scope, touching neither local copy.
     */
    public void putGlobal(String id, Object o)
    {
        parentScope.put(id, parentScope, o);
    }

    public void put(String id, Object o)
    {
        putBoth(id, o);
    }
   
    /**
     * Only the standby copy gets the value: after putLater("x", 5), reads of x keep the old value
     * until the clock marker changes and the swap makes standby active.
     */
    public void putLater(String id, Object o)
    {
        //flip prior to insertion if necessary
        push();
      
        standbyScope.put(id, standbyScope, o);
    }

    public void putBoth(String id, Object o)
    {
        //flip prior if necc to insure symmetry
        push();
    	
        // Writing both copies keeps a value visible whichever copy is active after later flips.
        activeScope.put(id, activeScope, o);
        standbyScope.put(id, standbyScope, o);
    }

    public void putBoth(int index, Object o)
    {
        //flip prior if necc to insure symmetry
        push();
    	
        activeScope.put(index, activeScope, o);
        standbyScope.put(index, standbyScope, o);
    }
   
    // extension field getter
    public Scriptable getExtension() {
        return extension;
    }
    
    public void delete(String name)
    {
        if(extension == null) {
            super.delete(name);
        } else {
            extension.delete(name);
            parentScope.delete(name);
        }
    }

    public void delete(int index)
    {
        if(extension == null) {
            super.delete(index);
		} else {
            extension.delete(index);
            parentScope.delete(index);
        }
    }

		// clears all local objects from the NSScope
    public void clear()
    {
					// The active copy is replaced: a map-backed one is rebuilt around the same
					// bindings map, any other by a new empty object.
					if (activeScope instanceof NSBindings)
							activeScope =
							new NSBindings(((NSBindings) activeScope).bindings,
														 parentScope);
					else
						 activeScope = (ScriptableObject)
							 Context.getCurrentContext().newObject(parentScope);

					activeScope.setParentScope(extension.getParentScope());
					// Standby is reset to match, and marker to the current clock marker so the
					// next push does not flip the new pair; a clock must be set.
					standbyScope = copy(activeScope);
					extension = activeScope;
					marker = clock.marker();
    }
   
    public ScriptableObject copy(ScriptableObject source)
    {      
        if (source instanceof NSBindings)
            return ((NSBindings) source).clone();
        
        ScriptableObject result;

        result = (ScriptableObject) 
            Context.getCurrentContext().newObject(source.getParentScope());

        // Properties are copied one by one by name, so every id must be a string for the casts to
        // hold.
        Object[] ids = source.getAllIds();
      
        for (Object s : ids)
            result.put((String) s, result, source.get((String) s, source));

        result.setParentScope(source.getParentScope());

        return result;
    }
  
    public void push()
    {
        double newMarker;
        // Flips only with a clock set and a changed marker: marker 2.0 with the clock at 3.0 gives
        // swap(3.0), and further accesses at 3.0 do not flip again.
        if(clock != null && marker.doubleValue() != (newMarker = clock.marker().doubleValue())) 
				{
            swap(newMarker);
				} else
        	return;
    }

    public void swap()
    {
        swap(clock.marker());
    }

    public void swap(double newMarker)
    {
        marker = newMarker;
        ScriptableObject swap;
        swap = activeScope;
        activeScope = standbyScope;
        standbyScope = swap;
        // extension follows the active copy, since lookups and deletes go through it.
        extension = activeScope;
    }
  
    public Object[] getIds()
    {
        // need outerscope reference, if available
        if (extension == null)
            return super.getIds();

        Vector ids = new Vector();

        Object[] local = extension.getIds();
        // Outer ids come first, then local ones; a name in both appears twice.
        ids.addAll(Arrays.asList(parentScope.getIds()));
        ids.addAll(Arrays.asList(local));

        return ids.toArray();
    }
    
    public Scriptable getParentScope()
    {
        if(extension == null)
            return super.getParentScope();
        // Reports the outer scope's parent, so this scope stands in at the level of the outer
        // scope.
        return parentScope.getParentScope();
    }
    
    public Scriptable getPrototype()
    {
        if(extension == null)
            return super.getPrototype();
        return parentScope.getPrototype();
    }

    public boolean has(int index, Scriptable start)
    {
        if(extension == null)
            return super.has(index, start);
        return extension.has(index, start) || parentScope.has(index, start);
    }
    
    public boolean has(String id, Scriptable start)
    {
        if(extension == null)
            return super.has(id, start);
        return extension.has(id, start) || parentScope.has(id, start);
    }
    
    public boolean hasInstance(Scriptable instance)
    {
        if(extension == null)
            return super.hasInstance(instance);
        return extension.hasInstance(instance) || parentScope.hasInstance(instance);
    }
    
    public void put(String name, Scriptable start, Object value)
    {
        // need outerscope reference, if available
        if(extension == null) {
            super.put(name, start, value);
            return;
        }
        
        // Script assignments through the Scriptable interface write both copies; start is not
        // used.
        putBoth(name, value);
    }
    
    public void put(int index, Scriptable start, Object value)
    {
        // need outerscope reference, if available
        if(extension == null) {
            super.put(index, start, value);
            return;
        }
        
        putBoth(index, value);
    }
    
    /**
     * With an extension, the new parent goes to the outer scope instead of this object.
     */
    public void setParentScope(Scriptable parent)
    {
        if(extension == null) {
            super.setParentScope(parent);
            return;
        }
        else	parentScope.setParentScope(parent);
    }

    public void setPrototype(Scriptable prototype)
    {
        if(extension == null) {
            super.setPrototype(prototype);
				}
				else {
						// The prototype is set on the local and outer scopes, not on this object.
						extension.setPrototype(prototype);
						parentScope.setPrototype(prototype);
				}
		}
    
    public Object getDefaultValue(Class dummy) {
        return toString();
    }
    
    public String toString() {
        // Gives text such as "[NSScope 1b6d3586]", the hash code in hex; getDefaultValue returns
        // the same for any hint.
        return String.format("[NSScope %x]", this.hashCode());
    }
}
