/*
 * Tiny line graph of recent samples for TrendValuePanel. addPoint appends a y value and, while the
 * owner scrolls, drops the oldest. It then recomputes the minimum and maximum used for scaling.
 * paintComponent maps each value into a 23-pixel band inside a 40 by 25 border.
 */
package nova.visual.view.util;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

class Sparkline extends JPanel {

  /**
   * Starting at the extremes lets the first sample replace both bounds.
   */
  private Double minValue = Double.MAX_VALUE;
  private Double maxValue = -Double.MAX_VALUE;

  private Vector values = new Vector();

  private int sampleCount = 0;

  final TrendValuePanel owner;

  Sparkline(TrendValuePanel pnl) {
    super();
    owner = pnl;
  }


  public void clear() {
    minValue = Double.MAX_VALUE;
    maxValue = -Double.MAX_VALUE;
    values.clear();
    sampleCount = 0;
    repaint();
  }

  public void addPoint(double x, double y) {
    values.add(new Double(y));
    // While scrolling, the list never exceeds 39 entries, since the add that reaches 40 removes
    // the oldest.
    if ((owner.scrolling) && (values.size() >= 40))
      values.remove(0);

    // while scrolling, the scale is only recomputed every 40 samples
    if ((owner.scrolling) && (sampleCount >= 40) && (sampleCount % 40 != 0)) {

      // With sampleCount 41 to 79 the scale set at 40 is kept; 80 recomputes it.
      sampleCount++;
      repaint();
      return;
    }

    minValue = Double.MAX_VALUE;
    maxValue = -Double.MAX_VALUE;

    for (Iterator iter = values.iterator(); iter.hasNext();) {
      Double val = (Double) iter.next();
      minValue = Math.min(val.doubleValue(), minValue.doubleValue());
      maxValue = Math.max(val.doubleValue(), maxValue.doubleValue());
    }

    sampleCount++;
    repaint();
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    g.drawRect(0, 0, 39, 24);

    double range = maxValue - minValue;
    // A flat series has zero range; the tiny substitute avoids dividing by zero and draws the line
    // along the bottom at y 24.
    if (range == 0.0d) range = 1e-07d;
    Color save = g.getColor();

    g.setColor(Color.blue);

    // Fewer than 39 samples: one pixel per sample, starting at x 0.
    if (values.size() < 39) {

      for (int i = 0; i < values.size() - 1; i++) {
        int y1 = 1 + (int) (23.0 * (1.0d - (((Double) values
            .elementAt(i)).doubleValue() - minValue.doubleValue()) / range));;
        int y2 = 1 + (int) (23.0 * (1.0d - (((Double) values
            .elementAt(i + 1)).doubleValue() - minValue.doubleValue()) / range));;

        g.drawLine(i, y1, i + 1, y2);
      }
    } else {
      // too many samples for one pixel each: step through them at a fractional stride

      Double values_i = (Double) values.elementAt(0);
      int y1 = 1 + (int) (23.0 * (1.0d - (values_i.doubleValue() - minValue
          .doubleValue()) / range));

      // Stride through the samples: 60 of them give 1.5, visiting indices 1, 3, 4, 6 and so on.
      double xDelta = values.size() / 40.0;
      double idx = xDelta;

      Integer ii = Integer.valueOf((int) idx);

      int x1 = 1;

      for (; ii.intValue() < values.size();) {
        int y2 = 1 + (int) (23.0 * (1.0d - (((Double) values
            .elementAt(ii.intValue())).doubleValue() - minValue.doubleValue()) / range));;
        int x2 = x1 + 1;

        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        y1 = y2;

        idx += xDelta;
        ii = Integer.valueOf((int) idx);
        x1++;
      }
    }

    g.setColor(save);
  }
}
