/*
 * A pin element that shows the value of its bound term and, like InputPin, follows the console's
 * "interactMode" through setEnabled. It labels itself automatically: when wired to a DocElement,
 * or when a block port is pressed, it sets its scale to an ExpressionLayout naming the source. Any
 * setLabel call marks it connected, after which addInput and onPress leave the label alone.
 */
package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nova.common.BaseBlock;
import nova.common.ExpressionLayout;
import nova.script.host.NSComponent;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.doc.util.DocElement;
import nova.visual.doc.util.Labeled;
import nova.visual.view.BaseView;
import nova.visual.view.InputPinView;
import nova.visual.view.OutputPinView;

public class OutputPin extends PinBase implements PropertyChangeListener,
		Labeled {

	/**
	 * Becomes true on any setLabel call, including the one in loadAttributes; once true, automatic
	 * labelling stops.
	 */
	private boolean connected = false;

	public OutputPin(String expression, Integer initialValue, NVFrame frame) {
		super(expression, initialValue, frame);
		setView(new OutputPinView(this));
		init();
	}

	public OutputPin(OutputPinView view, NVFrame frame) {
		super(view, frame);
		init();
	}

	public OutputPin(OutputPinView view, Integer initialValue, NVFrame frame) {
		super(view, initialValue, frame);
		init();
	}

	@Override
	public void init() {
		// this makes the output pin respond to interactive mode
		getFrame().getConsole().addPropertyChangeListener(this);
		// The listener and enabled state are set up before super.init runs.
		setEnabled(getFrame().getConsole().getInteractMode());
		super.init();
	}

	@Override
	public void onDetach(Object value) {
		// Non-null values are ignored while disabled; null always passes, so detaching blanks the
		// view.
		if (value != null && !enabled) {
			return;
		}
		getOutputView().setValue(value);
		getOutputView().refresh();
	}

	@Override
	public BlockType getKind() {
		return BlockType.DOUTPUT;
	}

	public OutputPinView getOutputView() {
		return (OutputPinView) super.getView();
	}

	@Override
	public void loadAttributes(Attributes2 attributes) {
		pinNo = (Integer) attrOrDefault(attributes, "pinNo",
				0);
		// Because setLabel also sets connected, a loaded pin keeps its stored label and is not
		// relabelled on its first connection.
		setLabel((String) attrOrDefault(attributes, "exp", "0"));
		property = (Boolean) attrOrDefault(attributes, "property",
				false);
	}

	public static Class getViewClass() {
		return OutputPinView.class;
	}

	@Override
	public void writeXml(StringBuffer sb, int level) {
		super.writeXml(sb, level);
		if (comment != null) {
			nova.xml.XmlWriter.closeStartTag(sb);
			nova.xml.XmlWriter.writeElement(sb, level + 3, "comment",
					new String[] { "value", comment });
			nova.xml.XmlWriter.writeEndTag(sb, level, getKind().toString());
		} else
			nova.xml.XmlWriter.closeEmptyTag(sb);
	}

	@Override
	public void setComponent(NSComponent component) {
		super.setComponent(component);
		// make sure the output pin submits a null value when detached from
		// simulator
		if (component == null)
			onDetach(null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName().equals("interactMode")) {
			setEnabled((Boolean) event.getNewValue());
		}
	}

	@Override
	public boolean addInput(DocItem other) {
		// The label is assigned only when the superclass accepted the input.
		boolean ok = super.addInput(other);
		// automatically assign the label of the pin at connect time
		if (!connected && ok && other instanceof DocElement) {
			setScale(new ExpressionLayout(other.getName(), getName()));
		}
		return ok;
	}

	// automatically assign the label of the pin when user
	// selects a block port
	@Override
	public void onPress(BaseBlock bb, int left, int right) {
		if (connected)
			return;
		String portName = bb.getPortName(left);
		// For a block named "tank" whose port at index left is "out", the expression becomes
		// "tank.out".
		setScale(new ExpressionLayout(bb.getName() + "." + portName, getName()));
	}

	// if the user explicitly changes the pin label, we
	// register that
	@Override
	public void setLabel(String text) {
		super.setLabel(text);
		connected = true;
	}

	@Override
	public BaseView getView() {
		return getOutputView();
	}
}
