/*
 * Combines a cell matrix and an agent vector, both built by script factory functions, into one
 * simulator that shares rows, cols and a scope whose globals "cell" and "agent" point at the two
 * parts. The constructor creates both parts and init binds them. Each reset rebuilds the scope,
 * refreshes the cached cell scopes and agent table, resets both parts and looks for a CellWorld
 * display proxy. Each iterate steps cells before agents and strobes the displays. Pins form one
 * global numbering: agent inputs, then cell inputs, then agent outputs, then cell outputs.
 * pinNameToNum, getValue and getChanges translate between this numbering and each part's local
 * index.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import nova.common.Channel;
import nova.common.CellCoords;
import nova.common.GridDimension;
import nova.common.AggregateKind;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.AgentWrapper;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.doc.CellWorld;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class SimWorld extends Simulator 
implements PropertyChangeListener, SimManagers.DisplayManager, Simulator.AgentHomeCells, Simulator.Aggregate {

	public CellMatrix cell;
	public AgentVector agent;

	private Object[][] cellScopes;
	private Hashtable agentTable;

	private Integer rows;
	private Integer cols;
	
	DocElement proxy;  /* visual element for display */
	private boolean hex;
	private boolean hexAgents;

	public static NativeFunction newSimWorldFunction =
		(NativeFunction) Engine.evalGlobal("newSimWorld");
	/**
	 * One SimGen is cached per generator object, so repeated newSimWorld calls with the same
	 * object reuse it until clear empties the map.
	 */
	private static HashMap generators = new HashMap();
	public static SimWorld newSimWorld(String name, Object o) {
		SimGen gen = (SimGen) generators.get(o);
		if(gen == null) {
			gen = new SimGen(o, null);
			generators.put(o, gen);
		}
		return (SimWorld) gen.newInstance(name);
	}
	
	public static void clear() {
		generators.clear();
	}

	public SimWorld() { /* NULL CONSTRUCTOR */ }

	public SimWorld(String name, SimGen cell, SimGen agent, Object rows,
			Object cols, Object capLimit, Boolean hex, Boolean hexAgents,
			SimGen primary, NSConsole console) {
		// A null console falls back to NSConsole.current.
		super(name, primary, NSUtil.nullValue(console) ? NSConsole.current : console);
		// With the name "undefined" the object keeps only the superclass state; cell, agent and
		// the layout flags stay unset, so init, reset and iterate must not be called on it.
		if ("undefined".equals(name)) {
			return;
		}
		this.hex = hex;
		this.hexAgents = hexAgents;
		NativeFunction fun = AgentVector.newAgentVectorFn;
		Context cx = Context.getCurrentContext();
		// Both parts get the world as their JS this and derive their names from the world name,
		// for example "W_Agent" and "W_Cell" for a world named W.
		this.agent = (AgentVector) fun.call(cx, Engine.globalScope, this, new Object[] { name + "_Agent",
				agent, rows, cols, capLimit, hexAgents });
		fun = CellMatrix.newCellMatrixFn;
		this.cell = (CellMatrix) fun.call(cx, Engine.globalScope, this, new Object[] { name + "_Cell", cell,
				rows, cols, hex });
		init(this.cell, this.agent);
	}

	@Override
	public String getClassName() {
		return "SimWorld";
	}

	/**
	 * Binds the cell matrix and the agent vector to this world and
	 * builds the world's scope, properties and pins.
	 */
	public void init(CellMatrix cell, AgentVector agent) {
		this.cell = cell;
		// Containers are set first because the property and pin setup below reads the world
		// through them. The scope must exist before the globals are added, and pins are set up
		// only after all properties are bound.
		cell.setContainer(this);
		this.agent = agent;
		agent.setContainer(this);
		this.rows = cell.rows;
		this.cols = cell.cols;
		scope = NSScope.newNSScope(engine);
		scope.putGlobal("cell", cell.scope);
		scope.putGlobal("agent", agent.scope);
		cell.setWorldCellProperties(this);
		agent.setWorldAgentProperties(this);
		setSimWorldProperties();
		this.cell.initPins(scope);
		this.agent.initPins(scope);
	}

	@Override
	public boolean reset(Clock clock, NSScope secondary) {
		return reset(clock, secondary, ResetType.HARD);
	}
	@Override
	public boolean reset(Clock clock, NSScope secondary, ResetType rt) {
		// The order matters: resetContents needs the clock and secondaryScope that resetScope
		// stores, and findAProxy reads the clock's console.
		resetScope(clock, secondary);
		addVisibleCapsuleChangeListener();
		resetContents(rt);
		findAProxy();
		return true;
	}
	@Override
	public void resetScope(Clock clock, NSScope secondary) {
		this.clock = clock;
		scope.setClock(clock);
		// The clock is also published to the engine under a fixed name, beside the scope.
		engine.put("c$$$$", clock);
		// The scope is cleared and then refilled, so globals from earlier runs do not survive a
		// reset. Super and secondaryScope are replaced only when a secondary scope is given;
		// otherwise the previous secondaryScope is kept.
		scope.clear();
		scope.putGlobal("rows", rows);
		scope.putGlobal("cols", cols);
		scope.putGlobal("self", this);
		if (secondary != null) {
			scope.putGlobal("Super", secondary);
			secondaryScope = secondary;
		}
	}
	@Override
	public void resetContents() {
		resetContents(ResetType.HARD);
	}
	public void resetContents(ResetType rt) {
		// These cached references are null until the first resetContents. moveAgentToCell,
		// initAgentInCell and mycell read them, and the AData lookups treat a null table as no
		// agents.
		cellScopes = cell.scopes;
		agentTable = agent.agentsById;
		cell.resetScope(clock, secondaryScope);
		cell.resetContents(rt);
		agent.reset(clock, secondaryScope, rt);
	}
	@Override
	public void iterate() {
		// Only on the first tick, every display except tables and graphs receives one strobe per
		// existing cell, carrying that cell's row, column and scope, and then all displays are
		// shown.
		if (clock.current == clock.low) {
			for (int i = 0; i < rows.intValue(); i++) {
				for (int j = 0; j < cols.intValue(); j++) {
					// In a hex layout only cells with an even row+col exist.
					if (cell.cells[i][j] == null) {
						continue;
					}
					for (Display _d : displayArray) {
						if (_d instanceof Table || _d instanceof Graph) {
							continue;
						}
						_d.strobe(new CellMatrix.ScopeIJ(i, j, cell.cells[i][j].scope));
					}
				}
			}
			for (Display _d : displayArray) {
				_d.show(); 
			}
		}
		// Cells are stepped before agents, and the displays are updated afterwards. Table and
		// graph displays are strobed with null, so they read the values themselves.
		cell.iterate();
		agent.iterate();
		for (Display _d : displayArray) {
			if (_d instanceof Table || _d instanceof Graph) {
				_d.strobe(null);
			}
			_d.show();
		}
	}

	@Override
	public void postProcess() {
		cell.postProcess();
		agent.postProcess();
	}

	@Override
	public void moveAgentToCell(AgentWrapper agent, int col, int row) {
		// The parameters come as col, row, but the cell arrays are indexed [row][col]. cellScopes
		// is filled by resetContents, so this call needs at least one reset first.
		this.agent.moveAgentToCell(agent, col, row);
		agent.setMyCell(cell.cells[row][col], (NSScope) cellScopes[row][col]);
	}
	@Override
	public void initAgentInCell(AgentWrapper agent, int col, int row) {
		this.agent.initAgentInCell(agent, col, row);
		agent.initMyCell(cell.cells[row][col], (NSScope) cellScopes[row][col]);
	}
	
	public Object mycell(int id) {
		// The int id is autoboxed to an Integer key of the agent table.
		AgentWrapper wrapper = (AgentWrapper) agentTable.get(id);
 		if (wrapper == null) { // unknown id: fall back to the first cell
			return cellScopes[0][0];
		}
		return wrapper.getMyCell();
	}

	/* Returns the agents in the given cell as a JS array. */
	public Object myagentscope(int row, int col) {
		// cellAgents holds per-cell agent entries, whereas myagent below reads cellWrappers. Both
		// are indexed [row][col].
		Object[] o = agent.cellAgents[row][col].toArray();
		return NSUtil.javaToJSArray(scope, o);
	}
	public Object myagentcount(Integer row, Integer col) {
		return agent.cellAgents[row][col].size();
	}
	/* Returns the agent wrappers in the given cell as a JS array. */
	public Object myagent(int row, int col) {
		Object[] o = agent.cellWrappers[row][col].toArray();
		return NSUtil.javaToJSArray(scope, o);		
	}
		
	@Override
	public void initialize(Map map) {
		cell.initialize(map);
		agent.initialize(map);
	}
	/**
	 * Puts rows and cols on this world and binds the agent and cell
	 * primitives to the agent vector and the cell matrix.
	 */
	public void setSimWorldProperties() {
		// Each primitive is fetched from primops, called once with the agent vector, or the cell
		// matrix for the CELL primitives, as its scope and this, and the returned value is bound
		// under the name. AGENT_COUNT takes its value from the AGENT_COUNT_WORLD primitive.
		putProperty(this, "rows", rows);
		putProperty(this, "cols", cols);
		bindPrimop(
			"AGENT",
			((NativeFunction) primops.get("AGENT"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"AGENT_IDS",
			((NativeFunction) primops.get("AGENT_IDS"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"AGENTS",
			((NativeFunction) primops.get("AGENTS"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"AGENT_COUNT",
			((NativeFunction) primops.get("AGENT_COUNT_WORLD"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"AGENT_VALUE",
			((NativeFunction) primops.get("AGENT_VALUE"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"AGENTS_AT",
			((NativeFunction) primops.get("AGENTS_AT"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"INBOUNDS",
			((NativeFunction) primops.get("INBOUNDS"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"LOCATION",
			((NativeFunction) primops.get("LOCATION"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"CWRAP",
			((NativeFunction) primops.get("CWRAP"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"LWRAP",
			((NativeFunction) primops.get("LWRAP"))
				.call(Context.getCurrentContext(), agent, agent, new Object[] {}));
		bindPrimop(
			"CELL",
			((NativeFunction) primops.get("CELL"))
				.call(Context.getCurrentContext(), cell, cell, new Object[] {}));
		bindPrimop(
			"CELLS",
			((NativeFunction) primops.get("CELLS"))
				.call(Context.getCurrentContext(), cell, cell, new Object[] {}));
		bindPrimop(
			"CELL_VALUE",
			((NativeFunction) primops.get("CELL_VALUE"))
				.call(Context.getCurrentContext(), cell, cell, new Object[] {}));
	}
	public boolean isHex() { return hex; }

	@Override
	public int getRows() {
		// Unboxes the value stored by init, so calling this before init throws a
		// NullPointerException.
		return rows;
	}

	@Override
	public int getCols() {
		return cols;
	}

	@Override
	public Vector getAgentList() {
		return agent.getAgentList();
	}

	@Override
	public Hashtable getAgentTable() {
		return agent.getAgentTable();
	}

	@Override
	public NSComponent getComponent(Vector coords) {
		// Always returns null, whatever coordinates are given.
		return null;
	}

	@Override
	public Vector getBirths() {
		return agent.getBirths();
	}

	@Override
	public Vector getDeaths() {
		return agent.getDeaths();
	}

	@Override
	public void removeAgentFromCell(AgentWrapper agent) {
		this.agent.removeAgentFromCell(agent);		
	}

	/**
	 * Passes the inputs on to the cell matrix and the agent vector.
	 */
	@Override
	public void pushDynamics(Vector inputs, String source, String dest) {
		// The same inputs vector and endpoint names go to the cell matrix first and then to the
		// agent vector.
		cell.pushDynamics(inputs, source, dest);
		agent.pushDynamics(inputs, source, dest);
	}

	@Override
	public Object getDefaultValue(Class hint) {
		// Script conversions of this world to a primitive yield its toString text.
		return this.toString();
	}

	public Object jsFunction_MYCELL(Object obj) {
		// The argument is converted to an Integer first, so a JS number is accepted as an agent
		// id.
		return mycell(((Integer) Context.jsToJava(obj, Integer.class))
				.intValue());
	}

	public Object jsFunction_AGENTS_AT(Object row, Object col) {
		// The coordinates may be given as separate row and column values or as a cell coordinate
		// object; NSUtil.coordsOrInts turns them into [row, col].
		Integer[] coords = NSUtil.coordsOrInts(row, col, "CELL");
		return myagentscope(coords[0], coords[1]);
	}

	public Object jsFunction_MYAGENT_COUNT(Object row, Object col) {
		Integer[] coords = NSUtil.coordsOrInts(row, col, "CELL");
		return myagentcount(coords[0], coords[1]);
	}

	public void jsFunction_RECONFIGURE_AGENT(Object newConfig) {
		// Arguments that are not a Map are ignored without an error.
		if (!(newConfig instanceof Map)) {
			return;
		}
		agent.reConfigureAgents((Map) newConfig);
	}

	public void jsFunction_RECONFIGURE_CELL(Object newConfig) {
		if (!(newConfig instanceof Map)) {
			return;
		}
		cell.reConfigureCells((Map) newConfig);
	}

	/**
	 * @return the agent vector of this world
	 */
	public Object jsGet_agent() {
		return agent;
	}
	/**
	 * Self gives the world's scope, while self gives the world object. Super gives the secondary
	 * scope, while super gives the container.
	 */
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
	/**
	 * @return the cell matrix of this world
	 */
	public Object jsGet_cell() {
		return cell;
	}
	public Object jsGet_rows() {
		return rows;
	}
	/**
	 * The property is named col but returns the column count.
	 */
	public Object jsGet_col() {
		return cols;
	}
	public static void jsStaticFunction_clear() {
		clear();
	}


	@Override
	public int getInPinSize() {
		// The input pin count is the sum of both parts' input pins. The output count below is
		// likewise the sum of both parts' output pins.
		return cell.getInPinSize() + agent.getInPinSize();
	}

	@Override
	public int getOutPinSize() {
		return cell.getOutPinSize() + agent.getOutPinSize();
	}

	public Integer pinNameToNum(String name) {
		// An agent input keeps its local index. An agent output moves past the cell inputs. For
		// example, with 2 agent inputs and 3 cell inputs, local agent pin 2 becomes global pin 5.
		Integer i = (Integer) agent.pinIndex.get(name);
		if(i != null) {
			return i.intValue() < agent.inPinSize ?
				i :
				i.intValue() + cell.inPinSize;
		}
		// A cell input moves past the agent inputs, and a cell output moves past all agent pins.
		// For example, with 2 agent inputs and 1 agent output, local cell pin 1 becomes 3 and
		// local cell pin 3 becomes 6.
		i = (Integer) cell.pinIndexes.get(name);
		if(i != null) {
			return i.intValue() < cell.inPinSize ?
				i.intValue() + agent.inPinSize :
				i.intValue() + agent.inPinSize + agent.outPinSize;
		}
		return null;
	}
	
	/**
	 * Looks up a value by pin number.
	 */
	@Override
	public Object getValue(Double tm, Integer n, Channel kind) {
		switch (kind.getType()) {
		case AGGTYPE:
			// Any pin number below the agent inputs, the cell inputs and the agent outputs
			// combined reports AGENT; every higher number reports CELL.
			int o = agent.getInPinSize() + cell.getInPinSize();
			return (n < o + agent.outPinSize) ? AggregateKind.AGENT : AggregateKind.CELL;
		case GRIDDIMENSION: 
			return new GridDimension(rows, cols);
		case CHANGES: 
			return getChanges(n);
		case VECTORDATA: { // agent output
			Integer id = (Integer) kind.getValue();
			// For example, with 2 agent inputs and 3 cell inputs, pin 6 gives idx 0, so the term
			// is read from agent.pinValues[0] for the agent id carried by the channel.
			int idx = (n - cell.getInPinSize() - agent.getInPinSize() - 1);
			if(idx < 0)
				throw new RuntimeException(
					"Bad output connection from SimWorld " + getName() + " agent area.\n" +
					"You appear to be requesting cell data from an agent output.\n" +
					"Please check your connections");
			Term t = (Term) agent.pinValues[idx].get(id);
			if(t == null)
				throw new RuntimeException(
					"Bad output connection from SimWorld " + getName() + " agent area.\n" +
					"You appear to be requesting cell data from an agent output.\n" +
					"Please check your connections");
			return t.value(tm);
		}
		case MATRIXDATA: { // cell output
			CellCoords pt = (CellCoords) kind.getValue();
			// For example, with 2 agent inputs, 1 agent output and 3 cell inputs, pin 6 gives idx
			// 0. The term is then taken from the cell at the channel's row and column.
			int idx = 
				n - 
				agent.getInPinSize() - 
				agent.getOutPinSize() -
				cell.getInPinSize();
			if(idx < 0)
				throw new RuntimeException(
				"Bad output connection from SimWorld " + getName() + " cell area.\n" +
					"You appear to be requesting agent data from a cell output.\n" +
					"Please check your connections");
			Term t = cell.pinTerms[idx][pt.getRow()][pt.getCol()];
			if(t == null)
				throw new RuntimeException(
					"Bad output connection from SimWorld " + getName() + " cell area.\n" +
					"You appear to be requesting agent data from a cell output.\n" +
					"Please check your connections");
			return t.value(tm);
		}
		case VIEWUPDATER:
			// The returned updater moves the CellWorld view's spot to the cell given by the first
			// two arguments, taken as row and column, and does nothing while no proxy is attached.
			return new ViewUpdater() {
				@Override
				public void updateView(Object... args) {
					if(proxy == null) return;
					((CellWorld) proxy).setSpot(
							((Integer) args[0]).intValue(),
							((Integer) args[1]).intValue());
					((CellWorld) proxy).pushFlag(true);
				}				
			};
		case LAYOUT:
			return cell.isHex() ? "hexagonal" : "cartesian";
		default:
			return null;
		}
	}
	
	/**
	 * Looks up a value by pin name. "AData" maps to the agent table;
	 * other names go through the pin number.
	 */
	@Override
	public Object getValue(Double tm, String name, Channel kind) {
		// "AData" is answered from the agent table cached by resetContents. DATA and VECTORDATA
		// both return the agent count, which is 0 before the first reset.
		if(name.equals("AData")) {
			switch(kind.getType()) {
				case VECTORDATA:
				case DATA: 
					return 
						agentTable == null ? 
							0 : agentTable.size();
				case VIEWUPDATER:
					// This updater selects an agent by id on the view and passes false to
					// pushFlag, where the cell updater passes true.
					return new ViewUpdater() {
						@Override
						public void updateView(Object... args) {
							if(proxy == null) return;
							((CellWorld) proxy).setSpotAgent(
									((Integer) args[0]).intValue());
							((CellWorld) proxy).pushFlag(false);
						}				
					};
				case AGENTCOUNT: 
					return agentTable == null ? 0 : agentTable.size();
				case AGENTIDS:
					return agentTable == null ? new HashSet() : agentTable.keySet(); 
				case AGENTLIST: return getAgentList();
				case AGENTBIRTHS: return getBirths();
				case AGENTDEATHS: return getDeaths();	
				case VECTORCOMPONENT: { // agent output
					Integer id = (Integer) kind.getValue();
					return agentTable.get(id);
				}
				default:
					return null;
			}
		}
		// Other names are turned into global pin numbers; an unknown name gives null.
		Integer i = pinNameToNum(name);
		if(i == null)
			return null;
		return getValue(tm, i, kind);
	}

	@Override
	public Collection getChanges(int i) {
		Aggregate aggregate = 
			(((i < agent.getInPinSize() + cell.getInPinSize() +
					agent.outPinSize) ?
							agent : 
								(Aggregate) cell));
		return aggregate.getChanges(i -
					((aggregate == cell) ? 
							agent.getInPinSize() + 
							agent.getOutPinSize() : 
								cell.getInPinSize()));
	}

	@Override
	public void cleanup() {
		agent.cleanup();
	}

	@Override
	public Double currentValue() {
		return 0.0;
	}

	@Override
	public void doAllInteractive() {
		cell.doAllInteractive();
		agent.doAllInteractive();
	}

	private void findAProxy() {
		// A proxy is looked up only while the capsule, or a capsule inside it, is visible, and
		// only if none is attached yet. An existing proxy is kept.
		if ((capsule.isVisible() ||
				capsule.containsVisibleCapsule()) 
				&& proxy == null) {
			proxy =  (DocElement) ComponentProxy.findProxy(
					getMoniker(), 
					container.getScenario(), 
					CellWorld.class, 
					clock.getConsole().getProject());
			if (proxy == null) {
				return;
			}
			proxy.setComponent(this);
		}
	}
	private void dumpAProxy(String capsuleChange) {
		// The proxy is kept when the capsule being switched to is still inside this world's
		// capsule. Otherwise it is detached from this world and dropped.
		if (capsuleChange != null && 
				capsule.contains(capsuleChange)) {
			return;
		}
		if (proxy != null) {
			proxy.setComponent((NSComponent)null);
		}
		proxy = null;
	}
	@Override
	public boolean contains(String comp) {
		return name.equals(comp) || 
				cell.contains(comp) || 
				agent.contains(comp);
	}

	@Override
	public void delete() {
		if(capsule.isVisible()) {
			dumpAProxy(null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Leaving this world's capsule drops the proxy, while entering it looks one up.
		String oldCapsule = (String) evt.getOldValue();
		String newCapsule = (String) evt.getNewValue();
		if(capsule.isMe(oldCapsule)) {
			dumpAProxy(newCapsule);
		} else if(capsule.isMe(newCapsule)) {
			findAProxy();
		}
	}

}
