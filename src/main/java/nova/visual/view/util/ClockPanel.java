/*
 * Edits a clock's start, end, dt, method and soft flag as five label and field rows, and the
 * getters read the edited values back. A null number starts as 0 and a null soft flag as
 * unchecked.
 */
package nova.visual.view.util;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nova.script.host.Clock;

/**
 * The clock of a clocked chip: start, end, dt, integration method and the soft flag. REVERSE is
 * the clock's own run-back method and is not offered.
 */
public class ClockPanel extends JPanel {

  private static final Clock.Method[] METHODS = {
    Clock.Method.EULER, Clock.Method.RK2, Clock.Method.RK4, Clock.Method.DISCRETE };

  private final JSpinner botSpinner;
  private final JSpinner topSpinner;
  private final JSpinner deltaSpinner;
  private final JComboBox methodBox = new JComboBox(METHODS);
  private final JCheckBox softBox = new JCheckBox("Soft");

  public ClockPanel(Integer bot, Integer top, Integer delta, Clock.Method method, Boolean soft) {
    // Five rows by two columns, filled row by row in the order of the add calls below, so each
    // label must come just before its field.
    super(new GridLayout(5, 2, 5, 2));
    // Built from int values, so the model holds Integers and the casts in the getters hold.
    botSpinner = new JSpinner(new SpinnerNumberModel(bot == null ? 0 : bot.intValue(),
        Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
    topSpinner = new JSpinner(new SpinnerNumberModel(top == null ? 0 : top.intValue(),
        Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
    deltaSpinner = new JSpinner(new SpinnerNumberModel(delta == null ? 0 : delta.intValue(),
        Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
    // The box is not editable: a method missing from METHODS leaves EULER selected, while null
    // clears the selection so getMethod returns null.
    methodBox.setSelectedItem(method);
    softBox.setSelected(soft != null && soft.booleanValue());
    add(new JLabel("Start"));
    add(botSpinner);
    add(new JLabel("End"));
    add(topSpinner);
    add(new JLabel("dt"));
    add(deltaSpinner);
    add(new JLabel("Method"));
    add(methodBox);
    // An empty cell keeps the Soft box in the field column.
    add(new JLabel(""));
    add(softBox);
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

  public Clock.Method getMethod() {
    return (Clock.Method) methodBox.getSelectedItem();
  }

  public boolean isSoft() {
    return softBox.isSelected();
  }

  /**
   * Enables or disables every field and label together.
   */
  @Override
  public void setEnabled(boolean enabled) {
    // A panel's own enabled state does not reach its children, so each one is set here.
    super.setEnabled(enabled);
    for (Component c : getComponents())
      c.setEnabled(enabled);
  }
}
