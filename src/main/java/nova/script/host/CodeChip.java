/*
 * A JavaScript-defined component whose behaviour comes from a content function. setContent records
 * that function, the input, static and output pin names, and the flags, then runs buildGetters.
 * setInput compiles one expression per input pin, and initialize calls the content function to
 * produce the callable instance and its init function. reset clears the cache, runs init and sizes
 * the per-pin value arrays. Evaluation runs every input script in the container's scope, passes
 * the results to the instance, and reads its scriptable result by pin name. So setContent must
 * precede setInput and initialize, and both must precede reset and any value lookup.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import nova.common.Labeled;
import nova.script.Cache;
import nova.script.Cache.Cacheable;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.Proxified;
import nova.script.util.Special;
import nova.visual.doc.CodeChipBlock;
import nova.visual.doc.util.ConsoleBound;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class CodeChip extends NSComponent implements PropertyChangeListener, Labeled, Cacheable, Proxified, Special
{
	/**
	 * Exposed to scripts through jsGet_exp and replaced by contents[6] in setContent.
	 */
	public String exp = "0";
	public Map bindings;
	public Color color;
	/**
	 * contentFunction is called once, in initialize, to build instance; instance is then called on
	 * every evaluation with the input values as arguments.
	 */
	private NativeFunction contentFunction, instance;
	private Cache cache = new Cache(this);
	/**
	 * staticPins stays null unless contents[3] was supplied, which is all isStatic tests.
	 */
	private String[] inputPins, outputPins, staticPins = null;
	/**
	 * One compiled script per input pin, in inputPins order; an entry stays null until setInput
	 * fills it, and cacheValue refuses to run while any entry is null.
	 */
	private org.mozilla.javascript.Script[] inputScripts;
	/**
	 * Inputs first, then outputs, so getValue can use a single index: with 2 inputs and 3 outputs,
	 * index 3 is outputPins[1].
	 */
	private String[] allPins;
	/**
	 * Both are sized in reset; inputValues is refilled on every evaluation, outputValues only
	 * while the console is interactive, and getMostRecent reads them.
	 */
	private Object[] inputValues, outputValues;
	private NativeFunction initFunction;
	private DocElement proxy;
	private boolean cacheable;
	private boolean postProc = false;

	/**
	 * Evaluated at class load, so the global scope must already define newCodeChip and
	 * buildGetters by then.
	 */
	private static NativeFunction newCodeChipFn = (NativeFunction)Engine.evalGlobal("newCodeChip");
	private static NativeFunction buildGettersFn = (NativeFunction)Engine.evalGlobal("buildGetters");
	/**
	 * Creation goes through the global newCodeChip script function, and whatever it returns is
	 * cast back to CodeChip.
	 */
	public static CodeChip newCodeChip(String name) {
		return (CodeChip)newCodeChipFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] { name });
	}

	public CodeChip() {
		super();
	}

	public CodeChip(String name) {
		super(name);
	}

	/**
	 * Needs setContent to have run, since the arrays are sized from inputScripts and outputPins;
	 * the init function runs before those arrays are replaced.
	 */
	@Override
	public boolean reset(Clock givenClock, NSScope scope) {
		super.reset(givenClock);
		cache.reset();

		// Enable cross-capsule communication
		addVisibleCapsuleChangeListener();

		// Run the chip's init function
		jsFunction_reset();

		inputValues = new Object[inputScripts.length];
		outputValues = new Object[outputPins.length];

		return true;
	}

	@Override
	public String getClassName() {
		return "CodeChip";
	}

	// Visitor methods for value retrieval 
	@Override
	public Object value(Object... args) {
		// When cacheable is false every lookup re-runs cacheValue; otherwise the Cache decides
		// whether to recompute; either way args[0] must be a pin name String, read as a property
		// of the result object.
		return ((ScriptableObject)(!cacheable ?
			cacheValue(clock, container.getScope()) :
			cache.getValue(clock, container.getScope())))
			.get((String)args[0]);
	}

	public void visitIfNecessary(final Double time) {
  		// The value is cached, no need to re-evaluate.
		if (cache.lastVisit() == time) return;

		// The result is discarded; the call only refreshes the cached value for the current clock.
		cache.getValue(clock, container.getScope());
	}

	@Override
	public Object cacheValue(Object time, Object... args) {
		// args[0] must be the NSScope the input scripts and the instance run in.
		NSScope scope = (NSScope)args[0];
		// Context.exit sits in finally, so the enter/exit pairing holds even when a script throws.
		Context cx = Context.enter();		
		try
		{
			// index advances only after a successful exec, so the error names the 0-based pin that
			// lacks a script.
			int index = 0;
			for (org.mozilla.javascript.Script script : inputScripts) {
				if (script == null)
					throw new RuntimeException(String.format("Codechip %s missing input at pin %d", getName(), index));

				inputValues[index++] = script.exec(Context.getCurrentContext(), scope);
			}

			// The container is passed as "this", and the input values in inputPins order are the
			// arguments; the instance must return a ScriptableObject holding one property per
			// output pin.
			ScriptableObject result = (ScriptableObject)instance.call(cx, scope, getContainer(), inputValues);

			// Update output values for console display.
			if (clock.getConsole().isInteractive())
			for (int i = 0; i < outputPins.length; i++) {
				String pin = outputPins[i];
				outputValues[i] = (Object)result.get(pin);
			}

			return result;
		}
		catch(Exception e)
		{
			// Every failure, including the missing-input error above, reaches callers as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
		finally
		{
			Context.exit();
		}
	}

	@Override
	public Object getValue(double time, int index) {
		// Indexes past the last output pin give null rather than throwing.
		if (index < allPins.length)
			return value(allPins[index]);
		else
			return null;
	}

	@Override
	public Object getValue(double time) {
		// A chip has no single value, so the time-only form gives null.
		return null;
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Layout read here: [0] content function, [1] input names, [3] optional Vector of static
	 * names, [4] Vector of output names, [5] passed to buildGetters, [6] expression, [7]
	 * cacheable, [8] postProc; index 2 is not read.
	 */
	public void setContent(Object[] contents) {
		contentFunction = (NativeFunction) contents[0];
		inputPins = (String[]) contents[1];
		if (contents[3] != null)
			staticPins = (String[])((Vector)contents[3]).toArray(new String[0]);
		// A fresh array drops any input scripts set before this call, so setInput must follow
		// setContent.
		inputScripts = new org.mozilla.javascript.Script[inputPins.length];
		outputPins = (String[])((Vector)contents[4]).toArray(new String[0]);
		exp = (String)contents[6];
		cacheable = (Boolean)contents[7];
		postProc = (Boolean)contents[8];
		allPins = new String[inputPins.length + outputPins.length];
		for (int i = 0; i < inputPins.length; i++)
			allPins[i] = inputPins[i];
		for (int i = 0; i < outputPins.length; i++)
			allPins[i + inputPins.length] = outputPins[i];

		// Apply component definition.
		Context cx = Context.enter();

		// buildGetters runs with this chip both as "this" and as its first argument, together with
		// the definition in contents[5].
		buildGettersFn.call(cx, Engine.globalScope, this,
			new Object[] { this, contents[5] });

		Context.exit();
	}

  	//	----------------------------------------------------------
	//	NVLink implementation

	@Override
	public void findAProxy() {
		// A proxy is sought only when this chip or another capsule in the container is shown, and
		// only if none is held yet.
		if ((capsule.isVisible() || container.containsVisibleCapsule())
			&& proxy == null) {
			final NSConsole console = capsule.getConsole();
			proxy = (DocElement)ComponentProxy.findProxy(getMoniker(),
				container.getScenario(), CodeChipBlock.class, console.getProject());

			// With no matching CodeChipBlock, proxy stays null and a later findAProxy can try
			// again.
			if (proxy == null) return;

			proxy.setComponent(this);
			if (proxy instanceof ConsoleBound)
				((ConsoleBound)proxy).attachConsole(console);
		}
	}

	private void dumpAProxy(final String nameIfDirectRename) {
		// On a direct rename, the proxy is kept if the capsule still contains the new name.
		if (nameIfDirectRename != null)
			if (capsule.contains(nameIfDirectRename))
				return;

		if (proxy == null) return;

		proxy.setComponent((NSComponent)null);
		if (proxy instanceof ConsoleBound)
			((ConsoleBound)proxy).detachConsole();
		proxy = null;
	}

  	//	----------------------------------------------------------
	//	JavaScript-facing methods

	public Object jsFunction___value__(Object pinObj) {
		// The JS argument is converted to a Java String so it can serve as a pin name.
		String pin = (String)Context.jsToJava(pinObj, String.class);
		return value(pin);
	}

	public Object jsGet_exp() {
		return exp;
	}

	/**
	 * Does nothing until initialize has set initFunction.
	 */
	public void jsFunction_reset() {
		// Run the chip's init function
		if (initFunction != null)
			initFunction.call(Context.getCurrentContext(),
				getContainer().getScope(), getContainer(), new Object[] {});
	}

	@Override
	public String info(String prefix) {
		// Name column width is 17 plus the prefix length: prefix "m" gives 18 columns.
		int spaceCount = 17 + prefix.length();
		// A chip has no value of its own; each output is listed under its pin name.
		StringBuffer buf = new StringBuffer();
		for (String pin : outputPins) {
			String fullname = prefix + "." + name + "." + pin;
			// Each output is evaluated through value, so listing can trigger evaluation.
			Object val = value(pin);
			if (val instanceof Double)
				buf.append(String.format("%-" + spaceCount + "s %12.4f\n", fullname, val));
			else if (val instanceof Integer)
				buf.append(String.format("%-" + spaceCount + "s %7d\n", fullname, val));
			else
				buf.append(String.format("%-" + spaceCount + "s %12s\n", fullname, val.toString()));
		}
		return buf.toString();
	}

  	//	----------------------------------------------------------
	//	Visitor compatibility

	@Override
	public int getPinType(int pinIndex) {
		return 0;
	}

	/**
	 * The content function is reparented to contextScope, and "Super" is bound to the capsule
	 * scope before the call, so the definition can reach both while building instance; init is
	 * read from instance afterwards.
	 */
	public void initialize(Context cx, NSScope contextScope, NSScope capsuleScope, Capsule dispatcher)	{
		contentFunction.setParentScope(contextScope);
		ScriptableObject.putProperty(contextScope, "Super", capsuleScope);
		instance = (NativeFunction) contentFunction.call(cx, contextScope,
			dispatcher, new Object[] { contextScope, capsuleScope, dispatcher });
		initFunction = (NativeFunction)instance.get("init");
	}

	/**
	 * Only the first pin with a matching name is compiled; an unknown pin name is ignored without
	 * error.
	 */
	public void setInput(String pin, String contents) {
		for (int i = 0; i < inputPins.length; i++) {
			if (inputPins[i].equals(pin)) {
				inputScripts[i] = Engine.compile(contents, getSemiQualifiedName());
				break;
			}
		}
	}

	@Override
	public Double currentValue() { return 0.0; }

	public boolean isStatic() {
		return staticPins != null;
	}

	public boolean isPostProc() {
		return postProc;
	}

	// CAPSULE METHODS OF NSCOMPONENT
	@Override
	public void delete() {
		if (capsule.isVisible())
			dumpAProxy(null);
	}

	//	PropertyChangeListener interface

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		String oldName = (String)ev.getOldValue();
		String newName = (String)ev.getNewValue();
		
		// The old name matching marks a direct rename, so the proxy is dropped; the new name
		// matching means this capsule took the name, so a proxy is sought.
		if (capsule.isMe(oldName)) { // direct rename
			dumpAProxy(newName);
		} else if (capsule.isMe(newName)) {
			findAProxy();
		}
		// this property change is not for the capsule of this component
	}

	@Override
	public void registerInteractive() {
		if (proxy != null)
			proxy.onInit();
	}

	/**
	 * Indexes below the input count read inputs; higher ones are shifted into outputs, e.g. with 2
	 * inputs index 2 is outputValues[0]. Requires reset to have allocated both arrays.
	 */
	public Object getMostRecent(int pinIndex) {
		return pinIndex < inputValues.length ?
			inputValues[pinIndex] : outputValues[pinIndex - inputValues.length];
	}
}
