/*
 * Wraps a cell model and an agent model as one schematic block and exposes the ports of both on a
 * single flat index range. Inputs run Init_Count at index 0, then agent inputs, then cell inputs.
 * Outputs follow as AData, then agent outputs, then cell outputs. slotKind, getPortName and the
 * slot accessors all decode an index against the four port counters. syncDimensions recomputes
 * those counters from the models, remaps pins when port names change and relabels the ArrayView.
 * Script initializers, evaluated through Engine, pick by name the model for a cell (row, col) or
 * an agent slot.
 */
package nova.visual.doc;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import nova.common.AggregateKind;
import nova.common.BaseBlock;
import nova.script.Engine;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.util.PortRef;
import nova.visual.view.ArrayPart;
import nova.visual.view.ArrayView;
import nova.visual.view.BaseView;
import nova.visual.view.PinSide;
import nova.visual.doc.util.DocSource;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class CellWorld extends BaseBlock implements DocSource {
	/**
	 * Either model may be null; syncDimensions only takes counts from a model that is set.
	 */
	private Model cellModel, agentModel;

	/**
	 * Port counts per group. The agent counts each include one virtual slot (Init_Count on the
	 * input side, AData on the output side), so an agent model with 2 inputs and 1 output gives
	 * inAgentCount 3 and outAgentCount 2.
	 */
	private int inCellCount = 0, outCellCount = 0, inAgentCount = 0,
			outAgentCount = 0;

	/**
	 * The cell (row, col) and the agent slot that getItems and addItems inspect.
	 */
	private int spotRow = 0, spotCol = 0, spotAgent = 0;
	private int rows = 3, cols = 3;

	private String length = "10";
	/**
	 * Script source that picks a cell's model. The default is a plain string literal, so it
	 * evaluates to that string and evalCell looks the string up by name with findChip.
	 */
	private String cellInitializer = "\"__Bogus__\"";
	private String agentInitializer = "\"__Bogus__\"";

	/**
	 * Result of evaluating the matching initializer. A Rhino NativeFunction is called once per
	 * position; any other value is cast to String and used as the model name for every position.
	 */
	private Object cellInitFunction = null;
	private Object agentInitFunction = null;
	private boolean clocked = true;
	private boolean hex = false;

	private boolean discrete = false;

	public CellWorld(String name, Integer position, NVFrame canvas) {
		super(name, position, canvas);
		setView(new ArrayView(this));
		init();
	}

	public CellWorld(ArrayView view, NVFrame canvas) {
		super(view, canvas);
		init();
	}

	public CellWorld(ArrayView view, Integer position, NVFrame canvas) {
		super(view, position, canvas);
		init();
	}

	public CellWorld(String name, Integer position, Model cellModel,
	                 Model agentModel, NVFrame canvas) {
		super(name, position, canvas);
		this.cellModel = cellModel;
		this.agentModel = agentModel;
		setView(new ArrayView(this));
		init();
	}

	/**
	 * Ports are sized only once a model is known. The constructors that take no models leave the
	 * counts at zero until setModels supplies models; loadAttributes calls setModels.
	 */
	@Override
	public void init() {
		super.init();
		if ((cellModel != null) || (agentModel != null))
			syncDimensions();
	}

	/**
	 * Brings the four counters, the pin wiring and the view labels in line with the current
	 * models. Pins are remapped only when the counts changed and a model still holds its previous
	 * port names. Layout and labels are refreshed on every call that finds a view.
	 */
	public void syncDimensions() {
		// True when a set model's port counts differ from the stored ones; the agent side is
		// compared with its counts plus one for the virtual slot.
		boolean ioChanged = ((cellModel != null) || (agentModel != null))
				&& (((cellModel != null) && ((inCellCount != cellModel.getInputCount()) || (outCellCount != cellModel.getOutputCount()))) || (((agentModel != null) && ((inAgentCount != (agentModel.getInputCount() + 1)) || (outAgentCount != (agentModel.getOutputCount() + 1)))))); // +1 because of virtual Init_Count
		if (ioChanged) {
			if (cellModel != null) {
				setInCellCount(cellModel.getInputCount());
				setOutCellCount(cellModel.getOutputCount());
			}
			if (agentModel != null) {
				setInAgentCount(agentModel.getInputCount() + 1); // +1 because of virtual Init_Count
				setOutAgentCount(agentModel.getOutputCount() + 1);
			}
		}

		if (getControlView() != null) {
			if (ioChanged) {
				// Old names are kept by a model whose ports changed; if neither model has them
				// there is nothing to remap.
				String[][] oldAgentLabels = agentModel == null ? null : agentModel.getOldPortNames();
				String[][] oldLabels = cellModel == null ? null : cellModel.getOldPortNames();
				if ((oldAgentLabels != null) || (oldLabels != null)) {
					// A model not set yet has no labels.
					String[][] newAgentLabels = agentModel == null ? new String[][]{{}, {}} : agentModel.getPortNames();
					String[][] newLabels = cellModel == null ? new String[][]{{}, {}} : cellModel.getPortNames();
					// A model without old names is treated as unchanged by using its new names on
					// both sides.
					if (oldLabels == null)
						oldLabels = newLabels;
					if (oldAgentLabels == null)
						oldAgentLabels = newAgentLabels;
					// Rows are built in slot order: row 0 holds Init_Count, agent inputs, cell
					// inputs; row 1 holds AData, agent outputs, cell outputs, as slotKind expects.
					String[][] newMerged = new String[][]{
							mergeInitRow(newAgentLabels, 0, "Init_Count", newLabels[0]),
							mergeInitRow(newAgentLabels, 1, "AData", newLabels[1])};
					String[][] oldMerged = new String[][]{
							mergeInitRow(oldAgentLabels, 0, "Init_Count", oldLabels[0]),
							mergeInitRow(oldAgentLabels, 1, "AData", oldLabels[1])};
					// Outputs are numbered after all inputs, so the output pins start at the
					// length of the input row. For example, Init_Count, two agent inputs and three
					// cell inputs put the first output at 6.
					int newAgentStartIndex = newMerged[0].length;
					int oldAgentStartIndex = oldMerged[0].length;
					// New and old names go to the connection set for each side, with inputs
					// starting at 0 and outputs at the input total.
					this.getConnectionSet().updatePins(this, newMerged[0], 0, oldMerged[0], 0,
							PinSide.INNIE);
					this.getConnectionSet().updatePins(this, newMerged[1], newAgentStartIndex,
							oldMerged[1], oldAgentStartIndex, PinSide.OUTIE);

					// Clearing the old names keeps a later call from remapping the same change
					// again.
					if (agentModel != null)
						agentModel.clearOldPortNames();
					if (cellModel != null)
						cellModel.clearOldPortNames();
				}
			}
			// Each slot is labelled through getPortName, so the labels follow the slotKind layout.
			// With all counts zero, setLabels is not called.
			getControlView().updateLayout();

			if ((inCellCount + outCellCount + inAgentCount + outAgentCount) > 0) {
				String[] allLabels = new String[(inCellCount + outCellCount + inAgentCount + outAgentCount)];
				for (int i = 0; i < allLabels.length; i++)
					allLabels[i] = getPortName(i);
				getControlView().setLabels(allLabels);
			}
		}
	}

	/**
	 * Joins one row of agent labels with the cell labels and puts agentLabel in front. For
	 * example, agent {a, b}, cell {x} and Init_Count give {Init_Count, a, b, x}. A null cellLabels
	 * or agentLabel is skipped.
	 */
	private String[] mergeInitRow(String[][] agentLabels, int index,
	                              String agentLabel, String[] cellLabels) {
		Vector initLabels = new Vector();
		initLabels.addAll(Arrays.asList(agentLabels[index]));
		if (cellLabels != null)
			initLabels.addAll(Arrays.asList(cellLabels));
		if (agentLabel != null) {
			initLabels.add(0, agentLabel);
		}
		String[] actualLabels = (String[]) initLabels.toArray(new String[0]);
		return actualLabels;
	}

	/**
	 * Syncs first so that the superclass builds the view from current counts.
	 */
	@Override
	public void createViewFor(SchematicCanvas canvas) {
		syncDimensions();
		super.createViewFor(canvas);
	}

	@Override
	public BlockType getKind() {
		return BlockType.SIMWORLD;
	}

	/**
	 * Pushes to the view whether the first model given is, by reference, the spot cell's model;
	 * any further arguments are ignored.
	 */
	@Override
	public void addItems(Model... myCell) {
		// Only single cell is meaningful.
		this.getControlView().addElement((myCell[0] == evalCell(spotRow, spotCol)));
	}

	public void pushFlag(boolean flag) {
		this.getControlView().addElement(flag);
	}

	/**
	 * Returns two entries: the spot cell's model at [0] and the spot agent's model at [1].
	 */
	@Override
	public Model[] getItems() {
		Model[] myCells = new Model[2];
		myCells[0] = evalCell(spotRow, spotCol);
		myCells[1] = agentAt(spotAgent);
		return myCells;
	}

	/**
	 * A function initializer is called with (row, col) and must return a String model name; any
	 * other initializer value is itself the name. The name is then resolved with findChip and cast
	 * to Model.
	 */
	public Model evalCell(int row, int col) {
		Object temp = cellInitFunction;
		String theExpr;
		if (temp instanceof NativeFunction) {
			Context ctx = Context.enter();
			Object[] args = new Object[2];
			args[0] = row;
			args[1] = col;
			// Context.exit in finally keeps Rhino's enter/exit pair balanced for this thread even
			// when the script throws.
			try {
				theExpr = (String) ((NativeFunction) cellInitFunction).call(ctx,
						Engine.globalScope, null, args);
			} finally {
				Context.exit();
			}
		} else
			theExpr = (String) temp;

		Object model2 = getFrame().getProject().findChip(theExpr);
		return (Model) model2;
	}

	/**
	 * Replaces the initializer with the model's name as a string literal, so every cell resolves
	 * to this model; for example, a model named Grass gives "Grass". value must be non-null. Port
	 * counts are not resynced here; setModels does that.
	 */
	public void setCellModel(Model value) {
		cellModel = value;
		cellInitializer = "\"" + cellModel.getName() + "\"";
		cellInitFunction = Engine.evalGlobal(cellInitializer);
	}

	/**
	 * Resolves an agent's model the same way evalCell resolves a cell's, except that a function
	 * initializer receives only the slot number.
	 */
	public Model agentAt(int slot) {
		Object temp = agentInitFunction;
		String theExpr;
		if (temp instanceof NativeFunction) {
			Context ctx = Context.enter();
			Object[] args = new Object[1];
			args[0] = slot;
			try {
				theExpr = (String) ((NativeFunction) agentInitFunction).call(ctx,
						Engine.globalScope, null, args);
			} finally {
				Context.exit();
			}
		} else
			theExpr = (String) temp;

		Object model2 = getFrame().getProject().findChip(theExpr);
		return (Model) model2;
	}

	public void setAgentModel(Model value) {
		agentModel = value;
		agentInitializer = "\"" + agentModel.getName() + "\"";
		agentInitFunction = Engine.evalGlobal(agentInitializer);
	}

	public int getBaseIndex() {
		return 0;
	}

	/**
	 * Inputs of both groups; this total is also the index of the AData slot, the first output.
	 */
	public int getInTotal() {
		return inCellCount + inAgentCount;
	}

	@Override
	public int getInputCount() {
		return getInTotal();
	}

	@Override
	public int getOutputCount() {
		return outCellCount + outAgentCount;
	}

	public int getInCellCount() {
		return inCellCount;
	}

	public void setInCellCount(int value) {
		inCellCount = value;
	}

	public int getOutCellCount() {
		return outCellCount;
	}

	public void setOutCellCount(int value) {
		outCellCount = value;
	}

	public int getInAgentCount() {
		return inAgentCount;
	}

	public void setInAgentCount(int value) {
		inAgentCount = value;
	}

	public int getOutAgentCount() {
		return outAgentCount;
	}

	public void setOutAgentCount(int value) {
		outAgentCount = value;
	}

	public Model getAgentModel() {
		return agentModel;
	}

	public Model getCellModel() {
		return cellModel;
	}

	public ArrayView getControlView() {
		return (ArrayView) super.getView();
	}

	public void setModels(Model cellModel, Model agentModel) {
		this.cellModel = cellModel;
		this.agentModel = agentModel;
		syncDimensions();
	}

	public Boolean getClocked() {
		return clocked;
	}

	public void setClocked(Boolean newClocked) {
		clocked = newClocked;
	}

	/**
	 * Outputs run from the input total up to the input total plus the output total, so 6 inputs
	 * and 4 outputs give indices 6 through 9.
	 */
	@Override
	public Collection getOutputPorts() {
		HashSet result = new HashSet(); // of PortRefs
		for (int i = getInputCount(); i < (getInputCount() + getOutputCount()); i++) {
			result.add(new PortRef(this, i));
		}
		return result;
	}

	@Override
	public Collection getInputPorts() {
		HashSet result = new HashSet();
		for (int i = 0; i < getInputCount(); i++) {
			result.add(new PortRef(this, i));
		}
		return result;
	}

	@Override
	public String getQualifiedPortName(int outPortIndex) {
		String localName = this.getPortName(outPortIndex);
		String pfx = getName();
		return pfx + "." + localName;
	}

	/**
	 * Maps a flat index to a model port name. Take an agent with 2 inputs and 1 output and a cell
	 * with 3 inputs and 2 outputs, so the counts are inAgent 3, inCell 3, outAgent 2, outCell 2.
	 * Index 0 is Init_Count, 1–2 are agent ports 0–1, 3–5 are cell ports 0–2, 6 is AData, 7 is
	 * agent port 2 and 8–9 are cell ports 3–4. An invalid index gives "".
	 */
	@Override
	public String getPortName(int index) {
		SlotKind kind = slotKind(index);
		if (kind == null)
			return "";
		switch (kind) {
			case INCELL:
				// Subtracting inAgentCount, which includes Init_Count, gives the cell port; for
				// example, 3 − 3 = 0.
				return cellModel.getPort(index - inAgentCount).getName();
			case INAGENT:
				// Subtracting 1 skips the Init_Count slot.
				return agentModel.getPort(index - 1).getName();
			case OUTCELL:
				// Removing both agent groups leaves inCellCount plus the output's offset, so cell
				// outputs are addressed after the cell's inputs; for example, 8 − 3 − 2 = 3.
				return cellModel.getPort((index - inAgentCount) - outAgentCount)
						.getName();
			case OUTAGENT:
				// The 2 removes the Init_Count and AData slots. Index 7 in the example maps to
				// agent port 7 − 3 − 2 = 2, just after the agent's two inputs.
				return agentModel.getPort(index - inCellCount - 2).getName();
			case ASIZE:
				return "Init_Count";
			case ASTATUS:
				return "AData";
		}
		return null;
	}

	/**
	 * Input kinds, Init_Count included, report their wired sources. Output kinds, AData included,
	 * report their targets.
	 */
	@Override
	public PortRef[] getSlotValues(int index) {
		SlotKind kind = slotKind(index);
		if (kind == null)
			return null;
		switch (kind) {
			case INCELL:
			case INAGENT:
			case ASIZE:
				return this.getConnectionSet().getSourcesAt(this, index);
			case OUTCELL:
			case OUTAGENT:
			case ASTATUS:
				return this.getConnectionSet().getTargetsAt(this, index);
		}
		return null;
	}

	/**
	 * Uses the same input/output grouping as getSlotValues: input slots have their incoming wires
	 * replaced, output slots their outgoing wires set.
	 */
	@Override
	public void setSlotValues(int index, PortRef[] wirings) {
		SlotKind kind = slotKind(index);
		switch (kind) {
			case INCELL:
			case INAGENT:
			case ASIZE:
				this.getConnectionSet().replaceInputs(wirings, this, index);
				break;
			case OUTCELL:
			case OUTAGENT:
			case ASTATUS:
				this.getConnectionSet().setOutputs(this, index, wirings);
				break;
		}
	}

	@Override
	public void clearSlot(int index) {
		SlotKind kind = slotKind(index);
		switch (kind) {
			case INCELL:
			case INAGENT:
			case ASIZE:
				this.getConnectionSet().removeIncoming(this, index);
				break;
			case OUTCELL:
			case OUTAGENT:
			case ASTATUS:
				this.getConnectionSet().removeOutgoing(this, index);
				break;
		}
	}

	/**
	 * Missing attributes fall back to these defaults, several of which differ from the field
	 * initializers (clocked false, rows and cols 0, length "1").
	 */
	@Override
	public void loadAttributes(Attributes2 attributesMap) {
		clocked = (Boolean) attrOrDefault(attributesMap,
				"clocked", false);
		rows = (Integer) attrOrDefault(attributesMap,
				"rows", 0);
		cols = (Integer) attrOrDefault(attributesMap,
				"cols", 0);

		spotRow = (Integer) attrOrDefault(attributesMap,
				"spotrow", 0);
		spotCol = (Integer) attrOrDefault(attributesMap,
				"spotcol", 0);
		spotAgent = (Integer) attrOrDefault(attributesMap,
				"spotagent", 0);

		length = (String) attrOrDefault(attributesMap,
				"length", "1");
		hex = (Boolean) attrOrDefault(attributesMap,
				"hex", false);
		discrete = (Boolean) attrOrDefault(attributesMap,
				"discrete", false);

		// Initializers are loaded before the models. setModels leaves them in place, where
		// setCellModel and setAgentModel would overwrite them, and it ends with syncDimensions.
		setCellInitializer((String) attrOrDefault(attributesMap,
				"cellInitializer", "\"__Bogus__\""));
		setAgentInitializer((String) attrOrDefault(attributesMap,
				"agentInitializer", "\"__Bogus__\""));

		setModels((Model) attrOrDefault(attributesMap,
				"cellmodel", null), (Model) attrOrDefault(attributesMap, "agentmodel",
				null));
	}

	/**
	 * Width, height, rows, cols, length and clocked are always written. hex, discrete and the spot
	 * indices are written only when they differ from the loadAttributes defaults. Models, stored
	 * by name, and initializers are written only when non-null.
	 */
	@Override
	public void writeXml(StringBuffer buffer, int indent) {
		super.writeXml(buffer, indent);
		XmlWriter.writeAttributes(
				buffer,
				new String[]{"width", Integer.toString(view.getViewWidth()),
						"height", Integer.toString(view.getViewHeight()),
						"rows", Integer.toString(rows),
						"cols", Integer.toString(cols),
						"length", length,
						"clocked", Boolean.toString(clocked)});
		if (hex) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"hex", Boolean.toString(hex)});
		}
		if (discrete) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"discrete", Boolean.toString(discrete)});
		}
		if (spotRow != 0) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"spotrow", Integer.toString(spotRow)});
		}
		if (spotCol != 0) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"spotcol", Integer.toString(spotCol)});
		}
		if (spotAgent != 0) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"spotagent", Integer.toString(spotAgent)});
		}
		if (cellModel != null) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"cellmodel", cellModel.getName()});
		}
		if (agentModel != null) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"agentmodel", agentModel.getName()});
		}
		if (cellInitializer != null) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"cellInitializer", cellInitializer});
		}
		if (agentInitializer != null) {
			XmlWriter.writeAttributes(buffer, new String[]{
					"agentInitializer", agentInitializer});
		}
		XmlWriter.closeEmptyTag(buffer);
	}

	/**
	 * Index 0 is ASIZE even though that slot is counted in inAgentCount, which is why INAGENT
	 * starts at 1. ASTATUS is the one index equal to the input total. With counts 3, 3, 2, 2,
	 * index 6 is ASTATUS and index 10 is null.
	 */
	public SlotKind slotKind(int index) {
		// Possibilities:
		// 1)  ASIZE
		// 2)  INAGENT
		// 3)  INCELL
		// 4)  ASTATUS
		// 5)  OUTAGENT
		// 6)  OUTCELL
		// 7)  Invalid
		if (index == 0)
			return SlotKind.ASIZE;
		else if (index < inAgentCount)
			return SlotKind.INAGENT;
		else if (index < (inAgentCount + inCellCount))
			return SlotKind.INCELL;
		else if (index == (inAgentCount + inCellCount))
			return SlotKind.ASTATUS;
		else if (index < (inAgentCount + inCellCount + outAgentCount))
			return SlotKind.OUTAGENT;
		else if (index < (inAgentCount + inCellCount + outAgentCount + outCellCount))
			return SlotKind.OUTCELL;
		return null;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getCols() {
		return cols;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getCellInitializer() {
		return cellInitializer;
	}

	/**
	 * Wrapping the source as "var __f__ = …; __f__;" makes it parse as an expression. A function
	 * literal therefore evaluates to a function object and a string literal to its string, and the
	 * trailing __f__ makes that value the script result kept for evalCell.
	 */
	public void setCellInitializer(String cellInitializer) {
		this.cellInitializer = cellInitializer;
		// TODO - What if invalid?
		cellInitFunction = Engine.evalGlobal("var __f__ = "
				+ cellInitializer + "; __f__;");
	}

	public String getAgentInitializer() {
		return agentInitializer;
	}

	/**
	 * Uses the same wrapping as setCellInitializer; the result drives agentAt.
	 */
	public void setAgentInitializer(String agentInitializer) {
		this.agentInitializer = agentInitializer;
		// TODO - What if invalid?
		agentInitFunction = Engine.evalGlobal("var __f__ = "
				+ agentInitializer + "; __f__;");
	}

	public int getInCount(ArrayPart portType) {
		return portType == ArrayPart.AGENT ? inAgentCount : inCellCount;
	}

	public int getOutCount(ArrayPart portType) {
		return portType == ArrayPart.AGENT ? outAgentCount : outCellCount;
	}

	/**
	 * Agent inputs start at 0 because the Init_Count slot belongs to the agent group; cell inputs
	 * follow them.
	 */
	public int getInStart(ArrayPart portType) {
		return portType == ArrayPart.AGENT ? 0 : inAgentCount;
	}

	/**
	 * Agent outputs start at the input total, where AData sits; cell outputs follow all agent
	 * outputs.
	 */
	public int getOutStart(ArrayPart portType) {
		return portType == ArrayPart.AGENT ? inAgentCount + inCellCount
				: inAgentCount + inCellCount + outAgentCount;
	}

	@Override
	public AggregateKind getAggregateKind() {
		return AggregateKind.SIMWORLD;
	}

	public int getSpotRow() {
		return spotRow;
	}

	public void setSpotRow(int value) {
		spotRow = value;
	}

	public int getSpotCol() {
		return spotCol;
	}

	public void setSpotCol(int value) {
		spotCol = value;
	}

	public void setSpot(int newRow, int newCol) {
		spotRow = newRow;
		spotCol = newCol;
	}

	public int getSpotAgent() {
		return spotAgent;
	}

	public void setSpotAgent(int spotAgent) {
		this.spotAgent = spotAgent;
	}

	public boolean isHex() {
		return hex;
	}

	public void setHex(Boolean hex) {
		this.hex = hex;
	}

	public boolean isDiscrete() {
		return discrete;
	}

	public void setDiscrete(boolean discrete) {
		this.discrete = discrete;
	}

	@Override
	public BaseView getView() {
		return getControlView();
	}

}
