package nova.visual.view.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nova.visual.doc.util.ConsoleBound;
import nova.visual.view.BaseView;

/**
 * Slider plus text field that shifts a model value around currentValue. The field text is written
 * to the model as its expression.
 */
public class SliderInput extends JPanel {


  private static final Integer MAX_SLIDER_VALUE = Integer.valueOf(1000);
  /**
   * At 500 the slider adds nothing, so the shown value equals currentValue.
   */
  private static final Integer CENTER_SLIDER_VALUE = Integer.valueOf(MAX_SLIDER_VALUE.intValue() / 2);

  private static final int PANEL_WIDTH = 160;
  private static final int PANEL_HEIGHT = 20;
  private static final int SLIDE_DISTANCE = 50;

  private static final int ZERO_OFFSET = 0;

  private final JSlider slider;

  private final JTextField valueField;

  private BaseView owner;
  private ConsoleBound model;
  private String formatPattern;
  private Color background;
  Integer normalWidth;
  Integer normalHeight;

  private Double currentValue = new Double(0.0D);

  private boolean shown = false;
  private boolean updating = false;


  public SliderInput(BaseView owner, Color background, Integer width, Integer height) {
    slider = new JSlider(0, MAX_SLIDER_VALUE.intValue(), CENTER_SLIDER_VALUE.intValue());
    valueField = new JTextField(5);

    this.owner = owner;
    this.background = background;
    normalWidth = width;
    normalHeight = height;
    model = (ConsoleBound) owner.getModel();
    initLayout();
  }


  private void initLayout() {

    setLayout(new BorderLayout());
    setBackground(background);


    Font currentFont = valueField.getFont();
    Font smallFont = currentFont.deriveFont(8.0F);
    valueField.setFont(smallFont);

    slider.setBackground(background);

    add(slider, BorderLayout.CENTER);
    add(valueField, BorderLayout.EAST);



    // The host panel needs BorderLayout so that RevealTask can add this component at "Center".
    owner.getPanel().setLayout(new BorderLayout());


    // For a precision of 2 this builds the pattern "%.2f".
    formatPattern = String.format("%%.%df", model.getPrecision());
    updating = true;
    applyValue();
    updating = false;

    slider.addChangeListener(new SliderChangeListener(this));
  }


  public void applyValue() {
    // the slider offset from its center is scaled by the configured number of decimals
    try {
      // Example: precision 2, currentValue 1.5 and slider at 600 give 1.5 + 100 / 100, shown as "2.50".
      valueField.setText(String.format(formatPattern,
          currentValue.doubleValue()
              + (slider.getValue() - CENTER_SLIDER_VALUE.intValue())
              / Math.pow(10.0D, model.getPrecision().intValue())));
    }
    catch (Exception e) {}

    // setValue and the constructor show a value the model already has, so they write nothing.
    if (!updating)model.setExpression(valueField.getText());
  }

  public void setValue(Object modelValue) {
    // A value that is not a Double leaves currentValue unchanged, but the slider is still
    // recentered.
    if ((modelValue != null) && ((modelValue instanceof Double)))
      currentValue = ((Double) modelValue);
    updating = true;
    slider.setValue(CENTER_SLIDER_VALUE.intValue());
    applyValue();
    updating = false;
  }


  public void reveal() {
    if (shown) return;
    // The helper opens on the pin's value; a pin whose expression is no number keeps the last one.
    try {
      setValue(model.getScaleValue());
    } catch (RuntimeException e) {}
    JPanel panel = owner.getPanel();
    // The flag is set now and the layout change is deferred, so repeated calls queue only one
    // task.
    SwingUtilities.invokeLater(new RevealTask(this, panel));

    shown = true;
    panel.repaint();
  }

  public void conceal() {
    if (!shown) return;
    JPanel panel = owner.getPanel();
    SwingUtilities.invokeLater(new ConcealTask(this, panel));

    shown = false;
    panel.repaint();
  }

  /**
   * Call this when the precision changes. The field keeps its old text until the next applyValue.
   */
  public void refreshFormat() {
    formatPattern = String.format("%%.%df", model.getPrecision());
  }


  public boolean isShown() {
    return shown;
  }

  public void setShown(boolean shown) {
    this.shown = shown;
  }
}
