package nova.visual.view.util;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The batch range of an interactive input: from, to and step, each a spinner. A null start value
 * is shown as 0.
 */
public class RangePanel extends JPanel {

  private final JSpinner botSpinner;
  private final JSpinner topSpinner;
  private final JSpinner deltaSpinner;

  public RangePanel(Integer bot, Integer top, Integer delta) {
    super(new GridLayout(3, 2, 5, 2));
    botSpinner = new JSpinner(new SpinnerNumberModel(bot == null ? 0 : bot.intValue(),
        Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
    topSpinner = new JSpinner(new SpinnerNumberModel(top == null ? 0 : top.intValue(),
        Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
    deltaSpinner = new JSpinner(new SpinnerNumberModel(delta == null ? 0 : delta.intValue(),
        Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
    add(new JLabel("From"));
    add(botSpinner);
    add(new JLabel("To"));
    add(topSpinner);
    add(new JLabel("Step"));
    add(deltaSpinner);
  }

  public Integer getBot() {
    return (Integer) botSpinner.getValue();
  }

  public Integer getTop() {
    return (Integer) topSpinner.getValue();
  }

  public Integer getDelta() {
    return (Integer) deltaSpinner.getValue();
  }

  /**
   * Enables or disables the spinners and their labels together.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (Component c : getComponents())
      c.setEnabled(enabled);
  }
}
