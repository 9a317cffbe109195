package nova.script;

import java.util.HashMap;
import java.util.Map;

import nova.script.host.Control;
import nova.script.host.Display;
import nova.script.host.Project;
import nova.script.host.Simulator;
import nova.script.rhino.Global;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * Generator class - used by simulators, displays and controls for 
 * creating new instances of that simulator, display or control
 * 
 */

public class Generator extends ScriptableObject
{

    /**
     * Maps each config object to the generator built from it, so later requests reuse it until
     * clear is called.
     */
    private static HashMap registry = new HashMap();

    public static void clear()
    {
        registry.clear();
    }
        
    public Generator()
    {
    }

    public void jsConstructor()
    {

    }

    public String getClassName()
    {
        return "Generator";
    }
    
    public Object newInstance(String name)
    {
        return null;
    }

    public static Object newObjectInstance(String name, Object arg) 
    {
        return newObjectInstance(name, arg, null);
    }
    
    public static Object newObjectInstance(String name, Object arg, Project proj)
    {		
        // The "main" script name is kept only for non-string args; a string arg becomes the script
        // name.
        String scriptName = name.equals("main") ? name : null;
        
        // if string-arg generator creation, lookup the schema in the class registry
        if (arg instanceof String) {
            scriptName = (String) arg;        
            // Without a project the name comes from the global class registry; with one, project
            // schemas come first, then the registry in the project's global scope.
            if (proj == null) {
                arg = ((Map) ((NativeJavaObject)
                    Engine.evalGlobal("__classreg__")).unwrap()).get(arg);
            } else {
                Global g = proj.getConsole().getGlobal();
                Object castArg = proj.schemas.get(arg);
                if (castArg == null)
                    arg = ((Map) ((NativeJavaObject) Engine.eval("__classreg__", g)).unwrap()).get(arg);
                else
                    arg = castArg;
            }

            if (arg == null) {
                throw Context.reportRuntimeError("Generator: argument not found: "
                                                    + scriptName);
            }
        }

        
        Generator g = (Generator) registry.get(arg);
        
        if (g != null) {
            Object p = g.newInstance(name);
            return p;
        }
        
        // From here arg must be a Map; a missing "specifies" entry means a capsule, as in SimGen.
        Map config = (Map) arg;
            
        String prefix = config.get("specifies") == null ? "CAPSULE" : (String) config.get("specifies");

				// The three checks are independent, so a prefix naming more than one type ends
				// with the last match: control over display over simulator.
				try {
						// simulators have configuration parameters
						Enum.valueOf(Simulator.SimType.class, prefix.toUpperCase());

						g = new SimGen(config, scriptName, proj);
				} 
						// not a simtype, maybe display or control
        catch (IllegalArgumentException ex) { }

				try {
						Enum.valueOf(Display.DisplayType.class, prefix.toUpperCase());

						g = new DisplayGen(config);

				} catch (IllegalArgumentException ex) {	}

				try {
						Enum.valueOf(Control.ControlType.class, prefix.toUpperCase());

						g = new ControlGen(config);

				} catch (IllegalArgumentException ex) { }

				// we got a valid generator, so run constructor on arg
				if (g != null) {
						Object p = g.newInstance(name);
						// Registered only after newInstance returns, so a constructor that throws
						// leaves no entry.
						registry.put(arg, g);

						return p;
				} else
				   // we have null generator ref
						return null;
    }
   
    public static void jsStaticFunction_clear()
    {
        Generator.clear();
    }

    public static Object jsStaticFunction_newInstance(Object o1, Object cxtObj)
    {
        String name = (String) Context.jsToJava(o1, String.class);
        
        // Any failure is printed and reported to the script as null.
        try {
            return Generator.newObjectInstance(name, cxtObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
