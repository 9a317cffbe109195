/*
 * Reads an agent-vector spec map once, at construction, into fields: the agent count, the grid
 * rows and cols, a discrete-motion flag and an agent generator. Each newInstance call then works
 * out the size from "size", or from count, and passes all of these with the owner and a console to
 * the script-side AgentVector constructor function.
 */
package nova.script;

import java.util.Map;

import nova.script.host.AgentVector;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

/**
 * A {@link SimGen} helper which parses agent vector schemas
 */
class SimGen$AgentVectorMaker extends Generator {

	private Map spec;

	private Integer rows;

	private Integer cols;

	private Integer count;

	private Boolean discrete;

	private SimGen agent;

	private Object size = null;

	final SimGen owner;

	public SimGen$AgentVectorMaker(SimGen owner, Map spec) {
		this.owner = owner;
		this.spec = spec;
		agentVectorParse();
	}

	public String getClassName() {
		return "AgentVectorMaker"; //$NON-NLS-1$
	}

	public void agentVectorParse() {
		Object temp = spec.get("count"); //$NON-NLS-1$
		if (temp != null)
			count = (Integer) Context.jsToJava(temp, Integer.class);
		Object dimension = spec.get("dimension"); //$NON-NLS-1$
		if (dimension instanceof Map) {
			// rows and cols are set only when "dimension" is a map; otherwise both stay null.
			rows = (Integer) Context.jsToJava(((Map) dimension).get("rows"), //$NON-NLS-1$
					Integer.class);
			cols = (Integer) Context.jsToJava(((Map) dimension).get("cols"), //$NON-NLS-1$
					Integer.class);

		}
		temp = spec.get("motion"); //$NON-NLS-1$
		// The flag is true only for a String "motion" equal to "discrete" in any case, so
		// "Discrete" counts but a non-string value gives false.
		discrete = (temp == null ? false
				: (temp instanceof String && ((String) temp)
						.equalsIgnoreCase("discrete"))); //$NON-NLS-1$
		temp = spec.get("agent"); //$NON-NLS-1$
		Object rawCell = temp;
		// Without an "agent" entry, agent stays null and goes to the constructor as null.
		if (temp == null)
			return;
		// A script function is wrapped unchanged in a new SimGen so it can be called per
		// sub-instance; other values are resolved to a scenario first, and one that is already a
		// SimGen is reused.
		if (!(temp instanceof NativeFunction))
			temp = NSUtil.toScenario(temp, owner.project);
		agent = (temp instanceof SimGen ? (SimGen) temp : new SimGen(temp,
				rawCell, owner.project));
	}

	public Simulator newInstance(String name) {
		Object temp = spec.get("size"); //$NON-NLS-1$
		// size is recomputed on every call.
		if (temp == null)
			size = count;
		else
			size = Context.jsToJava(temp, Integer.class);
		return (AgentVector) AgentVector.newAgentVectorFn.call(Context
				.getCurrentContext(), Engine.globalScope, this, new Object[] { name,
				agent, rows, cols, size, discrete, owner,
				(owner.project == null ? NSConsole.current : owner.project.getConsole()) });
	}

}
