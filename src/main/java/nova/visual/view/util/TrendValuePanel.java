/*
 * Small overlay showing a sparkline and the latest value of a view's model. expand and collapse
 * queue ExpandTask or CollapseTask on the Swing event thread to add or remove it on the owning
 * view's panel. The expanded flag is set at once, so repeated calls queue nothing more. addSample
 * updates the label and feeds the graph, and reset clears both. Sparkline reads the scrolling flag
 * directly to cap and rescale its samples.
 */
package nova.visual.view.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nova.visual.view.BaseView;

public class TrendValuePanel extends JPanel {

  private static final int EXPANDED_WIDTH = 50;
  private static final int EXPANDED_HEIGHT = 50;

  private static final int BASE_WIDTH = 45;
  private static final int BASE_HEIGHT = 45;

  /**
   * The graph is 40 by 25, matching the border Sparkline draws from 0 to 39 and 0 to 24; the label
   * is 40 by 12.
   */
  private static final int GRAPH_WIDTH = BASE_WIDTH - 5;
  private static final int GRAPH_HEIGHT = BASE_HEIGHT - 20;

  private static final int LABEL_WIDTH = BASE_WIDTH - 5;
  private static final int LABEL_HEIGHT = BASE_HEIGHT - 33;

  private static final int MARGIN_X = 5;
  private static final int MARGIN_Y = 5;

  private static final Font LABEL_FONT = new Font("CourierNew", Font.PLAIN, 8);

  private BaseView owner;
  private Color color;

  private Sparkline graph = new Sparkline(this);
  private JLabel valueLabel = new JLabel("333.14");

  private boolean expanded = false;
  boolean scrolling = false;

  /**
   * Size that CollapseTask restores the host panel to.
   */
  int normalWidth;
  int normalHeight;

  public TrendValuePanel(BaseView owner, Color color, int normalWidth, int normalHeight) {
    super();
    this.owner = owner;
    this.color = color;
    this.normalWidth = normalWidth;
    this.normalHeight = normalHeight;
    initLayout();
  }

  private void initLayout() {
    graph.setBackground(color);
    setOpaque(false);

    valueLabel.setFont(LABEL_FONT);
    valueLabel.setPreferredSize(new Dimension(LABEL_WIDTH, LABEL_HEIGHT));
    valueLabel.setSize(LABEL_WIDTH, LABEL_HEIGHT);

    graph.setPreferredSize(new Dimension(GRAPH_WIDTH, GRAPH_HEIGHT));
    graph.setSize(new Dimension(GRAPH_WIDTH, GRAPH_HEIGHT));

    setSize(BASE_WIDTH, BASE_HEIGHT);
    setPreferredSize(new Dimension(BASE_WIDTH, BASE_HEIGHT));

    add(graph);
    add(valueLabel);
  }

  public void expand(boolean scrolling) {
    // The mode is stored before the expanded check, so a repeat call can switch scrolling without
    // re-adding the panel.
    this.scrolling = scrolling;

    if (expanded) return;
    Object modelLevel = owner.getModelValue();
    // The label shows the model value to two decimals only when it is a Number; otherwise the
    // previous text stays.
    if (modelLevel instanceof Number) {
      valueLabel.setText(String.format("%.2f", new Object[] {((Number) modelLevel).doubleValue()}));
    }
    JPanel panel = owner.getPanel();
    SwingUtilities.invokeLater(new ExpandTask(this, panel));
    expanded = true;
    panel.repaint();
  }



  public void collapse() {
    if (!expanded) return;
    JPanel panel = owner.getPanel();
    SwingUtilities.invokeLater(new CollapseTask(this, panel));
    expanded = false;
    panel.repaint();
  }


  public void reset() {
    valueLabel.setText("");
    graph.clear();
  }



  public boolean isScrolling() {
    return scrolling;
  }



  public void setScrolling(boolean scrolling) {
    this.scrolling = scrolling;
  }



  /**
   * A value of 3.14159 shows as "3.14"; the time is passed on, but Sparkline plots by sample order
   * only.
   */
  public void addSample(Double time, Double value) {
    valueLabel.setText(String.format("%.2f", new Object[] {value}));
    graph.addPoint(time.doubleValue(), value.doubleValue());
  }

}
