/*
 * Reads a VPlugin description from a script configuration map once, when constructed, and then
 * makes a new VPlugin display from the stored values on each newInstance call, in place of
 * Generator's default.
 */
package nova.script;

import java.util.Map;

import nova.script.host.Display;
import nova.script.host.VPlugin;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

/**
 * Nova-script generator class for VPlugins.
 */

public class DisplayGen$VPluginMaker 
                        extends Generator {

    final DisplayGen owner;
    private Map config;
    private String proxyName;
    private String vpluginClass;
    private Integer inputCount;
    private Integer outputCount;
    private NativeArray labels;
    private boolean unique;
    private boolean macro;
    
    public DisplayGen$VPluginMaker(DisplayGen owner,
                                    Map config)
    {
        this.owner = owner;
        this.config = config;
        vpluginParse();

    }

    public String getClassName()
    {
        return "VPluginMaker";
    }

    private void vpluginParse()
    {
        // Missing proxy or vclass entries leave null; a value of another type fails the cast.
        proxyName = (String) config.get("proxy");
        vpluginClass = (String) config.get("vclass");
        
        Object in = config.get("inputs");
        Object out = config.get("outputs");
        
        Object labs = config.get("labels");
        Object[] labelSet;
        
        // Labels are always held as a JavaScript array: a single value such as "gain" becomes
        // ["gain"], and a missing entry becomes a one-element array holding null.
        if (labs instanceof NativeArray)
            labels = (NativeArray) labs;
        else {
            labelSet = new Object[] {labs};
            // newArray needs a current Rhino context; the finally exits it even if creation
            // throws.
            Context cx = Context.enter();
            try {
                labels = (NativeArray) cx.newArray(Engine.globalScope, labelSet);
            } finally {
                Context.exit();
            }
        }
            
        // jsToJava turns a script number such as 2.0 into Integer 2.
        inputCount = (Integer) Context.jsToJava(in, Integer.class);
        outputCount = (Integer) Context.jsToJava(out, Integer.class);
        
        Object u = config.get("unique");
        Object m = config.get("macro");
        
        // A missing unique or macro entry means false.
        unique = (u == null) ? false :
                        (Boolean) Context.jsToJava(u, Boolean.class);
        macro = (m == null) ? false : 
                        (Boolean) Context.jsToJava(m, Boolean.class); 
    }

    public Display newInstance(String name)
    {
        // The creation runs inside a Rhino context; the finally keeps enter and exit balanced if
        // newVPlugin throws.
        Context.enter();
        VPlugin vp;
        try {
        vp = VPlugin.newVPlugin(proxyName,
                                        vpluginClass,
                                        0,
                                        0,
                                        inputCount,
                                        outputCount,
                                        labels,
                                        unique,
                                        macro);
        } finally {
        Context.exit();
        }
        return vp;
    }
}
