package nova.visual.doc;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import nova.common.BaseBlock;
import nova.script.Engine;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;
import nova.visual.view.NodeAgentView;
import nova.visual.view.PinSide;
import nova.visual.doc.util.DocSource;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

/**
 * A block derived directly from BaseBlock that has one model for
 * its agents and one for its nodes.
 */

public class NetWorld2 extends BaseBlock implements DocSource {

	/** The number of input channels on the node */
	private int innetCount = 0;

	/** The number of output channels on the node */
	private int outnetCount = 0;

	/** The number of input channels on the agent */
	private int inagentCount = 0;

	/** The number of output channels on the agent */
	private int outagentCount = 0;
	
	/**
	 * Locations passed to the initializers to choose the models that getItems and addItems use.
	 * Each is written only when non-zero.
	 */
	private int spotNode = 0;
	private int spotAgent = 0;
	
	/** The model used for the nodes. */
	private Model nodeModel;
	
	/** The model used for the agents. */
	private Model agentModel;
	
	/** The number of nodes. */
	private int nodeCount = 1;

	/** The agents attribute. */
	private String agents = "10";

	/** The node initializer expression. */
	private String nodeInitializer = "\"__Bogus__\"";
	/** The agent initializer expression. */
	private String agentInitializer = "\"__Bogus__\"";
	
	/**
	 * Stored and written as text; the default is the string "null", not a Java null.
	 */
	private String connector = "null";
	
	/**
	 * Each holds the value of its evaluated initializer. That is either a NativeFunction called
	 * per location or a String used directly as the model key.
	 */
	private Object nodeInit = null;
	private Object agentInit = null;
	
	/** Flags if this network is clocked or not. */
	private boolean clocked = true;
	
	/** 
	 * Indicates if this network uses discrete time.
	 * The default value is true.
	 */
	private boolean discrete = true;

	/**
	 * Constructs an instance with the given name and id.
	 */
	public NetWorld2(String name, Integer id, NVFrame nvf) {
		super(name, id.intValue(), nvf);
		setView(new NodeAgentView(this));
		// reset runs after the view is set, and it rebuilds slots only when a model is present.
		reset();
	}

	public NetWorld2(NodeAgentView view, NVFrame nvf) {
		super(view, nvf);
		reset();
	}

	public NetWorld2(NodeAgentView view, Integer id, NVFrame nvf) {
		super(view, id.intValue(), nvf);
		reset();
	}

	/**
	 * Constructs an instance with the given name, id, node model
	 * and agent model.
	 */
	public NetWorld2(String name, Integer id, Model nodeModel,
		Model agentModel, NVFrame nvf) {
		super(name, id.intValue(), nvf);
		this.nodeModel = nodeModel;
		this.agentModel = agentModel;
		setView(new NodeAgentView(this));
		reset();
	}

	@Override
	public void reset() {
		super.reset();
		if (nodeModel != null || agentModel != null) {
			rebuildSlots();
		}
	}

