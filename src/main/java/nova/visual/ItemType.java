package nova.visual;

import nova.visual.doc.AgentVectorDocument;
import nova.visual.doc.CellMatrixDocument;
import nova.visual.doc.CellWorld;
import nova.visual.doc.ClockChip;
import nova.visual.doc.CommandBlock;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.InputPin;
import nova.visual.doc.NetWorld2;
import nova.visual.doc.NetworkNode;
import nova.visual.doc.OutputPin;
import nova.visual.doc.SliderWidget;
import nova.visual.doc.Spinner;
import nova.visual.doc.StockNode;
import nova.visual.doc.TableNode;
import nova.visual.doc.TermDocument;
import nova.visual.doc.TextLabel;

/**
 * What the schematic canvas inserts or puts on the clipboard. label is the name prompt, kind the
 * block type (its icon) and blockClass the document class built with (String, Integer, NVFrame).
 * A code chip is built from its code model, and a plugin's class is chosen when its tool is picked.
 */
public enum ItemType {
	STOCK("Stock", BlockType.STOCK, StockNode.class),
	FLOW("Flow", BlockType.FLOW, FlowDoc.class),
	TERM("Term", BlockType.TERM, TermDocument.class),
	COMMAND("Command", BlockType.COMMAND, CommandBlock.class),
	SLIDER("Slider", BlockType.SLIDER, SliderWidget.class),
	SPINNER("Spinner", BlockType.SPINNER, Spinner.class),
	DINPUT("Input Pin", BlockType.DINPUT, InputPin.class),
	DOUTPUT("Output Pin", BlockType.DOUTPUT, OutputPin.class),
	CHIP("Chip", BlockType.CHIP, ClockChip.class),
	CODECHIP("Code Chip", BlockType.CODECHIP, null),
	CELLMATRIX("Cell Matrix", BlockType.CELLMATRIX, CellMatrixDocument.class),
	NODENETWORK("Node Network", BlockType.NODENETWORK, NetworkNode.class),
	AGENTVECTOR("Agent Vector", BlockType.AGENTVECTOR, AgentVectorDocument.class),
	SIMWORLD("Sim World", BlockType.SIMWORLD, CellWorld.class),
	NETWORLD("Net World", BlockType.NETWORLD, NetWorld2.class),
	TABLE("Table", BlockType.TABLE, TableNode.class),
	GRAPH("Graph", BlockType.GRAPH, GraphDoc.class),
	LABEL("Label", BlockType.LABEL, TextLabel.class),
	PLUGIN("Plugin", BlockType.PLUGIN, null),
	COPY(null, null, null),
	CUT(null, null, null);

	public final String label;
	public final BlockType kind;
	public final Class blockClass;

	ItemType(String label, BlockType kind, Class blockClass) {
		this.label = label;
		this.kind = kind;
		this.blockClass = blockClass;
	}
}
