/*
 * Holds a numeric slider value with low and high bounds and a number of decimals, and mirrors it
 * into a SliderView. stepUp and stepDown move the view and call updateValue. updateValue stores
 * the value, fires a "newValue" property change to the nodes linked through link, and asks a bound
 * console to rerun its auto simulation. The bound and decimal setters mark the parent changed when
 * there is one. Settings are written as XML attributes and read back in loadAttributes.
 */
package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import nova.common.Layout;
import nova.script.NSConsole;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.util.WireableNode;
import nova.visual.view.BaseView;
import nova.visual.view.SliderView;
import nova.visual.doc.util.ConsoleTarget;
import nova.xml.XmlWriter;

public class SliderWidget extends ActionBlock implements ConsoleTarget, WireableNode {
	private double lo = 0.0;
	private double hi = 100.0;
	private double curVal = 50.0;
	private int decimals = 2;
	/**
	 * Notifies the nodes added through link, using the property name "newValue".
	 */
	private PropertyChangeSupport changeSupport2 = new PropertyChangeSupport(this);
	/**
	 * Non-null while a console is bound; updateValue then triggers the console's auto simulation.
	 */
	private NSConsole console = null;
	/**
	 * Optional key codes for stepping; null means no key, and writeXml then omits the attribute.
	 */
	private Integer upKey = null;
	private Integer downKey = null;

	public SliderWidget(String name, Integer position, NVFrame canvas) {
		super(name, position, canvas);
		setView(new SliderView(this));
	}

	@Override
	public BlockType getKind() {
		return BlockType.SLIDER;
	}

	public SliderWidget(SliderView containerView, NVFrame canvas) {
		super(containerView, canvas);
	}

	/**
	 * Copies range, decimals and keys through setRange, which also configures the view. The value
	 * is copied directly, so no change event fires.
	 */
	@Override
	public void copyFrom(DocItem other) {
		SliderWidget otherSlider = (SliderWidget) other;
		super.copyFrom(otherSlider);
		this.setRange(otherSlider.getLowBound(), otherSlider.getHighBound(), otherSlider.getDecimals(), otherSlider.getDownKey(), otherSlider.getUpKey());
		this.curVal = otherSlider.getCurrent();
	}

	public SliderView getSliderView() {
		return (SliderView) super.getView();
	}

	public double getLowBound() {
		return lo;
	}

	/**
	 * Marks the parent changed first when there is one; the view is not reconfigured here, which
	 * setRange does.
	 */
	public void setLowBound(double value) {
		if (parent != null) parent.markChanged();
		lo = value;
	}

	public double getHighBound() {
		return hi;
	}

	public void setHighBound(double value) {
		if (parent != null) parent.markChanged();
		hi = value;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals2) {
		if (parent != null) parent.markChanged();
		this.decimals = decimals2;
	}

	public Double getCurrent() {
		return curVal;
	}

	/**
	 * Stores the value without touching the view, the parent or the listeners; loadAttributes and
	 * updateValue rely on this.
	 */
	public void setCurrentRaw(double value) {
		curVal = value;
	}

	@Override
	public void setScale(Layout layout) {
	}

	/**
	 * Moves only the view, and does nothing before a view exists; the stored value stays as it is.
	 */
	public void applyValue(double value) {
		if (view != null)
			this.getSliderView().setSliderValue(value);
	}

	/**
	 * Steps by one unit of the last shown decimal, 10^-decimals; with 2 decimals that is 0.01,
	 * taking 50.0 to 50.01. Nothing happens once the value has reached hi.
	 */
	@Override
	public void stepUp() {
		Double curVal = getCurrent();
		if (curVal >= hi) {
			return;
		}
		Double newVal = curVal + Math.pow(10.0, -this.decimals);
		this.getSliderView().setSliderValue(newVal);
		updateValue(newVal);
	}

	/**
	 * Mirror of stepUp, stopping once the value has reached lo.
	 */
	@Override
	public void stepDown() {
		Double curVal = getCurrent();
		if (curVal <= lo) {
			return;
		}
		Double newVal = curVal - Math.pow(10.0, -this.decimals);
		this.getSliderView().setSliderValue(newVal);
		updateValue(newVal);
	}

	public static Class getViewClass() {
		return SliderView.class;
	}

	@Override
	public void setComment(String value) {
		super.setComment(value);
		if (view != null)
			this.getSliderView().refreshComment();
	}

	/**
	 * Bounds, value and decimals are always written; keys only when set; pinned only when true.
	 * With a comment, the tag closes after a nested comment element instead of as an empty tag.
	 */
	@Override
	public void writeXml(StringBuffer buf, int indent) {
		super.writeXml(buf, indent);
		XmlWriter.writeAttributes(
				buf,
				new String[]{"width", Integer.toString(this.getSliderView().getViewWidth()),
						"height", Integer.toString(this.getSliderView().getViewHeight())});

		XmlWriter.writeAttributes(buf, new String[]{
				"lo", Double.toString(lo),
				"hi", Double.toString(hi),
				"value", Double.toString(curVal),
				"dec", Integer.toString(decimals)});

		if (downKey != null) {
			XmlWriter.writeAttributes(buf, new String[]{
					"downKey", Integer.toString(downKey.intValue())});
		}
		if (upKey != null) {
			XmlWriter.writeAttributes(buf, new String[]{
					"upKey", Integer.toString(upKey.intValue())});
		}
		XmlWriter.writeAttributes(buf, new String[]{
				"altX", Integer.toString(this.getSliderView().getAltX()),
				"altY", Integer.toString(this.getSliderView().getAltY())});
		if (isPinned()) {
			XmlWriter.writeAttributes(buf, new String[]{
					"pinned", Boolean.toString(true)});
		}
		if (comment == null)
			XmlWriter.closeEmptyTag(buf);
		else {
			XmlWriter.closeStartTag(buf);
			XmlWriter.writeElement(buf, indent + 3, "comment",
					new String[]{"value", comment});
			XmlWriter.writeEndTag(buf, indent, this.getKind().toString());
		}
	}

