/*
 * Provides the abstract base for script hosts by compiling a fixed table of JavaScript wrapper
 * functions once per class load and later binding closures made from them into each simulator, so
 * scripts can call names such as AGE or RING without passing their own id or cell. Each
 * set*Properties method enters a Rhino context, calls an outer wrapper with a host object (agent
 * vector, world, cell matrix or node network) as this and the instance's id or coordinates as
 * arguments, and stores the returned closure under a script-visible name through bindPrimop.
 * Closures capture agentId, nodeId, myRow and myCol at bind time, so those fields must hold the
 * right values before binding. The class also keeps maps of displays and controls, publishing
 * controls as globals in scope. Subclasses supply the cycle of initialize, iterate, postProcess
 * and resetScope, plus component lookup.
 */
package nova.script.host;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.common.CellCoords;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.util.AgentWrapper;
import nova.script.util.NSUtil;
import nova.script.util.PinnedValueProvider;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

/**
 * Simulator.java
 *
 * Superclass for all script hosts.
 * 
 */
public abstract class Simulator extends NSComponent
{

	/**
	 * The static block pairs primopNames[i] with primopBodies[i] by index, so both arrays must
	 * keep the same length and order, and a new primop must be added to both at the same position.
	 * doBogus and killProps also iterate this list.
	 */
	private static final String[] primopNames =
	{ 
	  "CELL", "CELLS", "CELL_VALUE", "RING", "WRING", "BLOCK", "WBLOCK",
	  "CREATE", "KILL", "MOVE", "STAY", "HEXMOVE", "SET_HEADING", "AGE", "AGENT", "AGENTS", "AGENT_IDS", "AGENT_VALUE",
	  "MYCELL", "MYAGE", "MYAGENTS", "AGENTS_AT", "CELL_COORDS", "LOCATION",
	  "MYAGENT_COUNT", "AGENT_COUNT_TOTAL", "AGENT_COUNT_WORLD",
	  "NODE", "NODES", "NODE_VALUE", "NODE_COUNT",
	  "CONNECTIONS_OUT", "CONNECTIONS_IN",
	  "OUTFLOW", "INFLOW",
	  "HEXNEIGHBORS", "HEXPATH", "HEXRING", "WRAP", "CWRAP", "LWRAP",
	  "MYNODE", "NETMOVE", "NODE_NEIGHBORS",
	  "AGENTRING", "AGENTWRING", "AGENTBLOCK", "AGENTWBLOCK",
	  "CELLRING", "CELLWRING", "CELLBLOCK", "CELLWBLOCK",
	  "INBOUNDS", "RANDOM_MOVE", "WRANDOM_MOVE"
	};
	
	// Note: primops are wrapped so that their first 3 args are myId, myRow, myCol
	private static final String[] primopBodies =
	{ 
		// CELL
		"function(row, col){return that.CELL(row, col);}",
		// CELLS
		"function(){return that.CELLS();}",
		// CELL_VALUE
		"function(row, col, key){return that.CELL_VALUE(row, col, arguments[arguments.length-1]);}",
		// RING
		"function(dist, row, col){return (arguments.length < 3) ? that.RING(dist, myRow, myCol, true) : that.RING(dist, row, col, true);}",
		// WRING
		"function(dist, row, col){return (arguments.length < 3) ? that.RING(dist, myRow, myCol, false) : that.RING(dist, row, col, false);}",
		// BLOCK
		"function(dist, row, col){return (arguments.length < 3) ? that.BLOCK(dist, myRow, myCol, true) : that.BLOCK(dist, row, col, true);}",
		// WBLOCK
		"function(dist, row, col){return (arguments.length < 3) ? that.BLOCK(dist, myRow, myCol, false) : that.BLOCK(dist, row, col, false);}",
		// CREATE
		"function(init, size){return that.CREATE(init, (size == undefined) ? 1 : size, myId);}",
		// KILL
		"function (id){that.KILL(id, myId);}",
		// MOVE
		"function (x, y){that.MOVE(x, y, myId);}",
    // STAY
		"function (){that.STAY(myId);}",
		// HEXMOVE
    "function (dist, dir){that.HEXMOVE(dist, dir, myId);}",
    // SET_HEADING
    "function (theta){that.SET_HEADING(theta, myId);}",
    // AGE
    "function (id){return (id == undefined) ? that.AGE(myId) : that.AGE(id);}",
    // AGENT
    "function (id){return that.AGENT(id);}",
    // AGENTS
    "function (){return that.AGENTS;}",
    // AGENT_IDS
    "function (){return that.AGENT_IDS;}",
    // AGENT_VALUE
    "function (id, key){return that.AGENT_VALUE(id, key);}",
    // MYCELL
    "function (id){return (id == null) ? that.MYCELL(myId) : that.MYCELL(id);}",
    // MYAGE
    "function () {return that.AGE(myId);}",
    // MYAGENTS
    "function (){return that.AGENTS_AT(myRow, myCol);}",
    // AGENTS_AT
    "function(row, col){return that.AGENTS_AT(row, col);}",
    // CELL_COORDS
    "function (id){return (id == undefined) ? that.CELL_COORDS(myId) : that.CELL_COORDS(id);}",
    // LOCATION
    "function (id){return (id == undefined) ? that.LOCATION(myId) : that.LOCATION(id);}",
    // MYAGENT_COUNT
    "function (row, col){return (row == undefined || col == undefined) ? that.MYAGENT_COUNT(myRow, myCol) : that.MYAGENT_COUNT(row, col);}",
    // AGENT_COUNT_TOTAL
    "function () {return that.AGENT_COUNT;}",
    // AGENT_COUNT_WORLD
    "function (row, col){return (row == undefined || col == undefined) ? that.AGENT_COUNT : that.MYAGENT_COUNT(row, col);}",
    // NODE
    "function(id){return that.NODE(id);}",
    // NODES
    "function(){return that.NODES;}",
    // NODE_VALUE
    "function(id, key){return that.NODE_VALUE(id, key);}",
    // NODE_COUNT
    "function(){return that.NODE_COUNT;}",
    // CONNECTIONS_OUT
    "function(id){return (id == undefined) ? that.CONNECTIONS_OUT(myId) : that.CONNECTIONS_OUT(id);}",
    // CONNECTIONS_IN
    "function(id){return (id == undefined) ? that.CONNECTIONS_IN(myId) : that.CONNECTIONS_IN(id);}",
    // OUTFLOW
    "function(id){return (id == undefined) ? that.OUTFLOW(myId) : that.OUTFLOW(id);}",
    // INFLOW
    "function(id){return (id == undefined) ? that.INFLOW(myId) : that.INFLOW(id);}",
    // HEXNEIGHBORS
    "function(d){return that.HEXNEIGHBORS(myRow, myCol, d);}",
    // HEXPATH
    "function(dir, d){return that.HEXPATH(myRow, myCol, dir, d);}",
    // HEXRING
    "function(d){return that.HEXRING(myRow, myCol, d);}",
    // WRAP
    "function(row, col){return that.WRAP(row, col);}",
    // CWRAP
    "function(row, col){return that.CWRAP(row, col);}",
    // LWRAP
    "function(x, y){return that.LWRAP(x, y);}",
    // MYNODE
    "function (id){return (id == null) ? that.MYNODE(myId) : that.MYNODE(id);}",
    // NETMOVE
    "function (nodeId){that.NETMOVE(nodeId, myId);}",
    // NODE_NEIGHBORS
    "function (id){return (id == null) ? that.NODE_NEIGHBORS(myId) : that.NODE_NEIGHBORS(id);}",
    // AGENTRING
    "function(n, sort){return __AGENTRING__(n, that, myId, sort);}",
    // AGENTWRING
    "function(n, sort){return __AGENTWRING__(n, that, myId, sort);}",
    // AGENTBLOCK
    "function(n, sort){return __AGENTBLOCK__(n, that, myId, sort);}",
    // AGENTWBLOCK
    "function(n, sort){return __AGENTWBLOCK__(n, that, myId, sort);}",
    // CELLRING
    "function(n, sort){return __CELLRING__(n, that, myRow, myCol);}",
    // CELLWRING
    "function(n, sort){return __CELLWRING__(n, that, myRow, myCol);}",
    // CELLBLOCK
    "function(n, sort){return __CELLBLOCK__(n, that, myRow, myCol);}",
    // CELLWBLOCK
    "function(n, sort){return __CELLWBLOCK__(n, that, myRow, myCol);}",
    // INBOUNDS
    "function(x, y){return that.INBOUNDS(x, y, myId);}",
    // RANDOM_MOVE
    "function(){return __RANDOM_MOVE__((arguments.length == 0) ? that.LOCATION(myId) : (arguments.length == 1) ? arguments[0] : new Object({x:arguments[0], y:arguments[1]}), that);}",
    // WRANDOM_MOVE
    "function(){return __WRANDOM_MOVE__((arguments.length == 0) ? that.LOCATION(myId) : (arguments.length == 1) ? arguments[0] : new Object({x:arguments[0], y:arguments[1]}), that);}"
	};
	
