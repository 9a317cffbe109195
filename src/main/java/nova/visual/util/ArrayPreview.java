package nova.visual.util;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nova.common.BaseBlock;
import nova.visual.doc.CellWorld;
import nova.visual.doc.CodeChipBlock;
import nova.visual.doc.NetWorld2;
import nova.visual.view.ArrayPart;
import nova.visual.view.SlotType;

/**
 * The inputs and outputs of a block, shown in the block's properties dialog. For an aggregate with
 * two parts, the section picks the part (agents, cells or nodes). For a code chip the names are
 * its editable signature (inputs, outputs and statics), which apply writes to its code model.
 */
public class ArrayPreview extends JPanel {

	private final BaseBlock block;
	private final Enum section;
	private final DefaultListModel inputs = new DefaultListModel();
	private final DefaultListModel outputs = new DefaultListModel();
	private JTextArea args, results, statics;

	public ArrayPreview(BaseBlock block) {
		this(block, null);
	}

	public ArrayPreview(BaseBlock block, Enum section) {
		this.block = block;
		this.section = section;
		if (block instanceof CodeChipBlock) {
			CodeChipBlock chip = (CodeChipBlock) block;
			setLayout(new GridLayout(1, 3, 5, 0));
			args = new JTextArea(chip.getArgs(), 6, 10);
			results = new JTextArea(chip.getResults(), 6, 10);
			statics = new JTextArea(chip.getStatics(), 6, 10);
			add(titled("Inputs", args));
			add(titled("Outputs", results));
			add(titled("Statics", statics));
		} else {
			setLayout(new GridLayout(1, 2, 5, 0));
			add(titled("Inputs", new JList(inputs)));
			add(titled("Outputs", new JList(outputs)));
			refresh();
		}
	}

	private JScrollPane titled(String title, JComponent c) {
		JScrollPane pane = new JScrollPane(c);
		pane.setBorder(BorderFactory.createTitledBorder(title));
		pane.setPreferredSize(new Dimension(120, 110));
		return pane;
	}

	/**
	 * Rereads the names from the block, after its settings have changed.
	 */
	public void refresh() {
		if (block instanceof CodeChipBlock) {
			CodeChipBlock chip = (CodeChipBlock) block;
			args.setText(chip.getArgs());
			results.setText(chip.getResults());
			statics.setText(chip.getStatics());
			return;
		}
		int[] range = portRange();
		inputs.clear();
		for (int i = range[0]; i < range[0] + range[1]; i++)
			inputs.addElement(block.getPortName(i));
		outputs.clear();
		for (int i = range[2]; i < range[2] + range[3]; i++)
			outputs.addElement(block.getPortName(i));
	}

	/**
	 * First input, input count, first output, output count. Inputs come before outputs in the
	 * block's port numbering.
	 */
	private int[] portRange() {
		if (section != null && block instanceof CellWorld) {
			CellWorld world = (CellWorld) block;
			ArrayPart part = ArrayPart.valueOf(section.name());
			return new int[] {world.getInStart(part), world.getInCount(part),
					world.getOutStart(part), world.getOutCount(part)};
		}
		if (section != null && block instanceof NetWorld2) {
			NetWorld2 world = (NetWorld2) block;
			SlotType part = SlotType.valueOf(section.name());
			return new int[] {world.getInputOffsetOf(part), world.getInputCountOf(part),
					world.getOutputOffsetOf(part), world.getOutputCountOf(part)};
		}
		return new int[] {0, block.getInputCount(), block.getInputCount(), block.getOutputCount()};
	}

	/**
	 * Writes an edited code chip signature to its code model and relays out every chip using it.
	 * Other blocks are edited through their own dialogs, so nothing is written for them.
	 */
	public void apply() {
		if (!(block instanceof CodeChipBlock)) return;
		CodeChipBlock chip = (CodeChipBlock) block;
		chip.setSignature(args.getText().trim(), results.getText().trim(), statics.getText().trim());
		chip.getCodeModel().refreshUsers();
	}
}
