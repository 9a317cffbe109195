package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.common.AggregateKind;
import nova.common.CellCoords;
import nova.common.Channel;
import nova.common.GridDimension;
import nova.common.VectorDatum;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.AgentSpotter;
import nova.script.util.AgentWrapper;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.Model;
import nova.visual.doc.AgentVectorDocument;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A population of agents, each a copy of one sub-model, living on the cells of a grid (alone or in
 * a SimWorld) or on the nodes of a NetWorld. Agents are born and killed while the model runs;
 * births and deaths take effect when a time step is complete, and a reset brings back the initial
 * population. Pins: input 0 is Init_Count, then the agent inputs; the first output is AData (the
 * whole population), then the agent outputs.
 */
public class AgentVector extends Simulator implements PropertyChangeListener,
		Simulator.AgentHomeCells, Simulator.Aggregate, SimManagers.DisplayManager {

	public static final String INIT_COUNT = "Init_Count";
	public static final String AGENT_DATA = "AData";

	/** The living agents (AgentWrapper), in order of birth. */
	public Vector agents = new Vector();
	/** Agent id => AgentWrapper. */
	public Hashtable agentsById = new Hashtable();
	/** Agent scopes and agent wrappers by cell, [row][col]. */
	public Set[][] cellAgents;
	public Set[][] cellWrappers;
	/** Agent scopes and agent wrappers by node id, in a NetWorld. */
	public Set[] nodeAgents;
	public Set[] nodeWrappers;

	public int rows, cols;
	public int inPinSize = 1, outPinSize = 1;
	/** Output pin name => pin number (inputs first, then AData, then the outputs). */
	public HashMap pinIndex = new HashMap();
	/** Per output: agent id => the agent's output Term. */
	public HashMap[] pinValues;
	/** Per output: agent id => the value last reported. */
	private HashMap[] lastValues;
	private Vector[] outputChanges;
	/** AgentSpotters of the agents that moved since the last collection. */
	private Vector agentChanges = new Vector();

	/** Ids born and died at the last complete step. */
	private Vector births = new Vector();
	private Vector deaths = new Vector();
	/** Births ({id, initial values}) and deaths requested during the current step. */
	private Vector pendingBirths = new Vector();
	private Set pendingDeaths = new LinkedHashSet();

	/** The agents of the initial population by id; a reset reuses them. */
	private Vector initialAgents = new Vector();
	/** Equations pushed from outside ({path, property, expression}), replayed on newborns. */
	private Vector dynamics = new Vector();

	private SimGen generator;
	private int size;
	private String initCount = null;
	private boolean discrete;
	private int nextId = 0;

	DocElement proxy;

	/**
	 * Looked up once, when the class loads, so the script functions must already be defined in
	 * the global engine by then.
	 */
	public static NativeFunction newAgentVectorFn = (NativeFunction) Engine.evalGlobal("newAgentVector");
	public static NativeFunction outPinValueAgentFn = (NativeFunction) Engine.evalGlobal("outPinValueAgent");

	public AgentVector() {
	}

	/**
	 * In a NetWorld rows is the node count and cols is 0. SimWorld and NetWorld leave out the last
	 * two arguments.
	 */
	public AgentVector(String name, SimGen agent, Object rows, Object cols, Object size,
			Object discrete, SimGen superGen, NSConsole console) {
		super(name, superGen, NSUtil.nullValue(console) ? NSConsole.current : console);
		// A name of "undefined" stops construction right after super.
		if ("undefined".equals(name))
			return;
		this.generator = agent;
		init(NSUtil.nullValue(rows) ? 0 : NSUtil.toInteger(rows),
				NSUtil.nullValue(cols) ? 0 : NSUtil.toInteger(cols),
				NSUtil.nullValue(size) ? 0 : NSUtil.toInteger(size),
				!NSUtil.nullValue(discrete) && (Boolean) Context.jsToJava(discrete, Boolean.class));
		populate();
		initPins(scope);
	}

	public String getClassName() {
		return "AgentVector";
	}

	public void init(int r, int c, int n, boolean d) {
		rows = r;
		cols = c;
		size = n;
		discrete = d;
		cellAgents = new Set[rows][cols];
		cellWrappers = new Set[rows][cols];
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++) {
				cellAgents[i][j] = new LinkedHashSet();
				cellWrappers[i][j] = new LinkedHashSet();
			}
		scope = NSScope.newNSScope(engine);
	}

	/**
	 * Builds the initial population with ids 0 to size-1. Pin sizes and names come from the first
	 * agent, which is built even when the population starts empty.
	 */
	public void populate() {
		if (generator == null)
			return;
		for (int i = 0; i < Math.max(size, 1); i++)
			initialAgents.add(newCore(i));
		for (int i = 0; i < size; i++)
			register(AgentWrapper.newWrapper((Simulator) initialAgents.elementAt(i), i, 0.0,
					this, null, false, discrete));
		nextId = size;
	}

	/**
	 * Makes the agent simulator for an id, wired like its siblings.
	 */
	private Simulator newCore(int id) {
		Simulator core = generator.newInstance(String.format("%s_%d", name, id), id);
		core.setContainer(this);
		core.agentId = id;
		core.setAgentProperties(this, agentsById);
		if (world != null)
			core.setWorldAgentProperties(world);
		if (netWorld != null)
			core.setNetAgentProperties(netWorld);
		for (Object o : dynamics) {
			Object[] eqn = (Object[]) o;
			core.pushDynamics((Vector) ((Vector) eqn[0]).clone(), (String) eqn[1], (String) eqn[2], id);
		}
		if (pinValues == null)
			initPinArrays(core);
		return core;
	}

	private void initPinArrays(Simulator core) {
		inPinSize = core.getInPinSize() + 1;
		outPinSize = core.getOutPinSize() + 1;
		int n = outPinSize - 1;
		pinValues = new HashMap[n];
		lastValues = new HashMap[n];
		outputChanges = new Vector[n];
		for (int k = 0; k < n; k++) {
			pinValues[k] = new HashMap();
			lastValues[k] = new HashMap();
			outputChanges[k] = new Vector();
			// AData takes the first output number.
			pinIndex.put(((Capsule) core).outPins[k].name, inPinSize + 1 + k);
		}
	}

	private void register(AgentWrapper agent) {
		agents.add(agent);
		agentsById.put(agent.agentId, agent);
		for (int k = 0; k < outPinSize - 1; k++)
			pinValues[k].put(agent.agentId, ((Capsule) agent.core).outPins[k]);
	}

	/**
	 * Resets an agent simulator and places it: the wrapper reads init_x, init_y, init_heading or
	 * init_node from the agent's scope.
	 */
	private AgentWrapper place(Simulator core, int id, ResetType rt, Map values) {
		core.reset(clock, scope, rt);
		if (values != null)
			core.initialize(values);
		AgentWrapper agent = AgentWrapper.newWrapper(core, id, clock.current, this,
				world != null ? world : netWorld, false, discrete);
		register(agent);
		agent.init(core.scope);
		return agent;
	}

	/**
	 * Binds each output pin name both as a global in the scope and as a property of this vector.
	 */
	void initPins(NSScope scope) {
		Context cx = Context.enter();
		for (String pin : (Set<String>) pinIndex.keySet()) {
			Object v = outPinValueAgentFn.call(cx, scope, this, new Object[] { pin, this });
			scope.putGlobal(pin, v);
			ScriptableObject.putProperty(this, pin, v);
		}
		Context.exit();
	}

	public boolean reset(Clock clock, NSScope container) {
		return reset(clock, container, ResetType.HARD);
	}

	public boolean reset(Clock clock, NSScope container, ResetType rt) {
		resetScope(clock, container);
		if (capsule != null)
			addVisibleCapsuleChangeListener();
		resetContents(rt);
		findAProxy();
		return true;
	}

	public void resetScope(Clock clock, NSScope container) {
		this.clock = clock;
		scope.setClock(clock);
		engine.put("c$$$$", clock);
		scope.clear();
		scope.putGlobal("rows", rows);
		scope.putGlobal("cols", cols);
		if (container != null) {
			scope.putGlobal("Super", container);
			secondaryScope = container;
		}
	}

	public void resetContents() {
		resetContents(ResetType.HARD);
	}

	/**
	 * Brings back the initial population: Init_Count agents when that pin is wired, else the
	 * schema's size. Every agent is reset and placed, and blast then reports every output.
	 */
	public void resetContents(ResetType rt) {
		int count = size;
		if (initCount != null && secondaryScope != null) {
			Object n = Engine.eval(initCount, secondaryScope);
			if (!NSUtil.nullValue(n))
				count = NSUtil.toInteger(n);
		}
		for (Object o : agents)
			removeAgent((AgentWrapper) o);
		agents.clear();
		agentsById.clear();
		births.clear();
		deaths.clear();
		pendingBirths.clear();
		pendingDeaths.clear();
		if (generator == null)
			return;
		nextId = count;
		for (int i = initialAgents.size(); i < count; i++)
			initialAgents.add(newCore(i));
		for (int i = 0; i < count; i++)
			place((Simulator) initialAgents.elementAt(i), i, rt, null);
		for (int k = 0; k < outPinSize - 1; k++) {
			lastValues[k].clear();
			for (Object o : agents) {
				AgentWrapper agent = (AgentWrapper) o;
				lastValues[k].put(agent.agentId, ((Term) pinValues[k].get(agent.agentId)).value());
			}
		}
		blast();
	}

	public void iterate() {
		for (Object o : agents)
			((AgentWrapper) o).core.iterate();
	}

	/**
	 * Ends a complete step: the agents post-process, the step's deaths and births take effect,
	 * then the changes are collected.
	 */
	public void postProcess() {
		for (Object o : agents)
			((AgentWrapper) o).core.postProcess();
		births.clear();
		deaths.clear();
		for (Object o : pendingDeaths) {
			AgentWrapper agent = (AgentWrapper) agentsById.get(o);
			if (agent == null)
				continue;
			removeAgent(agent);
			agents.remove(agent);
			agentsById.remove(agent.agentId);
			deaths.add(agent.agentId);
		}
		pendingDeaths.clear();
		// A newborn's init may ask for more births; those wait for the next step.
		Object[] born = pendingBirths.toArray();
		pendingBirths.clear();
		for (Object o : born) {
			Object[] birth = (Object[]) o;
			int id = (Integer) birth[0];
			Simulator core = id < initialAgents.size() ? (Simulator) initialAgents.elementAt(id) : newCore(id);
			place(core, id, ResetType.HARD, (Map) birth[1]);
			births.add(id);
		}
		collectOut();
	}

	/**
	 * Takes an agent off its cell or node and out of the output tables.
	 */
	private void removeAgent(AgentWrapper agent) {
		agent.die();
		for (int k = 0; k < outPinSize - 1; k++) {
			pinValues[k].remove(agent.agentId);
			lastValues[k].remove(agent.agentId);
		}
	}

	/**
	 * Records, per output, the agents whose value changed since the last collection (a newborn's
	 * first value counts as a change), and on AData the agents that moved.
	 */
	public void collectOut() {
		for (int k = 0; k < outPinSize - 1; k++) {
			outputChanges[k].clear();
			for (Object o : agents) {
				int id = ((AgentWrapper) o).agentId;
				Object v = ((Term) pinValues[k].get(id)).value();
				Object last = lastValues[k].get(id);
				if (last != null && last.equals(v))
					continue;
				outputChanges[k].add(new VectorDatum(clock.current.doubleValue(), id, v));
				lastValues[k].put(id, v);
			}
		}
		agentChanges.clear();
		for (Object o : agents) {
			AgentWrapper agent = (AgentWrapper) o;
			if (agent.isMoveFlag()) {
				agentChanges.add(spotter(agent));
				agent.setMoveFlag(false);
			}
		}
	}

	/**
	 * Unlike collectOut, reports every agent whether or not it changed.
	 */
	public void blast() {
		for (int k = 0; k < outPinSize - 1; k++) {
			outputChanges[k].clear();
			for (Object o : agents) {
				int id = ((AgentWrapper) o).agentId;
				outputChanges[k].add(new VectorDatum(clock.current.doubleValue(), id, lastValues[k].get(id)));
			}
		}
		agentChanges.clear();
		for (Object o : agents) {
			AgentWrapper agent = (AgentWrapper) o;
			agentChanges.add(spotter(agent));
			agent.setMoveFlag(false);
		}
	}

	private AgentSpotter spotter(AgentWrapper agent) {
		return netWorld == null
				? new AgentSpotter(agent.agentId, agent.getX(), agent.getY(), agent.getHeading(), agent.getValue())
				: new AgentSpotter(agent.agentId, agent.getNode(), agent.getHeading(), agent.getValue());
	}

	/**
	 * Pins count the inputs first: pin inPinSize is AData, the outputs follow it.
	 */
	public Collection getChanges(int pin) {
		return pin == inPinSize ? agentChanges : outputChanges[pin - inPinSize - 1];
	}

	public NSComponent getComponent(Vector path) {
		return initialAgents.isEmpty() ? null
				: ((Simulator) initialAgents.elementAt(0)).getComponent((Vector) path.clone());
	}

	/**
	 * Init_Count is kept to size the population at the next reset. Other equations go to every
	 * agent, with the agent's id, and are replayed on agents born later.
	 */
	public void pushDynamics(Vector path, String property, String expression) {
		if (INIT_COUNT.equals(path.firstElement())) {
			initCount = expression;
			return;
		}
		String superName = "Super.Super." + expression;
		dynamics.add(new Object[] { path.clone(), property, superName });
		for (Object o : initialAgents) {
			Simulator core = (Simulator) o;
			core.pushDynamics((Vector) path.clone(), property, superName, core.agentId);
		}
	}

	public void setWorldAgentProperties(SimWorld worldRef) {
		world = worldRef;
		for (Object o : initialAgents)
			((Simulator) o).setWorldAgentProperties(worldRef);
	}

	public void setNetAgentProperties(NetWorld netRef) {
		netWorld = netRef;
		nodeAgents = new Set[netRef.nodeCount];
		nodeWrappers = new Set[netRef.nodeCount];
		for (int i = 0; i < nodeAgents.length; i++) {
			nodeAgents[i] = new LinkedHashSet();
			nodeWrappers[i] = new LinkedHashSet();
		}
		for (Object o : initialAgents)
			((Simulator) o).setNetAgentProperties(netRef);
	}

	public void initialize(Map options) {
		for (Object o : agents)
			((AgentWrapper) o).core.initialize(options);
	}

	/**
	 * Each key maps to an array with one value per agent, in agent order. Every array is checked
	 * before any agent is touched. The values also serve as initial values at the next reset.
	 */
	void reConfigureAgents(Map opts) {
		Vector<Simulator> cores = new Vector<Simulator>();
		for (int i = 0; i < agents.size(); i++)
			cores.add(((AgentWrapper) agents.elementAt(i)).core);
		Simulator.reConfigure(opts, cores);
	}

	// Agent placement. Callers pass the column before the row.

	public void moveAgentToCell(AgentWrapper agent, int col, int row) {
		removeAgentFromCell(agent);
		initAgentInCell(agent, col, row);
	}

	/**
	 * A vector without a grid keeps no cell lists.
	 */
	public void initAgentInCell(AgentWrapper agent, int col, int row) {
		agent.setCellRow(row);
		agent.setCellCol(col);
		if (row < rows && col < cols) {
			cellAgents[row][col].add(agent.scope);
			cellWrappers[row][col].add(agent);
		}
	}

	public void removeAgentFromCell(AgentWrapper agent) {
		int row = agent.getCellRow();
		int col = agent.getCellCol();
		if (row < rows && col < cols) {
			cellAgents[row][col].remove(agent.scope);
			cellWrappers[row][col].remove(agent);
		}
	}

	/**
	 * The wrapper still holds its old node, which is left first.
	 */
	public void moveAgentToNode(AgentWrapper agent, int id) {
		removeAgentFromNode(agent);
		initAgentInNode(agent, id);
	}

	public void initAgentInNode(AgentWrapper agent, int id) {
		nodeAgents[id].add(agent.scope);
		nodeWrappers[id].add(agent);
	}

	public void removeAgentFromNode(AgentWrapper agent) {
		nodeAgents[agent.getNode()].remove(agent.scope);
		nodeWrappers[agent.getNode()].remove(agent);
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public Vector getAgentList() {
		return agents;
	}

	public Hashtable getAgentTable() {
		return agentsById;
	}

	public Vector getBirths() {
		return births;
	}

	public Vector getDeaths() {
		return deaths;
	}

	public int getInPinSize() {
		return inPinSize;
	}

	public int getOutPinSize() {
		return outPinSize;
	}

	public Object getValue(Double time, Integer pin, Channel channel) {
		switch (channel.getType()) {
		case AGGTYPE:
			return AggregateKind.AGENT;
		case GRIDDIMENSION:
			return new GridDimension(rows, cols);
		case CHANGES:
			return getChanges(pin);
		case DATA:
		case VECTORDATA:
			if (pin == inPinSize)
				return agentsById.size();
			// The channel's value is the agent id; an agent not alive reads null.
			Term term = (Term) pinValues[pin - inPinSize - 1].get(channel.getValue());
			return term == null ? null : term.value(time);
		case VIEWUPDATER:
			// args[0] must be an Integer agent id. The updater does nothing while no proxy is
			// attached.
			return new ViewUpdater() {
				public void updateView(Object... args) {
					if (proxy == null)
						return;
					((AgentVectorDocument) proxy).setSpotAgent((Integer) args[0]);
					((AgentVectorDocument) proxy).addItems(new Model[0]);
				}
			};
		default:
			// The population channels are answered on AData.
			return pin == inPinSize ? getValue(time, AGENT_DATA, channel) : null;
		}
	}

	/**
	 * "AData" answers for the whole population; other names go through the pin number, and an
	 * unknown name gives null.
	 */
	public Object getValue(Double time, String name, Channel channel) {
		if (AGENT_DATA.equals(name)) {
			switch (channel.getType()) {
			case DATA:
			case VECTORDATA:
			case AGENTCOUNT:
				return agentsById.size();
			case AGENTIDS:
				return agentsById.keySet();
			case AGENTLIST:
				return getAgentList();
			case AGENTBIRTHS:
				return getBirths();
			case AGENTDEATHS:
				return getDeaths();
			case VECTORCOMPONENT:
				return agentsById.get(channel.getValue());
			case AGGTYPE:
			case GRIDDIMENSION:
			case CHANGES:
			case VIEWUPDATER:
				return getValue(time, inPinSize, channel);
			default:
				return null;
			}
		}
		Integer pin = (Integer) pinIndex.get(name);
		if (pin == null)
			return null;
		return getValue(time, pin, channel);
	}

	public Double currentValue() {
		return 0.0;
	}

	public void doAllInteractive() {
		for (Object o : agents)
			((AgentWrapper) o).core.doAllInteractive();
	}

	public boolean contains(String s) {
		if (name.equals(s))
			return true;
		for (Object o : agents) {
			if (((AgentWrapper) o).core.contains(s))
				return true;
		}
		return false;
	}

	private AgentWrapper agent(Object id) {
		return (AgentWrapper) agentsById.get(NSUtil.toInteger(id));
	}

	/////////////////////////////////////////////////////////////////////////////
	//  Script methods; myId is the calling agent's id
	/////////////////////////////////////////////////////////////////////////////

	public Object jsFunction_AGE(Object id) {
		AgentWrapper agent = agent(id);
		return agent == null ? null : agent.age();
	}

	/**
	 * Requests count new agents, each set up with the initial values in init (a map, optional).
	 * They are born when the step is complete; their ids are returned at once.
	 */
	public Object jsFunction_CREATE(Object init, Object count, Object myId) {
		int n = NSUtil.toInteger(count);
		Object[] ids = new Object[n];
		for (int i = 0; i < n; i++) {
			ids[i] = nextId++;
			pendingBirths.add(new Object[] { ids[i], init instanceof Map ? init : null });
		}
		return NSUtil.javaToJSArray(scope, ids);
	}

	/**
	 * Without an id the calling agent dies. The agent dies when the step is complete.
	 */
	public void jsFunction_KILL(Object id, Object myId) {
		pendingDeaths.add(NSUtil.toInteger(NSUtil.nullValue(id) ? myId : id));
	}

	/**
	 * Takes (x, y) or a location {x, y}.
	 */
	public void jsFunction_MOVE(Object x, Object y, Object myId) {
		Double[] xy = NSUtil.locationOrDoubles(x, y, "MOVE");
		agent(myId).setCoords(xy[0], xy[1]);
	}

	public void jsFunction_STAY(Object myId) {
		agent(myId).stay();
	}

	/**
	 * dir names a hex direction, such as "NW".
	 */
	public void jsFunction_HEXMOVE(Object dist, Object dir, Object myId) {
		agent(myId).setHexCoords(NSUtil.toDouble(dist),
				Enum.valueOf(CellMatrix.HexDir.class, (String) Context.jsToJava(dir, String.class)));
	}

	public void jsFunction_SET_HEADING(Object theta, Object myId) {
		agent(myId).setHeading(NSUtil.toDouble(theta));
	}

	public void jsFunction_NETMOVE(Object nodeId, Object myId) {
		agent(myId).setCurrentNode(NSUtil.toInteger(nodeId));
	}

	/**
	 * Wraps cell coordinates onto the grid, keeping the caller's form: an object with row and col
	 * when they came as an object, otherwise a two-element array.
	 */
	public Object jsFunction_CWRAP(Object row, Object col) {
		Integer[] coords = NSUtil.coordsOrInts(row, col, "CWRAP");
		Integer r = NSUtil.wrap(coords[0], rows);
		Integer c = NSUtil.wrap(coords[1], cols);
		if (row instanceof ScriptableObject)
			return new CellCoords(r, c).toScriptable(scope);
		return Context.getCurrentContext().newArray(Engine.globalScope, new Object[] { r, c });
	}

	/**
	 * Wraps a location onto the grid, x by the columns and y by the rows, in the caller's form.
	 */
	public Object jsFunction_LWRAP(Object x, Object y) {
		Double[] xy = NSUtil.wrap(NSUtil.locationOrDoubles(x, y, "LWRAP"), rows, cols);
		if (x instanceof ScriptableObject)
			return location(xy[0], xy[1]);
		return Context.getCurrentContext().newArray(Engine.globalScope, new Object[] { xy[0], xy[1] });
	}

	private Scriptable location(double x, double y) {
		Scriptable loc = Context.getCurrentContext().newObject(scope);
		loc.put("x", loc, x);
		loc.put("y", loc, y);
		return loc;
	}

	/**
	 * The agent's scope, or null for an id not alive.
	 */
	public Object jsFunction_AGENT(Object id) {
		AgentWrapper agent = agent(id);
		return agent == null ? null : agent.scope;
	}

	public Object jsFunction_AGENT_VALUE(Object id, Object key) {
		AgentWrapper agent = agent(id);
		return agent == null ? null : agent.scope.get((String) Context.jsToJava(key, String.class));
	}

	/**
	 * The scopes of the agents in a cell, or on a node in a NetWorld (then row is the node id).
	 */
	public Object jsFunction_AGENTS_AT(Object row, Object col) {
		if (netWorld != null)
			return NSUtil.javaToJSArray(scope, nodeAgents[NSUtil.toInteger(row)].toArray());
		Integer[] coords = NSUtil.coordsOrInts(row, col, "AGENTS_AT");
		return NSUtil.javaToJSArray(scope, cellAgents[coords[0]][coords[1]].toArray());
	}

	public Object jsFunction_MYAGENT_COUNT(Object row, Object col) {
		if (netWorld != null)
			return nodeAgents[NSUtil.toInteger(row)].size();
		Integer[] coords = NSUtil.coordsOrInts(row, col, "MYAGENT_COUNT");
		return cellAgents[coords[0]][coords[1]].size();
	}

	public Object jsFunction_CELL_COORDS(Object id) {
		AgentWrapper agent = agent(id);
		return agent == null ? null : new CellCoords(agent.getCellRow(), agent.getCellCol()).toScriptable(scope);
	}

	public Object jsFunction_LOCATION(Object id) {
		AgentWrapper agent = agent(id);
		return agent == null ? null : location(agent.getX(), agent.getY());
	}

	/**
	 * Whether a point, (x, y) or {x, y}, lies on the grid.
	 */
	public Object jsFunction_INBOUNDS(Object x, Object y, Object myId) {
		Double[] xy = NSUtil.locationOrDoubles(x, y, "INBOUNDS");
		return xy[0] >= 0 && xy[0] < cols && xy[1] >= 0 && xy[1] < rows;
	}

	public Object jsGet_AGENTS() {
		Object[] scopes = new Object[agents.size()];
		for (int i = 0; i < scopes.length; i++)
			scopes[i] = ((AgentWrapper) agents.elementAt(i)).scope;
		return NSUtil.javaToJSArray(scope, scopes);
	}

	public Object jsGet_AGENT_IDS() {
		Object[] ids = new Object[agents.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((AgentWrapper) agents.elementAt(i)).agentId;
		return NSUtil.javaToJSArray(scope, ids);
	}

	public Object jsGet_AGENT_COUNT() {
		return agents.size();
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

	public Object jsFunction_getValue(Object t, Object n, Object p, Object e) {
		Double time = (Double) Context.jsToJava(t, Double.class);
		String name = (String) Context.jsToJava(n, String.class);
		String channelString = (String) Context.jsToJava(p, String.class);
		Channel channel = Channel.ofNamed(channelString, e);
		return Channel.toJS(channelString, getValue(time, name, channel), scope);
	}

	////// PROXY Methods

	/**
	 * Looks up the vector's block only while the capsule or something inside it is visible and
	 * none is attached yet. Inside a world there is no capsule, and the world's block serves.
	 */
	private void findAProxy() {
		if (capsule == null)
			return;
		if ((capsule.isVisible() || capsule.containsVisibleCapsule()) && proxy == null) {
			proxy = (DocElement) ComponentProxy.findProxy(getMoniker(), container.getScenario(),
					AgentVectorDocument.class, clock.getConsole().getProject());
			if (proxy == null)
				return;
			proxy.setComponent(this);
		}
	}

	/**
	 * A null name always detaches. Otherwise the proxy is kept only if the capsule still contains
	 * the new name.
	 */
	private void dumpAProxy(String toName) {
		if (proxy == null)
			return;
		if (toName == null || !capsule.contains(toName)) {
			proxy.setComponent((NSComponent) null);
			proxy = null;
		}
	}

	public void delete() {
		if (capsule != null && capsule.isVisible())
			dumpAProxy(null);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String oldName = (String) evt.getOldValue();
		String newName = (String) evt.getNewValue();
		if (capsule.isMe(oldName))
			dumpAProxy(newName);
		else if (capsule.isMe(newName))
			findAProxy();
	}
}