  /**
   * Paired by index with distributionBodies in the static block, exactly as the primop arrays are
   * paired.
   */
  static final String[] distributionNames =
  { 
    // UNIFORM
    "UNIFORM", "UNIFORM_SEED",
    // NORMAL
    "NORMAL", "NORMAL_SEED",
    // BINOMIAL
    "BINOMIAL", "BINOMIAL_SEED"
  };
	
  /**
   * Each body reaches its sampler through that.clock, so whatever object a distribution closure is
   * bound to must carry a clock property by the time the closure runs.
   */
  static final String[] distributionBodies =
  { 
    // UNIFORM
    "function(lo, hi){return that.clock.uniform(that, lo, hi);}",
    // UNIFORM_SEED
    "function(lo, hi, seed){return that.clock.uniform_seed(that, lo, hi);}",
    // NORMAL
    "function(lo, hi){return that.clock.normal(that, lo, hi);}",
    // NORMAL_SEED
    "function(lo, hi, seed){return that.clock.normal_seed(that, lo, hi);}",
    // BINOMIAL
    "function(lo, hi){return that.clock.binomial(that, lo, hi);}",
    // BINOMIAL_SEED
    "function(lo, hi, seed){return that.clock.binomial_seed(that, lo, hi);}"
  };
  
	/**
	 * Maps each primop name to its compiled outer function; static, so one table serves every
	 * simulator. Callers look up by string, so a misspelled key yields null and the cast call
	 * fails with a NullPointerException.
	 */
	protected static HashMap primops = new HashMap();
  /**
   * Same role as primops for the distribution wrappers, keyed by distributionNames.
   */
  protected static HashMap distributionPrimops = new HashMap();
	
  /**
   * Holds three fixed tags added in the static block; static, so the set is shared by every
   * Simulator.
   */
  protected static HashSet capabilityTags = new HashSet();

  /**
   * A function that ignores its arguments and returns 0; doBogus installs it under each primop
   * name. Static initializers run in textual order, so this is compiled before the static block
   * below.
   */
  protected static NativeFunction placeholderPrimop = (NativeFunction)Context.getCurrentContext().compileFunction(Engine.globalScope, "function(){return 0;}", "<Primop>", 1, null);
	
