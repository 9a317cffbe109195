/*
 * Represents one network node as a script object holding weighted links to other nodes. Each link
 * is stored on both ends, keyed by Node and by id, and the total out and in weights are
 * accumulated. Script callers get those links as arrays of id, strength and normalised strength.
 * Instances are made through the global script function newNode.
 */
package nova.script.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nova.script.Engine;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class Node extends ScriptableObject {
	
	public Simulator simulator;
	public NodeNetwork network;
	public int id;
	
	public double outStrength = 0;
	public double inStrength  = 0;
	
	private HashMap connectsOut;
	private HashMap connectsIn;
	private HashMap outById;
	private HashMap inById;
	/**
	 * Evaluated when the class loads, so the script global newNode must already exist by then.
	 */
	private static NativeFunction newNodeFunction =
        (NativeFunction) Engine.evalGlobal("newNode");

    public static Node newNode(Simulator simulator, Integer id,
		 		                      NodeNetwork network) {
    	return (Node) newNodeFunction.call(Context.getCurrentContext(),
    			Engine.globalScope,Engine.globalScope,new Object[]{simulator,id,network});
    }
   

	
	public Node () {
		
		connectsOut = new HashMap();
		connectsIn = new HashMap();
		outById = new HashMap();
		inById = new HashMap();		
	}

	/**
	 * Also writes the id into the simulator, which ties that simulator to this node.
	 */
	public Node(Simulator simulator, int id, NodeNetwork network) {
		this();
		this.simulator = simulator;
		this.id = id;
		this.network = network;
		simulator.nodeId = id;
	}
	
	/**
	 * Self-links and zero weights are skipped. Each kept link is recorded in this node's outgoing
	 * maps and in the neighbour's incoming maps. The totals are sums, so each call adds to them
	 * even where map entries are overwritten.
	 */
	public void connectUp(Map nodes, NodeNetwork.Connector fun) {
		for (Object nbrObj : nodes.keySet()) {
			Node nbr = (Node) nodes.get(nbrObj);
			Integer nbrId = (Integer) nbrObj;
			if (nbrId == id) continue;
			Double val = fun.valueAt(id,nbrId);
			if (val == 0.0) continue;
			connectsOut.put(nbr,val);
			outById.put(nbr.id, val);
			outStrength += val;
			nbr.connectsIn.put(this, val);
			nbr.inById.put(id,val);
			nbr.inStrength += val;

		}
	}
	
	// The return value is an Array object that can be used in JS directly
	public Object getJSConnectsOutIds() {
		return NSUtil.javaToJSArray(this,outById.keySet().toArray());
	}
	
	public Object getJSConnectsOut() {
		Object[] conn = new Object[connectsOut.size()];
		int i = 0;
		for (Object out: connectsOut.keySet()) {
			Node nbr = (Node) out;
			Double strength = (Double) connectsOut.get(nbr);
			ScriptableObject pair = (ScriptableObject) Context.getCurrentContext().newObject(this);
			putProperty(pair,"id",nbr.id);
			putProperty(pair,"strength",strength);
			// Normalises by this node's total out weight. Links of 2.0 and 1.0 give 2/3 and 1/3.
			putProperty(pair,"n_strength",strength/outStrength);
			conn[i++] = pair;
		}

		Object ret = NSUtil.javaToJSArray(this,conn);
		return ret;
	}
	
	public double getOutStrength() {
		return outStrength;
	}

	public double getInStrength() {
		return inStrength;
	}
	
	public Object getJSConnectsIn() {
		Object[] conn = new Object[connectsIn.size()];
		int    i = 0;
		for (Object in: connectsIn.keySet()) {
			Node nbr = (Node) in;
			Double strength = (Double) connectsIn.get(nbr);
			Double  tstrength = (Double) nbr.outStrength;
			ScriptableObject pair = (ScriptableObject) Context.getCurrentContext().newObject(this);
			putProperty(pair,"id",nbr.id);
			putProperty(pair,"strength",strength);
			// Normalises by the neighbour's total out weight, which gives the share of that
			// neighbour's output reaching this node. A link of 1.0 from a neighbour with 4.0 total
			// out weight gives 0.25.
			putProperty(pair,"n_strength",strength/tstrength);
			conn[i++] = pair;
		}
		Object ret = NSUtil.javaToJSArray(this,conn);
		return ret;
	}
	
	@Override
	public String toString() {
		return String.format("[Node %s %x]",simulator.name,hashCode());
	}
	
	@Override
	public Object getDefaultValue(Class hint) {
		return toString();
	}

	public Object myShare(Node nbr, Double t) {
		return null;
	}

	public Set keySetOut() {
		return connectsOut.keySet();
	}

	public Double getConnectOut(int id) {
		Double val = (Double) outById.get(id);
		// Returns 0.0 when there is no link to that id.
		if (val == null) val = 0.0;
		return val;
	}
	@Override
	public String getClassName() {
		return "Node";
	}

	public Object jsGet_core() {
		return simulator;
	}
	
	public Object jsGet_id() {
		return id;
	}
}
