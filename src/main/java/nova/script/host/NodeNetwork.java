/*
 * Runs a network of child simulators, one per node, all made by one generator, and exposes them to
 * scripts. The constructor builds the children, records each child's scope and output pins, and
 * binds every output pin name into the script scope. A reset wires the nodes through the connector
 * the first time only, clears the scope, resets each child and republishes every node's last
 * values. Each step runs iterate and postProcess on every child, and collectOut then records, per
 * output pin, only the nodes whose value changed. Pin numbers seen from outside are offset by the
 * input pin count.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.common.AggregateKind;
import nova.common.Channel;
import nova.common.VectorDatum;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.Model;
import nova.visual.doc.NetworkNode;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class NodeNetwork extends Simulator implements PropertyChangeListener,
		Simulator.Aggregate {

	/**
	 * Node wrappers in id order; element 0 serves as the template for pin counts and component
	 * lookup, so the network needs at least one node.
	 */
	public Vector nodes = new Vector();
	public Vector pendingNodes = new Vector();
	/**
	 * Node id to that child's scope, shared with every child and read by the NODE and NODES script
	 * accessors.
	 */
	public HashMap scopes = new HashMap();
	public int nodeCount, inPinCount, outPinCount;
	/**
	 * Guards resetScope so nodes are wired through the connector only once, however many resets
	 * follow.
	 */
	public boolean connected = false;
	/**
	 * Indexed by output pin j (without the input offset): node id to that node's output pin Term.
	 */
	public HashMap[] terms;
	/**
	 * Per output pin, node id to the value last reported; starts at 0.0 for every node.
	 */
	public HashMap[] lastValues;
	public Hashtable nodesById;
	/**
	 * Per output pin, the time-stamped entries made by the latest collectOut or blast.
	 */
	public Vector[] outputChanges;
	public NodeNetwork.Connector connector;
	public SimGen generator;

	/**
	 * Pin name to external pin number, which is the output index plus inPinCount.
	 */
	public HashMap pinIndex = new HashMap();

	DocElement proxy;

	/**
	 * Generators cached by name, so repeated newNodeNetwork calls with the same name share one
	 * SimGen until clear empties the cache.
	 */
	private static HashMap generators = new HashMap();

	public static void clear() {
		generators.clear();
	}

	public static Simulator newNodeNetwork(String name, Object generatorName) {

		SimGen gen = (SimGen) generators.get(generatorName);

		if (gen == null) {
			gen = new SimGen(generatorName, null);
			generators.put(generatorName, gen);
		}
		return gen.newInstance(name);
	}

	public NodeNetwork() {
	}

	public NodeNetwork(String name, SimGen simulator, Object connector,
			Object count, SimGen container, NSConsole console) {
		// A null console falls back to the current console.
		super(name, container, NSUtil.nullValue(console) ? NSConsole.current
				: console);
		// A name of "undefined" leaves the object unbuilt: no generator, nodes or pins.
		if ("undefined".equals(name))
			return;
		this.generator = simulator;
		// Order matters: populate needs nodeCount from init, and initPins needs the pinIndex that
		// populate fills.
		init((Integer) Context.jsToJava(count, Integer.class), connector);
		scope = NSScope.newNSScope(engine);
		populate(generator);
		initPins(scope);
	}

	public String getClassName() {
		return "NodeNetwork";
	}

	public void init(Integer n, Object connector) {
		this.nodeCount = n.intValue();
		this.connector = toConnector(connector);
		scope = NSScope.newNSScope(engine);
	}

	public boolean reset(Clock clock, NSScope container) {
		return reset(clock, container, Simulator.ResetType.HARD);
	}

	/**
	 * The scope and clock are set before the children reset into that scope, and the proxy search
	 * comes last because it reads the console through the clock.
	 */
	public boolean reset(Clock clock, NSScope container, Simulator.ResetType level) {
		resetScope(clock, container);
		if (capsule != null)
			addVisibleCapsuleChangeListener();
		resetContents(level);
		findAProxy();
		return true;
	}

	public void resetScope(Clock clock, NSScope container) {
		this.clock = clock;
		if (!connected) {
			connected = true;
			for (Node node : (Vector<Node>) nodes)
				node.connectUp(nodesById, connector);
		}
		scope.setClock(this.clock);
		// Publishes the clock to the engine under the name c$$$$.
		engine.put("c$$$$", this.clock);
		scope.clear();
		// Clearing the scope drops every global, so count and Super are put back after it.
		scope.putGlobal("count", nodeCount);
		if (container != null) {
			scope.putGlobal("Super", container);
			secondaryScope = container;
		}
		// Pending change lists from the previous run are discarded.
		for (int i = 0; i < outPinCount; i++)
			outputChanges[i].clear();
	}

	public void resetContents() {
		resetContents(Simulator.ResetType.HARD);
	}

	/**
	 * Each child is reset into this network's scope and its current output values become the last
	 * values; blast then sends one entry per node and pin, so observers receive the full state
	 * rather than only changes. Children are cast to Capsule here.
	 */
	public void resetContents(Simulator.ResetType level) {
		for (Node node : (Vector<Node>) nodes) {
			int id = node.id;
			node.simulator.reset(this.clock, scope, level);
			for (int i = 0; i < outPinCount; i++)
				lastValues[i].put(id,
						((Capsule) node.simulator).outPins[i].value());
		}
		blast();
	}

	/**
	 * Both functions are looked up in the global engine once, when the class loads, so they must
	 * already be defined in it by then.
	 */
	public static NativeFunction newNodeNetworkFunction = (NativeFunction) nova.script.Engine
			.evalGlobal("newNodeNetwork");

	public static NativeFunction outPinValueFunction = (NativeFunction) nova.script.Engine
			.evalGlobal("outPinValueNet");

	/**
	 * For each pin name, calls the script function with the name and this network and stores the
	 * result both as a scope global and as a property of this object, so scripts can reach a pin
	 * by name either way. The Rhino context is entered and exited around the loop.
	 */
	void initPins(NSScope scope) {
		Context cx = Context.enter();
		for (String pin : (Set<String>) pinIndex.keySet()) {
			Object v = outPinValueFunction.call(cx, scope, this, new Object[] {
					pin, this });
			scope.putGlobal(pin, v);
			ScriptableObject.putProperty(this, pin, v);
		}
		cx.exit();
	}

	public void iterate() {
		for (Node node : (Vector<Node>) nodes)
			node.simulator.iterate();
	}

	public void postProcess() {
		for (Node node : (Vector<Node>) nodes)
			node.simulator.postProcess();
		collectOut();
	}

	/**
	 * Compares each node's current pin value with the last recorded one by equals and records only
	 * differences. Example: node 3, pin 0, last 0.0, now 1.5 adds an entry (time, 3, 1.5) and
	 * stores 1.5; if the next step still reads 1.5, no entry is added.
	 */
	public void collectOut() {
		for (int j = 0; j < outPinCount; j++) {
			outputChanges[j].clear();
			for (Node c : (Vector<Node>) nodes) {
				int i = c.id;
				Object v = ((Term) terms[j].get(i)).value();
				if (lastValues[j].get(i).equals(v))
					continue;
				outputChanges[j].add(new VectorDatum(clock.current
						.doubleValue(), i, v));
				lastValues[j].put(i, v);
			}
		}
	}

	/**
	 * Unlike collectOut, adds an entry for every node on every pin, using the recorded last
	 * values.
	 */
	public void blast() {
		for (int j = 0; j < outPinCount; j++) {
			outputChanges[j].clear();
			for (Node c : (Vector<Node>) nodes) {
				Object v = lastValues[j].get(c.id);
				outputChanges[j].add(new VectorDatum(clock.current
						.doubleValue(), c.id, v));
			}
		}
	}

	/**
	 * i is an external pin number: with 2 input pins, pin 2 maps to outputChanges[0].
	 */
	public Collection getOutputChanges(int i) {
		return outputChanges[i - inPinCount];
	}

	/**
	 * Each child is named name_i, given this network as container, its node id and the shared
	 * scopes map. Pin counts are then taken from node 0 and the per-pin maps are sized from them,
	 * so every node is taken to have the same pins.
	 */
	public void populate(SimGen simulatorMoniker) {
		scopes = new HashMap();
		nodesById = new Hashtable();
		for (int i = 0; i < nodeCount; i++) {
			Simulator simulator = simulatorMoniker.newInstance(String.format(
					"%s_%d", name, i), i);
			simulator.setContainer(this);
			scopes.put(i, simulator.scope);
			Node node = Node.newNode(simulator, i, this);
			nodes.add(node);
			put(i, this, node);
			nodesById.put(i, node);
			simulator.nodeId = i;
			simulator.setNodeNetworkProperties(this, scopes);
		}
		Node node = (Node) nodes.elementAt(0);
		outPinCount = node.simulator.getOutPinSize();
		inPinCount = node.simulator.getInPinSize();
		terms = new HashMap[outPinCount];
		lastValues = new HashMap[outPinCount];
		outputChanges = new Vector[outPinCount];
		for (int j = 0; j < outPinCount; j++) {
			terms[j] = new HashMap();
			lastValues[j] = new HashMap();
			outputChanges[j] = new Vector();
			for (Node c : (Vector<Node>) nodes) {
				terms[j].put(c.id,
						((Capsule) c.simulator).outPins[j]);
				lastValues[j].put(c.id, 0.0);
			}
			// The pin name comes from node 0's Term.
			pinIndex.put(((Term) terms[j].get(0)).name, j + inPinCount);
		}
	}

	/**
	 * nodeId is not used; the lookup is by n and name.
	 */
	public Object supervector(Integer n, String name, Integer nodeId) {
		return supervector(n).get(name);
	}

	/**
	 * The child receives a clone of the moniker, never the caller's vector.
	 */
	public NSComponent getComponent(Vector moniker) {
		return ((Node) nodes.elementAt(0)).simulator
				.getComponent((Vector) moniker.clone());
	}

	public void pushDynamics(Vector moniker, String simulatorMoniker, String id) {
		// The id is prefixed with Super.Super. before being handed to each node together with its
		// node id.
		String superId = "Super."+"Super."+id;
		for (Node c : (Vector<Node>) nodes)
			c.simulator
					.pushDynamics(moniker,simulatorMoniker,superId,c.id);
	}

	public void setNetNodeProperties(NetWorld netWorld) {
		this.netWorld = netWorld;
		for (Node c : (Vector<Node>) nodes)
			c.simulator.setNetNodeProperties(netWorld);
	}

	void reConfigureNodes(Map opts) {
		Vector<Simulator> simulators = new Vector<Simulator>();
		for (Node node : (Vector<Node>) nodes)
			simulators.add(node.simulator);
		Simulator.reConfigure(opts, simulators);
	}

	public void initialize(Map m) {
		for (Node c : (Vector<Node>) nodes)
			c.simulator.initialize(m);
	}

	/**
	 * This method and the two after it return null unless the container is a SimWorld.
	 */
	Set[][] getCellAgents() {
		if (container == null || !(container instanceof SimWorld))
			return null;
		return ((SimWorld) container).agent.cellAgents;

	}

	Object myAgentScope(int x, int y) {
		if (container == null || !(container instanceof SimWorld))
			return null;
		return ((SimWorld) container).myagentscope(x, y);
	}

	Object myAgent(int x, int y) {
		if (container == null || !(container instanceof SimWorld))
			return null;
		return ((SimWorld) container).myagent(x, y);
	}

	public Vector getNodeList() {
		return nodes;
	}

	/**
	 * Returns null for an id that has no scope.
	 */
	public NSScope supervector(Integer n) {
		return (NSScope) scopes.get(n);
	}

	public Object supervector(Integer n, String name) {
		NSScope s = (NSScope) scopes.get(n);
		if (s == null)
			return null;
		return s.get(name);
	}

	public static void jsStaticFunction_clear() {
		clear();
	}

	public Object jsFunction_NODE(Object key) {
		Integer id = (Integer) Context.jsToJava(key, Integer.class);
		return supervector(id);
	}

	public Object jsFunction_NODE_VALUE(Object key, Object name) {
		Integer id = (Integer) Context.jsToJava(key, Integer.class);
		String valueName = (String) Context.jsToJava(name, String.class);
		return supervector(id, valueName);
	}

	/**
	 * These four connection and flow accessors return null for an unknown node id.
	 */
	public Object jsFunction_CONNECTIONS_OUT(Object key) {
		Integer id = (Integer) Context.jsToJava(key, Integer.class);
		Node node = (Node) nodesById.get(id);
		if (node == null)
			return null;
		return node.getJSConnectsOut();
	}

	public Object jsFunction_CONNECTIONS_IN(Object key) {
		Integer id = (Integer) Context.jsToJava(key, Integer.class);
		Node node = (Node) nodesById.get(id);
		if (node == null)
			return null;
		return node.getJSConnectsIn();
	}

	public Object jsFunction_OUTFLOW(Object key) {
		Integer id = (Integer) Context.jsToJava(key, Integer.class);
		Node node = (Node) nodesById.get(id);
		if (node == null)
			return null;
		return node.getOutStrength();
	}

	public Object jsFunction_INFLOW(Object key) {
		Integer id = (Integer) Context.jsToJava(key, Integer.class);
		Node node = (Node) nodesById.get(id);
		if (node == null)
			return null;
		return node.getInStrength();
	}

	/**
	 * Order follows HashMap iteration over the scopes, not node id order.
	 */
	public Object jsGet_NODES() {
		return NSUtil.javaToJSArray(scope, scopes.values().toArray());
	}

	/**
	 * Counts recorded scopes, not nodeCount.
	 */
	public Object jsGet_NODE_COUNT() {
		return scopes.size();
	}

	public Object jsGet_Self() {
		return scope;
	}

	public Object jsGet_Super() {
		return secondaryScope;
	}

	public Object jsGet_self() {
		return this;
	}

	public Object jsGet_super() {
		return container;
	}

	public Object jsGet_ids() {
		Object[] keyList = nodesById.keySet().toArray();
		NativeArray keys = (NativeArray) Context.getCurrentContext().newArray(
				this, keyList);
		return keys;
	}

	/**
	 * Any failure is printed and null returned to the script.
	 */
	public static Simulator jsStaticFunction_newCellNetwork(Object name,
			Object moniker) {
		String myname = (String) Context.jsToJava(name, String.class);
		Simulator n;
		try {
			n = newNodeNetwork(myname, moniker);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return n;
	}

	public Object jsFunction_getValue(Object t, Object n, Object p, Object e) {
		Double time = (Double) Context.jsToJava(t, Double.class);
		String name = (String) Context.jsToJava(n, String.class);
		String channelString = (String) Context.jsToJava(p, String.class);
		Channel clone = Channel.ofNamed(channelString, e);
		return Channel.toJS(channelString, getValue(time, name, clone), scope);
	}

	public int getInPinSize() {
		return ((Node) nodes.elementAt(0)).simulator.getInPinSize();
	}

	public int getOutPinSize() {
		return ((Node) nodes.elementAt(0)).simulator.getOutPinSize();
	}

	/**
	 * Dispatches on the channel type. DATA and VECTORDATA read node m's output pin at time t: with
	 * inPinCount 1, n 2 and m 5 this is terms[1].get(5).value(t). Types not listed give null.
	 */
	public Object getValue(Double t, Integer n, Channel clone) {
		switch (clone.getType()) {
		case AGGTYPE:
			return AggregateKind.NET;
		case NODECOUNT:
			return nodeCount;
		case NODELIST:
			return getNodeList();
		case CHANGES:
			return getChanges(n);
		case DATA:
		case VECTORDATA:
			Integer m = (Integer) clone.getValue();
			return ((Term) terms[n - inPinCount].get(m)).value(t);
		case VIEWUPDATER:
			// The updater highlights node args[0] on the network proxy and does nothing while
			// there is no proxy.
			return new ViewUpdater() {
				public void updateView(Object... args) {
					if (proxy == null)
						return;
					((NetworkNode) proxy).setSpotNode((Integer) args[0]);
					((NetworkNode) proxy).addItems(new Model[] {});
				}
			};
		default:
			break;
		}
		return null;
	}

	public Object getValue(Double t, String n, Channel clone) {
		// Unknown pin names give null.
		Integer x =(Integer)pinIndex.get(n);
		if(x == null) return null;
		return getValue(t,x,clone);
	}

	/**
	 * Same mapping as getOutputChanges, but the input pin count is read from node 0 each call.
	 */
	public Collection getChanges(int i) {
		return outputChanges[i - getInPinSize()];
	}

	public Double currentValue() {
		return 0.0;
	}

	/**
	 * A script array becomes a matrix lookup, where out-of-range or non-Double cells give 0.0. A
	 * script function is called with (ix, iy) in the global scope with this network as this, and
	 * any failure gives 0.0. A string is evaluated globally and the result converted again, and a
	 * failed evaluation gives a connector that is always 0.0. Anything else also gives that
	 * all-zero connector.
	 */
	private NodeNetwork.Connector toConnector(Object connector) {
		if (connector instanceof NativeArray) {
			final Object[][] mapping = NSUtil
					.jsToJavaMatrix((NativeArray) connector);
			return new Connector() {
				public Double valueAt(int ix, int iy) {
					try {
						return (Double) mapping[ix][iy];
					} catch (Exception e) {
						return 0.0;
					}
				}
			};
		}
		if (connector instanceof NativeFunction) {
			final NativeFunction function = (NativeFunction) connector;
			return new Connector() {
				public Double valueAt(int ix, int iy) {
					Context cx = Context.enter();
					try {
						Double d = (Double) function.call(cx,
								Engine.globalScope, NodeNetwork.this,
								new Object[] { ix, iy });
						Context.exit();
						return d;
					} catch (Exception e) {
						Context.exit();
						return 0.0;
					}
				}
			};
		}
		if (connector instanceof String) {
			try {
				return toConnector(nova.script.Engine
						.evalGlobal((String) connector));
			} catch (Exception e) {
				return new Connector() {
					public Double valueAt(int ix, int iy) {
						return 0.0;
					}
				};
			}
		}
		return new Connector() {
			public Double valueAt(int ix, int iy) {
				return 0.0;
			}
		};
	}

	/**
	 * Weight between node x and node y, used when nodes are wired up.
	 */
	public static interface Connector {
		public Double valueAt(int x, int y);
	}

	public void doAllInteractive() {
		for (Node c : (Vector<Node>) nodes) {
			c.simulator.doAllInteractive();
		}
	}

	/**
	 * A NetworkNode proxy is searched for only when the capsule or something inside it is visible
	 * and none is held yet; a found proxy is pointed at this network.
	 */
	private void findAProxy() {
		if (capsule == null)
			return;
		if ((capsule.isVisible() || capsule.containsVisibleCapsule())
				&& proxy == null) {
			proxy = (DocElement) ComponentProxy.findProxy(getMoniker(), container
					.getScenario(), NetworkNode.class, clock.getConsole()
					.getProject());
			if (proxy == null)
				return;
			proxy.setComponent(this);
		}
	}

	/**
	 * The proxy is kept only when the new name is still inside this capsule; otherwise it is
	 * detached and dropped.
	 */
	private void dumpAProxy(String toName) {
		if (proxy == null)
			return;
		if (toName == null || !capsule.contains(toName)) {
			proxy.setComponent(null);
			proxy = null;
		}
	}

	public void delete() {
		if (capsule.isVisible())
			dumpAProxy(null);
	}

	/**
	 * Rename events: if the old name was this capsule, the proxy is released unless the new name
	 * stays inside it; if the new name is this capsule, a proxy is searched for at once.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String old = (String) evt.getOldValue();
		String newName = (String) evt.getNewValue();
		if (capsule.isMe(old)) {
			dumpAProxy(newName);
			return;
		}
		if (capsule.isMe(newName)) {
			/* it's new find a panel immediately */
			findAProxy();
		}
	}

	/**
	 * True when this network's name matches or any child reports the type.
	 */
	public boolean contains(String scenarioType) {
		if (name.equals(scenarioType))
			return true;
		for (Node c : (Vector<Node>) nodes) {
			if (c.simulator.contains(scenarioType))
				return true;
		}
		return false;
	}

	static class ScopeI {
		int index;
		NSScope scope;

		public ScopeI(int i, NSScope s) {
			index = i;
			scope = s;
		}
	}
}
