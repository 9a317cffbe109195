/*
 * Read and replace a numeric range's bounds and decimal places.
 */
package nova.visual.doc;

public interface Range2 {
  double getLo();
  double getHi();
  int getDecimals();
  void setRange(double a, double b, int c);
}
