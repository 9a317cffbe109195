package nova.script;

import java.util.Map;

import nova.script.host.NodeNetwork;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

/**
 * A {@link SimGen} helper which parses node network schemas
 */
class SimGen$NodeNetworkMaker extends Generator {

	private Map spec;

	private Integer count;

	private SimGen node;

	private Object conn;

	final SimGen owner;

	public SimGen$NodeNetworkMaker(SimGen owner, Map spec) {
		this.owner = owner;
		this.spec = spec;
		nodeNetworkParse();
	}

	public String getClassName() {
		return "NodeNetworkMaker"; //$NON-NLS-1$
	}

	/**
	 * The node spec becomes a SimGen, with functions deferred per sub-index. The connector is kept
	 * unconverted.
	 */
	public void nodeNetworkParse() {
		count = (Integer) Context.jsToJava(spec.get("count"), Integer.class); //$NON-NLS-1$
		Object temp = spec.get("node"); //$NON-NLS-1$
		Object rawNode = temp;
		if (!(temp instanceof NativeFunction))
			temp = NSUtil.toScenario(temp, owner.project);
		node = temp instanceof SimGen ? (SimGen) temp : new SimGen(temp,
				rawNode, owner.project);
		conn = spec.get("connector"); //$NON-NLS-1$
	}

	/**
	 * The console comes from owner.project, or is the current console when there is no project.
	 */
	public Simulator newInstance(String name) {
		return (Simulator) NodeNetwork.newNodeNetworkFunction.call(Context
				.getCurrentContext(), Engine.globalScope, this, new Object[] { name, node,
				conn, count, owner,
				(owner.project == null ? NSConsole.current : owner.project.getConsole()) });
	}

}
