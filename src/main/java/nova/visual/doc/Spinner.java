/*
 * Model for a spinner control: a base value and an exponent value, each held in a ValueRange,
 * combine into number, which getValue(time) and getResult hand to the simulation. Setters for the
 * two values call recompute, while the bounds and decimals setters only store fields. User changes
 * go through applyValue or applyExpValue, which also mark the parent changed and ask a bound
 * console to rerun its automatic simulation. Ranges and step keys are pushed to the SpinnerView,
 * and all settings round-trip through writeXml and loadAttributes.
 */
package nova.visual.doc;

import nova.common.Layout;
import nova.script.NSConsole;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.doc.util.ConsoleTarget;
import nova.visual.view.BaseView;
import nova.visual.view.SpinnerView;
import nova.xml.XmlWriter;

@SuppressWarnings("serial")
public class Spinner extends ActionBlock implements ConsoleTarget {

  /**
   * Base value: bounds 0 to 100, start value 50, 2 decimals.
   */
  private ValueRange valueRange = new ValueRange(this, 0.0, 100.0, 50.0, 2);
  private double exponent = 1.0;
  /**
   * Exponent value starts at 0 within -10 to 10, so with exponent 1.0 the number equals the base
   * value.
   */
  private ValueRange exponentRange = new ValueRange(this, -10, 10, 0.0, 2);

  /**
   * Set by bindConsole; when null, applyValue and applyExpValue skip the automatic rerun.
   */
  private NSConsole console = null;
  /**
   * Set by recompute, which the constructors run first, so scripts can read a fresh spinner.
   */
  private Double number;
  /**
   * Key codes for stepping up and down; null means no key, and such keys are left out of the XML.
   */
  private Integer upKey = null, downKey = null;

  //==========================================================================

  public Spinner (String name, Integer key, NVFrame frame) { 
    super(name, key, frame);
    setView((BaseView) new SpinnerView(this));
    recompute();
  }

  @Override
  public BlockType getKind() { return BlockType.SPINNER; }

  //==========================================================================

  public Spinner (SpinnerView view, NVFrame frame) { super(view, frame); recompute(); }

  @Override
  public void copyFrom(DocItem item) {
    Spinner s = (Spinner) item;
    super.copyFrom(s);
    // Keys are assigned to the fields directly, without setUpKey or setDownKey, so the view's keys
    // are not updated here.
    upKey = s.getUpKey();
    downKey = s.getDownKey();
    // The ranges are cloned rather than shared, so later edits to this spinner's bounds do not
    // move the source's.
    valueRange = s.valueRange.copy();
    exponentRange = s.exponentRange.copy();
  }

  //==========================================================================

  public SpinnerView getSpinnerView() { return (SpinnerView) super.getView(); }

  //==========================================================================

  public double getLo() { return valueRange.lo; }
  /**
   * Bounds and decimals setters store the field only, with no recompute and no view update;
   * pushToView sends them on.
   */
  public void setLo(double a) { valueRange.lo = a; }

  public double getHi() { return valueRange.hi; }
  public void setHi(double a) { valueRange.hi = a;  }

  public int getDecimals() { return valueRange.decimals; }
  public void setDecimals(int i) { valueRange.decimals = i;  }
  
  public double getValue() { return valueRange.value; }
  /**
   * Changing the value recomputes number at once, so getNumber reflects it before any view update.
   */
  public void setValue(double v) {
    valueRange.value = v;
    recompute();
  }

  //==========================================================================

  public double getExponent() { return exponent; }
  /**
   * Does not recompute; number changes only after the next setValue, setExpValue or recompute
   * call.
   */
  public void setExponent(double a) { exponent = a; }

  public double getExpLo() { return exponentRange.lo; }
  public void setExpLo(double a) { exponentRange.lo = a; }

  public double getExpHi() { return exponentRange.hi; }
  public void setExpHi(double a) { exponentRange.hi = a;  }

  public double getExpValue() { return exponentRange.value; }
  public void setExpValue(double v) {
    exponentRange.value = v;
    recompute();
  }

  public int getExpDecimals() { return exponentRange.decimals; }
  public synchronized void setExpDecimals(int d) { exponentRange.decimals = d;  }

  //==========================================================================
  
  public boolean isPinned() { return getSpinnerView().isPinned(); }

  public void setPinned(boolean value) {
    getSpinnerView().setPinned(value);
  }

  //==========================================================================
  
  public synchronized Double getNumber() { return number; }

  //==========================================================================

  @Override
  public void setScale(Layout s) { }

  /**
   * Updates only what the view displays; the stored value and number are unchanged.
   */
  public void setDisplayValue (double xx) {
    if(view != null)
      getSpinnerView().setValue(xx);
  }

  //==========================================================================
  
  public synchronized void recompute() {
    // Marks the parent first, so every change through setValue or setExpValue flags the document
    // as modified.
    if (parent != null)
      parent.markChanged();
    // Exponent 1.0 gives a factor of 1 whatever the exponent value; exponent equal to Math.E uses
    // Math.exp, anything else Math.pow. Example: value 50, exponent 2, exponent value 3 gives 50 *
    // 8 = 400.
    double exp = ( exponent == 1.0 ? 1.0 : (exponent == Math.E ? Math.exp(exponentRange.value) : Math.pow(exponent, exponentRange.value)));
    number = valueRange.value * exp;
  }

  public static Class getViewClass() { return SpinnerView.class; }