	/**
	 * Runs once at class load, compiling every wrapper source against Engine.globalScope inside
	 * one entered context.
	 */
	static
	{
		Context cx = Context.enter();
		for (int i = 0; i < primopNames.length; i++)
		{
	    // Makes the body the return value of a named outer function: calling the outer function
	    // with a host as this and (myId, myRow, myCol) returns the inner closure with that, myId,
	    // myRow and myCol captured. For AGE bound with myId 7, the closure's AGE() runs
	    // that.AGE(7) while AGE(3) runs that.AGE(3).
	    String source = String.format("function %s(myId, myRow, myCol){var that = this; return %s}", primopNames[i], primopBodies[i]);
			// Only the outer function is compiled here; each call to it creates a new inner
			// closure, so every binding gets its own captured values.
			NativeFunction prim = (NativeFunction)cx.compileFunction(Engine.globalScope, source, "<Primop>", 1, null);
			primops.put(primopNames[i], prim);
		}
    for (int i = 0; i < distributionNames.length; i++)
    {
      // Distribution outer functions take no parameters, so their closures capture only that, the
      // object passed as this.
      String source = String.format("function %s() {var that = this; return %s}", distributionNames[i], distributionBodies[i]);
      NativeFunction prim = (NativeFunction)cx.compileFunction(Engine.globalScope, source, "<Primop>", 1, null);
      distributionPrimops.put(distributionNames[i], prim);
    }
		// Balances the Context.enter above; Rhino counts entered contexts per thread.
		Context.exit();	

    capabilityTags.add("nonnegative");
    capabilityTags.add("uniflow");
    capabilityTags.add("clocked");
	}


  /** Provenance. */
	protected SimGen         gen              = null;
  
  /** Primop scope. */
  public NSScope    scope;

  /** Visualization displays. */
  protected Map displayMap   = new HashMap();
  /**
   * Built from the still-empty map when the field is initialized, so it starts as an empty array;
   * addDisplays is where it is rebuilt and sorted.
   */
  protected Display[] displayArray = (Display[])displayMap.values().toArray(new Display[0]);

  /** Visualization controls. */
  protected Map controlMap = new HashMap();
  /**
   * HashMap.values() is a live view, so this collection follows later puts and removes on
   * controlMap.
   */
  protected Collection controlValues = controlMap.values();

  /** Flag for setting or resetting simulation state. */
  protected boolean initialized = false;

  public  NSScope secondaryScope;

  /**
   * Cell coordinates of this instance; setMatrixProperties assigns them, and myAgents, MyAgents
   * and setWorldCellProperties read them.
   */
  public  Integer myRow;
  public  Integer myCol;
  public  Integer unsetId = -1;
  /**
   * Passed as myId into agent-side wrappers; since closures capture the value when bound, it must
   * hold this agent's id before any agent or world binding is made.
   */
  public  Integer agentId;
  /**
   * Passed as myId into node-network wrappers, and in setNetNodeProperties as the captured myRow
   * of MYAGENTS and MYAGENT_COUNT.
   */
  public  Integer nodeId;  
  
  /** World data providers. */
  protected SimWorld world = null;
  /**
   * Assigned by setNetAgentProperties and setNetNodeProperties, as world is by the two SimWorld
   * setters.
   */
  protected NetWorld netWorld = null;

  /** Pointer to console. */
  protected NSConsole console = null;

  /**
   * Unlike the named constructors, creates no Engine and sets no console or provenance.
   */
  public Simulator()
  {}

  /** Constructor. */
	public Simulator(String thisName)
  {
    // Delegates with a null provenance and console, so getScenario and getModelName will throw on
    // such an instance.
    this(thisName, null, null);
  }
  
  public Simulator(String thisName, SimGen source, NSConsole parentConsole)
  {
    super(thisName);
    // getConsole returns this value, and getVisibleCapsule turns a null here into an empty capsule
    // name.
    console = parentConsole;    
    // bindPrimop writes every binding into this engine as well as onto this object, so it must
    // exist before any set*Properties call.
    setEngine(new Engine(this));
    gen = (SimGen)NSUtil.undefToNull(source);
  }

  /**
   * Both this and getModelName dereference gen and throw NullPointerException when it is null.
   */
  public String getScenario() { return gen.rawName; }

  public String getModelName() { return gen.scenarioName; }  
  
  /** Convenience wrapper method. */
	public void pushDynamics(Vector query, String localName, String otherSrc, CellCoords coords)
	{
		// The coords argument is dropped; the call just forwards to the abstract three-argument
		// form.
		pushDynamics(query, localName, otherSrc);
	}

	/**
	 * The agentId argument is dropped, as coords is in the overload above.
	 */
	public void pushDynamics(Vector query, String localName, String otherSrc, Integer agentId)
	{
		pushDynamics(query, localName, otherSrc);
	}

  /** Import set of variables belonging to derived class. */
	public abstract void initialize(Map variables);
	
  /** Performs one simulation timestep. */
  public abstract void iterate();

  /** Do per-timestep local output collection. */
	public void collectOut()
  {}
	
  /** Do whole-sim processing after last iterate. */
	public abstract void postProcess();

  /** Called when simulator reaches end of life. */
  public void cleanup()
  {}
  
  /** Called when the simulation is stopped. */
  public void terminate()
  {}
  
  /** Performs one step when auto-stepping. */
  public void strobe()
  {
    // Auto-stepping is one plain iterate unless a subclass overrides this.
    iterate();
  }
  
	/** Re-initialize dynamics. */
	public abstract void resetScope(Clock clock, NSScope parentScope);
	public abstract void resetContents();

  public abstract void pushDynamics(Vector query, String localName, String otherSrc);

  /** Adds displays to display map. */
  public void addDisplays(Map disps)
  {
    // Entries whose channel already exists are overwritten.
    displayMap.putAll(disps);
    // Rebuilt from the whole map and sorted by natural ordering, so the displays must be mutually
    // comparable or Arrays.sort throws ClassCastException.
    displayArray = (Display[])displayMap.values().toArray(new Display[0]);
    Arrays.sort(displayArray);
    
    // Publishes each current control, by channel name, as a global in scope; when there are
    // controls, scope must already be set or this throws NullPointerException.
    for (String fName : (Set<String>)controlMap.keySet())
      scope.putGlobal(fName, controlMap.get(fName));
  }

  /** Adds controls to control map. */
  public void addControls(Map cons)
  {
    // Controls on channels already present are replaced.
    controlMap.putAll(cons);
    controlValues = controlMap.values();

    // Each control becomes a script global named by its channel, published through scope, which
    // must be set when the map is non-empty.
    for (String fName : (Set<String>)controlMap.keySet())
      scope.putGlobal(fName, controlMap.get(fName));
  }
 
