package nova.script.rhino;

/**
 * The shared top-level scope: Rhino's shell global (print, load, defineClass, readFile, ...).
 */
public class Global extends org.mozilla.javascript.tools.shell.Global
{
}
