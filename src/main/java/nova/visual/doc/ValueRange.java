/*
 * Bounded value with its decimal count, owned by a Spinner that is refreshed when the bounds
 * change.
 */
package nova.visual.doc;

/**
 * Holds a bounded value and its number of decimal places.
 */
public class ValueRange implements Cloneable, Range2 {
  public double lo, hi, value;
  public int decimals;
  final Spinner context;

  public ValueRange (Spinner spinner, double lo, double hi, double value, int dec) {
    this.context = spinner;
    this.lo = lo;
    this.hi = hi;
    this.value = value;
    this.decimals = dec;
  }
  
  @Override
  public void setRange(double lo, double hi, int dec) {
    // Unchanged bounds and decimals return early, so the spinner is not marked changed and the
    // view not redrawn. A value outside the new bounds moves to the midpoint: lo 0, hi 10, value
    // 50 becomes 5.
    boolean changed = false;
    if (lo != this.lo || hi != this.hi || dec != this.decimals)
      changed = true;
    if (!changed) return;
    context.parent.markChanged();
    this.lo = lo;
    this.hi = hi;
    this.decimals = dec;
    if(value < lo || value > hi) {
      value = (lo + hi) / 2.0;
      context.recompute();
    }
    context.pushToView();
  }
  
  public ValueRange copy() {
    try {
      // Object.clone copies every field; the class is Cloneable, so the catch does not run.
      return (ValueRange)super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
 
  @Override
  public int getDecimals() { return decimals; }
  @Override
  public double getHi() { return hi; }
  @Override
  public double getLo() { return lo; }

  @Override
  public Object clone() { return copy(); }
    
}
