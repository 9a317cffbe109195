/*
 * Base for pin views, drawn as a fixed 19 by 17 shape from a subclass's polygon. It holds the
 * pin's latest value, and setValue repaints the containing panel. showPropertiesDialog edits the
 * pin number and property flag for every pin. For input pins it also edits interactive mode,
 * display precision, and a batch range whose editor is enabled only while batching is on. Accepted
 * changes are written to the model in a fixed order, and editing mode ends and the view is relaid
 * out whether or not the dialog was accepted.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nova.visual.Mode;
import nova.visual.doc.DocItem;
import nova.visual.doc.InputPin;
import nova.visual.doc.PinBase;
import nova.visual.util.DialogBuilder;
import nova.visual.util.ValueDisplay;
import nova.visual.view.util.RangePanel;

public abstract class PinBlockView
        extends BaseView
        implements ValueDisplay
{
    static final Font LABEL_FONT = new Font("Arial", Font.BOLD, 10) ;
    static final Font SMALL_FONT = baseFont.deriveFont(10.0F) ;
    static final Color BACKGROUND_COLOR = Color.white ;
    static final Color SHADOW_COLOR = new Color(255, 0, 0, 127) ;
    static final int PORT_RADIUS = 3 ;
    static final int SPACING = 10 ;
    static final Color[] PIN_COLORS = {Color.black, Color.white} ;
    static final Color[] PIN_STATE_COLORS = {Color.white, Color.black, Color.red} ;
    static final Color ERROR_COLOR = Color.red ;
    static final Color WARNING_COLOR = Color.orange ;
    static final int BLOCK_WIDTH = 19 ;
    static final int BLOCK_HEIGHT = 17 ;
    /**
     * Arrow shape pointing right: a flat left edge with its point at (18, 8), the vertical middle
     * of the 17 pixel height.
     */
    static final Polygon RIGHT_POLYGON = new Polygon(new int[]{0, 14, 18, 14, 0},
            new int[]{0, 0, 8, 16, 16}, 5) ;
    /**
     * Mirror of RIGHT_POLYGON, with its point at (0, 8) on the left.
     */
    static final Polygon LEFT_POLYGON = new Polygon(new int[]{0, 5, 18, 18, 5},
            new int[]{8, 0, 0, 16, 16}, 5) ;

    /**
     * Latest value shown by the pin, or null when there is none; set through setValue.
     */
    protected Object value = null ;

    protected abstract Polygon getPolygon() ;


    protected abstract int getPinIndex() ;

    public PinBlockView(PinBase pin)
    {
        super(pin) ;
        init() ;
    }


    public PinBlockView(String title, Integer id)
    {
        super(title, id.intValue()) ;
    }

    public PinBlockView(String title, Integer id,
                        int x, int y)
    {
        super(title, id.intValue()) ;
    }


    @Override
    protected void init()
    {
        super.init() ;
    }


    @Override
    public int getBodyHeight()
    {
        return BLOCK_HEIGHT ;
    }


    @Override
    public int getBodyWidth()
    {
        return BLOCK_WIDTH ;
    }


    @Override
    public Color[] getColors()
    {
        return PIN_COLORS ;
    }


    @Override
    public void showPropertiesDialog()
    {
        getFrame().setMode(Mode.NORMAL) ;

        int pinNo = getPinModel().getPinNo() ;
        int baseLo = getPinModel().getLowerBound() ;
        int baseHi = getPinModel().getUpperBound() ;
        boolean isProperty = getPinModel().isProperty() ;

        // The pin number spinner runs from the lower bound to lower + upper - 1 in steps of 1, so
        // bounds 1 and 3 allow 1 to 3. SpinnerNumberModel throws IllegalArgumentException if the
        // current pin number falls outside that range.
        SpinnerNumberModel sm = new SpinnerNumberModel(pinNo, baseLo,
                baseLo + baseHi - 1, 1) ;
        JSpinner spinner = new JSpinner(sm) ;

        JCheckBox propButton = new JCheckBox("Property") ;
        propButton.setSelected(isProperty) ;

        // This and the controls below stay null unless the view is an InputPinView, and they are
        // filled and read only under that same test.
        JCheckBox interactiveButton = null ;

        JPanel extraPanel = new JPanel() ;
        extraPanel.add(spinner) ;
        extraPanel.add(new JLabel("Pin Number")) ;
        extraPanel.add(Box.createHorizontalStrut(20)) ;
        extraPanel.add(propButton) ;
        JSpinner precisionSpinner = null ;
        RangePanel editPanel = null ;
        JCheckBox batchButton = null ;
        JPanel inputPanel = null ;

        if (this instanceof InputPinView)
        {
            interactiveButton = new JCheckBox("Interactive") ;
            interactiveButton.setSelected(((InputPin) getPinModel()).isInteractive()) ;
            extraPanel.add(Box.createHorizontalStrut(10)) ;
            extraPanel.add(interactiveButton) ;
            extraPanel.add(Box.createHorizontalStrut(20)) ;

            // Precision is limited to 0..3 and starts from the pin's precision.
            sm = new SpinnerNumberModel(0, 0, 3, 1) ;
            precisionSpinner = new JSpinner(sm) ;
            precisionSpinner.setValue(((InputPinView)
                    this).getPin().getPrecision()) ;
            extraPanel.add(precisionSpinner) ;
            extraPanel.add(new JLabel("Precision")) ;


            JPanel panel = new JPanel() ;
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)) ;

            editPanel = new RangePanel(((InputPin) getPinModel()).getBot(),
                    ((InputPin) getPinModel()).getTop(),
                    ((InputPin) getPinModel()).getDelta()) ;
            // The range editor is enabled only while batching is on. BatchCheckListener follows the
            // checkbox.
            editPanel.setEnabled(((InputPin) getPinModel()).isBatched()) ;

            JPanel batchPanel = new JPanel() ;
            // Fixes the batch row's height at 50 pixels while keeping its preferred width.
            batchPanel.setPreferredSize(
                    new Dimension(batchPanel.getPreferredSize().width, 50)) ;
            batchButton = new JCheckBox() ;
            batchButton.setSelected(((InputPin) getPinModel()).isBatched()) ;
            batchButton.addActionListener(new BatchCheckListener(this, editPanel,
                    batchButton, null)) ;
            batchPanel.add(new JLabel("Batch Process")) ;
            batchPanel.add(batchButton) ;
            panel.add(batchPanel) ;
            panel.add(Box.createVerticalStrut(2)) ;
            panel.add(editPanel) ;

            inputPanel = new JPanel() ;
            // An etched frame with inner padding groups the batch controls; this panel is passed
            // to the dialog as its extra input section.
            inputPanel.setBorder(BorderFactory.
                    createCompoundBorder(BorderFactory.createEtchedBorder(),
                            BorderFactory.createEmptyBorder(10, 5, 25, 10))) ;
            inputPanel.setLayout(new BorderLayout()) ;
            inputPanel.add(panel, BorderLayout.NORTH) ;
        }

        DialogBuilder db = new DialogBuilder(getPinModel()) ;
        // Model updates run only when showDialog returns true; the spinner and checkbox values are
        // then written back.
        if (db.showDialog(extraPanel, getPinModel().getName() + " =", null,
                inputPanel))
        {
            getPinModel().setBound(((Integer) spinner.getValue()).intValue()) ;
            getPinModel().setProperty(propButton.isSelected()) ;
            // For input pins, the precision is set before the shown value is cleared and the
            // helper and view reapply their state. The batch, range and interactive settings are
            // written last.
            if (this instanceof InputPinView)
            {
                ((InputPinView) this).getPin().
                        setPrecision((Integer) precisionSpinner.getValue()) ;
                setValue((Object) null) ;
                ((InputPinView) this).helper.applyValue() ;
                ((InputPinView) this).applyChanges() ;
                ((InputPin) getPinModel()).setBatched(batchButton.isSelected()) ;
                ((InputPin) getPinModel()).setBot(editPanel.getBot()) ;
                ((InputPin) getPinModel()).setTop(editPanel.getTop()) ;
                ((InputPin) getPinModel()).setDelta(editPanel.getDelta()) ;
                ((InputPin) getPinModel()).setInteractive(interactiveButton.isSelected()) ;
            }

            canvas.repaint() ;
        }
        // Runs whether or not the dialog was accepted, so editing mode always ends and the view is
        // always relaid out.
        setEditing(false) ;
        relayout() ;
    }

    public PinBase getPinModel()
    {
        return (PinBase) super.getModel() ;
    }


    public PinPanel createPanel()
    {
        return new PinPanel(this) ;
    }

    @Override
    public PathIterator getOutline()
    {
        return new Rectangle2D.Float(getX(), getY(),
                BLOCK_WIDTH, BLOCK_HEIGHT).
                getPathIterator(null) ;
    }

    /**
     * The value is stored even when no component exists yet. The repaint goes to the parent
     * container, so nothing is redrawn until the component has one.
     */
    public void setValue(Object value)
    {
        this.value = value ;
        if (component == null)
        {
            return ;
        }
        Component cont = component.getParent() ;
        if (cont != null)
        {
            cont.repaint() ;
        }
    }


    @Override
    public DocItem getModel()
    {
        return getPinModel() ;
    }



}