	/**
	 * Replaces the slots on this block with those found on the node and agent models.
	 */
	public void rebuildSlots() {
		// Agent counts carry one extra slot each: Init_Count on the input side and AData on the
		// output side. Example: an agent model with 2 inputs and 3 outputs needs inagentCount 3
		// and outagentCount 4.
		boolean refresh = (nodeModel == null && agentModel == null) ? false 
			: (nodeModel != null && (innetCount != nodeModel.getInputCount() || outnetCount != nodeModel.getOutputCount())
			 || agentModel != null && (inagentCount != agentModel.getInputCount() + 1 || outagentCount != agentModel.getOutputCount() + 1));

		// Check if we need to reset the number of channels.
		if (refresh) {
			if (nodeModel != null) {
				setInnetCount(nodeModel.getInputCount());
				setOutnetCount(nodeModel.getOutputCount());
			}
			if (agentModel != null) {
				setInagentCount(agentModel.getInputCount() + 1);
				setOutagentCount(agentModel.getOutputCount() + 1);
			}
		}

		// Without a view, only the counts are updated.
		if (getNetView() != null) {

			if (refresh) {
				String[][] influentSlots = (agentModel == null) ? null : agentModel.getOldPortNames();
				String[][] effluentSlots = (nodeModel == null) ? null : nodeModel.getOldPortNames();
				// A model not set yet has no slots.
				if (influentSlots != null || effluentSlots != null) {
					String[][] iNode = (agentModel == null) ? new String[][] {{}, {}} : agentModel.getPortNames();
					String[][] iAgent  = (nodeModel == null) ? new String[][] {{}, {}} : nodeModel.getPortNames();
					if (influentSlots == null) {
						influentSlots = iNode;
					}
					if (effluentSlots == null) {
						effluentSlots = iAgent;
					}

					// Each merged list starts with the Init_Count or AData name, followed by the
					// first array's names and then the second's.
					iNode = new String[][] {
						mergeSlot(iNode, 0, "Init_Count", iAgent[0]), mergeSlot(iNode, 1, "AData", iAgent[1])
					};

					iAgent = new String[][] {
						mergeSlot(influentSlots, 0, "Init_Count", effluentSlots[0]), mergeSlot(influentSlots, 1, "AData", effluentSlots[1])
					};

					// The lengths of the merged input lists are the offsets at which the output
					// slots begin.
					int inNN = iNode[0].length;
					int outNN = iAgent[0].length;

					getConnectionSet().updatePins(this, iNode[0], 0, iAgent[0], 0, PinSide.INNIE);
					getConnectionSet().updatePins(this, iNode[1], inNN, iAgent[1], outNN, PinSide.OUTIE);

					if (agentModel != null) agentModel.clearOldPortNames();
					if (nodeModel != null) nodeModel.clearOldPortNames();
				}
			}
			
			// The view takes the new counts (its sections, pins and drop target), as CellWorld's
			// does. Labels are always cleared and are set again only when at least one slot exists.
			// Their order follows slotKind.
			getNetView().updateLayout();
			getNetView().setLabels(new String[0]);

			if (innetCount + outnetCount + inagentCount + outagentCount > 0) {
				String[] labels = new String[innetCount + outnetCount + inagentCount 
					+ outagentCount];

				for (int m = 0; m < labels.length; m++) {
					labels[m] = getPortName(m);
				}

				getNetView().setLabels(labels);
			}
		}
	}

	/**
	 * Merges the contents of index slot in the model with the
	 * slot names from others.
	 */
	private String[] mergeSlot(String[][] model, int slot, String name, String[] others) {
		Vector names = new Vector();
		// model[slot] must not be null. Example: model[0] = {"a"} and others = {"n"} give
		// {"Init_Count", "a", "n"}.
		names.addAll(Arrays.asList(model[slot]));
		if (others != null) {
			names.addAll(Arrays.asList(others));
		}
		if (name != null) {
			names.add(0, name);
		}
		return (String[])names.toArray(new String[0]);
	}

	/**
	 * Rebuilds the slots before attaching to the given canvas.
	 */
	@Override
	public void createViewFor(SchematicCanvas canvas) {
		// Slots are rebuilt before attaching so the canvas sees the current slot count.
		rebuildSlots();
		super.createViewFor(canvas);
	}

	/**
	 * Returns the NETWORLD instance kind.
	 */
	@Override
	public BlockType getKind() {
		return BlockType.NETWORLD;
	}

	/**
	 * Tells the view whether the first given model is the node model
	 * found at the spot node.
	 */
	@Override
	public void addItems(Model... models) {
		// Compares by identity against the node model found at spotNode.
		if (models[0] == findNodeModel(spotNode)) {
			getNetView().addChild(true);
		}
 		else {
			getNetView().addChild(false);
		}
    }
    
	public void setClockedFlag(boolean flag)	{
		getNetView().addChild(flag);		
	}

    /**
     * Returns the models bound to the node and agents of this network.
     * If the nodes or agents are functional then they are evaluated at the
     * spot node and spot agent and the result is used as a lookup into the models.
     */
    @Override
    public Model[] getItems() {
    		// Node model first, agent model second.
    		return new Model[] { findNodeModel(spotNode), findAgentModel(spotAgent) }; 
    }
    
