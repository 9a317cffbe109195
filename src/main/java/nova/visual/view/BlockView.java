/*
 * Lays out and drives the on-canvas view of a code block: a fixed-width body whose height grows
 * with the larger of its input and output counts, with ports down the left and right edges.
 * updateLayout reads those counts from the CodeChipBlock model and rebuilds the size plus the body
 * and inner rectangles that BlockPanel paints. getPortLocation uses the same row spacing, so drawn
 * stubs and wire endpoints line up. A popup menu, handled by MenuActionListener, opens the code
 * name dialog or the properties dialog. Single left clicks are forwarded to the canvas.
 */
package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import nova.visual.Attributes2;
import nova.visual.Mode;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.doc.CodeChipBlock;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocItem;
import nova.visual.nav.dnd.ArrayTransferHandler;
import nova.visual.util.ArrayPreview;
import nova.visual.util.MouseUtil;
import nova.visual.util.NameDialog;

public class BlockView
        extends BaseView
{
    /**
     * Fill colors returned by getColors; the second entry is a light red.
     */
    static final Color[] FILL_COLORS = {Color.black, new Color(255, 150, 150)} ;
    static final Color[] STATE_COLORS = {Color.white, Color.black, Color.red} ;
    static final String[] MENU_LABELS = {"Program Code ...", "Inputs/Outputs ..."} ;
    static final Stroke OUTLINE_STROKE = new BasicStroke(2.0F) ;
    /**
     * Width of the port stub strip on each side of the body; both bodyBounds and the panel's stub
     * lines depend on it.
     */
    static final int PORT_X_OFFSET = 10 ;
    static final int DEFAULT_WIDTH = 30 ;
    static final int DEFAULT_HEIGHT = 30 ;
    /**
     * Vertical spacing between port rows; port row r sits at PORT_Y_OFFSET + r * ROW_HEIGHT.
     */
    static final int ROW_HEIGHT = 10 ;
    static final int PORT_Y_OFFSET = 5 ;

    /**
     * Default body and inner rectangles for a 30 by 30 block. updateLayout replaces both once the
     * port counts are known.
     */
    Rectangle2D bodyBounds = new Rectangle2D.Float(PORT_X_OFFSET, 0,
            DEFAULT_WIDTH - 1, DEFAULT_HEIGHT - 1) ;
    Rectangle2D innerBounds = new Rectangle2D.Float(PORT_X_OFFSET + 2, 2,
            DEFAULT_WIDTH - 5, DEFAULT_HEIGHT - 5) ;
    private Color[] colors = STATE_COLORS ;
    private Color[] selectedColors = FILL_COLORS ;
    int inputCount = 0 ;
    int outputCount = 0 ;
    /**
     * Body height in pixels, which updateLayout keeps at no less than DEFAULT_HEIGHT.
     */
    private int minHeight = DEFAULT_HEIGHT ;
    private boolean highlighted = false ;
    Font labelFont = GraphNodeView.smallFont.deriveFont(9.0F) ;
    private JPopupMenu popupMenu ;
    /**
     * Metrics for labelFont, used by BlockPanel to measure value text. The field is null until
     * init has run.
     */
    FontMetrics fontMetrics ;
    ActionListener menuListener = new MenuActionListener(this) ;

    public BlockView(CodeChipBlock model)
    {
        this(model, false) ;
    }


    public BlockView(CodeChipBlock model, boolean hilite)
    {
        super(model) ;
        highlighted = hilite ;
        init() ;
    }


    /**
     * Rebuilds a block from saved attributes. The model is built with the "codeModel" attribute,
     * then given the node id as its sequence number, the label as its base name and the remaining
     * attributes, and only then are the bounds set.
     */
    public BlockView(Integer id, String label, Integer nodeId,
            int x, int y, int width, int height,
            Attributes2 atts, NVFrame frame)
    {
        super(label, nodeId.intValue()) ;
        setModel(new CodeChipBlock(this, id,
                (CodeModel) atts.get("codeModel"), frame)) ;
        getBlockModel().setSeqNumber(nodeId.intValue()) ;
        getBlockModel().setBaseName(label) ;
        getBlockModel().loadAttributes(atts) ;
        setBounds(x, y, width, height) ;
        initialize() ;

    }


    @Override
    protected void init()
    {
        super.init() ;
        // Each menu item's action command is its own label, which MenuActionListener compares
        // against MENU_LABELS to pick the action.
        popupMenu = new JPopupMenu() ;
        fontMetrics = component.getFontMetrics(labelFont) ;
        for (String label : MENU_LABELS)
        {
            JMenuItem menuItem = new JMenuItem(label) ;
            menuItem.setActionCommand(label) ;
            menuItem.addActionListener(menuListener) ;
            popupMenu.add(menuItem) ;
        }
    }

    @Override
    public int getBodyHeight()
    {
        return minHeight ;
    }

    @Override
    public int getBodyWidth()
    {
        // Body width is fixed at 50, whatever the port count.
        return 50 ;
    }

    @Override
    public Color[] getColors()
    {
        return selectedColors ;
    }

    public BlockView copyFor(DocItem block)
    {
        // The copy keeps this view's highlight flag and is attached to this view, and that
        // attachment also runs updateLayout for the new model's port counts.
        BlockView l = new BlockView((CodeChipBlock) block, highlighted) ;
        l.attachTo(this) ;
        return l ;
    }

    @Override
    public void attachTo(BaseView source)
    {
        super.attachTo(source) ;
        updateLayout() ;
    }

    /**
     * Port counts must be read first, since the height and both rectangles derive from them.
     * Height is 10 + (max ports - 1) * ROW_HEIGHT with a floor of 30: 5 ports give 50, while 2
     * ports give 20 and so 30, and no ports give 0 and so 30. The body is inset PORT_X_OFFSET from
     * each side of the view to leave room for stubs, and the inner rectangle sits 2 pixels inside
     * it.
     */
    public void updateLayout()
    {
        inputCount = getBlockModel().getInputCount() ;
        outputCount = getBlockModel().getOutputCount() ;
        minHeight = Math.max(DEFAULT_HEIGHT, 10 +
                (Math.max(inputCount, outputCount) - 1) * ROW_HEIGHT) ;
        component.setSize(new Dimension(getBodyWidth(), getBodyHeight())) ;
        bodyBounds = new Rectangle2D.Float(PORT_X_OFFSET, 0,
                getViewWidth() - 2 * PORT_X_OFFSET, getViewHeight() - 1) ;
        innerBounds = new Rectangle2D.Float(PORT_X_OFFSET + 2, 2,
                getViewWidth() - 2 * PORT_X_OFFSET - 4, getViewHeight() - 5) ;
        relayout() ;

        component.setTransferHandler(new ArrayTransferHandler()) ;
    }


    public CodeChipBlock getBlockModel()
    {
        return (CodeChipBlock) super.getModel() ;
    }


    @Override
    public void setHighlighted(boolean hilite)
    {
        highlighted = hilite ;
    }


    @Override
    public boolean isHighlighted()
    {
        return highlighted ;
    }


    @Override
    protected Color[] getTextColors()
    {
        return colors ;
    }

    @Override
    public Point getPortLocation(int portNo)
    {
        // Port numbers run through the inputs first and then the outputs. With 2 inputs, port 1 is
        // input row 1 at y + 15 on the left edge, and port 3 is output row 1 at x + 30. Any higher
        // number maps to the body's center.
        if (portNo < inputCount)
        {
            return new Point(getX(), getY() + PORT_Y_OFFSET +
                    portNo * ROW_HEIGHT) ;
        }
        if (portNo < inputCount + outputCount)
        {
            return new Point(getX() + DEFAULT_WIDTH, getY() +
                    PORT_Y_OFFSET + (portNo - inputCount) * ROW_HEIGHT) ;
        }

        return new Point((getX() + (int) bodyBounds.getCenterX()),
                (getY() + (int) bodyBounds.getCenterY())) ;
    }

    @Override
    public PathIterator getOutline()
    {
        return new Rectangle2D.Float(getX(), getY(), DEFAULT_WIDTH,
                DEFAULT_WIDTH).getPathIterator(null) ;
    }

    public BlockPanel createPanel()
    {
        return new BlockPanel(this) ;
    }

    @Override
    public DocItem getModel()
    {
        return getBlockModel() ;
    }

    @Override
    protected void handleMouse(MouseEvent e)
    {
        // A popup trigger clears the canvas selection and opens the block menu, then falls through
        // to the click checks below.
        if (MouseUtil.isPopupTrigger(e))
        {
            getViewCanvas().clearSelection() ;
            showPopup(e) ;
        }

        // Double left clicks and every non-left click stop here; only single left clicks reach
        // forwardMouse.
        if (MouseUtil.isLeftClick(e) && e.getClickCount() == 2)
        {
            return ;
        }

        if ( ! MouseUtil.isLeftClick(e) )
        {
            return ;
        }
        // Without a canvas there is nothing to dispatch to.
        if (canvas == null)
        {
            return ;
        }
        forwardMouse(e) ;

    }

    protected void showPopup(MouseEvent e)
    {
        popupMenu.show(component, e.getX(), e.getY()) ;
    }

    /**
     * The cast requires component to be a BlockPanel; these names feed its hover tooltips.
     */
    public void setLabels(String[] portNames)
    {
        ((BlockPanel) component).portNames = portNames ;
    }

    @Override
    public void updateBounds(SchematicCanvas canvas)
    {
        super.updateBounds(canvas) ;
    }


    @Override
    public void placeAt(SchematicCanvas canvas, Point e)
    {
        super.placeAt(canvas, e) ;
    }


    @Override
    public void showPropertiesDialog()
    {
        JPanel panel = new JPanel() ;
        ArrayPreview p = new ArrayPreview(getBlockModel()) ;
        panel.add(p) ;

        // Only the OK button applies the preview. Any other result, including closing the dialog,
        // skips the update.
        if (JOptionPane.showConfirmDialog(component, panel, "Properties",
                JOptionPane.OK_CANCEL_OPTION) !=
                JOptionPane.OK_OPTION)
        {
            return ;
        }
        // The simulation is stopped before the preview writes its changes into the model, and the
        // canvas is then repainted to show them.
        getFrame().getConsole().stopSim() ;
        p.apply() ;
        canvas.repaint() ;

    }

    /**
     * Reached from the program code menu item. It switches the frame to normal mode, edits the
     * model through a NameDialog, then leaves editing mode and repaints the block.
     */
    final void editName()
    {
        getFrame().setMode(Mode.NORMAL) ;
        NameDialog nd = new NameDialog(getBlockModel()) ;
        nd.showDialog(getBlockModel().getName() + " =") ;
        setEditing(false) ;
        component.repaint() ;

    }
}
