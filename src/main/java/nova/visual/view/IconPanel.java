/*
 * Paints an icon block: the panel's normal painting first, then the view's icon image drawn at
 * offset (8, 7). getItem returns the owning view.
 */
package nova.visual.view;

import java.awt.Graphics;

import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

public class IconPanel
        extends ViewPanel
{
    final IconBlockView block ;

    public IconPanel(IconBlockView block)
    {
        super() ;
        this.block = block ;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g) ;
        g.drawImage(block.getIcon().getImage(), 8, 7, null) ;
    }


    @Override
    public void setToolTipText(String text)
    {
        super.setToolTipText(text) ;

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