    public Model findNodeModel(int location) {
		String key = null;
		// The initializer function is called with the location as its only argument and must
		// return a String. That key is then looked up in the model library.
		if (nodeInit instanceof NativeFunction) {
			Context cx = Context.enter();
			try {
				key = (String)((NativeFunction)nodeInit).call(cx, Engine.globalScope, null, new Object[]{location});
			} finally {
				Context.exit();
			}
		}
		else // it's a string;
		{
			key = (String)nodeInit;
		}
        return getFrame().getProject().findChip(key);
    }
    
    public void setNodeModel(Model nodeModel) {
   		this.nodeModel = nodeModel;
   		// Quoting the name turns the initializer into a string literal, so evaluating it yields
   		// the name as the key. Example: Pond becomes "Pond".
   		nodeInitializer = "\"" +  nodeModel.getName() + "\"";
   		nodeInit = Engine.evalGlobal(nodeInitializer);
   	}
    
    public Model findAgentModel(int location) {
    		String key = null;
    		if (agentInit instanceof NativeFunction) {
    			Context cx = Context.enter();
    			try {
    				key = (String)((NativeFunction)agentInit).call(cx, Engine.globalScope, null, new Object[]{location});
    			} finally {
    				Context.exit();
    			}
    		}
    		else // it's a string;
    		{
    			key = (String)agentInit;
    		}        
    		return getFrame().getProject().findChip(key);
    }
    
    public void setAgentModel(Model agentModel) {
   		this.agentModel = agentModel;
   		agentInitializer = "\"" +  agentModel.getName() + "\"";
   		agentInit = Engine.evalGlobal(agentInitializer); 
   		
   	}

	/**
	 * Returns the base slot index, which is always 0.
	 */
	public int getBaseIndex() {
		return 0;
	}

	public int getInputCount() {
		return innetCount + inagentCount;
	}

	public int getTotalCount() {
		return getInputCount();		
	}

	public int getOutputCount() {
		return outnetCount + outagentCount;
	}

	public int getInnetCount() {
		return innetCount;
	}

	public void setInnetCount(int inNet) {
		this.innetCount = inNet;
	}

	public int getOutnetCount() {
		return outnetCount;
	}

	public void setOutnetCount(int outNet) {
		this.outnetCount = outNet;
	}

	public int getInagentCount() {
		return inagentCount;
	}

	public void setInagentCount(int inCount) {
		this.inagentCount = inCount;
	}

	public int getOutagentCount() {
		return outagentCount;
	}

	public void setOutagentCount(int outCount) {
		this.outagentCount = outCount;
	}

	public Model getAgentModel() {
		return agentModel;
	}

	public Model getNodeModel() {
		return nodeModel;
	}

	public NodeAgentView getNetView() {
		return (NodeAgentView)super.getView();
	}

	/**
	 * Sets the node and agent models of this network.
	 */
	public void setModels(Model nodeModel, Model agentModel) {
		this.nodeModel = nodeModel;
		this.agentModel = agentModel;
	}

	public Boolean isClockedValue() {
		return clocked;
	}

	public void setClocked(Boolean clocked) {
		this.clocked = clocked;
	}

	@Override
	public Collection getOutputPorts() {
		HashSet v = new HashSet();
		// Output slots are numbered after the inputs. Example: 3 inputs and 2 outputs give output
		// slots 3 and 4.
		for (int k = getInputCount(); k < getInputCount() + getOutputCount(); k++) {
			v.add(new PortRef(this, k));
		}
		return v;
	}

	@Override
	public Collection getInputPorts() {
		HashSet v = new HashSet();
		for (int k = 0; k < getInputCount(); k++) {
			v.add(new PortRef(this, k));
		}
		return v;
	}

	@Override
	public String getQualifiedPortName(int slot) {
		String slabel = getPortName(slot);
		String blabel = getName();
		return blabel + "." + slabel;
	}

	@Override
	public String getPortName(int slot) {
		// Port index examples with 3 agent inputs, 2 node inputs, 4 agent outputs and 1 node
		// output: slot 1 reads agent port 0, slot 3 node port 0, slot 6 agent port 2, and slot 9
		// node port 2.
		ConnectorSlot type = slotKind(slot);
		if (type == null) {
			return "";
		}
		switch (type) {
			case ASIZE:
				return "Init_Count";
			case INAGENT:
				return agentModel.getPort(slot - 1).getName();
			case INNET:
				return nodeModel.getPort(slot - inagentCount).getName();
			case ASTATUS:
				return "AData";
			case OUTAGENT:
				return agentModel.getPort(slot - innetCount - 2).getName();
			case OUTNET:
				return nodeModel.getPort(slot - inagentCount - outagentCount).getName();
		}
		return null;
	}