  /** Adds Displays from hosted cassettes and monitors. */
  public void addDisplay(String channel, Display disp)
  {
    // Updates only the map; displayArray keeps the contents from the last addDisplays call.
    displayMap.put(channel, disp);
  }
  
  /** Removes Displays from hosted cassettes and monitors. */
  public Object removeDisplay(String channel)
  {
    // Returns the removed display, or null when the channel was absent.
    return displayMap.remove(channel);
  }
  
  /** Retrieves Display from displayMap. */
  public Display getDisplay(String channel)
  {
    return (Display)displayMap.get(channel);
  }
  
  /** Returns the displays as a JS array. */
  public Object getDisplays()
  {
    // A new array copied from the map at call time, in HashMap iteration order rather than the
    // sorted order of displayArray.
    return NSUtil.javaToJSArray(scope, displayMap.values().toArray(new Display[0]));
  }

  /** Adds Controls from hosted cassettes and monitors. */
  public void addControl(String channel, Control con)
  {
    // Touches only the map; the control becomes a scope global only when addControls next runs.
    controlMap.put(channel, con);
  }
  
  /** Removes Controls from hosted cassettes and monitors. */
  public Control removeControl(String channel)
  {
    return (Control)controlMap.remove(channel);
  }
  
  /** Retrieves Control from controlMap. */
  public Control getControl(String channel)
  {
    return (Control)controlMap.get(channel);
  }
  
  /** Returns the controls as a JS array. */
  public Object getControls()
  {
    return NSUtil.javaToJSArray(scope, controlMap.values().toArray(new Control[0]));
  }
  
  /** Derived class must return named component. */
  public abstract NSComponent getComponent(Vector query);

  /** Derived class must return input/output pin count. */
  public abstract int getInPinSize();

  public abstract int getOutPinSize();

  /** Reuse derived call group. */
  public abstract void doAllInteractive();

  /** Convenience function. */
  public abstract boolean contains(String name);

  /**
   * When no visible capsule name can be found, contains is asked about the empty string.
   */
  public boolean containsVisibleCapsule()
  {
    return contains(getVisibleCapsule());
  }
  
  public String getVisibleCapsule()
  {
    // A null console or project makes the chained call throw NullPointerException, which is caught
    // and turned into an empty name; an NPE raised inside those calls is caught the same way.
    try
    {  
      return getConsole().getProject().getVisibleCapsuleName();
    }
    catch(NullPointerException npe)
    {
      return "";
    }
  }    

  /** Convenience function. */
	public Object myAgents()
	{
		// Only a CellMatrix container answers; for any other container, or none, the result is
		// null. The lookup uses myRow and myCol, so they should already be set, as
		// setMatrixProperties does.
		if (container != null && container instanceof CellMatrix)
    {
      return ((CellMatrix)container).myAgent(myRow, myCol);
		}

		return null;
	}

	/**
	 * Same guard as myAgents, but it calls myAgentScope on the matrix instead of myAgent.
	 */
	public Object MyAgents()
	{
		if (container != null && container instanceof CellMatrix)
    {
      return ((CellMatrix)container).myAgentScope(myRow, myCol);
		}

		return null;
	}

  public void setAgentProperties(AgentVector van, Map matrixParams)
	{
		// Birth is the clock's current time, or 0.0 when no clock is attached yet.
		Double birth = (clock == null) ? 0.0 : clock.current.doubleValue();
    int rows = van.rows;
    int cols = van.cols;

    // NativeFunction.call needs an entered context; the matching exit is the last statement of the
    // method.
    Context cx = Context.enter();
    
    // super is the agent vector itself; myId, birth, rows and cols are plain values copied at bind
    // time.
    bindPrimop("super", van);
    bindPrimop("myId", agentId);
    bindPrimop("birth", birth);    
    bindPrimop("rows", rows);
    bindPrimop("cols", cols);

		// Each wrapper below is called with van as this and agentId as myId, so the stored closure
		// calls van and defaults to this agent. With agentId 12, MOVE(3, 4) becomes van.MOVE(3, 4,
		// 12) and AGE() becomes van.AGE(12).
		bindPrimop("AGE", ((NativeFunction)Simulator.primops.get("AGE")).call(cx, van, van, new Object[]{agentId}));
		bindPrimop("MYAGE", ((NativeFunction)Simulator.primops.get("MYAGE")).call(cx, van, van, new Object[]{agentId}));    
		// The CREATE closure fills in a size of 1 when none is given: CREATE(init) calls
		// van.CREATE(init, 1, agentId).
		bindPrimop("CREATE", ((NativeFunction)Simulator.primops.get("CREATE")).call(cx, van, van, new Object[]{agentId}));
		bindPrimop("KILL", ((NativeFunction)Simulator.primops.get("KILL")).call(cx, van, van, new Object[]{agentId}));
		bindPrimop("MOVE", ((NativeFunction)Simulator.primops.get("MOVE")).call(cx, van, van, new Object[]{agentId}));

		bindPrimop("STAY", ((NativeFunction)Simulator.primops.get("STAY")).call(cx, van, van, new Object[]{agentId}));

		bindPrimop("WRAP", ((NativeFunction)Simulator.primops.get("CWRAP")).call(cx, van, van, new Object[]{agentId}));
		bindPrimop("CWRAP", ((NativeFunction)Simulator.primops.get("CWRAP")).call(cx, van, van, new Object[]{agentId}));
		bindPrimop("LWRAP", ((NativeFunction)Simulator.primops.get("LWRAP")).call(cx, van, van, new Object[]{agentId}));

    bindPrimop("HEXMOVE", ((NativeFunction)Simulator.primops.get("HEXMOVE")).call(cx, van, van, new Object[]{agentId}));
		bindPrimop("SET_HEADING", ((NativeFunction)Simulator.primops.get("SET_HEADING")).call(cx, van, van, new Object[]{agentId}));
    bindPrimop("AGENT", ((NativeFunction)Simulator.primops.get("AGENT")).call(cx, van, van, new Object[]{agentId}));
    
    bindPrimop("AGENTS", ((NativeFunction)Simulator.primops.get("AGENTS")).call(cx, van, van, new Object[]{agentId}));
    bindPrimop("AGENT_IDS", ((NativeFunction)Simulator.primops.get("AGENT_IDS")).call(cx, van, van, new Object[]{agentId}));    
    // Bound as AGENT_COUNT; the closure reads van.AGENT_COUNT each time it is called, so it
    // reports the current value rather than the value at bind time.
    bindPrimop("AGENT_COUNT", ((NativeFunction)Simulator.primops.get("AGENT_COUNT_TOTAL")).call(cx, van, van, new Object[]{agentId}));
    bindPrimop("AGENT_VALUE", ((NativeFunction)Simulator.primops.get("AGENT_VALUE")).call(cx, van, van, new Object[]{agentId}));
    bindPrimop("AGENTS_AT", ((NativeFunction)Simulator.primops.get("AGENTS_AT")).call(cx, van, van, new Object[]{agentId}));
    bindPrimop("CELL_COORDS", ((NativeFunction)Simulator.primops.get("CELL_COORDS")).call(cx, van, van, new Object[]{agentId}));
    
    bindPrimop("LOCATION", ((NativeFunction)Simulator.primops.get("LOCATION")).call(cx, van, van, new Object[]{agentId}));    
    bindPrimop("INBOUNDS", ((NativeFunction)Simulator.primops.get("INBOUNDS")).call(cx, van, van, new Object[]{agentId}));
    // RANDOM_MOVE takes a location object, an x and y pair, or nothing, in which case it starts
    // from van.LOCATION(agentId). RANDOM_MOVE(2, 5) passes {x:2, y:5} and van to __RANDOM_MOVE__,
    // which is looked up by name when the closure runs.
    bindPrimop("RANDOM_MOVE", ((NativeFunction)Simulator.primops.get("RANDOM_MOVE")).call(cx, van, van, new Object[]{agentId}));
    bindPrimop("WRANDOM_MOVE", ((NativeFunction)Simulator.primops.get("WRANDOM_MOVE")).call(cx, van, van, new Object[]{agentId}));        
  
    Context.exit();
	}

