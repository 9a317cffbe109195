/*
 * A component holding a JavaScript statement body that is compiled lazily and run on demand.
 * setChanger wraps the body and clears the compiled script, reset compiles it if needed, and exec
 * runs it in a caller's scope, so a reset must come between setChanger and exec.
 */
package nova.script.host;

import nova.script.Engine;
import nova.script.NSScope;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

public class Command extends NSComponent
{
	public String exp = "0";
	private Script script;
	private boolean postProc = false;

	/**
	 * Evaluated at class load, so the global scope must already define newCommand.
	 */
	private static NativeFunction newCommandFn = (NativeFunction)Engine.evalGlobal("newCommand");
	public static Command newCommand(String name, boolean postProc) {
		return (Command)newCommandFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] { name, postProc });
	}

	public Command() {
		super();
	}

	public Command(String name, Boolean postProc) {
		super(name);
		this.postProc = postProc;
	}

	@Override
	public boolean reset(Clock givenClock, NSScope scope) {
		super.reset(givenClock);
		// Compiled only when absent, so repeated resets reuse the script until setChanger clears
		// it.
		if (script == null)
			script = getCode(exp);
		return true;
	}

	@Override
	public String getClassName() {
		return "Command";
	}

	// Assumption: script is already compiled.
	public void exec(NSScope scope) {
		script.exec(Context.getCurrentContext(), scope);
	}

  	//	----------------------------------------------------------
	//	Getters/setters

	public Object jsGet_exp() {
		return exp;
	}

	public void setChanger(String body) {
		// Body "x = 1;" becomes "(function(){x = 1;})()", so the statements run as an immediately
		// called function and its local declarations stay inside it.
		exp = String.format("(function(){%s})()", body);
		script = null;
	}

	public boolean isPostProc() {
		return postProc;
	}

	@Override
	public Double currentValue() { return 0.0; }
}