	@Override
	public PortRef[] getSlotValues(int slot) {
		ConnectorSlot kind = slotKind(slot);
		if (kind == null) {
			return null;
		}
		switch (kind) {
			case ASIZE:
			case INAGENT:
			case INNET:
				// Input kinds read input links and output kinds read output links.
				return getConnectionSet().getSourcesAt(this, slot);
			case ASTATUS:
			case OUTNET:
			case OUTAGENT:
				return getConnectionSet().getTargetsAt(this, slot);
		}
		return null;
	}

	@Override
	public void setSlotValues(int k, PortRef[] links) {
		// k must map to a slot kind. An out-of-range index gives null, and the switch then throws
		// NullPointerException.
		switch (slotKind(k)) {
			case ASIZE:
			case INAGENT:
			case INNET:
				getConnectionSet().replaceInputs(links, this, k);
				break;
			case ASTATUS:
			case OUTNET:
			case OUTAGENT:
				getConnectionSet().setOutputs(this, k, links);
				break;
		}
	}

	@Override
	public void clearSlot(int slot) {
		switch (slotKind(slot)) {
			case ASIZE:
			case INAGENT:
			case INNET:
				getConnectionSet().removeIncoming(this, slot);
				break;
			case ASTATUS:
			case OUTNET:
			case OUTAGENT:
				getConnectionSet().removeOutgoing(this, slot);
				break;
		}
	}

	/**
	 * Loads the node/agent network from the given attributes.
	 * If this attributes are missing, then the defaults are used.
	 */
	@Override
	public void loadAttributes(Attributes2 attr) {
        // The load defaults differ from the field initializers: clocked is false and agents is
        // "1". Each attribute must already hold the type it is cast to.
        clocked = (Boolean)attrOrDefault(attr, "clocked", false);
        nodeCount = (Integer)attrOrDefault(attr, "nodes", 1);
        spotNode = (Integer)attrOrDefault(attr, "spotnode", 0);
        spotAgent = (Integer)attrOrDefault(attr, "spotagent", 0);
        agents = (String)attrOrDefault(attr, "agents", "1");
        
        // Both initializers are evaluated as they load, before the models are set.
        setNodeInitializer((String)attrOrDefault(attr, "nodeInitializer", "\"__Bogus__\""));
        setAgentInitializer((String)attrOrDefault(attr, "agentInitializer", "\"__Bogus__\""));
        setConnector((String)attrOrDefault(attr, "connector", "null"));
        setModels((Model)attrOrDefault(attr, "nodemodel", null), (Model)attrOrDefault(attr, "agentmodel", null));
	}

	@Override
	public void writeXml(StringBuffer xml, int level) {
		super.writeXml(xml, level);
		
		XmlWriter.writeAttributes(xml, new String[] { 
			"width", Integer.toString(view.getViewWidth()), 
			"height", Integer.toString(view.getViewHeight()),
			"nodes", Integer.toString(nodeCount),
			"agents", agents,
			"clocked", Boolean.toString(clocked)
		});
		
		// discrete is written only when true, and loadAttributes does not read it back.
		if (discrete) {
			XmlWriter.writeAttributes(xml, new String[] { "discrete", Boolean.toString(discrete) });
		}
		
		// Zero spot values are left out and load back as 0.
		if (spotNode != 0) {
			XmlWriter.writeAttributes(xml, new String[] { "spotnode", Integer.toString(spotNode) });
		}

		if (spotAgent != 0) {
			XmlWriter.writeAttributes(xml, new String[] { "spotagent", Integer.toString(spotAgent) });
		}
		
		if (nodeModel != null) {
			XmlWriter.writeAttributes(xml, new String[] { "nodemodel", nodeModel.getName() });
		}

		if (agentModel != null) {
			XmlWriter.writeAttributes(xml, new String[] { "agentmodel", agentModel.getName() });
		}
		
		if (nodeInitializer != null) {
			XmlWriter.writeAttributes(xml, new String[] { "nodeInitializer", nodeInitializer });
		}
		
		if (agentInitializer != null) {
			XmlWriter.writeAttributes(xml, new String[] { "agentInitializer", agentInitializer });
		}
		
		if (connector != null) {
			XmlWriter.writeAttributes(xml, new String[] { "connector", connector });
		}
		XmlWriter.closeEmptyTag(xml);
	}

