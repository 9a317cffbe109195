package nova.visual.view;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;

import nova.visual.doc.NodeGroup;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

/**
 * Paints a pin: its arrow-shaped box with the pin number, and the pin's current value just above
 * the box.
 */
public class PinPanel
        extends ViewPanel
{
    final PinBlockView block ;

    public PinPanel(PinBlockView block)
    {
        super() ;
        this.block = block ;
        setOpaque(false) ;
        setLayout(null) ;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g) ;
        Graphics2D g2d = (Graphics2D) g ;
        Color oldColor = g.getColor() ;
        Polygon shape = block.getPolygon() ;
        // Index 0 (black) when selected, 1 (white) otherwise; the text takes the other one.
        g.setColor(block.getColors()[block.selected ? 0 : 1]) ;
        g.fillPolygon(shape) ;
        g.setColor(block.isHighlighted() ? BaseView.HIGHLIGHT_COLOR : Color.black) ;
        Stroke oldStroke = g2d.getStroke() ;
        if (block.isHighlighted())
        {
            g2d.setStroke(NodeGroup.dashStroke) ;
        }
        g.drawPolygon(shape) ;
        g2d.setStroke(oldStroke) ;

        g.setColor(block.getColors()[block.selected ? 1 : 0]) ;
        g.setFont(PinBlockView.LABEL_FONT) ;
        FontMetrics fm = g.getFontMetrics() ;
        String pin = Integer.toString(block.getPinIndex()) ;
        g.drawString(pin, (PinBlockView.BLOCK_WIDTH - fm.stringWidth(pin)) / 2,
                (PinBlockView.BLOCK_HEIGHT + fm.getAscent()) / 2 - 1) ;

        // An output pin in interactive mode shows its term's latest value, read as the canvas
        // repaints (as a term's view reads its term).
        Object value = block instanceof OutputPinView && block.getPinModel().isEnabled()
                ? block.getPinModel().getMostRecentValue() : block.value ;
        if (value != null)
        {
            // The clip is widened above the box so the value shows over the canvas.
            Shape oldClip = g2d.getClip() ;
            g2d.setClip(0, -20, getWidth() * 10, getHeight() * 3) ;
            g.setColor(Color.black) ;
            g.setFont(PinBlockView.SMALL_FONT) ;
            String text ;
            if (value instanceof Integer)
            {
                text = String.format("%d", value) ;
            }
            else if (value instanceof Double)
            {
                text = String.format("%1.3f", value) ;
            }
            else
            {
                text = value.toString() ;
            }
            g2d.drawString(text, 0, -2) ;
            g2d.setClip(oldClip) ;
        }
        g.setColor(oldColor) ;
    }

    public BaseView getBlock()
    {
        return block ;
    }

    @Override
    public CanvasItem getItem()
    {
        return getBlock() ;
    }
}
