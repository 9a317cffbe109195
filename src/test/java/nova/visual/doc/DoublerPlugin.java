package nova.visual.doc;

import nova.visual.Attributes2;
import nova.visual.NVFrame;

/**
 * A plugin as its author writes one (none ships with the program): the value on its output pin
 * "out" is twice the value on its input pin "in", recorded each time the model's clock moves.
 */
public class DoublerPlugin extends PluginBase {

	/** The block's picture, in resources/ beside the class (MenuNodeView reads it). */
	public static String icon = "doubler.gif";

	/** The block the frame's plugin tool inserts. */
	public DoublerPlugin(String name, Integer id, NVFrame frame) {
		super(name, id, frame);
		reset();
		labelPins();
	}

	/** The block read from a project file. */
	public DoublerPlugin(String name, Integer id, Attributes2 attributes, NVFrame frame) {
		super(name, id, attributes, frame);
		labelPins();
	}

	private void labelPins() {
		setLabels("in", "out");
		saveLabels(labelNames);
	}

	@Override
	public int countInputs() {
		return 1;
	}

	@Override
	public int countOutputs() {
		return 1;
	}

	@Override
	public void setTime(double time) {
		super.setTime(time);
		Object in = getInput(time, 0);
		if (in instanceof Number)
			addValue(1, time, 2 * ((Number) in).doubleValue());
	}
}
