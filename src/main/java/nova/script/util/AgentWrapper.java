/*
 * Exposes one simulated agent to JavaScript as a Rhino scriptable object and also serves the host
 * as an AgentDataProvider. Instances come from the global JavaScript newWrapper function, whose
 * arguments match the constructor. The constructor decides whether the agent lives in a cell world
 * or on a net of nodes, and init must follow to read starting values from a scope and register the
 * agent with that world. Moves go through setCoords, setHexCoords or setCurrentNode, which update
 * the world first and then the agent's own location and moveFlag. Value and heading are also kept
 * in the NSScope taken from core.
 */
package nova.script.util;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.AgentVector;
import nova.script.host.CellMatrix;
import nova.script.host.NetWorld;
import nova.script.host.Node;
import nova.script.host.SimWorld;
import nova.script.host.Simulator;
import nova.script.host.nvlink.AgentDataProvider;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class AgentWrapper extends ScriptableObject implements AgentDataProvider {

	/**
	 * Names under which the init helpers and the myCell/myNode setters store values in the agent's
	 * scope.
	 */
	public static final String X_KEY = "X$$$";
	public static final String Y_KEY = "Y$$$";
	public static final String THETA_KEY = "Theta$$$";
	public static final String VALUE_KEY = "Value$$$";
	public static final String MY_CELL_KEY = "myCell$$$";
	public static final String MY_CELL_COMP_KEY = "MyCell$$$";
	public static final String MY_NODE_KEY = "myNode$$$";
	public static final String MY_NODE_COMP_KEY = "MyNode$$$";
	
	public Simulator core;
	public int agentId;
	
	public int node;
	
	/**
	 * Sub-cell distance left over from the last setHexCoords move; it is added to the next move.
	 */
	public double fraction = 0.0;
	
	public double x = 0.0;
	public double y = 0.0;
	public double heading = 0.0;
	
	public Simulator myCellComp = null;
	public Node myNodeComp = null;
	
	public NSScope myCell = null;
	public NSScope myNode;
	
	/**
	 * Starts true, and within this class only resetTrajChanged changes it.
	 */
	public boolean trajChanged = true;

	public Simulator.AgentHomeCells cells;
	public Simulator.AgentHomeNodes nodes;
	
	public NSScope scope;

	
	public double birthTime;
	
	/**
	 * When true, init ignores any init_heading found in the scope.
	 */
	private boolean headingGiven = false;	
	private boolean moveFlag = false;
	
	/**
	 * When true, getX and getY return floored coordinates, so 3.7 becomes 3.0.
	 */
	private boolean floorCoords = false;
	
	/**
	 * Set by the constructor; selects the cell-world or node-world branch in init, stay and die.
	 */
	private boolean cellBased = true;
	
	private int cellRow;
	private int cellCol;

	
	/**
	 * Looked up once when the class loads, so the global newWrapper function must already be
	 * defined in Engine by then.
	 */
	private static NativeFunction    newWrapperFn = (NativeFunction)    Engine.evalGlobal("newWrapper");
	
	public static AgentWrapper newWrapper(Simulator core, Integer agentId, Double birthTime, AgentVector cells, Simulator nodes, boolean headingGiven, boolean floorCoords) {
		return (AgentWrapper) newWrapperFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {core, agentId, birthTime, cells, nodes, headingGiven, floorCoords});
	}

	public AgentWrapper() {
	}

	public AgentWrapper(Simulator core, Integer agentId, Double birthTime, AgentVector cells, Simulator nodes, boolean headingGiven, boolean floorCoords) {


		// With no nodes argument the AgentVector serves as the cell home. A SimWorld passed as
		// nodes also makes the agent cell-based, and any other Simulator is cast to NetWorld.
		if (nodes == null) {
			this.cells = cells;
			cellBased = true;
		} else {
			if(nodes instanceof SimWorld){
			this.cells = (SimWorld)nodes;
			cellBased = true;
			} else {
			this.nodes =  (NetWorld)nodes;  
			cellBased = false;
			}
		}
		
		
		this.core = core;
		this.agentId = agentId;
		this.birthTime = birthTime;
		
		this.scope = core.scope;
		this.headingGiven = headingGiven;
		this.floorCoords = floorCoords;
		
		// initX and initY only set the fields, whereas initValue and initHeading also write
		// VALUE_KEY and THETA_KEY into the scope with putBoth.
		initX(0.0);
		initY(0.0);
		initValue(0.0);
		initHeading(0.0);
		
		setCellRow(0);
		setCellCol(0);
		
	}
	
	
	//===============================
	
	
	private void initHeading(Double h) {
		this.scope.putBoth(THETA_KEY, h);
		this.heading = h;
	}
	
	private void initY(Double y) {
		this.y = y;
	}
	
	private void initX(Double x) {
		this.x = x;
	}
	
	private void initNode(int x) {
		this.node = x;
	}
	
	private void initValue(Double x) {
		this.scope.putBoth(VALUE_KEY, x);
	}

	public void init(NSScope initCtx) {
		
		// A cell-based agent lives in a world of cells, otherwise it lives on the nodes of a net.
		if (cellBased) {
			
			Object init_x = initCtx.get("init_x");
			Object init_y = initCtx.get("init_y");
			Object initHeading = initCtx.get("init_heading");

			
			// Only values that are not null or undefined override the zero defaults set by the
			// constructor.
			if (! NSUtil.nullValue(init_x)) {
				initX(NSUtil.toDouble(init_x));
			}
			if (! NSUtil.nullValue(init_y)) {
				initY(NSUtil.toDouble(init_y));
			}
			
			// A heading read from the scope is used only when the constructor was told no heading
			// was given, and it must then be a Number.
			if(headingGiven == false) {
				if (! NSUtil.nullValue(initHeading)) {
					initHeading((((Number) initHeading).doubleValue()));
				}
			}
			
			// Registers the agent in the cell at wrapped column x and row y. With 10 columns, x =
			// 12.7 wraps to 2.7 and lands in column 2.
			if (this.cells != null) {
				this.cells.initAgentInCell(this, NSUtil.wrap(this.getX(), this.cells.getCols()).intValue(), NSUtil.wrap(this.getY(), this.cells.getRows()).intValue());
			}
			
		} else {
			Object init_node = initCtx.get("init_node");
			// The model has provided the node ID for this agent
			if (! NSUtil.nullValue(init_node)) {
				initNode(NSUtil.toInteger(init_node));
				
			}
			// Called even when init_node is absent, in which case the agent is placed on node 0,
			// the int field's default.
			this.nodes.initAgentInNode(this, this.getNode());
		}
	}
	
	
	
	/**
	 * Current clock time minus the birth time recorded at construction.
	 */
	public Double age() {
		return this.core.getContainer().getClock().getCurrent() - this.birthTime;
	}
	
	//===============================
	
	
	public int getId() {
		return agentId;
	}
	
	public int getNode() {
		return node;
	}
	
	/**
	 * setNode and setXY both raise moveFlag; only setMoveFlag lowers it.
	 */
	public void setNode(int node) {
		this.node = node;
		moveFlag = true;
	}
	
	public boolean isTrajChanged() {
		return trajChanged;
	}
	
	public void resetTrajChanged() {
		trajChanged = false;
	}
	
	public void setXY(Double x, Double y) {
		this.x = x;
		this.y = y;
		moveFlag = true;
	}
	
	public double getX() {
		return floorCoords ? Math.floor(x) : x;
	}
	
	public double getY() {
		return floorCoords ? Math.floor(y) : y;
	}
	
	public Double getHeading() {
		return heading;
	}
	
	/**
	 * Updates only the field; the THETA_KEY entry written by initHeading is not touched.
	 */
	public void setHeading(Double heading) {
		this.heading = heading;
	}
	
	public Double getValue() {
		return (Double) scope.get(VALUE_KEY);
	}
	
	/**
	 * Writes with putLater, unlike the putBoth used at construction; getValue reads back from the
	 * same scope.
	 */
	public void setValue(Double value) {
		scope.putLater(VALUE_KEY, value);
	}
	
	//============== CELL-SPACE AGENT FUNCTIONS

	public Integer getCellRow() {
		return cellRow;
	}
	
	public void setCellRow(Integer row) {
		cellRow = row;
	}
	
	public Integer getCellCol() {
		return cellCol;
	}
	
	public void setCellCol(Integer col) {
		cellCol = col;
	}
	
	public Object[] getCoords() {
		return new Object[] {getX(), getY()};
	}
	
	/**
	 * The cell index is wrapped but the stored coordinates are not. For example, x = -0.5 with 10
	 * columns enters column 9 while x stays -0.5.
	 */
	public void setCoords(Double x, Double y) {
		cells.moveAgentToCell(this, NSUtil.wrap(x, cells.getCols()).intValue(), NSUtil.wrap(y, cells.getRows()).intValue());
		setXY(x, y);
	}
	
	public void setCurrentNode(int node) {
		nodes.moveAgentToNode(this, node);
		setNode(node);
	}
	
	
	/**
	 * Stores the current location again so that moveFlag is raised without any change of place.
	 */
	public void stay() {
		if (cellBased) {
			this.setXY(this.x, this.y);
			this.setHeading(this.heading);
		} else {
			this.setNode(this.node);
		}
	}
	
	/**
	 * Distance is carried as whole cell steps plus a fraction. With fraction 0.5, dist 1.6 becomes
	 * 2.1, so the agent takes 2 steps along dir.offset from its current row and column and keeps
	 * 0.1 for the next move. Both cell indices are wrapped to the grid, and x/y are set to the new
	 * column and row, each plus the fraction. A zero or negative distance falls back to stay.
	 */
	public void setHexCoords(Double dist, CellMatrix.HexDir dir) {
		if (dist > 0.0) {
			// the fractional part of the distance is carried over to the next move
			dist += this.fraction;
			int iDist = (int) Math.floor(dist);
			this.fraction = dist - iDist;
			int newRow = this.cellRow;
			int newCol = this.cellCol;
			for (int i = 0; i < iDist; i++) {
				newRow += dir.offset.getRow();
				newCol += dir.offset.getCol();
			}
			this.cells.moveAgentToCell(this, NSUtil.wrap(newCol, this.cells.getCols()), NSUtil.wrap(newRow, this.cells.getRows()));
			this.setXY(NSUtil.wrap(newCol + this.fraction, this.cells.getCols()), NSUtil.wrap(newRow + this.fraction, this.cells.getRows()));
		} else {
			stay();
		}
	}
	
	
	/**
	 * The capitalised key holds the cell's scope and the lower-case key holds its component,
	 * matching jsGet_MyCell and jsGet_myCell. initMyCell does exactly the same.
	 */
	public void setMyCell(Simulator myCellComp, NSScope myCell) {
		this.scope.putBoth(MY_CELL_COMP_KEY, myCell);
		this.scope.putBoth(MY_CELL_KEY, myCellComp);
		this.myCell = myCell;
		this.myCellComp = myCellComp;
	}
	
	public void initMyCell(Simulator myCellComp, NSScope myCell){
		this.scope.putBoth(MY_CELL_COMP_KEY, myCell);
		this.scope.putBoth(MY_CELL_KEY, myCellComp);
		this.myCell = myCell;
		this.myCellComp = myCellComp;
	}
	
	public NSScope getMyCell() {
		return myCell;
	}
	
	public Object getMyCellComp() {
		return myCellComp;
	}
	
	/**
	 * Uses the same key layout as setMyCell, but for nodes; initMyNode does exactly the same.
	 */
	public void setMyNode(Node myNodeComp, NSScope myNode) {
		this.scope.putBoth(MY_NODE_COMP_KEY, myNode);
		this.scope.putBoth(MY_NODE_KEY, myNodeComp);
		this.myNode = myNode;
		this.myNodeComp = myNodeComp;
	}
	

	public void initMyNode(Node myNodeComp, NSScope myNode){
		this.scope.putBoth(MY_NODE_COMP_KEY, myNode);
		this.scope.putBoth(MY_NODE_KEY, myNodeComp);
		this.myNode = myNode;
		this.myNodeComp = myNodeComp;
	}
	
	public NSScope getMyNode() {
		return myNode;
	}
	
	public Object getMyNodeComp() {
		return myNodeComp;
	}

	/**
	 * Removes the agent from whichever world the constructor chose.
	 */
	public void die() {
		if (cellBased) {
			cells.removeAgentFromCell(this);
		} else {
			nodes.removeAgentFromNode(this);
		}
	}
	
	public int getInPinSize() {
		return this.core.getInPinSize();
	}
	
	public int getOutPinSize() {
		return this.core.getOutPinSize();
	}
	
	//============== HERE LIES STANDARD JAVASCRIPT BOILERPLATE
	public String getClassName() {
		return "Agent";
	}
	
	@Override
	public String toString() {
		return String.format("[Agent %s %x]", this.core.name, this.hashCode());
	}
	
	/**
	 * Every type hint gets the toString form.
	 */
	@Override
	public Object getDefaultValue(Class typeHint) {
		return this.toString();
	}

	public boolean isMoveFlag() {
		return moveFlag;
	}

	public void setMoveFlag(boolean moveFlag) {
		this.moveFlag = moveFlag;
	}
	
	/**
	 * Rhino exposes jsGet_ methods as read-only script properties. MyCell and MyNode return
	 * scopes, while myCell and myNode return components.
	 */
	public Object jsGet_core() { return this.core; }
	public Object jsGet_id() { return this.agentId; }
	public Object jsGet_x() { return getX(); }
	public Object jsGet_y() { return getY(); }
	
	public Object jsGet_row() { return this.getCellRow(); }
	public Object jsGet_col() { return this.getCellCol(); }
	
	public Object jsGet_heading() { return this.getHeading(); }
	
	public Object jsGet_value() { return this.getValue(); }
	
	public Object jsGet_MyCell() { return this.getMyCell(); }
	public Object jsGet_myCell() { return this.getMyCellComp(); }
	
	public Object jsGet_MyNode() { return this.getMyNode(); }
	public Object jsGet_myNode() { return this.getMyNodeComp(); }
	
	public Object jsGet_age() { return this.age(); }
	
	/**
	 * Builds a fresh JavaScript array [x, y], floored when floorCoords is set.
	 */
	public Object jsGet_coords() { return Context.getCurrentContext().newArray(this, this.getCoords()); }
	

}
