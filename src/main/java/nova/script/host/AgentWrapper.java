/*
 * Represents one agent to scripts and to the link layer. Its position, heading and value live in
 * the simulator's NSScope under the "$$$" keys, and its grid cell is tracked in the home world or
 * soup. Instances come from the global JavaScript function "newWrapper", which receives the same
 * six arguments as the full constructor. init then applies the scripted start values and places
 * the agent in a cell. Movement methods move the agent to a new cell through home before they
 * write X and Y, and setXY raises moveFlag.
 */
package nova.script.host;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.AgentDataProvider;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

/**
 * Host side representation of the state of an Agent.
 * 
 */

public class AgentWrapper extends ScriptableObject implements AgentDataProvider {

	/**
	 * The key constants spell the same strings that the accessors below write as literals, so
	 * changing one means changing both.
	 */
	public static final String X_KEY = "X$$$";

	public static final String Y_KEY = "Y$$$";

	public static final String THETA_KEY = "Theta$$$";

	public static final String VALUE_KEY = "Value$$$";

	public static final String MY_CELL_COMP_KEY = "myCell$$$";

	public static final String MY_CELL_KEY = "MyCell$$$";

	// View Update
	public double fraction = 0;

	public boolean trajChanged = true;

	private int cellRow;

	private int cellCol;

	public Simulator simulator;

	private boolean headingFixed = false;

	private boolean moveFlag = false;

	public Simulator.AgentHome home;

	public NSScope vars;

	public double birth;

	public int id;

	/**
	 * Resolved once, when the class loads, by evaluating the global name "newWrapper", so that
	 * script must already be defined by then.
	 */
	private static NativeFunction newWrapperFunction = (NativeFunction) Engine
			.evalGlobal("newWrapper");

	// Static Initializers -------------------------------------------

	public static AgentWrapper newWrapper (Simulator model,
			Integer id, Double birth, AgentVector soup, SimWorld world, boolean headingFixed) {
		// Must run on a thread with an entered Rhino Context, since the current context is passed
		// straight to the call.
		Context cx = Context.getCurrentContext();
		Object args[] = new Object[] {model, id, birth, soup, world, headingFixed};
		return (AgentWrapper) newWrapperFunction
				.call(cx, Engine.a, Engine.a, args);
	}	

	public AgentWrapper() {}

	public AgentWrapper(Simulator model, Integer id, Double birth, AgentVector soup, SimWorld world, boolean headingFixed) {
		this.simulator = model;
		this.id = id;
		this.birth = birth;
		// A non-null world takes precedence, and the soup is used only when no world is given.
		this.home = world != null?world:soup;
		vars = model.Q;
		this.headingFixed = headingFixed;

		// Every agent starts with zero position, value and heading in cell (0,0) until init
		// applies the scripted start values.
		initX(0.0);
		initY(0.0);
		initValue(0.0);
		initHeading(0.0);
		
		setCellRow(0); 
		setCellCol(0);

	}

	private void initHeading(Double v) {
		vars.putBoth("Theta$$$", v);
	}

	private void initY(Double v) {
		vars.putBoth("Y$$$", v);
	}

	private void initX(Double v) {
		vars.putBoth("X$$$", v);
	}

	private void initValue(Double v) {
		vars.putBoth("Value$$$", v);
	}

	/**
	 * Each start value is optional and is skipped when NSUtil.nullValue reports it empty, leaving
	 * the zero set by the constructor.
	 */
	public void init(NSScope scope) {
		Object ox = scope.get("init_x");
		Object oy = scope.get("init_y");
		Object oh = scope.get("init_heading"); 
		if(!NSUtil.nullValue(ox)) {
			initX(NSUtil.toDouble(ox));
		}
		if(!NSUtil.nullValue(oy)) {
			initY(NSUtil.toDouble(oy));
		}
		// A fixed heading ignores init_heading.
		if(!headingFixed && !NSUtil.nullValue(oh)) {
			initHeading(NSUtil.toDouble(oh));
		}
		// X is wrapped against the column count and Y against the row count, giving the column and
		// then the row in that argument order.
		home.initAgentInCell(
				this,
				NSUtil.wrap(this.getX(),
						home.getCols()).intValue(),
				NSUtil.wrap(this.getY(),
						home.getRows()).intValue());
	}

	// Property Getters ------------------------------------