  @Override
  public void writeXml (StringBuffer w, int depth) {
    super.writeXml(w, depth);
    // Dimensions come from the view, not from fields of this block.
    XmlWriter.writeAttributes(w, 
      "width", Integer.toString(getSpinnerView().getViewWidth()),
      "height", Integer.toString(getSpinnerView().getViewHeight()));
    XmlWriter.writeAttributes(w, 
      "lo", Double.toString(valueRange.lo),
      "hi", Double.toString(valueRange.hi),
      "value", Double.toString(valueRange.value),
      "dec", Integer.toString(valueRange.decimals));
    XmlWriter.writeAttributes(w, 
      "elo", Double.toString(exponentRange.lo),
      "ehi", Double.toString(exponentRange.hi),
      "evalue", Double.toString(exponentRange.value),
      "edec", Integer.toString(exponentRange.decimals),
      "exponent", Double.toString(exponent));
    XmlWriter.writeAttributes(w,
      "altX", Integer.toString(getSpinnerView().getAltX()),
      "altY", Integer.toString(getSpinnerView().getAltY()));
    // Pinned and the two keys are written only when set, matching the loader's defaults of false
    // and null.
    if(isPinned())
      XmlWriter.writeAttributes(w, "pinned", Boolean.toString(true));
    if(downKey != null)
      XmlWriter.writeAttributes(w, "downKey", Integer.toString(downKey));
    if(upKey != null)
      XmlWriter.writeAttributes(w, "upKey", Integer.toString(upKey));
    // Without a comment the tag closes empty; otherwise the comment becomes a nested element
    // before the end tag.
    if (comment == null)
      XmlWriter.closeEmptyTag(w);
    else {
      XmlWriter.closeStartTag(w);
      XmlWriter.writeElement(w, depth+3, "comment", "value", comment);
      XmlWriter.writeEndTag(w, depth, getKind().toString());
    }
  }

  @Override
  public void loadAttributes (Attributes2 attrs) {
    // Bounds and decimals are loaded before the value; setValue then recomputes number with
    // whatever exponent is current at that point.
    setLo(attrOrDefault(attrs, "lo", Double.valueOf(0)));
    setHi(attrOrDefault(attrs, "hi", Double.valueOf(100)));
    setDecimals(attrOrDefault(attrs, "dec", Integer.valueOf(2)));
    setValue(attrOrDefault(attrs, "value", Double.valueOf(50)));
    setExpLo(attrOrDefault(attrs, "elo", Double.valueOf(-10)));
    setExpHi(attrOrDefault(attrs, "ehi", Double.valueOf(10)));
    setExpDecimals(attrOrDefault(attrs, "edec", Integer.valueOf(0)));
    // setExponent does not recompute, so setExpValue must follow it for number to reflect the
    // loaded exponent. With neither attribute present, exponent 2 and exponent value 2 give number
    // = value * 4.
    setExponent(attrOrDefault(attrs, "exponent", Double.valueOf(2)));
    setExpValue(attrOrDefault(attrs, "evalue", Double.valueOf(2)));
    setPinned(attrOrDefault(attrs, "pinned", Boolean.valueOf(false)));
    // A missing key loads as null; each setter passes both keys to the view.
    setDownKey((Integer) attrOrDefault(attrs, "downKey", null));
    setUpKey((Integer) attrOrDefault(attrs, "upKey", null));
    // Missing alt coordinates default to the view's current position.
    getSpinnerView().setAltLocation(
      attrOrDefault(attrs, "altX", Integer.valueOf(view.getX())),
      attrOrDefault(attrs, "altY", Integer.valueOf(view.getY())));
  }

  public void pushToView() {
    // Called by ValueRange.setRange after a range changes, so the view redraws with both ranges
    // and the current keys.
    getSpinnerView().setRanges(valueRange, exponentRange, upKey, downKey);
  }

  @Override
  public Object getValue(double time) { return getNumber(); }

  //==========================================================================
  
  @Override
  public void unbindConsole() { console = null; }

  @Override
  public void bindConsole(NSConsole c) { console = c; }

  public void applyValue(double xx) {
    // setValue already recomputes and marks the parent; the console rerun comes last so the
    // simulation sees the new number.
    setValue(xx);
    if (parent != null) parent.markChanged();
    if (console != null) console.doAutoSim();
  }

  public void applyExpValue(double xx) {
    setExpValue(xx);
    if (parent != null) parent.markChanged();
    if (console != null) console.doAutoSim();
  }

  /**
   * Steps up by one unit of the last decimal place. With 2 decimals, 49.99 becomes 50.00. Only the
   * pre-step value is checked against hi, so the result can pass hi by less than one step.
   */
  @Override
  public void stepUp() {
    Double x = getValue();
    if (x >= valueRange.hi) return;
    x += Math.pow(10.0, -valueRange.decimals);
    getSpinnerView().setValue(x);
    // The view is updated first, then the stored value and number.
    applyValue(x);
  }

  @Override
  public void stepDown() {
    Double x = getValue();
    // Mirror of stepUp: steps down one unit unless already at or below lo.
    if (x <= valueRange.lo) return;
    // Example: 2 decimals, lo 0 and value 0.5 give 0.49.
    x -= Math.pow(10.0, -valueRange.decimals);
    getSpinnerView().setValue(x);
    applyValue(x);
  }

  public ValueRange getValueRange() { return valueRange; }
  public ValueRange getExpRange() { return exponentRange; }

  @Override
  public void onRemove() { getSpinnerView().detach(); }

  public Integer getUpKey() { return upKey; }

  /**
   * Keeps the view in step with both current keys.
   */
  public void setUpKey(Integer upKey) { 
    this.upKey = upKey;
    getSpinnerView().setKeys(this.upKey, this.downKey);
  }

  public Integer getDownKey() { return downKey; }

  public void setDownKey(Integer downKey) { 
    this.downKey = downKey;
    getSpinnerView().setKeys(this.upKey, this.downKey);
  }

  @Override
  public BaseView getView() {    return getSpinnerView();  }

  @Override
  public Object getResult() { return getNumber(); }
}
