/*
 * Pairs an OutputPin document item with the block view that draws it. A view either wraps a pin it
 * is given, which is how copyFor builds its copy, or makes a new pin from saved attributes and
 * places itself at the saved point. PinPanel then paints the left-pointing box labelled with the
 * pin's number.
 */
package nova.visual.view;

import java.awt.Polygon;

import nova.visual.Attributes2;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.OutputPin;

/**
 * View of an output pin: the pin box and, while the model runs, the value leaving the model.
 */
public class OutputPinView
        extends PinBlockView
{
    public OutputPinView(OutputPin pin)
    {
        super(pin) ;
    }

    public OutputPinView(Integer id, String base, Integer seq, int x, int y,
                         Attributes2 atts, NVFrame frame)
    {
        super(base, seq, x, y) ;
        // setModel must run before getPin, because getPin casts whatever model is set here.
        setModel(new OutputPin(this, id, frame)) ;
        getPin().loadAttributes(atts) ;
        // The size is always the fixed block size; only the position comes from the saved data.
        setBounds(x, y, BLOCK_WIDTH, BLOCK_HEIGHT) ;
    }

    public OutputPin getPin()
    {
        return (OutputPin) getPinModel() ;
    }

    @Override
    public BaseView copyFor(DocItem model)
    {
        OutputPinView copy = new OutputPinView((OutputPin) model) ;
        copy.attachTo(this) ;
        return copy ;
    }

    @Override
    protected Polygon getPolygon()
    {
        return LEFT_POLYGON ;
    }

    @Override
    protected int getPinIndex()
    {
        return getPinModel().getPinNo() ;
    }

    public void refresh()
    {
        // refresh does nothing while the view has no component yet.
        if (component != null)
        {
            component.repaint() ;
        }
    }
}