  /**
   * Binds world-level lookups for an agent: cell queries go to worldRef.cell, AGENT_COUNT_AT to
   * worldRef.agent, and MYCELL and the agent neighborhoods to worldRef, with agentId as the
   * captured id.
   */
  public void setWorldAgentProperties(SimWorld worldRef)
  {
    // Dimensions come from the world's cell component and overwrite any rows and cols bound
    // earlier, for example by setAgentProperties.
    int rows = worldRef.cell.rows;
    int cols = worldRef.cell.cols;
    
    Context cx = Context.enter();
    
    // supersuper is the world object and SuperSuper its scope.
    bindPrimop("supersuper", worldRef);
    bindPrimop("SuperSuper", worldRef.scope);
    bindPrimop("rows", rows);
    bindPrimop("cols", cols);
    
    // With no arguments the AGENT_COUNT_AT closure returns worldRef.agent.AGENT_COUNT; with row
    // and col it returns worldRef.agent.MYAGENT_COUNT(row, col).
    bindPrimop("AGENT_COUNT_AT", ((NativeFunction)Simulator.primops.get("AGENT_COUNT_WORLD")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));
    bindPrimop("MYCELL", ((NativeFunction)Simulator.primops.get("MYCELL")).call(cx, worldRef, worldRef, new Object[]{agentId}));
    
    // Cell wrappers get no arguments, so myId, myRow and myCol are undefined in them; their bodies
    // forward the script's own arguments instead. CELL_VALUE uses its last argument as the key, so
    // CELL_VALUE(2, 3, 'h') becomes worldRef.cell.CELL_VALUE(2, 3, 'h').
    bindPrimop("CELL", ((NativeFunction)Simulator.primops.get("CELL")).call(cx, worldRef.cell, worldRef.cell, new Object[]{}));
    bindPrimop("CELLS", ((NativeFunction)Simulator.primops.get("CELLS")).call(cx, worldRef.cell, worldRef.cell, new Object[]{}));
    bindPrimop("CELL_VALUE", ((NativeFunction)Simulator.primops.get("CELL_VALUE")).call(cx, worldRef.cell, worldRef.cell, new Object[]{}));
    
    // These closures pass n, worldRef, agentId and sort to global __AGENT*__ helpers, which are
    // resolved by name only when the closure runs.
    bindPrimop("AGENTRING", ((NativeFunction)Simulator.primops.get("AGENTRING")).call(cx, worldRef, worldRef, new Object[]{agentId}));
    bindPrimop("AGENTWRING", ((NativeFunction)Simulator.primops.get("AGENTWRING")).call(cx, worldRef, worldRef, new Object[]{agentId}));
    bindPrimop("AGENTBLOCK", ((NativeFunction)Simulator.primops.get("AGENTBLOCK")).call(cx, worldRef, worldRef, new Object[]{agentId}));
    bindPrimop("AGENTWBLOCK", ((NativeFunction)Simulator.primops.get("AGENTWBLOCK")).call(cx, worldRef, worldRef, new Object[]{agentId}));            
    
    // Assigned only once every binding above has completed without throwing.
    world = worldRef;
    
    Context.exit();  	
  }
  