	/**
	 * Returns the kind of connector slot (node or agent) given an index.
	 */
	public ConnectorSlot slotKind(int slot) {
		// Layout: slot 0 is Init_Count, then agent inputs, node inputs, AData, agent outputs and
		// node outputs. Example with counts 3, 2, 4, 1: 0 ASIZE, 1-2 INAGENT, 3-4 INNET, 5
		// ASTATUS, 6-8 OUTAGENT, 9 OUTNET, and 10 or more null.
		if (slot == 0) {
			return ConnectorSlot.ASIZE;
		} else if (slot < inagentCount) {
			return ConnectorSlot.INAGENT;
		} else if (slot < inagentCount + innetCount) {
			return ConnectorSlot.INNET;
		} else if (slot == inagentCount + innetCount) {
			return ConnectorSlot.ASTATUS;
		} else if (slot < inagentCount + innetCount + outagentCount) {
			return ConnectorSlot.OUTAGENT;
		} else if (slot < inagentCount + innetCount + outagentCount + outnetCount) {
			return ConnectorSlot.OUTNET;
		}
		return null;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	public void setNodeCount(int nodeCount) {
		this.nodeCount = nodeCount;
	}

	public String getAgents() {
		return agents;
	}

	public void setAgents(String agents) {
		this.agents = agents;
	}

	public String getNodeInitializer() {
		return nodeInitializer;
	}

	public void setNodeInitializer(String nodeInitializer) {
		this.nodeInitializer = nodeInitializer;
		// Assigning to a variable makes a function literal parse as an expression, so the script's
		// value is the function object itself. A string literal yields the string. Both
		// initializers share the global __f__.
		nodeInit = Engine.evalGlobal("var __f__ = " + nodeInitializer + "; __f__;") ;		
	}	
	public String getAgentInitializer() {
		return agentInitializer;
	}

	public void setAgentInitializer(String agentInitializer) {
		this.agentInitializer = agentInitializer;
		agentInit = Engine.evalGlobal("var __f__ = " + agentInitializer + "; __f__;");
	}

	public int getInputCountOf(nova.visual.view.SlotType type) {
		return (type == nova.visual.view.SlotType.AGENT) ? inagentCount : innetCount;
	}

	public int getOutputCountOf(nova.visual.view.SlotType type) {
		return (type == nova.visual.view.SlotType.AGENT) ? outagentCount : outnetCount;
	}

	/**
	 * Agent inputs start at 0 and include Init_Count. Node inputs follow at inagentCount.
	 */
	public int getInputOffsetOf(nova.visual.view.SlotType type) {
		return (type == nova.visual.view.SlotType.AGENT) ? 0 : inagentCount;
	}
	
	public int getOutputOffsetOf(nova.visual.view.SlotType type) {
		// Agent outputs start at the AData slot, and node outputs follow them. Example with counts
		// 3, 2, 4: offsets 5 and 9.
		return (type == nova.visual.view.SlotType.AGENT) ? inagentCount + innetCount : inagentCount + innetCount + outagentCount;
	}
	
	@Override
	public nova.common.AggregateKind getAggregateKind() {
		return nova.common.AggregateKind.NETWORLD;
	}
	
	public int getSpotNode() {
		return spotNode;
	}
	
	public void setSpotNode(int spotNode) {
		this.spotNode = spotNode;
	}
	
	public int getSpotAgent() {
		return spotAgent;
	}

	public void setSpotAgent(int spotAgent) {
		this.spotAgent = spotAgent;
	}

	public boolean isDiscrete() {
		return discrete;
	}

	public String getConnector() {
		return connector;
	}

	public void setConnector(String connector) {
		this.connector = connector;
	}


	@Override
	public BaseView getView() {
		// The view must be a NodeAgentView; any other view type fails the cast.
		return getNetView();
	}
}
