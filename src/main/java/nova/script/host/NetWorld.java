/*
 * Combines a network of nodes and a population of agents into one simulator and runs them as a
 * single model. The constructor builds both parts through script factory functions, and init links
 * them under one script scope. Each reset installs the clock, resets both parts and binds a visual
 * proxy. Each iterate step updates displays and steps the nodes before the agents. Pins form one
 * combined range ordered as agent inputs, node inputs, agent outputs, node outputs. getValue,
 * pinNameToNum and getChanges convert between this range and each part's own pin numbers.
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

import nova.common.AggregateKind;
import nova.common.Channel;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.AgentWrapper;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.doc.NetWorld2;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class NetWorld extends Simulator
                      implements PropertyChangeListener,
                          Simulator.AgentHomeNodes,
                          Simulator.Aggregate,
                          SimManagers.DisplayManager {
	
	
	public NodeNetwork nodeNetwork;
	public AgentVector  agentVector;
	/**
	 * Shares the node network's id-to-Node table. resetContents sets it, so it is null before the
	 * first reset.
	 */
	private Hashtable nodeTable;
	/**
	 * Shares the agent vector's id-to-wrapper table. It is also set in resetContents, and the
	 * AData queries in getValue allow for it still being null.
	 */
	private Hashtable agentWrapperTable;
	Integer nodeCount;
	/**
	 * Visual document element bound by findAProxy and released by dumpAProxy. The view updaters
	 * read it each time they are called, not when they are created.
	 */
	DocElement proxy;
	
	
	public NetWorld(){
	}
	
	
	/// JS Constructors
	
	public static NativeFunction newNetWorldFunction = 
		           (NativeFunction) Engine.evalGlobal("newNetWorld");

	/**
	 * Maps a script object to its SimGen. The lookup relies on the script object's equals and
	 * hashCode, and clear() empties the map.
	 */
	private static HashMap simGenCache = new HashMap();

	// Cache SimGen Instance in order not to repeat the constructin expense

	@SuppressWarnings("unchecked")
	public static NetWorld newNetWorld(String name, Object oscript) {

		NetWorld network = null;
		SimGen factory = (SimGen) simGenCache.get(oscript);
		if (factory == null) {
			factory = new SimGen(oscript, null);
			simGenCache.put(oscript, factory);
		}
		network = (NetWorld) factory.newInstance(name);

		return network;
	}

	public static void clear() {
		simGenCache.clear();
	}

	/**
	 * Builds the agent vector first and then the node network. Each gets the model name with
	 * "_Agent" or "_Node" appended. The agent vector also receives the node-network configuration,
	 * and the node network receives the agent-network configuration.
	 */
	public NetWorld(String name,        // Model name
			 SimGen nodeGen,     // Node script
			 SimGen agentGen,     // Agent class
			 Object nodeNet,      // Node network configuration
			 Object agents,       // agents [type, count]
			 Object agentNet,     // agent Network configuration
			 SimGen simScript,    // Simulation script
			 NSConsole console    // Console
			 )
	{
		super(name,
				simScript,
				NSUtil.nullValue(console)? NSConsole.current : console);
		
		// Returns with both parts left null, so later calls that reach nodeNetwork or agentVector
		// depend on init being run first.
		if ("undefined".equals(name)) return;
		
		Context cx = Context.getCurrentContext();
		// Create Agent Vector
		NativeFunction fun = AgentVector.newAgentVectorFn;	
		agentVector = (AgentVector) fun.call(cx,Engine.globalScope,this,
				new Object[] {name+"_Agent",agentGen,nodeNet,0,agents,true});
		// Create the Node Network
		nodeNetwork = (NodeNetwork) NodeNetwork.newNodeNetworkFunction.call(cx,Engine.globalScope,this,	
				new Object[]{name+"_Node",nodeGen,agentNet,nodeNet});
		init(nodeNetwork, agentVector);
	}


	/* (non-Javadoc)
	 * @see nova.script.host.Simulator#getClassName()
	 */
	@Override
	public String getClassName() {
		return "NetWorld";
	}
	
	/**
	 * Parts that read the container or the shared scope need the steps in this order. Containers
	 * and nodeCount come first, then the scope holding the node and agent globals, then the
	 * moniker bindings, and pin setup last so that it sees that scope.
	 */
	public void init(NodeNetwork nodeNet, AgentVector agentVector) {
		
		this.nodeNetwork = nodeNet;
		nodeNet.setContainer(this);
		this.agentVector = agentVector;
		this.agentVector.setContainer(this);
		nodeCount = nodeNet.nodeCount;   

		scope = NSScope.newNSScope(engine);
		scope.putGlobal("node", nodeNet.scope);
		scope.putGlobal("agent", agentVector.scope);
		// set up subnet monikers
		this.nodeNetwork.setNetNodeProperties(this);
		this.agentVector.setNetAgentProperties(this);
		this.setNetNodeProperties();
		this.nodeNetwork.initPins(scope);
		this.agentVector.initPins(scope);
	}
	
	/* (non-Javadoc)
	 * @see nova.script.host.Simulator#reset(nova.script.host.Clock, nova.script.NSScope)
	 */
	@Override
	public boolean reset(Clock newClock, NSScope superScope) {
		// The two-argument form always performs a hard reset.
		return reset(newClock,superScope, ResetType.HARD);
	}
	/* (non-Javadoc)
	 * @see nova.script.host.Simulator#reset(nova.script.host.Clock, nova.script.NSScope, nova.script.host.Simulator.ResetType)
	 */
	@Override
	public boolean reset(Clock newClock, NSScope superScope,ResetType type) {
		// Order matters: resetScope installs the new clock that resetContents hands to the children, and
		// findAProxy reads the console from that clock.
		resetScope(newClock,superScope);
		addVisibleCapsuleChangeListener();
		resetContents(type);
		findAProxy();
		return true;
	}
	
	@Override
	public void resetScope(Clock newClock, NSScope secondaryScope) {
		clock = newClock;
		scope.setClock(clock);
		// Publishes the clock to the engine under this fixed key before the scope is cleared.
		engine.put("c$$$$", clock);
		scope.clear();
		scope.putGlobal("nodeCount", nodeCount);
		scope.putGlobal("self", this);
		
		// With a null scope the previous secondaryScope is kept, and resetContents passes it on to the
		// children.
		if (secondaryScope != null){
			scope.putGlobal("Super", secondaryScope);
			this.secondaryScope = secondaryScope;
		} 
	}
	
	@Override
	public void resetContents() {
		resetContents(ResetType.HARD);
	}
	
	public void resetContents(ResetType type) {
		// These are reference assignments, so the two tables stay shared with the children rather
		// than copied.
		nodeTable = nodeNetwork.nodesById;
		agentWrapperTable = agentVector.agentsById;
		// Both children get this simulator's clock and whichever secondary scope resetScope kept.
		nodeNetwork.resetScope(clock, secondaryScope);
		nodeNetwork.resetContents(type);
		agentVector.reset(clock, secondaryScope, type);
	}
	
	
	@Override
	public void iterate() {
		// initialize global value of the node scopes
		if (clock.current == clock.low) {
			for (int node = 0; node < (int) nodeCount; node++) {
				for (Display display : displayArray) {
					if (!(display instanceof Table || display instanceof Graph)) {
						// Wrap to bind specific Node scope
						display.strobe(new NodeNetwork.ScopeI(node, ((Node) nodeNetwork.nodes.elementAt(node)).simulator.scope));
					}
				}
			}
			for (Display display : displayArray) {
				display.show();   
			}
		}
		// Nodes step before agents, and the displays are refreshed only after both have stepped.
		nodeNetwork.iterate();
		agentVector.iterate();
		for (Display display : displayArray) {
			// Tables and graphs receive a null strobe each step. All displays are then shown.
			if (display instanceof Table || display instanceof Graph) {
				display.strobe(null);
			}
			display.show();
		}
	}
	
	/* (non-Javadoc)
	 * @see nova.script.host.Simulator#postProcess()
	 */
	@Override
	public void postProcess() {
		nodeNetwork.postProcess();
		agentVector.postProcess();
	}
	
	/* Functions needed to establish location of Agent in network */
	
	/* (non-Javadoc)
	 * @see nova.script.host.Simulator.AgentHomeNodes#moveAgentToNode(nova.script.util.AgentWrapper, int)
	 */
	@Override
	public void moveAgentToNode(AgentWrapper thing, int toNode) {
		// The agent vector's per-node bookkeeping is updated first. The agent is then given the
		// Node and scope stored under toNode.
		agentVector.moveAgentToNode(thing,toNode);
		thing.setMyNode(
				(Node)nodeTable.get(toNode),
				 (NSScope) nodeNetwork.scopes.get(toNode));
	}

	/* (non-Javadoc)
	 * @see nova.script.host.Simulator.AgentHomeNodes#initAgentInNode(nova.script.util.AgentWrapper, int)
	 */
	@Override
	public void initAgentInNode(AgentWrapper thing, int toNode) {
		agentVector.initAgentInNode(thing,toNode);
		thing.initMyNode(
				(Node)nodeTable.get(toNode),
				 (NSScope) nodeNetwork.scopes.get(toNode));
	}

	/**
	 * Returns null for an agent id that is not in the table. Otherwise it returns the node the
	 * agent currently occupies.
	 */
	public Object mynode(int id) {
		AgentWrapper agent = (AgentWrapper) agentWrapperTable.get(id);
		if (agent == null) return null;
		return agent.getMyNode();
	}
	
	/**
	 * Looks up the node the agent sits on by its id and returns that node's outgoing neighbour ids
	 * as a script array.
	 */
	public Object nodeNeighbors(int id) {
		AgentWrapper agent = (AgentWrapper) agentWrapperTable.get(id);
		if (agent == null) return null;
		int nodeId = agent.node;
		return ((Node) nodeNetwork.nodesById.get(nodeId)).getJSConnectsOutIds();
	}
	
	/**
	 * Here id is a node index into the agent vector's per-node lists. The result is returned as a
	 * script array built in this scope.
	 */
	public Object myagentscope(int id) {
		Object[] agents = agentVector.nodeAgents[id].toArray();
		Object ret = NSUtil.javaToJSArray(scope,agents);
		return ret;
	}
	
	public Object myagentcount(int id) {
		return agentVector.nodeAgents[id].size();
	}
	
	
	/**
	 * Same as myagentscope, but it reads the wrapper lists instead of nodeAgents.
	 */
	public Object myagent(int id) {
		Object[] agents = agentVector.nodeWrappers[id].toArray();
		Object ret = NSUtil.javaToJSArray(scope,agents);
		return ret;
	}
	
	@Override
	public void initialize(Map attributes) {
		nodeNetwork.initialize(attributes);
		agentVector.initialize(attributes);
	}
	
	/**
	 * Each block looks up a primitive by its moniker and calls it with no arguments. The agent
	 * vector or node network is passed as "this", and the result is bound under the same moniker.
	 */
	public void setNetNodeProperties() {
		putProperty(this, "nodeCount", nodeCount);
		{
			String moniker = "AGENT";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "AGENT_IDS";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "AGENTS";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "AGENT_COUNT";
			// This block is the exception: the value bound as AGENT_COUNT comes from the
			// AGENT_COUNT_WORLD primitive.
			Object value = ((NativeFunction)primops.get("AGENT_COUNT_WORLD")).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "AGENT_VALUE";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "AGENTS_AT";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "INBOUNDS";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "LOCATION";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "CWRAP";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "LWRAP";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),agentVector,agentVector,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "NODE";
			// The last three primitives are called with the node network as "this" instead of the
			// agent vector.
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),nodeNetwork,nodeNetwork,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "NODES";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),nodeNetwork,nodeNetwork,  new Object[] {});
			bindPrimop(moniker, value);
		}
		{
			String moniker = "NODE_VALUE";
			Object value = ((NativeFunction)primops.get(moniker)).call(
					Context.getCurrentContext(),nodeNetwork,nodeNetwork,  new Object[] {});
			bindPrimop(moniker, value);
		}
		
	}
	
	@Override
	public int getNodeCount(){
		return nodeCount;
	}
	
	@Override
	public Vector getAgentList() {
		return agentVector.getAgentList();
	}
	
	@Override
	public Hashtable getAgentTable() {
		return agentVector.getAgentTable();
	}
	
	@Override
	public Vector getBirths() {
		return agentVector.getBirths();
	}
	
	@Override
	public Vector getDeaths() {
		return agentVector.getDeaths();
	}
	@Override
	public NSComponent getComponent(Vector path) {
		// Returns null for every path.
		return null;
	}

	/* (non-Javadoc)
	 * @see nova.script.host.Simulator.AgentHomeNodes#removeAgentFromNode(nova.script.util.AgentWrapper)
	 */
	@Override
	public void removeAgentFromNode(AgentWrapper thing) {
		agentVector.removeAgentFromNode(thing);
	}
	
	@Override
	public void pushDynamics(Vector path, String kind, String value) {
		nodeNetwork.pushDynamics(path, kind, value);
		agentVector.pushDynamics(path, kind, value);
	}
	/////////////////////////////////////////////////////////////////////////////
	//  Script methods
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public Object getDefaultValue(Class hint) {
		return toString();
	}
	
	/**
	 * Converts the script id to an int and returns the node of the agent with that id, or null if
	 * the id is unknown.
	 */
	public Object jsFunction_MYNODE (Object id) {
		int iid =  (Integer) Context.jsToJava(id,Integer.class);
		return mynode(iid);
	}
	
	/**
	 * This function returns the neighbors of a node given the id of an agent 
	 */
	public Object jsFunction_NODE_NEIGHBORS(Object id) {
		int iid = (Integer) Context.jsToJava(id,Integer.class);
		return nodeNeighbors(iid);
	}
	
	public Object jsFunction_AGENTS_AT (Object id) {
		int iid = (Integer) Context.jsToJava(id,Integer.class);
		return myagentscope(iid);
	}

	public Object jsFunction_MYAGENT_COUNT (Object id) {
		int iid = (Integer) Context.jsToJava(id,Integer.class);
		return myagentcount(iid);
	}

	/**
	 * A non-Map argument is ignored without error.
	 */
	public void jsFunction_RECONFIGURE_AGENT(Object conMap) {
		if (!(conMap instanceof Map)) return;
		agentVector.reConfigureAgents((Map) conMap);
	}

	public void jsFunction_RECONFIGURE_NODE(Object conMap) {
		if (!(conMap instanceof Map)) return;
		nodeNetwork.reConfigureNodes((Map) conMap);
	}
	
	public Object jsGet_agent() {
		return agentVector;
	}
	
	/**
	 * Self and self are different values. Self gives the script scope, while self gives this
	 * object. Likewise, Super gives the secondary scope and super gives the container.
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
	
	public Object jsGet_net() {
		return nodeNetwork;
	}
		
	public Object jsGet_nodeCount() {
		return nodeCount;
	}
	
	public static void jsStaticFunction_clear() {
		clear();
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Pin management	
	////////////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see nova.script.host.Simulator#getInPinSize()
	 */
	@Override
	public int getInPinSize() {
		return nodeNetwork.getInPinSize() + agentVector.getInPinSize();
	}

	/* (non-Javadoc)
	 * @see nova.script.host.Simulator#getOutPinSize()
	 */
	@Override
	public int getOutPinSize() {
		return nodeNetwork.getOutPinSize() + agentVector.getOutPinSize();
	}

	// Check agent pins first


	public Integer pinNameToNum(String name){

		Integer anw = (Integer) agentVector.pinIndex.get(name);
		if (anw != null){
			if (anw < agentVector.inPinSize) {
				return anw;
			} else {
				return anw + nodeNetwork.inPinCount;
			}
		}
		
		Integer nnw = (Integer) nodeNetwork.pinIndex.get(name);
		if (nnw != null){
			if (nnw < nodeNetwork.inPinCount) {
				return nnw+agentVector.inPinSize;
			} else {
				return nnw+agentVector.inPinSize+agentVector.outPinSize;
			}					
		}
		return null;
	}

		@SuppressWarnings("unchecked")
		@Override
		public Object getValue(Double time, Integer pin, Channel channel) {
			switch (channel.getType()) {
			case AGGTYPE:
				// Pins below agent inputs plus node inputs plus agent outputs belong to the agent
				// side. With sizes 2, 3 and 4, that means pins 0 through 8.
				int agWm = agentVector.getInPinSize() + nodeNetwork.getInPinSize();
				if (pin < (agWm + agentVector.outPinSize)) {
					return AggregateKind.AGENT;
				} else {
					return AggregateKind.NET;
				}
			case NODECOUNT:
				return nodeCount;
			case NODELIST:
				return getNodeList();
			case CHANGES:
				return getChanges(pin);
			case VECTORDATA: {
				Integer nchan = (Integer) channel.getValue();
				// Subtracts both input sizes and one more. With 2 agent inputs and 3 node inputs,
				// pin 6 reads index 0. A negative index, or a channel with no term, throws instead
				// of returning a value.
				int  rvnum =  pin-nodeNetwork.getInPinSize()-agentVector.getInPinSize()-1;
				Term term;
				if (rvnum < 0
						|| ((term = (Term) agentVector.pinValues[rvnum].get(nchan)) == null)) {
					throw new RuntimeException("Bad output connection from "
							+ "SimWorld " + this.getName() + " agent area.\n"
							+ "You appear to be requesting "
							+ "node data from an agent output.\n"
							+ "Please check your connections");
				}
				return term.value(time);
			}
			
			case NETWORKDATA: {
				Integer nchan = (Integer) channel.getValue();
				// Subtracts the agent inputs, agent outputs and node inputs. With sizes 2, 4 and
				// 3, pin 9 reads node term index 0.
				int  rvnum =  (pin-agentVector.getInPinSize()-
						agentVector.getOutPinSize())-nodeNetwork.getInPinSize();
				Term term;
				if (rvnum < 0
						|| ((term = (Term) nodeNetwork.terms[rvnum].get(nchan)) == null)) {
					throw new RuntimeException("Bad output connection from "
							+ "NetWorld " + this.getName() + " network area.\n"
							+ "You appear to be requesting "
							+ "agent data from a node output.\n"
							+ "Please check your connections");
				}
				return term.value(time);
			}
			case VIEWUPDATER:
				// Returns an updater that marks the given node as the spot node and sets the
				// clocked flag to true. It does nothing when no proxy is bound at the moment it is
				// called.
				return new ViewUpdater () {
					public void updateView(Object ... args) {
						if (proxy == null) return;
						((NetWorld2)proxy).setSpotNode(((Integer)args[0]).intValue());
						((NetWorld2)proxy).setClockedFlag(true);
					}
				};
			}
 			return null;
		}
		
		@Override
		public Object getValue(Double time, String name, Channel channel){

			// The name AData is reserved for whole-population agent queries. Every other name is
			// looked up as a pin, and an unknown name returns null.
			if (name.equals("AData")) {
				switch (channel.getType()) {
				case VECTORDATA:
				case DATA:
					return  agentWrapperTable == null ? 0 : agentWrapperTable.size();
				case VIEWUPDATER:
					// Marks the given agent as the spot agent and sets the clocked flag to false.
					return new ViewUpdater () {
						public void updateView(Object ... args) {
							if (proxy == null) return;
							((NetWorld2)proxy).setSpotAgent(((Integer)args[0]).intValue());
							((NetWorld2)proxy).setClockedFlag(false);
						}
					};
				case AGENTCOUNT:
					return  agentWrapperTable == null ? 0 : agentWrapperTable.size();
				case AGENTIDS:
					return agentWrapperTable == null ? new HashSet() : agentWrapperTable.keySet();
				case AGENTLIST:
					return getAgentList();
				case AGENTBIRTHS:
					return getBirths();
				case AGENTDEATHS:
					return getDeaths();
				case VECTORCOMPONENT:
					// The channel value carries the id of the agent to return.
					Integer id = (Integer) channel.getValue();
					return agentWrapperTable.get(id); 
				}
				return null;
			}
			Integer pin = pinNameToNum(name);
			if (pin == null){
				return null;
			} else {
				return getValue(time,pin,channel);
			}
		}
	
	public Vector getNodeList() {
		// Falls back to an empty list when no network was built, for example after the "undefined"
		// early return.
		return (nodeNetwork == null)? new Vector() : nodeNetwork.getNodeList();
	}
	
	@Override
	public Collection getChanges(int pin) {
		// Uses the same agent/node split as AGGTYPE and removes the other part's offset. With
		// sizes 2, 3 and 4, agent pin 5 becomes local 2, and node pin 9 becomes local 3.
		Aggregate aggObj = (pin < (agentVector.getInPinSize() + nodeNetwork.getInPinSize()+agentVector.outPinSize))?
				agentVector: nodeNetwork;
		int wmid = aggObj == nodeNetwork? 
				           agentVector.getInPinSize()+agentVector.getOutPinSize() :
				                               nodeNetwork.getInPinSize();
		return aggObj.getChanges(pin - wmid);
	}

	@Override
	public int getRows() {
		return 0;
	}

	@Override
	public int getCols() {
		return 0;
	}

	@Override
	public void cleanup() {
		agentVector.cleanup();
		nodeNetwork.cleanup();
	}

	@Override
	public Double currentValue() {
		return 0.0;
	}
	
	@Override
	public void doAllInteractive() {
		nodeNetwork.doAllInteractive();
		agentVector.doAllInteractive();
	}
	
	////// PROXY Methods

	private void findAProxy() {
		// Only looks up a proxy when this capsule, or one inside it, is visible and no proxy is
		// bound yet. The lookup uses the moniker, the container's scenario and the project from
		// the clock's console, so a clock must already be installed.
		if ((capsule.isVisible() || capsule.containsVisibleCapsule()) && proxy == null) {
			proxy = (DocElement) ComponentProxy.findProxy(getMoniker(),
					container.getScenario(),
					NetWorld2.class,
					clock.getConsole().getProject());		
			if (proxy == null) return;
			proxy.setComponent(this);
		}
	}

	private void dumpAProxy(String capname) {
		// Keeps the proxy when the new path is still inside this capsule. A null name always
		// releases it and unbinds this component from it.
		if (capname != null && capsule.contains(capname)) return;
		if (proxy != null) proxy.setComponent((NSComponent) null);
		proxy = null;
	}
	
	@Override
	public void delete() {
		// The proxy is released only when the capsule is visible.
		if (capsule.isVisible()) dumpAProxy(null);	
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// The event's old and new values are path strings. Leaving this capsule's path drops the
		// proxy, and arriving at it looks one up.
		String oldPath = (String) e.getOldValue();
		String newPath = (String) e.getNewValue();
		if (capsule.isMe(oldPath)) dumpAProxy(newPath);
		else if (capsule.isMe(newPath)) findAProxy();
	}
	

	@Override
	public boolean contains(String moniker) {
		return (name.equals(moniker)|| nodeNetwork.contains(moniker) || agentVector.contains(moniker));
	}
}
