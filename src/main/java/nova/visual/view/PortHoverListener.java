/*
 * Turns pointer moves over a block panel into hover updates: the left half counts as the input
 * side and the right half as outputs. A pointer inside the body clears the hover. Over a stub
 * strip, the row whose 10 pixel band contains y is chosen, and no match gives -1.
 */
package nova.visual.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PortHoverListener
        extends MouseAdapter
{
    final BlockPanel panel ;

    PortHoverListener(BlockPanel panel)
    {
        super() ;
        this.panel = panel ;
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        if (panel.portNames == null)
        {
            return ;
        }
        int x = e.getX() ;
        int y = e.getY() ;
        boolean inputSide = x < panel.getWidth() / 2 ;
        int port = -1 ;
        // Pointer is inside the body, not over a port stub
        if ( (inputSide && x > BlockView.PORT_X_OFFSET) ||
             ( (!inputSide) && x < panel.getWidth() - BlockView.PORT_X_OFFSET) )
        {
            panel.setHover(inputSide, -1) ;
            return ;
        }
        int n = inputSide ? panel.block.inputCount : panel.block.outputCount ;
        for (int rowNo = 0; rowNo < n; ++rowNo)
        {
            // Bands are open at both ends: row 0 matches y 1 to 9 and row 1 matches y 11 to 19, so
            // y = 10 hits no row.
            int yLo = BlockView.PORT_Y_OFFSET + rowNo * BlockView.ROW_HEIGHT - 5 ;
            int yHi = yLo + 10 ;
            if (y > yLo && y < yHi)
            {
                port = rowNo ;
                break ;
            }
        }
        panel.setHover(inputSide, port) ;
    }
}
