package nova.script.rhino;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;

import nova.script.Engine;
import nova.script.NSConsole;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The console's interpreter over the shared global scope. Script text handed to readScript is
 * evaluated at once on the calling thread; lines typed into the console arrive on the input
 * stream and are evaluated on the shell's own thread as soon as they form a complete statement.
 * Errors, and the results of typed lines, are printed to the output stream, which also takes the
 * scripts' print.
 */
public class RhinoShell implements Runnable
{
    private BufferedReader in;
    private PrintStream out;
    private boolean debug;
    /**
     * The console's mode choice: 0 (Speed) compiles scripts, 1 (Memory) interprets them.
     */
    private int mode;
    private Global global;

    public RhinoShell(InputStream in, PrintStream out, boolean debug, int mode, NSConsole owner)
    {
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = out;
        this.debug = debug;
        this.mode = mode;
        global = Engine.globalScope;
        global.setIn(in);
        global.setOut(out);
        global.setErr(out);
        Context cx = enter();
        try
        {
            // Scripts reach the console as "console"; its class gives them pushError.
            ScriptableObject.defineClass(global, NSConsole.class);
            owner.setPrototype(ScriptableObject.getClassPrototype(global, owner.getClassName()));
            owner.setParentScope(global);
            ScriptableObject.putProperty(global, "console", owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            Context.exit();
        }
        Thread thread = new Thread(this, "RhinoShell");
        thread.setDaemon(true);
        thread.start();
    }

    private Context enter()
    {
        Context cx = Context.enter();
        cx.setOptimizationLevel(mode == 0 ? 9 : -1);
        cx.setGeneratingDebug(debug);
        return cx;
    }

    public Global getGlobal()
    {
        return global;
    }

    /**
     * Evaluates the resources in order; a missing one (null) is reported and skipped.
     */
    public void readFiles(URL[] urls)
    {
        Context cx = enter();
        try
        {
            for (URL url : urls)
            {
                if (url == null)
                {
                    out.println("js: a script resource is missing");
                    continue;
                }
                try
                {
                    Reader reader = new InputStreamReader(url.openStream(), "UTF-8");
                    try
                    {
                        cx.evaluateReader(global, reader, url.toString(), 1, null);
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                catch (IOException e)
                {
                    out.println("js: " + e.getMessage());
                }
                catch (RuntimeException e)
                {
                    out.println("js: " + e.getMessage());
                }
            }
        }
        finally
        {
            Context.exit();
            out.flush();
        }
    }

    /**
     * Returns when the script has run: true when it ran without an error.
     */
    public boolean readScript(String script)
    {
        Context cx = enter();
        try
        {
            return evaluate(cx, script, "<script>", false);
        }
        finally
        {
            Context.exit();
        }
    }

    private boolean evaluate(Context cx, String source, String name, boolean echo)
    {
        boolean ran = true;
        try
        {
            Object result = cx.evaluateString(global, source, name, 1, null);
            if (echo && result != Context.getUndefinedValue())
                out.println(Context.toString(result));
        }
        catch (RuntimeException e)
        {
            out.println("js: " + e.getMessage());
            ran = false;
        }
        out.flush();
        return ran;
    }

    /**
     * Reads the typed lines until the input ends; a statement spread over several lines is
     * evaluated once it is complete.
     */
    public void run()
    {
        Context cx = enter();
        try
        {
            String source = "";
            String line;
            while ((line = in.readLine()) != null)
            {
                source = source + line + "\n";
                if (cx.stringIsCompilableUnit(source))
                {
                    evaluate(cx, source, "<console>", true);
                    source = "";
                }
            }
        }
        catch (IOException e)
        {
            // the console closed the input
        }
        finally
        {
            Context.exit();
        }
    }

    /**
     * Prints the message where the console shows script errors.
     */
    public static void pushError(String msg)
    {
        PrintStream err = Engine.globalScope.getErr();
        err.println(msg);
        err.flush();
    }
}
