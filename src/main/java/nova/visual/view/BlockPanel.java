/*
 * Paints a code block on the canvas and tracks which port the mouse is over. paintComponent draws
 * the body rectangles from its BlockView, with a stub line for each input on the left and each
 * output on the right. When the block model is interactive, it also draws each port's most recent
 * value as text beside its stub. PortHoverListener feeds pointer positions into setHover, which
 * keeps the hovered side and row and turns them into a tooltip taken from portNames. The panel
 * reads the view's port counts, bounds, font and font metrics directly, so these must be set
 * before it paints.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;

import nova.script.util.NSUtil;
import nova.visual.SchematicCanvas;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

import org.mozilla.javascript.ScriptableObject;

public class BlockPanel
        extends ViewPanel
{
    /**
     * Port names, ordered inputs first and then outputs. The array is null until
     * BlockView.setLabels supplies it, and hover handling does nothing while it is null.
     */
    public String[] portNames = null ;
    public boolean inputSide = false ;
    /**
     * Row of the hovered port on the side given by inputSide, or -1 when the pointer is not over a
     * port.
     */
    public int hoverIndex = -1 ;
    public MouseAdapter hoverListener = new PortHoverListener(this) ;
    final BlockView block ;

    public BlockPanel(BlockView block)
    {
        super() ;
        this.block = block ;
        setLayout(null) ;
        addMouseMotionListener(hoverListener) ;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g ;
        // The caller's color is kept and put back before the stubs and text are drawn, so those
        // appear in that color rather than black.
        Color c = g2.getColor() ;
        g.setColor(getBackground()) ;
        g2.fill(block.bodyBounds) ;

        g2.setColor(Color.black) ;
        g2.draw(block.bodyBounds) ;
        g2.draw(block.innerBounds) ;
        g.setColor(c) ;
        Font f = g.getFont() ;
        g.setFont(block.labelFont) ;
        for (int rowNo = 0; rowNo < block.inputCount; ++rowNo)
        {
            int x0 = 0 ;
            // Rows are ROW_HEIGHT apart starting at PORT_Y_OFFSET, so input row 2 sits at y = 5 +
            // 2 * 10 = 25, matching BlockView.getPortLocation.
            int y0 = BlockView.PORT_Y_OFFSET + rowNo * BlockView.ROW_HEIGHT ;
            g.drawLine(x0, y0, BlockView.PORT_X_OFFSET, y0) ;

            // In interactive mode the latest value is drawn left of the input port
            if (block.getBlockModel().isInteractive())
            {
                Object obj = block.getBlockModel().getRecent(rowNo) ;
                if (obj != null &&
                        (obj instanceof String ||
                                obj instanceof Number ||
                                obj instanceof Boolean ||
                                obj instanceof ScriptableObject))
                {
                    // Integers print as whole numbers and other numbers with six decimals, so 2.5
                    // becomes "2.500000". Script objects go through NSUtil.objToString.
                    String s = obj instanceof String ? (String) obj :
                               obj instanceof Boolean ? obj.toString() :
                               obj instanceof Integer ?
                               String.format("%d", obj) :
                               obj instanceof ScriptableObject ?
                               NSUtil.objToString((ScriptableObject) obj) :
                               String.format("%1.6f", ((Number) obj).doubleValue()) ;

                    // Text longer than 38 characters is cut to its first 35 plus "...", so the
                    // shown text is at most 38 characters long.
                    if (s.length() > 38)
                    {
                        s = s.substring(0, Math.min(35, s.length())) + "..." ;
                    }
                    // The clip is saved and restored so the narrowed clip used for this string
                    // does not limit later drawing.
                    Shape sh = g2.getClip() ;
                    int w = block.fontMetrics.stringWidth(s) ;
                    // Input values are right-aligned so the text ends 5 pixels right of the stub's
                    // left end and grows leftwards with its width.
                    g2.setClip(x0 + 5 - w, y0 - 20, w + 5, y0 + 20) ;
                    g2.drawString(s, x0 + 5 - w, y0 - 1) ;
                    g2.setClip(sh) ;
                }
            }
        }

        for (int rowNo = 0; rowNo < block.outputCount; ++rowNo)
        {
            int x0 = BlockView.DEFAULT_WIDTH + BlockView.PORT_X_OFFSET ;
            int y0 = BlockView.PORT_Y_OFFSET + rowNo * BlockView.ROW_HEIGHT ;
            g.drawLine(x0, y0, 2 * x0, y0) ;
            if (block.getBlockModel().isInteractive())
            {
                // Recent values are indexed inputs first, so with 3 inputs, output row 0 reads
                // index 3.
                Object obj = block.getBlockModel().getRecent(rowNo +
                        block.inputCount) ;
                if (obj != null &&
                        (obj instanceof String ||
                                obj instanceof Number ||
                                obj instanceof Boolean ||
                                obj instanceof ScriptableObject))
                {
                    String s = (obj instanceof String ? (String) obj :
                                (obj instanceof Boolean ? obj.toString() :
                                 (obj instanceof Integer ?
                                  String.format("%d", obj) :
                                  (obj instanceof ScriptableObject ?
                                   NSUtil.objToString((ScriptableObject) obj) :
                                   String.format("%1.6f", ((Number) obj).doubleValue()))))) ;
                    if (s.length() > 38)
                    {
                        s = s.substring(0, Math.min(35, s.length())) + "..." ;
                    }
                    Shape sh = g2.getClip() ;
                    g2.setClip(x0, y0 - 20,
                            block.fontMetrics.stringWidth(s) + 5,
                            y0 + 20) ;
                    g2.drawString(s, x0 + 5, y0 - 1) ;
                    g2.setClip(sh) ;
                }
            }
        }
        // Restores the font that was replaced by the label font.
        g.setFont(f) ;
    }


    public BaseView getBlock()
    {
        return block ;
    }

    /**
     * Returns early when neither side nor row changes, so the tooltip text is only reset when the
     * hover target moves. Output rows map to portNames after the inputs: with 2 inputs, output row
     * 1 uses entry 3. An index past the end falls back to the last name. portNames must be
     * non-null whenever n is not -1.
     */
    public void setHover(boolean inputSide, int n)
    {
        if ( (this.inputSide == inputSide) && (hoverIndex == n) )
        {
            return ;
        }
        this.inputSide = inputSide ;
        hoverIndex = n ;
        if (n == -1)
        {
            setToolTipText("") ;
        }
        else
        {
            int index = inputSide ? n : n + block.inputCount ;
            setToolTipText(portNames[Math.min(portNames.length - 1, index)]) ;
        }
    }

    /**
     * Asks the schematic canvas to rename this block's model to s; the point e is not used.
     */
    public void placeNamed(String s, Point e)
    {
        ((SchematicCanvas) block.getViewCanvas()).
                renameCodeChip(block.getBlockModel(), s) ;
    }

    @Override
    public CanvasItem getItem()
    {
        return getBlock() ;
    }

    @Override
    public int hoveredInput()
    {
        // Reports the hovered row only on the input side and only when it is above 0. Output
        // hovers, no hover and row 0 all give 0.
        return inputSide && hoverIndex > 0 ? hoverIndex : 0 ;
    }
}
