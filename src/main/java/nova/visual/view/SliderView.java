/*
 * Turns a SliderWidget's value range into whole-number JSlider positions and converts them back.
 * configureRange takes lo and decimals, sets scale to 10^decimals and makes the slider span 0 to
 * the scaled width of the range. A position p stands for lo + p/scale, and moving the slider
 * passes that value to the widget. Code that moves the slider raises the updating flag, so the
 * change listener does not write the value straight back into the widget. The properties dialog
 * edits bounds, decimals and step keys and hands them to the widget in a single setRange call.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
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
import nova.visual.doc.SliderWidget;
import nova.visual.util.DialogBuilder;

/**
 * View of a slider: an icon on the model canvas and, on the dashboard, a slider between the low
 * and high bounds with the current value beside it. Moving the slider sets the slider's value
 * (and re-runs the model in interactive mode); the up and down keys step it.
 */
public class SliderView
        extends IconBlockView
{
    static final int ICON_WIDTH = 32 ;
    static final int ICON_HEIGHT = 30 ;
    static final Color[] colors = {Color.black, Color.white} ;

    private JSlider slider ;
    private JLabel valueLabel ;
    /** 10^decimals: one slider step is one unit of the last decimal. */
    private double scale = 1.0 ;
    private double lo = 0.0 ;
    private int decimals = 0 ;
    /**
     * Set while code moves the slider, so stateChanged ignores those moves.
     */
    private boolean updating = false ;

    public SliderView(SliderWidget model)
    {
        super(model) ;
        // Builds the dashboard part for a widget that already exists.
        init() ;
    }

    public SliderView(Integer id, String base, Integer seq, int x, int y, int w, int h,
                      Attributes2 atts, NVFrame frame)
    {
        super(base, seq) ;
        setModel(new SliderWidget(this, frame)) ;
        // The id is set before the saved attributes are loaded into the widget.
        getSlider().setId(id) ;
        getSlider().loadAttributes(atts) ;
        setBounds(x, y, w, h) ;
    }

    /**
     * Builds the dashboard part from the slider's bounds and value.
     */
    @Override
    protected void init()
    {
        super.init() ;
        ShapeView part = new ShapeView(this) ;
        part.setLayout(new BorderLayout(4, 0)) ;
        part.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED)) ;
        slider = new JSlider() ;
        valueLabel = new JLabel() ;
        part.add(slider, BorderLayout.CENTER) ;
        part.add(valueLabel, BorderLayout.EAST) ;
        part.setPreferredSize(new Dimension(150, 40)) ;
        slider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (updating) return ;
                // E.g. lo 1.5 and decimals 2 give scale 100, so position 37 becomes 1.5 + 0.37 =
                // 1.87.
                double v = lo + slider.getValue() / scale ;
                showValue(v) ;
                getSlider().updateValue(v) ;
            }
        }) ;
        setContent(part) ;
        // This runs after the listener is added, and configureRange raises updating, so the first
        // layout does not push a value back to the widget.
        configureRange(getSlider().getLowBound(), getSlider().getHighBound(), getSlider().getDecimals()) ;
        refreshComment() ;
        bindKeys() ;
    }

    public SliderWidget getSlider()
    {
        return (SliderWidget) getActionModel() ;
    }

    @Override
    public BaseView copyFor(DocItem model)
    {
        SliderView copy = new SliderView((SliderWidget) model) ;
        copy.attachTo(this) ;
        return copy ;
    }

    @Override
    public ImageIcon getIcon()
    {
        return getSlider().getIcon() ;
    }

    @Override
    public int getBodyWidth() { return ICON_WIDTH ; }

    @Override
    public int getBodyHeight() { return ICON_HEIGHT ; }

    @Override
    public Color[] getColors() { return colors ; }

    /**
     * The slider runs over whole steps of the last decimal from lo to hi, and keeps the
     * slider's current value.
     */
    public void configureRange(double lo, double hi, int decimals)
    {
        this.lo = lo ;
        this.decimals = decimals ;
        scale = Math.pow(10.0, decimals) ;
        // Before init has made the slider, only lo, decimals and scale are stored.
        if (slider == null) return ;
        updating = true ;
        slider.setMinimum(0) ;
        // E.g. lo 0, hi 5 and decimals 1 give 50 steps; the cast is capped at Integer.MAX_VALUE.
        slider.setMaximum((int) Math.min(Integer.MAX_VALUE, Math.round((hi - lo) * scale))) ;
        updating = false ;
        // The range has changed, so the position is worked out again from the widget's current
        // value.
        setSliderValue(getSlider().getCurrent()) ;
    }

    /**
     * Moves the slider to the value without setting the slider's value again.
     */
    public void setSliderValue(double value)
    {
        if (slider == null) return ;
        updating = true ;
        // E.g. value 2.34 with lo 0 and decimals 1 gives 23.4, which rounds to position 23; the
        // label still shows the value passed in.
        slider.setValue((int) Math.round((value - lo) * scale)) ;
        updating = false ;
        showValue(value) ;
    }

    private void showValue(double value)
    {
        // The pattern is built from decimals, e.g. decimals 2 gives %.2f, so 1.875 shows as 1.88.
        valueLabel.setText(String.format("%." + decimals + "f", value)) ;
    }

    public void refreshComment()
    {
        // content is null until setContent has run in init.
        if (content == null) return ;
        content.setToolTipText(getSlider().getComment()) ;
        slider.setToolTipText(getSlider().getComment()) ;
    }

    /**
     * Bounds, decimals and keys of the slider; they change only when the dialog is accepted.
     */
    @Override
    public void showPropertiesDialog()
    {
        getFrame().setMode(Mode.NORMAL) ;
        SliderWidget s = getSlider() ;
        JTextField loField = new JTextField(Double.toString(s.getLowBound()), 8) ;
        JTextField hiField = new JTextField(Double.toString(s.getHighBound()), 8) ;
        // The spinner opens on the stored decimals clamped to 0–6, e.g. 9 opens as 6.
        JSpinner decSpinner = new JSpinner(new SpinnerNumberModel(Math.min(6, Math.max(0, s.getDecimals())), 0, 6, 1)) ;
        KeyField upField = new KeyField(s.getUpKey()) ;
        KeyField downField = new KeyField(s.getDownKey()) ;
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 2)) ;
        panel.add(new JLabel("Low")) ;
        panel.add(loField) ;
        panel.add(new JLabel("High")) ;
        panel.add(hiField) ;
        panel.add(new JLabel("Decimals")) ;
        panel.add(decSpinner) ;
        panel.add(new JLabel("Up Key")) ;
        panel.add(upField) ;
        panel.add(new JLabel("Down Key")) ;
        panel.add(downField) ;
        if (new DialogBuilder(s).showDialog(panel, s.getName(), null))
        {
            try
            {
                // lo and hi are parsed with Double.parseDouble, so they need a point as the
                // decimal mark. setRange takes the down key before the up key. If parsing fails,
                // setRange is never called.
                s.setRange(Double.parseDouble(loField.getText().trim()),
                        Double.parseDouble(hiField.getText().trim()),
                        ((Integer) decSpinner.getValue()).intValue(),
                        downField.code, upField.code) ;
            }
            catch (NumberFormatException ex)
            {
                JOptionPane.showMessageDialog(component, "Number Format Error", "Error",
                        JOptionPane.ERROR_MESSAGE) ;
            }
        }
        // Editing ends and the view repaints whether the dialog was accepted, cancelled or failed.
        setEditing(false) ;
        component.repaint() ;
    }

    /**
     * Shows a key and takes the next key pressed in it; Delete or Backspace clears it.
     */
    static class KeyField
            extends JTextField
    {
        /**
         * Null means no key is bound.
         */
        Integer code ;

        KeyField(Integer code)
        {
            super(6) ;
            // Not editable, so a key press never types text; key events still reach the listener
            // below.
            setEditable(false) ;
            setKey(code) ;
            addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    int k = e.getKeyCode() ;
                    setKey((k == KeyEvent.VK_DELETE || k == KeyEvent.VK_BACK_SPACE) ? null : Integer.valueOf(k)) ;
                    // Consumed so the key is not handled again by the field or the dialog.
                    e.consume() ;
                }
            }) ;
        }

        void setKey(Integer code)
        {
            this.code = code ;
            // Shows the platform's name for the key code, and empty text when no key is set.
            setText((code == null) ? "" : KeyEvent.getKeyText(code.intValue())) ;
        }
    }
}
