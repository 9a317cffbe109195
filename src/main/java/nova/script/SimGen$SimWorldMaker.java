/*
 * Parses a simworld spec once, at construction: the agent count, the grid rows and cols, a
 * hexagonal-layout flag, a discrete-motion flag, and generators for cells and agents. Each
 * newInstance call passes all of these with the owner and a console to the script SimWorld
 * constructor function.
 */
package nova.script;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import nova.script.host.NSComponent;
import nova.script.host.SimWorld;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

/**
 * A {@link SimGen} helper which parses simworld schemas
 */
public class SimGen$SimWorldMaker extends Generator {

	Map spec;

	Integer rows;

	Integer cols;

	Integer count;

	SimGen agent;

	SimGen cell;

	Map chips;

	Map subnets;

	private boolean hexagonal;

	private boolean discrete;

	private Vector v;

	final SimGen owner;

	public SimGen$SimWorldMaker(SimGen owner, Map spec) {
		this.owner = owner;
		this.spec = spec;
		simWorldParse();
	}

	public String getClassName() {
		return "SimWorldMaker"; //$NON-NLS-1$
	}

	public void simWorldParse() {
		Object temp = spec.get("count"); //$NON-NLS-1$
		// count stays null when absent, and rows and cols stay null when "dimension" is missing or
		// is not a map.
		if (temp != null)
			count = (Integer) Context.jsToJava(temp, Integer.class);
		temp = spec.get("dimension"); //$NON-NLS-1$
		if (temp instanceof Map) {
			rows = (Integer) Context.jsToJava(((Map) temp).get("rows"), //$NON-NLS-1$
					Integer.class);
			cols = (Integer) Context.jsToJava(((Map) temp).get("cols"), //$NON-NLS-1$
					Integer.class);
		}
		temp = spec.get("layout"); //$NON-NLS-1$
		// Both flags are true only for the matching String, compared ignoring case, so "Hexagonal"
		// or "DISCRETE" count but a non-string value does not.
		hexagonal = (temp == null ? false
				: (temp instanceof String && ((String) temp)
						.equalsIgnoreCase("hexagonal"))); //$NON-NLS-1$
		temp = spec.get("motion"); //$NON-NLS-1$
		discrete = (temp == null ? false
				: (temp instanceof String && ((String) temp)
						.equalsIgnoreCase("discrete"))); //$NON-NLS-1$
		temp = spec.get("cell"); //$NON-NLS-1$
		Object rawCell = temp;
		// cell and agent are resolved in the same way: a script function is wrapped unchanged in a
		// new SimGen so it can be called per instance, anything else goes through toScenario, and
		// a value that is already a SimGen is reused.
		if (!(temp instanceof NativeFunction))
			temp = NSUtil.toScenario(temp, owner.project);
		cell = (temp instanceof SimGen ? (SimGen) temp : new SimGen(temp,
				rawCell, owner.project));
		temp = spec.get("agent"); //$NON-NLS-1$
		Object rawAgent = temp;
		if (!(temp instanceof NativeFunction))
			temp = NSUtil.toScenario(temp, owner.project);
		agent = (temp instanceof SimGen ? (SimGen) temp : new SimGen(temp,
				rawAgent, owner.project));
	}

	public Simulator newInstance(String name) {
		v = new Vector();
		// For each component in v, an object entry under its name in "aux" sets its id and, when
		// "pinNo" is present, its pin number.
		for (Iterator j = v.iterator(); j.hasNext();) {
			NSComponent chip = (NSComponent) j.next();
			Map subsets = null;
			if ((subsets = (Map) spec.get("aux")) == null)
				continue;
			Object temp = subsets.get(chip.name);
			if (temp instanceof NativeObject) {
				chip.setId((Integer) Context.jsToJava(((NativeObject) temp)
						.get("id"), Integer.class));
				temp = ((NativeObject) temp).get("pinNo"); //$NON-NLS-1$
				if (temp == null)
					continue;
				chip.setPinNo((Integer) Context.jsToJava(temp, Integer.class));
			}
		}
		Context ctx = Context.getCurrentContext();
		// The arguments are name, cell, agent, rows, cols, count, hexagonal, discrete, owner and
		// console, in this order. Without owner.project the console is the current one.
		return (SimWorld) SimWorld.newSimWorldFunction.call(ctx, Engine.globalScope, this,
				new Object[] { name, cell, agent, rows, cols, count,
						hexagonal, discrete, owner,
						(owner.project == null ? NSConsole.current : owner.project.getConsole()) });
	}

}
