/*
 * Runs a network of nodes as one aggregate simulator. populate creates one simulator per node from
 * a SimGen, records each node's scope by id, and builds per-output-pin maps from node id to Term.
 * reset first connects the nodes once, using the connector built from the constructor's strength
 * spec, then resets every node and sends all current output values. After iterate or postProcess,
 * collectOut compares each node's Term value with the last one it recorded and queues only the
 * changes. Pin numbers for outputs are offset by inPins throughout.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.common.c;
import nova.common.g;
import nova.common.r;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.doc.util.i;
import nova.visual.w;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

/*
 * This is the CellNetwork specialization of the Capsule class. An implementation
 * of the Capsule interface, it is re-architected into an for managing a hierachy
 * of recursive Simulators.
 * 
 */

public class CellNetwork extends Simulator implements
		PropertyChangeListener, Simulator.Aggregate {

	public SimGen netGen;

	/**
	 * Holds Node objects in creation order, and that order drives every per-node loop.
	 */
	public Vector nodes = new Vector();

	public Vector spare = new Vector();

	/**
	 * Maps a node index to that node's NSScope.
	 */
	public HashMap scopes = new HashMap();

	public int inPins;

	public int outPins;

	public int nodeCount;

	public boolean connected = false;

	/**
	 * Has one map per output pin, each from node id to that node's Term for the pin.
	 */
	public HashMap[] terms;

	/**
	 * Holds the last value queued per pin and node id, which collectOut compares against to detect
	 * changes.
	 */
	public HashMap[] lastValues;

	public HashMap nodeById;

	/**
	 * Holds the change records queued for each output pin, indexed by pin minus inPins.
	 */
	public Vector[] outChanges;

	public CellNetwork$Connector connector;

	i proxy;

	/**
	 * Maps an output pin name to its pin number, which is the output index plus inPins.
	 */
	public HashMap pinIndex = new HashMap();

	/**
	 * Keeps one SimGen per spec object f in the static generators map, so repeated networks of the
	 * same spec share a generator until clear() empties the map.
	 */
	public static Simulator newCellNetwork(String x, Object f) {
		SimGen gen = (SimGen) generators.get(f);
		if (gen == null) {
			gen = new SimGen(f,null);
			generators.put(f, gen);
		}
		return gen.newInstance(x);
	}

	// Accessible globally in order to clear it up
	private static HashMap generators = new HashMap();

	public static NativeFunction newCellNetworkFunction = (NativeFunction) Engine
			.evalGlobal("newCellNetwork");
	public static NativeFunction outPinValueFunction = (NativeFunction) Engine
			.evalGlobal("outPinValueNet");
	
	// ---------------
	public static void clear() {
		generators.clear();
	}

	public CellNetwork() {}
	
	// JS Constructor
	public CellNetwork(String x,
			SimGen g, Object s,
			Object c, SimGen parGen, NSConsole con) {

		// Falls back to the console NSConsole.a when no usable console is passed.
		super(x, parGen, NSUtil.nullValue(con) ? NSConsole.a : con);

		// The "undefined" id stops construction here, leaving the network without nodes, pins or
		// connector.
		if ("undefined".equals(x))
			return;

		// /model is the of the simulator using the network, not
		// this container to which the "Super" scope will refer

		this.netGen = g;

		// init must run first because populate reads nodeCount, and initPins needs the pinIndex
		// that populate fills.
		this.init((Integer) Context.jsToJava(c, Integer.class), s);
		this.Q = NSScope.newNSScope(super.y);
		this.populate(g);
		this.initPins(Q);
	}

	public String getClassName() {
		return "CellNetwork";
	}

	public void init(Integer ct, Object spe) {
		this.nodeCount = ct;

		// Turns the strength spec into a connector, using the rules in toConnector.
		this.connector = toConnector(spe);
		this.Q = NSScope.newNSScope(super.y);
	}

	// Running -------------------------------------

	public boolean reset(Clock k, NSScope container) {
		// Order matters: resetContents() reads the clock and scope prepared by resetScope(), and the proxy is
		// searched for only after the listener is added.
		this.resetScope(k, container);
		// Create VCCL
		if (B != null) {
			// Listener registration is skipped when B is null.
			this.addVisibleCapsuleChangeListener();
		}

		this.resetContents();

        this.findAProxy();
		return true;
	}

	public void resetScope(Clock k, NSScope container) {
		this.z_2 = k;
		
		// these guys need to be connected only once

		if (!connected) {
			connected = true;
			// connectUp receives nodeById and connector, so populate and init must have run before
			// the first reset.
			Iterator nodeit = nodes.iterator();
			while (nodeit.hasNext()) {
				Node n = (Node) nodeit.next();
				n.connectUp(this.nodeById, this.connector);

			}
		}
		this.Q.setClock(k);
		// The clock is also stored in y under "c$$$$".
		y.put("c$$$$", this.z_2);
		// Clearing before the puts leaves count, and Super when a container is given, as the
		// globals set by reset.
		this.Q.clear();

		this.Q.putGlobal("count", nodeCount);
		if (container != null) {
			this.Q.putGlobal("Super", container);
			this.W = container;
		}
		for (int i = 0; i < outPins; i++) {
			this.outChanges[i].clear();

		}
	}

	public void resetContents() {
		Iterator nodeit = nodes.iterator();
		while (nodeit.hasNext()) {
			Node n = (Node) nodeit.next(); // next has to come first!!!
			Integer id = n.c;
			// Each node is reset against this network's clock and scope, so nested nodes see this
			// network's Q as their container.
			n.a.reset(this.z_2, this.Q);
			for (int i = 0; i < outPins; i++) {

				// Captures each node's current output value as the baseline for later change
				// detection.
				lastValues[i].put(id, ((Capsule) n.a).f[i]
						.value());
			}
		}
		// Sends a full set of values after reset, not just the changes.
		this.blast();

	}

	void initPins(NSScope q) {

		// Enter and exit are paired around the loop so the JavaScript calls have a context.
		Context cx = Context.enter();
		Object pinChanges;
		Iterator pins = pinIndex.keySet().iterator();
		while (pins.hasNext()) {
			String pinName = (String) pins.next();
			// Calls the global outPinValueNet with the pin name and this network. The result is
			// bound both as a global of q and as a property of this object under the pin name.
			pinChanges = outPinValueFunction.call(cx,
					q, this, new Object[] { pinName,
							this });
			q.putGlobal(pinName, pinChanges);
			ScriptableObject.putProperty(this, pinName,
					pinChanges);
		}
		Context.exit();

	}

	/**
	 * Steps all nodes first and then gathers the changes, so every Term is read after the whole
	 * step.
	 */
	public void iterate() {
		for (final Iterator moreNodes = nodes.iterator(); moreNodes
				.hasNext();) {
			Node n = (Node) moreNodes.next();
			n.a.iterate();
		}
		this.collectOut();

	}

	public void postProcess() {
		for (final Iterator moreNodes = nodes.iterator(); moreNodes
				.hasNext();) {
			Node n = (Node) moreNodes.next();
			n.a.postProcess();
		}
		this.collectOut();
	}

	/**
	 * For example, if node 3's pin 0 was 1.0 and is now 2.0, a record (time, 3, 2.0) is queued and
	 * 2.0 becomes the new baseline. Unchanged nodes queue nothing, and the queue is emptied first
	 * on each call.
	 */
	public void collectOut() {

		for (int i = 0; i < outPins; i++) {
			this.outChanges[i].clear();
			for (final Iterator moreNodes = nodes.iterator(); moreNodes
					.hasNext();) {
				Node n = (Node) moreNodes.next();
				Integer id = n.c;
				Object newValue = ((Term) terms[i].get(id))
						.value();
				Object oldValue = lastValues[i].get(id);
				// Comparison uses equals, so 1 and 1.0 of different boxed types count as a change.
				if (!oldValue.equals(newValue)) {
					outChanges[i].add(new c(z_2.j.doubleValue(),
							id, newValue));
					lastValues[i].put(id, newValue);
				}
			}
		}

	}

	/**
	 * Queues one record per node and pin from the stored last values, all stamped with the current
	 * clock time.
	 */
	public void blast() {
		for (int i = 0; i < outPins; i++) {
			outChanges[i].clear();
			for (final Iterator moreNodes = nodes.iterator(); moreNodes
					.hasNext();) {
				Node n = (Node) moreNodes.next();
				Object newValue = lastValues[i].get(n.c);
				outChanges[i].add(new c(z_2.j.doubleValue(),
						n.c, newValue));
			}
		}
	}

	/**
	 * x is a global pin number. For example, with inPins 2, pin 2 maps to outChanges[0].
	 */
	public Collection getOutputChanges(int x) {
		return outChanges[x - inPins];
	}

	// Populate/synchronize ----------------------------------

	public void populate(SimGen gen) {
		// TODO: Make this change-friendly...
		this.scopes = new HashMap();
		this.nodeById = new HashMap();

		// Each node gets the name "<x>_<i>" and index i. It is registered in scopes, nodes and
		// nodeById, and through put under the key i.
		for (int i = 0; i < nodeCount; i++) {
			Simulator node = gen.newInstance(String
					.format("%s_%d", x, i), i);
			node.setContainer(this);
			this.scopes.put(i, node.Q);
			Node n = Node.newNode(node, i, this);
			this.nodes.add(n);
			this.put(i, this, n);
			this.nodeById.put(i, n);

			node.ab = i;

			node.setCellNetworkProperties(this, this.scopes);

		}

		// Pin counts come from the first node, so at least one node is required, and all nodes are
		// assumed to share its pin layout. elementAt(0) throws on an empty vector.
		Node first = (Node) this.nodes.elementAt(0);

		outPins = first.a.getOutPinSize();
		inPins = first.a.getInPinSize();

		terms = new HashMap[outPins];
		lastValues = new HashMap[outPins];
		outChanges = new Vector[outPins];

		for (int i = 0; i < outPins; i++) {

			terms[i] = new HashMap();
			lastValues[i] = new HashMap();
			outChanges[i] = new Vector();

			// Populate terms

			final Iterator moreNodes = nodes.iterator();
			while (moreNodes.hasNext()) {
				Node n = (Node) moreNodes.next();
				terms[i].put(n.c, ((Capsule) n.a)
						.f[i]);
				// Baselines start at 0.0, so a node whose first value is 0.0 reports no change at
				// the first collectOut.
				lastValues[i].put(n.c, 0.0);
			}
			// Pin names are read from node 0's Term field x.
			Term t = (Term) terms[i].get(0);
			pinIndex.put(t.x, i + inPins);
		}

	}

	//  Public Interface ----------------------------------

	public Object supervector (Integer id, String nspace, Integer cpi) {
		return supervector(id).get(nspace);
	}

	public NSComponent getComponent(Vector v) {
		Node n = (Node) this.nodes.elementAt(0);
		return n.a.getComponent((Vector)v.clone());
	}

	/**
	 * Each node receives the namespace prefixed with "Super.Super." together with its own id.
	 */
	public void pushDynamics(Vector flg, String s, String nspace) {
		Iterator moreNodes = this.nodes.iterator();
		nspace = "Super.Super." + nspace;
		while (moreNodes.hasNext()) {
			final Node n = (Node) moreNodes.next();
			n.a.pushDynamics(flg, s, nspace, n.c);
		}
	}

	public void initialize(Map bag) {
		Iterator moreNodes = this.nodes.iterator();
		while (moreNodes.hasNext()) {
			final Node n = (Node) moreNodes.next();
			n.a.initialize(bag);
		}
	}

	/**
	 * Returns null unless A is a SimWorld.
	 */
	Set[][] getCellAgents() {
		if (A != null && A instanceof SimWorld) {
			return ((SimWorld) A).b.e;
		}
		return null;
	}

	Object myAgentScope(int row, int col) {
		if (A != null && A instanceof SimWorld) {
			return ((SimWorld) A).myagentscope(row, col);
		}
		return null;
	}

	Object myAgent(int row, int col) {
		if (A != null && A instanceof SimWorld) {
			return ((SimWorld) A).myagent(row, col);
		}
		return null;
	}

	public Vector getNodeList() {
		return nodes;
	}

	// Utilities

	public NSScope supervector(Integer i) {
		return (NSScope) this.scopes.get(i);
	}

	public Object supervector(Integer id, String sekret) {
		NSScope nscm = (NSScope) this.scopes.get(id);
		return nscm.get(sekret);
	}

	// JS Interface -------------------------------

	/* These are functions will be available from the JS runtime. */

	public static void jsStaticFunction_clear() {
		CellNetwork.clear();
	}

	// NODE
	public Object jsFunction_NODE(Object _id) {
		// Converts the script argument to an Integer id. It returns the node's scope, or null for
		// an id that is not in scopes.
		Integer id = (Integer) Context.jsToJava(_id, Integer.class);
		NSScope node = supervector(id);
		return node;
	}

	// NODE_VALUE
	public Object jsFunction_NODE_VALUE(Object _id, Object _name) {
		Integer id = (Integer) Context.jsToJava(_id, Integer.class);
		String name = (String) Context.jsToJava(_name, String.class);
		Object values = supervector(id,
				name);
		return values;
	}

	//GET_CONNECTIONS_OUT
	public Object jsFunction_CONNECTIONS_OUT(Object _id) {
		Integer id = (Integer) Context.jsToJava(_id, Integer.class);
		// Ids not in nodeById give null to scripts instead of throwing.
		Node n = (Node) this.nodeById.get(id);
		if (n == null)
			return null;
		return n.getJSConnectsOut();
	}

	//GET_CONNECTIONS_IN
	public Object jsFunction_CONNECTIONS_IN(Object _id) {
		Integer id = (Integer) Context.jsToJava(_id, Integer.class);
		Node n = (Node) this.nodeById.get(id);
		if (n == null)
			return null;
		return n.getJSConnectsIn();
	}

	//GET_OUTFLOW
	public Object jsFunction_OUTFLOW(Object _id) {
		Integer id = (Integer) Context.jsToJava(_id, Integer.class);
		Node n = (Node) this.nodeById.get(id);
		if (n == null)
			return null;
		return n.getOutStrength();
	}

	//GET_INFLOW
	public Object jsFunction_INFLOW(Object _id) {
		Integer id = (Integer) Context.jsToJava(_id, Integer.class);
		Node n = (Node) this.nodeById.get(id);
		if (n == null)
			return null;
		return n.getInStrength();
	}

	//GET_NODES
	public Object jsGet_NODES() {
		// Builds the array from the scopes map values, so its order follows HashMap iteration and
		// not the node index.
		return (Object) NSUtil.javaToJSArray(Q, this.scopes.values()
				.toArray());
	}

	public Object jsGet_NODE_COUNT() {
		// Counts entries in scopes, which equals nodeCount after populate.
		return this.scopes.size();
	}

	public Object jsGet_Self() {
		return this.Q;
	}

	public Object jsGet_Super() {
		return this.W;
	}

	// Network Specific
	public Object jsGet_self() {
		return this;
	}

	// Network Specific
	public Object jsGet_super() {
		return this.A;
	}

	public Object jsGet_ids() {

		Object[] oids = this.nodeById.keySet().toArray();
		NativeArray nids = (NativeArray) Context.getCurrentContext()
				.newArray(this, oids);

		return nids;

	}

	// Static Constructors -------------------------

	// Must be visible to the JS engine --- we need a scope
	// to create arrays, and eventually the scope to create components
	// of
	public static Simulator jsStaticFunction_newCellNetwork(Object x,
			Object f) {

		String id = (String) Context.jsToJava(x, String.class);

		try {
			// Any failure during creation is printed and reported to the script as null.
			return CellNetwork.newCellNetwork(id, f);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Object jsFunction_getValue(Object _t, Object _pin, Object _key, Object _arg) {
		Double t = (Double) Context.jsToJava(_t, Double.class);
		String pin = (String) Context.jsToJava(_pin, String.class);
		String key = (String) Context.jsToJava(_key, String.class);
		// The key is passed through g.a both to build the lookup argument and to convert the
		// result against Q.
		return g.a(key, this.getValue(t, pin, g.a(key, _arg)), Q);
	}

	// Builds the connection strength source from an array, a function or a global expression
	private CellNetwork$Connector toConnector (Object spec) {

		// An array becomes a lookup of values[i][j]. Any failure, such as an index out of range or
		// a non-Double cell, yields 0.0.
		if ( spec instanceof NativeArray) {
			final Object [][] values = NSUtil.jsToJavaMatrix((NativeArray) spec);
			return new CellNetwork$Connector () {
				public Double valueAt(int i, int j) {
					try {
						return (Double) values[i][j];
					} catch (Exception e) {
						return 0.00;
					}
				}
			};
		}
		else if ((spec instanceof NativeFunction)) {
			final NativeFunction f = (NativeFunction) spec;
			return new CellNetwork$Connector() {
				public Double valueAt(int i, int j) {
					Context cx = Context.enter();
					try {
						// Calls the script function with (i, j) and this network as its
						// this-object. A thrown error or a non-Double result yields 0.0, and the
						// context is exited on both paths.
						Double v = (Double) f.call(cx, Engine.a,
								CellNetwork.this,
								new Object[] { i, j });
						Context.exit();
						return v;
					} catch (Exception e) {
						Context.exit();
						return 0.00;
					}
					
				}
			};
		}
		else if (spec instanceof String) {
			try {
				// A string is evaluated globally and the result converted again. If evaluation
				// throws, every strength is 1.0.
				Object s = Engine.evalGlobal((String) spec);
				return toConnector(s);
			} catch (Exception e) {
				return new CellNetwork$Connector (){
					public Double valueAt(int i, int j){
						return 1.00;
					}
				};
			}

		}
		else {
			// Any other spec, including null, gives strength 0.0 everywhere.
			return new CellNetwork$Connector() {
				public Double valueAt(int i, int j) {
					return 0.00;
				}
			};	
		}
	}

	public void doAllInteractive() {
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {

			final Node n = (Node) iter.next();
			n.a.doAllInteractive();
		}
	}

	
	/**
	 * A proxy is searched for only when B exists and is visible and none is held yet. A found
	 * proxy is bound to this network through proxy.a(this).
	 */
	private void findAProxy() {
		if (B == null)
			return;
		else if (!B.isVisible()){
			return;
		}
		else if (proxy == null) {
			proxy = (i) ComponentProxy
			.findProxy(getMoniker(), A
							.getScenario(),
							nova.visual.doc.c.class,
							z_2.getConsole().getProject());
			if (proxy == null)
				return;
			else 
				proxy.a(this);
		}
	}
	
	private void dumpAProxy() {
		if (proxy == null)
			return;
		// Unbinds the proxy before the reference is dropped.
		proxy.a((NSComponent) null);
		proxy = null;
	}
	
	
	public void delete() {
		if (B != null && B.isVisible())
			dumpAProxy();
	}
	
	/**
	 * Releases the proxy when the old moniker names this network, and otherwise searches for one
	 * when the new moniker does.
	 */
	public void propertyChange(PropertyChangeEvent evt) {

		String oldMoniker = (String)evt.getOldValue();
		String newMoniker = (String)evt.getNewValue();
		
		if (B.isMe(oldMoniker)) {
			dumpAProxy();
		}
		else if (B.isMe(newMoniker)) {
			findAProxy();	
		}

	}
	
	public int getInPinSize() {
		return ((Node)this.nodes.elementAt(0)).a.getInPinSize();
	}

	public int getOutPinSize() {
		return ((Node)this.nodes.elementAt(0)).a.getOutPinSize();		
	}

	public Object getValue(Double t, Integer pin, g k) {
		
		// Each kind of k selects one result. Unknown kinds fall through to null.
		switch (k.d()) {
		case AGGTYPE:
			return r.NET;
		case NODECOUNT:
			return this.nodeCount;
		case CHANGES:
			return this.getChanges(pin);			
		case NODELIST:
			return this.getNodeList();
		case VECTORDATA:
		case DATA:
		{
			// k.e() supplies the node id, and the Term is evaluated at time t.
			Integer id = (Integer) k.e();
			return  ((Term)(this.terms[pin.intValue() - inPins].get(id))).value(t);
		}
		case VIEWUPDATER: {
			// The updater does nothing when no proxy is bound. Otherwise it passes the first
			// argument, as an int, to the proxy and then an empty w array.
			return new ViewUpdater() {

				public void updateView(Object... o) {

					if (proxy == null)
						return;

					((nova.visual.doc.c) proxy).i(((Integer) o[0]).intValue());

					((nova.visual.doc.c) proxy).a(new w[] {});
				}
			};
		}
		
		default:
			break;
		}
		
		return null;
	}

	public Object getValue(Double t, String pin, g k) {
		// Pin names not in pinIndex give null.
		Integer pid = (Integer) pinIndex.get(pin);
		if (pid == null) return null;
		return this.getValue(t, pid, k);
	}
	

	public Collection getChanges(int pin) {
		// The offset is read from the first node's input pin count rather than the inPins field.
		return this.outChanges[pin - this.getInPinSize()];
	}

	public Double currentValue() {
		return 0.0;
	}


}
