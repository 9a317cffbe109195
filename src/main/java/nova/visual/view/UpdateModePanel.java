/*
 * Paints an update-mode block as the shared symbolBounds square. The square is filled with the
 * panel background and outlined in black, or in the highlight color with a dashed stroke when the
 * view is highlighted. The caller's color and stroke are saved and restored so later painting is
 * unaffected.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import nova.visual.doc.NodeGroup;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

public class UpdateModePanel
        extends ViewPanel
{
    final UpdateModeView block ;

    public UpdateModePanel(UpdateModeView block)
    {
        super() ;
        this.block = block ;
        setLayout(null) ;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g ;
        Color c = g.getColor() ;
        g.setColor(getBackground()) ;
        g2.fill(UpdateModeView.symbolBounds) ;

        g.setColor(block.isHighlighted() ? BaseView.HIGHLIGHT_COLOR : Color.black) ;
        Stroke s = g2.getStroke() ;
        if (block.isHighlighted())
        {
            g2.setStroke(NodeGroup.dashStroke) ;
        }
        g2.draw(UpdateModeView.symbolBounds) ;
        g2.setStroke(s) ;
        g.setColor(c) ;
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
