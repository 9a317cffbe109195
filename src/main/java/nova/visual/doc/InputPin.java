/*
 * A pin element whose view shows, and lets the user enter, the value of the simulation term it is
 * bound to. It listens on the frame's console for "interactMode" changes and routes them through
 * setEnabled, which either refreshes the view's active state or blanks and deactivates it.
 * setExpression pushes text into the bound Term and, when a console is attached, triggers
 * doAutoSim. loadAttributes and writeXml carry the batching, bot, top, delta, precision and
 * interactive settings. setBatched registers the pin with the batcher and stores the returned
 * batchOrder.
 */
package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nova.script.NSConsole;
import nova.script.host.NSComponent;
import nova.script.host.Term;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.doc.util.ConsoleBound;
import nova.visual.doc.util.Labeled;
import nova.visual.view.BaseView;
import nova.visual.view.InputPinView;

public class InputPin extends PinBase implements PropertyChangeListener,
		Labeled, ConsoleBound {

	/**
	 * Recomputed by refreshView from isInteractive and the component's capsule; the view is
	 * activated only when this and enabled are both true.
	 */
	private boolean active = true;
	protected Integer precision = 0;

	private boolean batched = false;

	private boolean interactive = false;

	private int batchOrder = -1;
	/**
	 * loadAttributes falls back to 12000 and 100 for absent top and delta, so a loaded pin can
	 * start with values other than these field defaults.
	 */
	private Integer bot = 0, top = 20000,
			delta = 1000;

	private NSConsole console = null;

	public InputPin(String expression, Integer initialValue, NVFrame frame) {
		super(expression, initialValue, frame);
		setView(new InputPinView(this));
		// this makes the input pin respond to interactive mode
		getFrame().getConsole().addPropertyChangeListener(this);
		// Takes the console's current interact mode, so a pin built while interaction is on is
		// active at once.
		setEnabled(getFrame().getConsole().getInteractMode());
	}

	public InputPin(InputPinView view, NVFrame frame) {
		super(view, frame);
		// this makes the input pin respond to interactive mode
		getFrame().getConsole().addPropertyChangeListener(this);
		setEnabled(getFrame().getConsole().getInteractMode());
	}

	public InputPin(InputPinView view, Integer initialValue, NVFrame frame) {
		super(view, initialValue, frame);
		// this makes the input pin respond to interactive mode
		getFrame().getConsole().addPropertyChangeListener(this);
		setEnabled(getFrame().getConsole().getInteractMode());
	}

	@Override
	public BlockType getKind() {
		return BlockType.DINPUT;
	}

	public InputPinView getInputView() {
		return (InputPinView) super.getView();
	}

	@Override
	public void setEnabled(Boolean enabled) {

		super.setEnabled(enabled);
		if (enabled) {
			refreshView();
		} else {
			clearView();
		}
	}

	private void refreshView() {

		// A pin whose component's capsule is visible but not main stays inactive even in
		// interactive mode.
		active = isInteractive();
		if (component != null) {
			if (!component.capsule.isMain() && component.capsule.isVisible())
				active = false;
		}
		if (active && enabled) {
			getInputView().activate();
		} else {
			getInputView().deactivate();
		}
	}

	private void clearView() {
		// Passing null always gets past onDetach's guard, so the shown value is blanked even
		// though the pin is now disabled.
		onDetach(null);
		getInputView().deactivate();
	}

	@Override
	public void acceptValue(Object value) {
		// While disabled the pending value is replaced by null rather than kept.
		getInputView().setPendingValue(enabled ? value : null);
		getInputView().refresh();
	}

	@Override
	public void onDetach(Object value) {
		// Non-null values are dropped while disabled; null always passes, so detaching or
		// disabling blanks the view.
		if (value != null && !enabled) {
			return;
		}
		getInputView().setValue(value);
		getInputView().refresh();
	}

	public boolean isBatched() {
		return batched;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean value) {
		interactive = value;
	}

	public void setBatched(boolean state) {
		// Registers only on a false-to-true change, so calling setBatched(true) twice does not
		// register twice; the batcher's result becomes batchOrder.
		if (state && !batched) {
			batchOrder = getBatcher().register(this);
		}
		if (!state && batched) {
			getBatcher().unregister(this);
		}
		batched = state;
	}

	public Integer getBot() {
		return bot;
	}

	public void setBot(Integer i) {
		bot = i;
	}

	public Integer getTop() {
		return top;
	}

	public void setTop(Integer i) {
		top = i;
	}

	public Integer getDelta() {
		return delta;
	}

	public void setDelta(Integer i) {
		delta = i;
	}

	@Override
	public void setExpression(String text) {
		// With no bound component the expression is dropped and no auto-simulation runs.
		if (component == null) {
			return;
		}
		((Term) component).setExp(text);
		if (console != null)
			console.doAutoSim();
	}

	@Override
	public void loadAttributes(Attributes2 attributes) {
		pinNo = (Integer) attrOrDefault(attributes, "pinNo",
				0);
		setLabel((String) attrOrDefault(attributes, "exp", "0"));
		property = (Boolean) attrOrDefault(attributes, "property",
				false);
		// Goes through setBatched rather than the field so a pin loaded as batched is registered
		// with the batcher.
		setBatched((Boolean) attrOrDefault(attributes, "batched",
				false));
		bot = (Integer) attrOrDefault(attributes, "bot", 0);
		top = (Integer) attrOrDefault(attributes, "top", 12000);
		delta = (Integer) attrOrDefault(attributes, "delta", 100);
		interactive = (Boolean) attrOrDefault(attributes, "interactive", false);
		setPrecision((Integer) attrOrDefault(attributes, "precision", 0));
	}

	public static Class getViewClass() {
		return InputPinView.class;
	}

	@Override
	public void writeXml(StringBuffer sb, int level) {
		super.writeXml(sb, level);
		// precision and interactive are written only when not at their defaults, while batched,
		// bot, top, delta and batchOrder are always written.
		if (precision > 0)
			nova.xml.XmlWriter.writeAttributes(sb, new String[] { "precision",
					Integer.toString(precision) });
		if (interactive)
			nova.xml.XmlWriter.writeAttributes(sb, new String[] {
					"interactive", Boolean.toString(interactive) });
		nova.xml.XmlWriter.writeAttributes(sb, new String[] { "batched",
				Boolean.toString(batched), "bot", bot.toString(), "top",
				top.toString(), "delta", delta.toString(), "batchOrder",
				Integer.toString(getBatchOrder()) });
		// With a comment, the start tag is closed and a nested comment element plus a matching end
		// tag follow; otherwise the element is self-closed.
		if (comment != null) {
			nova.xml.XmlWriter.closeStartTag(sb);
			nova.xml.XmlWriter.writeElement(sb, level + 3, "comment",
					new String[] { "value", comment });
			nova.xml.XmlWriter.writeEndTag(sb, level, getKind().toString());
		} else
			nova.xml.XmlWriter.closeEmptyTag(sb);

	}

	@Override
	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer z) {
		this.precision = z;
	}

	@Override
	public void detachConsole() {
		console = null;
	}

	@Override
	public void attachConsole(NSConsole con) {
		console = con;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName().equals("interactMode")) {
			setEnabled((Boolean) event.getNewValue());
		}
	}

	@Override
	public void setComponent(NSComponent component) {
		super.setComponent(component);
		// make sure the input pin submits a null value when detached from
		// simulator
		if (component == null)
			onDetach(null);
	}

	@Override
	public void setBatchOrder(int order) {
		batchOrder = order;
	}

	@Override
	public int getBatchOrder() {
		return batchOrder;
	}

	@Override
	public BaseView getView() {
		return getInputView();
	}
}
