package nova.script;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import nova.script.host.Control;
import nova.script.util.Special;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The local names of an NSScope whose capsule has specials (terms, flows, controls). A name bound
 * in the map reads as the value of its component; every other name is an ordinary property of
 * this object. The map is shared by both buffers of the scope and survives a clear, while the
 * properties belong to one buffer.
 */
public class NSBindings extends ScriptableObject
{
    public Map bindings;

    public NSBindings(Map bindings)
    {
        this.bindings = bindings;
    }

    public NSBindings(Map bindings, Scriptable parent)
    {
        this.bindings = bindings;
        setParentScope(parent);
    }

    public String getClassName()
    {
        return "NSBindings";
    }

    public Object get(String name, Scriptable start)
    {
        if (bindings.containsKey(name))
        {
            Object o = bindings.get(name);
            if (o instanceof Special)
                return ((Special) o).value();
            if (o instanceof Control)
                return ((Control) o).value();
            return o;
        }
        return super.get(name, start);
    }

    public boolean has(String name, Scriptable start)
    {
        return bindings.containsKey(name) || super.has(name, start);
    }

    public Object[] getIds()
    {
        Set ids = new LinkedHashSet(bindings.keySet());
        ids.addAll(Arrays.asList(super.getIds()));
        return ids.toArray();
    }

    /**
     * A buffer over the same map holding copies of this buffer's properties.
     */
    public NSBindings clone()
    {
        NSBindings result = new NSBindings(bindings, getParentScope());
        for (Object id : super.getIds())
        {
            if (id instanceof String)
                result.put((String) id, result, super.get((String) id, this));
            else
                result.put(((Number) id).intValue(), result, super.get(((Number) id).intValue(), this));
        }
        result.setPrototype(getPrototype());
        return result;
    }
}