  /**
   * Binds agent-side lookups for a cell instance. Agent queries go to worldRef.agent with agentId
   * captured, while MYAGENTS and MYAGENT_COUNT capture this cell's myRow and myCol, which must
   * already be set, for instance by setMatrixProperties.
   */
  public void setWorldCellProperties(SimWorld worldRef)
  {  
    Context cx = Context.enter();
    
    bindPrimop("supersuper", worldRef);
    bindPrimop("SuperSuper", worldRef.scope);
    
    // myId is passed as null; MYAGENTS() becomes worldRef.AGENTS_AT(myRow, myCol) with the values
    // current at bind time, so later changes to the fields do not reach the closure.
    bindPrimop("MYAGENTS", ((NativeFunction)Simulator.primops.get("MYAGENTS")).call(cx, worldRef, worldRef, new Object[]{null, myRow, myCol}));
    // MYAGENT_COUNT() or a call missing either coordinate counts this cell; MYAGENT_COUNT(1, 2)
    // counts cell (1, 2) instead.
    bindPrimop("MYAGENT_COUNT", ((NativeFunction)Simulator.primops.get("MYAGENT_COUNT")).call(cx, worldRef, worldRef, new Object[]{null, myRow, myCol}));    
    
    bindPrimop("AGENT", ((NativeFunction)Simulator.primops.get("AGENT")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));
    
    bindPrimop("AGENTS", ((NativeFunction)Simulator.primops.get("AGENTS")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));
    bindPrimop("AGENT_IDS", ((NativeFunction)Simulator.primops.get("AGENT_IDS")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));     
    bindPrimop("AGENT_COUNT", ((NativeFunction)Simulator.primops.get("AGENT_COUNT_TOTAL")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));   
    bindPrimop("AGENT_VALUE", ((NativeFunction)Simulator.primops.get("AGENT_VALUE")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));      
    bindPrimop("AGENTS_AT", ((NativeFunction)Simulator.primops.get("AGENTS_AT")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));      
    
    // CREATE(init) from a cell script becomes worldRef.agent.CREATE(init, 1, agentId), using
    // whatever agentId held when bound.
    bindPrimop("CREATE", ((NativeFunction)Simulator.primops.get("CREATE")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));    
    bindPrimop("KILL", ((NativeFunction)Simulator.primops.get("KILL")).call(cx, worldRef.agent, worldRef.agent, new Object[]{agentId}));  
    
    world    = worldRef;
    
    Context.exit();    
  }

  /**
   * Network counterpart of setWorldAgentProperties: nodeCount takes the place of rows and cols,
   * MYNODE and NODE_NEIGHBORS go to the NetWorld, and node lookups to its node network.
   */
  public void setNetAgentProperties(NetWorld netRef)
  {
    int nodeCount = netRef.nodeCount;
    
    Context cx = Context.enter();
    
    bindPrimop("supersuper", netRef);
    bindPrimop("SuperSuper", netRef.scope);  
    bindPrimop("nodeCount", nodeCount);
    
    bindPrimop("AGENT_COUNT_AT", ((NativeFunction)Simulator.primops.get("AGENT_COUNT_WORLD")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));
    bindPrimop("MYNODE", ((NativeFunction)Simulator.primops.get("MYNODE")).call(cx, netRef, netRef, new Object[]{agentId}));
    
    // The node lookups are bound to the node network, and AGENT_COUNT_AT and NETMOVE to the agent
    // vector. The other wrappers are bound to the NetWorld itself.
    bindPrimop("NODE", ((NativeFunction)Simulator.primops.get("NODE")).call(cx, netRef.nodeNetwork, netRef.nodeNetwork, new Object[]{}));
    bindPrimop("NODES", ((NativeFunction)Simulator.primops.get("NODES")).call(cx, netRef.nodeNetwork, netRef.nodeNetwork, new Object[]{}));
    bindPrimop("NODE_VALUE", ((NativeFunction)Simulator.primops.get("NODE_VALUE")).call(cx, netRef.nodeNetwork, netRef.nodeNetwork, new Object[]{}));
    
    // NETMOVE(5) calls netRef.agentVector.NETMOVE(5, agentId).
    bindPrimop("NETMOVE", ((NativeFunction)Simulator.primops.get("NETMOVE")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));
    bindPrimop("NODE_NEIGHBORS", ((NativeFunction)Simulator.primops.get("NODE_NEIGHBORS")).call(cx, netRef, netRef, new Object[]{agentId})); 
    
    netWorld = netRef;
    
    Context.exit();     
  }

  /**
   * Network counterpart of setWorldCellProperties, binding agent queries for a node instance to
   * the NetWorld's agent vector.
   */
  public void setNetNodeProperties(NetWorld netRef)
  {
    bindPrimop("supersuper", netRef);
    bindPrimop("SuperSuper", netRef.scope);

    Context cx = Context.enter();
    
    // The node id sits in the myRow position and myCol stays undefined, so MYAGENTS() becomes
    // netRef.AGENTS_AT(nodeId, undefined).
    bindPrimop("MYAGENTS", ((NativeFunction)Simulator.primops.get("MYAGENTS")).call(cx, netRef, netRef, new Object[]{null, nodeId}));
    // MYAGENT_COUNT() sees col undefined and calls netRef.MYAGENT_COUNT(nodeId, undefined); a call
    // with both arguments uses those instead.
    bindPrimop("MYAGENT_COUNT", ((NativeFunction)Simulator.primops.get("MYAGENT_COUNT")).call(cx, netRef, netRef, new Object[]{null, nodeId}));    
    
    bindPrimop("AGENT", ((NativeFunction)Simulator.primops.get("AGENT")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));
    
    bindPrimop("AGENTS", ((NativeFunction)Simulator.primops.get("AGENTS")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));
    bindPrimop("AGENT_IDS", ((NativeFunction)Simulator.primops.get("AGENT_IDS")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));     
    bindPrimop("AGENT_COUNT", ((NativeFunction)Simulator.primops.get("AGENT_COUNT_TOTAL")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));   
    bindPrimop("AGENT_VALUE", ((NativeFunction)Simulator.primops.get("AGENT_VALUE")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));      
    bindPrimop("AGENTS_AT", ((NativeFunction)Simulator.primops.get("AGENTS_AT")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));      
    
    bindPrimop("CREATE", ((NativeFunction)Simulator.primops.get("CREATE")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));    
    bindPrimop("KILL", ((NativeFunction)Simulator.primops.get("KILL")).call(cx, netRef.agentVector, netRef.agentVector, new Object[]{agentId}));          
        
    netWorld = netRef;

    Context.exit();
  }
    
