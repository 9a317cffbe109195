/*
 * Shared state for input and output pins: the pin number, a property flag, an enabled flag and an
 * owning block. Pin number bounds and moves are delegated to the model, keyed by the pin's kind.
 * getScaleValue evaluates the pin's scale, using the global script engine for expression scales.
 */
package nova.visual.doc;

import nova.common.BaseBlock;
import nova.common.ExpressionLayout;
import nova.common.Layout;
import nova.script.Engine;
import nova.script.host.Term;
import nova.visual.NVFrame;
import nova.visual.doc.util.DocElement;
import nova.visual.view.BaseView;

import org.mozilla.javascript.Context;

public abstract class PinBase extends DocElement {
	protected int pinNo;
	protected boolean property = false;
	protected boolean enabled = false;
	// the block owning this pin
	protected BaseBlock owner;

	public PinBase(String expression, Integer initialValue,
			NVFrame frame) {
		super(expression, initialValue, frame);
	}

	public PinBase(BaseView view, NVFrame frame) {
		super(view, frame);
	}

	public PinBase(BaseView view, Integer initialValue,
			NVFrame frame) {
		super(view, initialValue, frame);
	}

	@Override
	public void copyFrom(DocItem other) {
		super.copyFrom(other);
		PinBase pinBase = (PinBase) other;
		// Only pinNo is copied here; property and enabled keep the receiver's own values.
		pinNo = pinBase.pinNo;
	}

	public Object getMostRecentValue() {
		// Null when the pin is not bound to a simulation component.
		if (component == null)
			return null;
		else
			return ((Term) component).mostRecentValue();
	}

	@Override
	public void writeXml(StringBuffer sb, int level) {
		super.writeXml(sb, level);
		nova.xml.XmlWriter.writeAttributes(sb, new String[] { "pinNo",
				Integer.toString(pinNo) });
		// property is written only when true; the loaders default it to false when absent.
		if (property)
			nova.xml.XmlWriter.writeAttributes(sb, new String[] { "property",
					Boolean.toString(property) });

	}

	@Override
	public void onInit() {
		// Re-applies enabled through setEnabled so subclass overrides that refresh or clear the
		// view run at init.
		setEnabled(enabled);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getPinNo() {
		return pinNo;
	}

	public void setPinNo(int n) {
		this.pinNo = n;
	}

	public int getLowerBound() {
		// The lowest pin number for this kind is the model's pin offset for it.
		return getModel().getPinOffset(getKind());
	}

	/**
	 * The number of pins of this direction (the pin dialog offers lower .. lower + count - 1).
	 */
	public int getUpperBound() {
		return getModel().getPinCount(getKind());
	}

	public void setBound(int number) {
		// Moves this pin from its number to the given one.
		getModel().movePin(pinNo, number, getKind());
	}

	public boolean isProperty() {
		return property;
	}

	public void setProperty(boolean property) {
		this.property = property;
	}

	public Double getScaleValue() {
		Layout scale = getScale();
		// An ExpressionLayout's expression is evaluated globally and converted to Double with
		// Rhino's jsToJava; any other layout is sampled at time 0 and cast.
		if (scale instanceof ExpressionLayout) {
			Object val = Engine.evalGlobal(((ExpressionLayout) scale)
					.getExpression());
			return (Double) Context.jsToJava(val, Double.class);
		} else
			return (Double) scale.valueAt(0.0d);
	}
}