	public Double age() {
		return simulator.A.z_2.j - birth;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public boolean isTrajChanged() {
		return trajChanged;
	}

	@Override
	public void resetTrajChanged() {
		trajChanged = false;
	}

	/**
	 * Both coordinates are written with putLater, and the move flag stays set until setMoveFlag
	 * clears it.
	 */
	public void setXY(Double x, Double y) {
		vars.putLater("X$$$", x);
		vars.putLater("Y$$$", y);
		moveFlag = true;
	}

	@Override
	public double getX() {
		// A non-Double stored under the key reads as 0.0 instead of failing.
		try {
			return (Double) vars.get("X$$$");
		} catch (ClassCastException e) {
			return 0.0;
		}
	}

	@Override
	public double getY() {
		try {
			return (Double) vars.get("Y$$$");
		} catch (ClassCastException e) {
			return 0.0;
		}
	}

	@Override
	public Double getHeading() {
		try {
			return (Double) vars.get("Theta$$$");
		} catch (ClassCastException e) {
			return 0.0;
		}
	}

	public void setHeading(Double v) {
		vars.putLater("Theta$$$", v);
	}

	@Override
	public Double getValue() {
		return (Double) vars.get("Value$$$");
	}

	@Override
	public void setValue(Double v) {
		vars.putLater("Value$$$", v);
	}

	public Integer getCellRow() {
		return cellRow;
	}

	public void setCellRow(Integer i) {
		cellRow = i;
	}

	public Integer getCellCol() {
		return cellCol;
	}

	public void setCellCol(Integer i) {
		cellCol = i;
	}

	public Object [] getCoords() { return new Object [] {getX(), getY()};}

	/**
	 * The cell move uses the wrapped values, but the raw x and y are what setXY stores.
	 */
	public void setCoords(Double x, Double y) {
		home.moveAgentToCell(
				this,
				NSUtil.wrap(x,
						home.getCols()).intValue(),
				NSUtil.wrap(y,
						home.getRows()).intValue());

		setXY(x,y);
	}	

	/**
	 * Rewrites the current position, so the agent counts as moved even though it stays in place.
	 */
	public void stay() {setXY(getX(), getY());}

	/**
	 * Whole steps move the cell, and the remainder carries over in fraction. For example, fraction
	 * 0.4 and dist 2.3 give 2.7, which is 2 steps with fraction 0.7. A dist of 0 or less only
	 * calls stay.
	 */
	public void setHexCoords (Double dist, CellMatrix.HexDir dir) {
		int steps, row, col; 
		if (dist > 0) {
			dist += fraction;
			fraction = dist - (steps = (int) Math.floor(dist));
			col = cellCol; row = cellRow;
			for (int i = 0; i < steps; i++) {
				// Each step adds dir.g.a() to the row and dir.g.b() to the column, starting from
				// the current cell.
				row += dir.g.a();
				col += dir.g.b();
			}
			home.moveAgentToCell(this,
					(int) NSUtil.wrap(col, home.getCols()),
					(int) NSUtil.wrap(row, home.getRows()));

			// The same carried fraction is added to both column and row before they are wrapped
			// into X and Y.
			setXY((Double) NSUtil.wrap((double)col+fraction, home.getCols()),
					(Double) NSUtil.wrap((double)row+fraction, home.getRows()));
		}
		else 
			this.stay();

	}

	// cellAgent manipulation and access ----------------

	// Hack -- capture current capsule
	// and the scope of the MyCell expression
	public void setMyCell(Simulator x, NSScope y) {
		// The capitalised key holds the scope and the lowercase key holds the simulator, matching
		// getMyCell and getMyCellComp.
		vars.putLater("MyCell$$$", y);
		vars.putLater("myCell$$$", x);
	}

	/**
	 * Unlike setMyCell, the scope goes in with putBoth, while the simulator still uses putLater.
	 */
	public void initMyCell(Simulator x, NSScope y) {
		vars.putBoth("MyCell$$$", y);
		vars.putLater("myCell$$$", x);		
	}

	public NSScope getMyCell() { return (NSScope) vars.get("MyCell$$$"); }

	public Object getMyCellComp() { return vars.get("myCell$$$"); }


	/**
	 * Only removes the agent from its cell, and the values in vars are left as they are.
	 */
	public void die() {
		home.removeAgentFromCell(this);
	}

	// Presented to the NVLink ---------------------------

	public int getInPinSize() {
		return simulator.getInPinSize();
	}

	public int getOutPinSize() {
		return simulator.getOutPinSize();
	}

	public String getClassName() {
		return "Agent";
	}

	// Host --------------------------------------

	@Override
	public String toString() {
		// Formats as the simulator's x field plus this object's hash code in hex.
		return String.format("[Agent %s %x]", simulator.x, this.hashCode());
	}

	/**
	 * Gives scripts the same text as toString for every hint.
	 */
	public Object getDefaultValue(Class hint) {
		return this.toString();
	}

	public boolean isMoveFlag() {
		return moveFlag;
	}

	public void setMoveFlag(boolean changed) {
		this.moveFlag = changed;
	}

	/* Get methods for js properties. */  
	public Object jsGet_core() { 
		return simulator; 
	}
	
	/* Get methods for js properties. */  
	public Object jsGet_id() { 
		return id; 
	}

	public Object jsGet_x() {
		return getX();
	}

	public Object jsGet_y() {
		return getY();
	}

	public Object jsGet_row() {
		return getCellRow();
	}

	public Object jsGet_col() {
		return getCellCol();
	}

	public Object jsGet_heading() {
		return getHeading();
	}
	
	public Object jsGet_value() {
		return getValue();
	}

	public Object jsGet_MyCell() {
		return getMyCell();
	}

	public Object jsGet_myCell() {
		return getMyCellComp();
	}

	public Object jsGet_age() {
		return age();
	}
	
	public Object jsGet_coords() {
		// Builds a two-element JavaScript array [x, y] in this wrapper's scope.
		return Context.getCurrentContext().newArray(this, getCoords());
	}
	
}