  /** Do primops -- derived class only! */
  protected void doPrimops()
  {
    ; // override
  }
  
  // helper for peripheral primop definitions
  protected void bindPrimop(String name, Object value)
  {
    // Writes the value both as a property of this scriptable object and into the engine, so the
    // name resolves through either; this.engine must be set, which the named constructors do.
    ScriptableObject.putProperty(this, name, value);
    this.engine.put(name, value);    
  }
  
  /**
   * Binds cell-matrix lookups for the cell at (row, col) with ref as this. Neighborhood closures
   * capture row and col straight from the arguments, so they do not depend on myRow and myCol,
   * which are assigned only at the end.
   */
  public void setMatrixProperties(Simulator ref, Object coords, int rows, int cols, int row, int col)
  {
    Context cx = Context.enter();
    
    bindPrimop("super", ref);
    bindPrimop("coords", coords);
    bindPrimop("rows", rows);
    bindPrimop("cols", cols);
    
    bindPrimop("CELL", ((NativeFunction)Simulator.primops.get("CELL")).call(cx, ref, ref, new Object[]{}));
    bindPrimop("CELLS", ((NativeFunction)Simulator.primops.get("CELLS")).call(cx, ref, ref, new Object[]{}));
    bindPrimop("CELL_VALUE", ((NativeFunction)Simulator.primops.get("CELL_VALUE")).call(cx, ref, ref, new Object[]{}));    
    
    // RING(2) from this cell becomes ref.RING(2, row, col, true) and RING(2, 5, 6) becomes
    // ref.RING(2, 5, 6, true); the W forms pass false as the last argument.
    bindPrimop("RING", ((NativeFunction)Simulator.primops.get("RING")).call(cx, ref, ref, new Object[]{null, row, col}));    
    bindPrimop("WRING", ((NativeFunction)Simulator.primops.get("WRING")).call(cx, ref, ref, new Object[]{null, row, col}));        
    
    bindPrimop("BLOCK", ((NativeFunction)Simulator.primops.get("BLOCK")).call(cx, ref, ref, new Object[]{null, row, col}));        
    bindPrimop("WBLOCK", ((NativeFunction)Simulator.primops.get("WBLOCK")).call(cx, ref, ref, new Object[]{null, row, col}));            
	
		bindPrimop("HEXNEIGHBORS", ((NativeFunction)Simulator.primops.get("HEXNEIGHBORS")).call(cx, ref, ref, new Object[]{null, row, col}));
    // HEXBLOCK is a second name for the HEXNEIGHBORS closure: HEXBLOCK(d) calls
    // ref.HEXNEIGHBORS(row, col, d).
    bindPrimop("HEXBLOCK", ((NativeFunction)Simulator.primops.get("HEXNEIGHBORS")).call(cx, ref, ref, new Object[]{null, row, col}));    	
		bindPrimop("HEXRING", ((NativeFunction)Simulator.primops.get("HEXRING")).call(cx, ref, ref, new Object[]{null, row, col}));
		
    bindPrimop("WRAP", ((NativeFunction)Simulator.primops.get("WRAP")).call(cx, ref, ref, new Object[]{}));
		
		bindPrimop("HEXPATH", ((NativeFunction)Simulator.primops.get("HEXPATH")).call(cx, ref, ref, new Object[]{null, row, col}));
	    
    // These closures pass n, ref, row and col to global __CELL*__ helpers resolved by name when
    // called.
    bindPrimop("CELLRING", ((NativeFunction)Simulator.primops.get("CELLRING")).call(cx, ref, ref, new Object[]{null, row, col}));        
    bindPrimop("CELLWRING", ((NativeFunction)Simulator.primops.get("CELLWRING")).call(cx, ref, ref, new Object[]{null, row, col}));
    
    bindPrimop("CELLBLOCK", ((NativeFunction)Simulator.primops.get("CELLBLOCK")).call(cx, ref, ref, new Object[]{null, row, col}));        
    bindPrimop("CELLWBLOCK", ((NativeFunction)Simulator.primops.get("CELLWBLOCK")).call(cx, ref, ref, new Object[]{null, row, col}));                
  
    // Assigned after all bindings; myAgents, MyAgents and setWorldCellProperties read these
    // fields, so this method must run before them for the cell.
    myRow = row;
    myCol = col;
    
    Context.exit();
  }

  /**
   * Binds node-network lookups for node nodeId with ref as this.
   */
  public void setNodeNetworkProperties(NodeNetwork ref, Map distParams)
  {
    Context cx = Context.enter();
    
    bindPrimop("super", ref);
    bindPrimop("myId", nodeId);    
    // The network's size: its node scopes are still being filled while the nodes are bound.
    bindPrimop("count", ref.nodeCount);
    
    // NODE_COUNT reads ref.NODE_COUNT whenever it is called, unlike count above, which is fixed at
    // bind time.
    bindPrimop("NODE", ((NativeFunction)Simulator.primops.get("NODE")).call(cx, ref, ref, new Object[]{nodeId}));
    bindPrimop("NODES", ((NativeFunction)Simulator.primops.get("NODES")).call(cx, ref, ref, new Object[]{nodeId}));
    bindPrimop("NODE_COUNT", ((NativeFunction)Simulator.primops.get("NODE_COUNT")).call(cx, ref, ref, new Object[]{nodeId}));  
    bindPrimop("NODE_VALUE", ((NativeFunction)Simulator.primops.get("NODE_VALUE")).call(cx, ref, ref, new Object[]{nodeId})); 
    
    // CONNECTIONS_OUT() becomes ref.CONNECTIONS_OUT(nodeId) and CONNECTIONS_OUT(4) asks about node
    // 4; the IN, OUTFLOW and INFLOW closures use the same default.
    bindPrimop("CONNECTIONS_OUT", ((NativeFunction)Simulator.primops.get("CONNECTIONS_OUT")).call(cx, ref, ref, new Object[]{nodeId}));
    bindPrimop("CONNECTIONS_IN", ((NativeFunction)Simulator.primops.get("CONNECTIONS_IN")).call(cx, ref, ref, new Object[]{nodeId}));
    
    bindPrimop("OUTFLOW", ((NativeFunction)Simulator.primops.get("OUTFLOW")).call(cx, ref, ref, new Object[]{nodeId}));
    bindPrimop("INFLOW", ((NativeFunction)Simulator.primops.get("INFLOW")).call(cx, ref, ref, new Object[]{nodeId})); 

    Context.exit();
  }
    
