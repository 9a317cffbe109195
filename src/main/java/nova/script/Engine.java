package nova.script;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import nova.script.host.Simulator;
import nova.script.rhino.Global;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script engine. Statically it holds the one shared top-level scope and evaluates or
 * compiles script text against it or against any other scope. Each simulator also has an Engine
 * of its own: an outer scope under the shared one that takes what the simulator's scripts see
 * besides their own names (primops, the clock, Self, self); the simulator's NSScope is made over
 * it.
 */
public class Engine extends ScriptableObject
{
    /**
     * The shared top-level scope. It is set before the script resources are read: nova2.js
     * registers the host classes, whose static initializers look up its functions here.
     */
    public static Global globalScope;

    static
    {
        Context cx = Context.enter();
        try
        {
            globalScope = new Global();
            globalScope.init(cx);
            load(cx, "resources/nova2.js");
            load(cx, "resources/underscore.js");
        }
        finally
        {
            Context.exit();
        }
    }

    private static void load(Context cx, String resource)
    {
        try
        {
            Reader reader = new InputStreamReader(Engine.class.getResource(resource).openStream(), "UTF-8");
            try
            {
                cx.evaluateReader(globalScope, reader, resource, 1, null);
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read " + resource, e);
        }
    }

    /**
     * The host is not kept: each simulator puts into its engine what its scripts must see.
     */
    public Engine(Simulator host)
    {
        setParentScope(globalScope);
    }

    public String getClassName()
    {
        return "Engine";
    }

    public void put(String name, Object value)
    {
        put(name, this, value);
    }

    public static Object evalGlobal(String source)
    {
        return eval(source, globalScope);
    }

    /**
     * A script string comes back as a java.lang.String; any other result is returned as Rhino
     * gives it (wrapped Java objects are not unwrapped).
     */
    public static Object eval(String source, Scriptable scope)
    {
        Context cx = Context.enter();
        try
        {
            Object result = cx.evaluateString(scope, source, "<eval>", 1, null);
            return (result instanceof CharSequence) ? result.toString() : result;
        }
        finally
        {
            Context.exit();
        }
    }

    public static Script compile(String source, String name)
    {
        Context cx = Context.enter();
        try
        {
            return cx.compileString(source, name, 1, null);
        }
        finally
        {
            Context.exit();
        }
    }
}
