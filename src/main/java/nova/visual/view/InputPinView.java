package nova.visual.view;

import java.awt.Polygon;

import nova.visual.Attributes2;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.InputPin;
import nova.visual.view.util.SliderInput;

/**
 * View of an input pin. While the pin is interactive and the model runs, the helper slider opens
 * beside the pin and sets the pin's value.
 */
public class InputPinView
        extends PinBlockView
{
    /**
     * Made by init, which the base constructor runs; it therefore has no initializer here.
     */
    SliderInput helper ;

    public InputPinView(InputPin pin)
    {
        super(pin) ;
    }

    public InputPinView(Integer id, String base, Integer seq, int x, int y,
                        Attributes2 atts, NVFrame frame)
    {
        super(base, seq, x, y) ;
        setModel(new InputPin(this, id, frame)) ;
        getPin().loadAttributes(atts) ;
        setBounds(x, y, BLOCK_WIDTH, BLOCK_HEIGHT) ;
    }

    @Override
    protected void init()
    {
        super.init() ;
        helper = new SliderInput(this, BACKGROUND_COLOR, BLOCK_WIDTH, BLOCK_HEIGHT) ;
    }

    public InputPin getPin()
    {
        return (InputPin) getPinModel() ;
    }

    @Override
    public BaseView copyFor(DocItem model)
    {
        InputPinView copy = new InputPinView((InputPin) model) ;
        copy.attachTo(this) ;
        return copy ;
    }

    @Override
    protected Polygon getPolygon()
    {
        return RIGHT_POLYGON ;
    }

    @Override
    protected int getPinIndex()
    {
        return getPinModel().getPinNo() ;
    }

    /**
     * Shows the helper slider. The pin calls this and deactivate while it is still being built,
     * before the view is set up, when there is no helper yet.
     */
    public void activate()
    {
        if (helper != null)
        {
            helper.reveal() ;
        }
    }

    public void deactivate()
    {
        if (helper != null)
        {
            helper.conceal() ;
        }
    }

    /**
     * The run's value of the pin recentres the open helper on it; only a Double is taken.
     */
    public void setPendingValue(Object value)
    {
        if (helper != null && helper.isShown() && value instanceof Double)
        {
            helper.setValue(value) ;
        }
    }

    public void refresh()
    {
        if (component != null)
        {
            component.repaint() ;
        }
    }

    /**
     * After the properties dialog: the helper formats with the pin's new precision.
     */
    public void applyChanges()
    {
        helper.refreshFormat() ;
        helper.applyValue() ;
        refresh() ;
    }
}