	/**
	 * Defaults match the field initializers. The value is stored raw, so loading fires no event.
	 * The alternate location defaults to the view's current position. The view must already exist,
	 * because pinned state and location go straight to it.
	 */
	@Override
	public void loadAttributes(Attributes2 attributesMap) {
		this.setLowBound(((Double) attrOrDefault(attributesMap, "lo", 0.0)).doubleValue());
		this.setHighBound(((Double) attrOrDefault(attributesMap, "hi", 100.0)).doubleValue());
		this.setDecimals(((Integer) attrOrDefault(attributesMap, "dec", 2)).intValue());
		this.setCurrentRaw((Double) attrOrDefault(attributesMap, "value", 50.0));
		setPinned(((Boolean) attrOrDefault(attributesMap, "pinned", false)).booleanValue());
		setDownKey((Integer) attrOrDefault(attributesMap, "downKey", null));
		setUpKey((Integer) attrOrDefault(attributesMap, "upKey", null));
		this.getSliderView().setAltLocation(((Integer) attrOrDefault(attributesMap, "altX", this.view.getX())).intValue(),
				((Integer) attrOrDefault(attributesMap, "altY", this.view.getY())).intValue());
	}

	/**
	 * Each setter also marks the parent changed; the view, when present, then gets the new bounds
	 * and decimals.
	 */
	public void setRange(double lo, double hi, int decimals, Integer downKey, Integer upKey) {
		if (parent != null) parent.markChanged();
		this.setLowBound(lo);
		this.setHighBound(hi);
		this.setDecimals(decimals);
		this.setDownKey(downKey);
		this.setUpKey(upKey);
		if (this.getSliderView() != null) {
			this.getSliderView().configureRange(lo, hi, decimals);
		}
	}

	/**
	 * dt is ignored; the current value is returned.
	 */
	@Override
	public Object getValue(double dt) {
		return this.getCurrent();
	}

	@Override
	public void unbindConsole() {
		console = null;
	}

	@Override
	public void bindConsole(NSConsole console) {
		this.console = console;
	}

	/**
	 * The old value is read before storing so the event carries both values. PropertyChangeSupport
	 * sends nothing when old and new are equal, but a bound console still runs its auto
	 * simulation.
	 */
	public void updateValue(double val) {
		double oldVal = getCurrent();
		setCurrentRaw(val);
		changeSupport2.firePropertyChange("newValue", (Double) oldVal, val);
		if (console != null) {
			console.doAutoSim();
		}
	}

	/**
	 * Pushes the stored range and keys to the view again through setRange, which also marks the
	 * parent changed.
	 */
	public void reapply() {
		setRange(lo, hi, decimals, downKey, upKey);
	}

	/**
	 * Pinned state lives in the view, so this method and setPinned need the view to exist.
	 */
	public boolean isPinned() {
		return getSliderView().isPinned();
	}

	public void setPinned(boolean value) {
		getSliderView().setPinned(value);
	}

	@Override
	public void onRemove() {
		this.getSliderView().detach();
	}

	public Integer getUpKey() {
		return upKey;
	}

	/**
	 * Both keys are sent to the view together whenever either one changes.
	 */
	public void setUpKey(Integer upKey) {
		this.upKey = upKey;
		if (this.getSliderView() != null)
			this.getSliderView().setKeys(this.upKey, this.downKey);
	}

	public Integer getDownKey() {
		return downKey;
	}

	public void setDownKey(Integer downKey) {
		this.downKey = downKey;
		if (this.getSliderView() != null)
			this.getSliderView().setKeys(this.upKey, this.downKey);
	}

	/**
	 * On "bankSwitch" the new value must be a HashMap that holds this slider as a key; its Double
	 * is applied to the view only.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equalsIgnoreCase("bankSwitch")) {
			HashMap mods = (HashMap) evt.getNewValue();
			double newVal = (Double) mods.get(this);
			this.applyValue(newVal);
		}
	}

	/**
	 * wireId is not used; the listener receives this slider's "newValue" events.
	 */
	@Override
	public void link(WireableNode listener, int wireId) {
		changeSupport2.addPropertyChangeListener(listener);
	}

	@Override
	public void unlink(WireableNode listener, int wireId) {
		changeSupport2.removePropertyChangeListener(listener);
	}

	@Override
	public BaseView getView() {
		return getSliderView();
	}

	@Override
	public Object getResult() {
		return getCurrent();
	}
}
