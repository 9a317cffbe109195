/*
 * Shows a spinner as an icon on the model canvas and, on the dashboard, as a number spinner
 * followed by a base label and an exponent spinner. `init` builds these parts, and their listeners
 * send each user edit to the `Spinner` model through `applyValue` or `applyExpValue`. `setRanges`
 * rebuilds both number models from the model's two `Range2` objects, and `setValue` shows a
 * number. Both of these run with `updating` set, so their changes are not sent back to the model.
 * `showPropertiesDialog` edits the ranges, the base and the keys, and writes them to the model
 * only when the dialog is accepted.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nova.visual.Attributes2;
import nova.visual.Mode;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.Range2;
import nova.visual.doc.Spinner;
import nova.visual.util.DialogBuilder;

/**
 * View of a spinner: an icon on the model canvas and, on the dashboard, a number spinner and,
 * when the spinner has an exponent base, a second spinner for the exponent (the value is
 * number x base^exponent). Changing either sets the spinner's value; the up and down keys step it.
 */
public class SpinnerView
        extends IconBlockView
{
    static final int ICON_WIDTH = 32 ;
    static final int ICON_HEIGHT = 30 ;
    static final Color[] colors = {Color.black, Color.white} ;
    /** Exponent bases offered in the dialog; 1 means no exponent. */
    static final String[] BASES = {"1", "2", "e", "10"} ;

    private JSpinner valueSpinner ;
    private JSpinner expSpinner ;
    private JLabel baseLabel ;
    /**
     * While true, the change listeners ignore events, so numbers set by code (in `setRanges` and
     * `setValue`) are not applied to the model again.
     */
    private boolean updating = false ;

    public SpinnerView(Spinner model)
    {
        super(model) ;
        // `init` builds the dashboard part. The loading constructor below only creates the model,
        // loads its attributes and sets the bounds.
        init() ;
    }

    public SpinnerView(Integer id, String base, Integer seq, int x, int y, int w, int h,
                       Attributes2 atts, NVFrame frame)
    {
        super(base, seq) ;
        setModel(new Spinner(this, frame)) ;
        getSpinner().setId(id) ;
        getSpinner().loadAttributes(atts) ;
        setBounds(x, y, w, h) ;
    }

    /**
     * Builds the dashboard part from the spinner's ranges and values.
     */
    @Override
    protected void init()
    {
        super.init() ;
        ShapeView part = new ShapeView(this) ;
        part.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4)) ;
        part.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED)) ;
        // Both models start with no bounds and a step of 1. `setRanges` at the end of `init`
        // replaces them with the spinner's own bounds and steps.
        valueSpinner = new JSpinner(new SpinnerNumberModel(0.0, null, null, 1.0)) ;
        expSpinner = new JSpinner(new SpinnerNumberModel(0.0, null, null, 1.0)) ;
        baseLabel = new JLabel() ;
        part.add(valueSpinner) ;
        part.add(baseLabel) ;
        part.add(expSpinner) ;
        valueSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Without this guard, a programmatic `setModel` or `setValue` would push the
                // shown, possibly clamped, number back into the spinner's value.
                if (updating) return ;
                getSpinner().applyValue(((Number) valueSpinner.getValue()).doubleValue()) ;
            }
        }) ;
        expSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (updating) return ;
                getSpinner().applyExpValue(((Number) expSpinner.getValue()).doubleValue()) ;
            }
        }) ;
        setContent(part) ;
        // Runs after the components exist. Before `init`, `setRanges` only stores the keys.
        setRanges(getSpinner().getValueRange(), getSpinner().getExpRange(), upKey, downKey) ;
    }

    public Spinner getSpinner()
    {
        return (Spinner) getActionModel() ;
    }

    @Override
    public BaseView copyFor(DocItem model)
    {
        SpinnerView copy = new SpinnerView((Spinner) model) ;
        copy.attachTo(this) ;
        return copy ;
    }

    @Override
    public ImageIcon getIcon()
    {
        return getSpinner().getIcon() ;
    }

    @Override
    public int getBodyWidth() { return ICON_WIDTH ; }

    @Override
    public int getBodyHeight() { return ICON_HEIGHT ; }

    @Override
    public Color[] getColors() { return colors ; }

    /**
     * Bounds and steps of both spinners (one step is one unit of the last decimal), their values
     * from the spinner, and the keys. The exponent spinner shows only with a base other than 1.
     */
    public void setRanges(Range2 values, Range2 exponents, Integer up, Integer down)
    {
        upKey = up ;
        downKey = down ;
        // Before `init` there are no components to update, so only the keys are kept.
        if (valueSpinner == null) return ;
        Spinner s = getSpinner() ;
        updating = true ;
        // The shown values are kept inside their bounds, which SpinnerNumberModel requires.
        valueSpinner.setModel(new SpinnerNumberModel(clamp(s.getValue(), values), values.getLo(), values.getHi(),
                Math.pow(10.0, -values.getDecimals()))) ;
        valueSpinner.setEditor(new JSpinner.NumberEditor(valueSpinner, pattern(values.getDecimals()))) ;
        expSpinner.setModel(new SpinnerNumberModel(clamp(s.getExpValue(), exponents), exponents.getLo(), exponents.getHi(),
                Math.pow(10.0, -exponents.getDecimals()))) ;
        expSpinner.setEditor(new JSpinner.NumberEditor(expSpinner, pattern(exponents.getDecimals()))) ;
        updating = false ;
        // A base of 1 means no exponent, so the label and the exponent spinner are hidden. With
        // base 10 the label reads "x 10^".
        boolean powered = s.getExponent() != 1.0 ;
        baseLabel.setText("x " + baseText(s.getExponent()) + "^") ;
        baseLabel.setVisible(powered) ;
        expSpinner.setVisible(powered) ;
        // Showing or hiding the exponent part changes the content's preferred size, so the view is
        // resized to fit it.
        setSize(content.getPreferredSize()) ;
        bindKeys() ;
    }

    private static double clamp(double value, Range2 range)
    {
        // Example: with low 0 and high 10, the value -3 gives 0 and 15 gives 10.
        return Math.min(range.getHi(), Math.max(range.getLo(), value)) ;
    }

    private static String pattern(int decimals)
    {
        // `pattern(0)` gives "0", and `pattern(3)` gives "0.000".
        StringBuffer p = new StringBuffer("0") ;
        if (decimals > 0) p.append('.') ;
        for (int i = 0; i < decimals; i++) p.append('0') ;
        return p.toString() ;
    }

    private static String baseText(double base)
    {
        // `Math.E` gives "e", 10.0 gives "10" and 2.5 gives "2.5". For bases 1, 2, e and 10 the
        // text therefore matches an entry of `BASES`, and the combo box selects it.
        if (base == Math.E) return "e" ;
        return (base == Math.rint(base)) ? Long.toString((long) base) : Double.toString(base) ;
    }

    /**
     * Shows the number without setting the spinner's value again.
     */
    public void setValue(double x)
    {
        if (valueSpinner == null) return ;
        updating = true ;
        valueSpinner.setValue(Double.valueOf(x)) ;
        updating = false ;
    }

    /**
     * Ranges, decimals, exponent base and keys; they change only when the dialog is accepted.
     */
    @Override
    public void showPropertiesDialog()
    {
        getFrame().setMode(Mode.NORMAL) ;
        Spinner s = getSpinner() ;
        JTextField loField = new JTextField(Double.toString(s.getLo()), 8) ;
        JTextField hiField = new JTextField(Double.toString(s.getHi()), 8) ;
        // The shown decimals are kept within 0 to 6, the bounds of this spinner's own model.
        JSpinner decSpinner = new JSpinner(new SpinnerNumberModel(Math.min(6, Math.max(0, s.getDecimals())), 0, 6, 1)) ;
        JComboBox baseBox = new JComboBox(BASES) ;
        // Editable, so a base not in `BASES` can be typed. "e" is read as `Math.E`, and any other
        // text is parsed as a double.
        baseBox.setEditable(true) ;
        baseBox.setSelectedItem(baseText(s.getExponent())) ;
        JTextField eloField = new JTextField(Double.toString(s.getExpLo()), 8) ;
        JTextField ehiField = new JTextField(Double.toString(s.getExpHi()), 8) ;
        JSpinner edecSpinner = new JSpinner(new SpinnerNumberModel(Math.min(6, Math.max(0, s.getExpDecimals())), 0, 6, 1)) ;
        SliderView.KeyField upField = new SliderView.KeyField(s.getUpKey()) ;
        SliderView.KeyField downField = new SliderView.KeyField(s.getDownKey()) ;
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 2)) ;
        panel.add(new JLabel("Low")) ;
        panel.add(loField) ;
        panel.add(new JLabel("High")) ;
        panel.add(hiField) ;
        panel.add(new JLabel("Decimals")) ;
        panel.add(decSpinner) ;
        panel.add(new JLabel("Exponent Base")) ;
        panel.add(baseBox) ;
        panel.add(new JLabel("Exponent Low")) ;
        panel.add(eloField) ;
        panel.add(new JLabel("Exponent High")) ;
        panel.add(ehiField) ;
        panel.add(new JLabel("Exponent Decimals")) ;
        panel.add(edecSpinner) ;
        panel.add(new JLabel("Up Key")) ;
        panel.add(upField) ;
        panel.add(new JLabel("Down Key")) ;
        panel.add(downField) ;
        // The model is changed only when `showDialog` returns true.
        if (new DialogBuilder(s).showDialog(panel, s.getName(), null))
        {
            try
            {
                // Every field is parsed before any setter runs, so a bad number in any field
                // leaves the spinner unchanged and only shows the error.
                String base = ((String) baseBox.getSelectedItem()).trim() ;
                double exponent = base.equals("e") ? Math.E : Double.parseDouble(base) ;
                double lo = Double.parseDouble(loField.getText().trim()) ;
                double hi = Double.parseDouble(hiField.getText().trim()) ;
                double elo = Double.parseDouble(eloField.getText().trim()) ;
                double ehi = Double.parseDouble(ehiField.getText().trim()) ;
                // The exponent and both ranges are set before `recompute`, and the keys before
                // `pushToView`.
                s.setExponent(exponent) ;
                s.getValueRange().setRange(lo, hi,
                        ((Integer) decSpinner.getValue()).intValue()) ;
                s.getExpRange().setRange(elo, ehi,
                        ((Integer) edecSpinner.getValue()).intValue()) ;
                s.recompute() ;
                s.setUpKey(upField.code) ;
                s.setDownKey(downField.code) ;
                s.pushToView() ;
            }
            catch (NumberFormatException ex)
            {
                // Reached when a parse fails. None of the new settings has been applied.
                JOptionPane.showMessageDialog(component, "Number Format Error", "Error",
                        JOptionPane.ERROR_MESSAGE) ;
            }
        }
        // Runs whether the dialog was accepted, cancelled or failed, so editing always ends here.
        setEditing(false) ;
        component.repaint() ;
    }
}
