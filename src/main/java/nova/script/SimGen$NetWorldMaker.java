/*
 * Parses a networld spec once, at construction, into node and agent counts, a node generator, an
 * agent generator and the raw "connector" value. Each newInstance call passes these with the owner
 * and a console to the script NetWorld constructor function.
 */
package nova.script;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import nova.script.host.NSComponent;
import nova.script.host.NetWorld;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

/**
 * A {@link SimGen} helper which parses networld schemas
 */
public class SimGen$NetWorldMaker extends Generator {

	Map spec;

	Integer nodes;

	Integer count;

	SimGen agent;

	SimGen node;

	Map chips;

	Map subnets;

	private Vector v;

	private Object conn;

	final SimGen owner;

	public SimGen$NetWorldMaker(SimGen owner, Map spec) {
		this.owner = owner;
		this.spec = spec;
		netWorldParse();
	}

	public String getClassName() {
		return "NetWorldMaker"; //$NON-NLS-1$
	}

	public void netWorldParse() {
		Object temp = spec.get("count"); //$NON-NLS-1$
		// count and nodes stay null when absent; otherwise the script number is converted to
		// Integer.
		if (temp != null)
			count = (Integer) Context.jsToJava(temp, Integer.class);
		temp = spec.get("nodes"); //$NON-NLS-1$
		if (temp != null)
			nodes = (Integer) Context.jsToJava(temp, Integer.class);
		temp = spec.get("node"); //$NON-NLS-1$
		Object rawNode = temp;
		// node and agent are resolved the same way: a script function is wrapped unchanged for
		// per-instance generation, anything else goes through toScenario, and a value that is
		// already a SimGen is reused.
		if (!(temp instanceof NativeFunction))
			temp = NSUtil.toScenario(temp, owner.project);
		node = (temp instanceof SimGen ? (SimGen) temp : new SimGen(temp,
				rawNode, owner.project));
		temp = spec.get("agent"); //$NON-NLS-1$
		Object rawAgent = temp;
		if (!(temp instanceof NativeFunction))
			temp = NSUtil.toScenario(temp, owner.project);
		agent = (temp instanceof SimGen ? (SimGen) temp : new SimGen(temp,
				rawAgent, owner.project));
		// The connector is stored without conversion and handed to the constructor as is.
		conn = spec.get("connector");
	}

	public Simulator newInstance(String name) {
		v = new Vector();
		// For each component in v, an object entry under its name in the spec's "aux" map supplies
		// its id and, when present, its pin number; without an "aux" map the component is passed
		// over.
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
		// newNetWorldFunction takes name, node, agent, nodes, count, connector, owner and console
		// in this order. Without owner.project the console is the current one.
		return (NetWorld) NetWorld.newNetWorldFunction.call(ctx, Engine.globalScope, this,
				new Object[] { name, node, agent, nodes, count, conn, owner,
						(owner.project == null ? NSConsole.current : owner.project.getConsole()) });
	}

}