  /**
   * Installs the zero-returning placeholder under each name in primopNames as a property of this
   * object only; the engine is not written here.
   */
  public void doBogus()
  { 
    for (String primopName : primopNames)
      ScriptableObject.putProperty(this, primopName,   placeholderPrimop);
  } 
  
  /**
   * Deletes each primopNames entry plus the fixed names bound for scope links, dimensions, id and
   * birth.
   */
  public void killProps()
	{
    for (String primopName : primopNames)
      delete(primopName);

		delete("rows");
		delete("cols");

		delete("super");
		delete("Super");
    
		delete("SuperSuper");

		delete("supersuper");
    
		delete("myId");
		delete("birth");
	}
  
  public NSScope getScope()
  {
    return scope;
  }
  
  /**
   * Wraps the single name in a one-element query for the subclass's getComponent and returns
   * whatever that yields.
   */
  public NSComponent stringToObject(String name)
  {
    Vector query = new Vector();
    query.add(name);
    return getComponent(query);
  }
  
  public void chipInit()
  {}
  
  //alt for instanceof:
	public SimType getSimType()
	{
    // Tests run in this order and the first match wins; an instance matching none of them is
    // reported as SIMWORLD.
    if (this instanceof Capsule)
      return SimType.CAPSULE;

		if (this instanceof CellMatrix)
      return SimType.CELLMATRIX;

		if (this instanceof NodeNetwork)
      return SimType.NODENETWORK;

    if (this instanceof AgentVector)
      return SimType.AGENTVECTOR;

    if (this instanceof NetWorld)
      return SimType.NETWORLD;

    return SimType.SIMWORLD;    
	}


  public void clearDisplays(Clock clock)
  {}

  public NSConsole getConsole()
  {
    return console;
  }
  
  public Clock getClock()
  {
    return clock;
  }

  /** Methods required of the agent grid for Agent/Cell interaction. */
  public interface AgentHomeCells 
  {
    public void moveAgentToCell(AgentWrapper agent, int row, int col);

    public void initAgentInCell(AgentWrapper agent, int row, int col);

    public void removeAgentFromCell(AgentWrapper agent);
  
    public int getRows();

    public int getCols();
  }

  /** Methods required of the network grid for Agent/Node interaction. */
  public interface AgentHomeNodes 
  {
    public void moveAgentToNode(AgentWrapper agent, int id);

    public void initAgentInNode(AgentWrapper agent, int id);

    public void removeAgentFromNode(AgentWrapper agent);

    public int getNodeCount();
  }

  public enum SimType 
  {
    CAPSULE, 
    CELLMATRIX, 
    NODENETWORK,
    AGENTVECTOR,
    SIMWORLD,
    NETWORLD
  }

  /**
   * Depth of a reset, from the lightest to the heaviest: a top clock's init resets SOFT, a nested
   * clock MEDIUM, a plain reset is HARD and a forced rebuild of the displays SUPERHARD.
   */
  public enum ResetType
  {
    SOFT,
    MEDIUM,
    HARD,
    SUPERHARD;

    /**
     * Compares declaration positions: HARD and SUPERHARD give true, SOFT and MEDIUM false, so
     * inserting a constant changes the answer for anything declared after HARD.
     */
    public boolean isHard()
    {
      return ordinal() >= HARD.ordinal();
    }
  }

  /**
   * A host of many instances (cells, nodes, agents), read by pin and channel and returned whole
   * by a capsule's component lookup.
   */
  public interface Aggregate extends PinnedValueProvider
  {
    /** The values changed at the last step on an output pin. */
    public Collection getChanges(int pin);
  }

	/**
	 * Gives each simulator of an aggregate its own initial values: every key of opts maps to an
	 * array with one entry per simulator, in order (RECONFIGURE_AGENT, RECONFIGURE_NODE).
	 */
	static void reConfigure(Map opts, Vector<Simulator> sims) {
		// Every option is validated before any simulator is touched, so a bad length throws with
		// no simulator initialized.
		HashMap allInits = new HashMap();
		for (Object key : opts.keySet()) {
			Object thing = opts.get(key);
			// Entries with a non-String key or a value that is not a JavaScript array are skipped
			// and reach no simulator.
			if (!(key instanceof String) || !(thing instanceof NativeArray))
				continue;
			Object[] arr = ((NativeArray) thing).toArray(new Object[0]);
			// Each array needs exactly one entry per simulator: with two simulators, {size: [3,
			// 4]} passes while [3, 4, 5] throws.
			if (arr.length != sims.size())
				throw new RuntimeException("Bad dimension to reconfigure: " + arr.length);
			allInits.put(key, arr);
		}
		// Simulator i receives entry i of every array: {size: [3, 4], color: ['r', 'g']} gives the
		// first {size: 3, color: 'r'} and the second {size: 4, color: 'g'}. With no usable entries
		// each simulator gets an empty map.
		for (int i = 0; i < sims.size(); i++) {
			HashMap startupOptions = new HashMap();
			for (Object key : allInits.keySet())
				startupOptions.put(key, ((Object[]) allInits.get(key))[i]);
			// initialize runs before setInitComps, and each element must be a Capsule or the cast
			// throws ClassCastException after initialize has already run for it.
			sims.elementAt(i).initialize(startupOptions);
			((Capsule) sims.elementAt(i)).setInitComps(startupOptions);
		}
	}
}
