/*
 * View for a CommandBlock, drawn as a fixed 30 by 30 square, whose properties dialog chooses
 * between pre-update and post-update processing. A highlighted view gets an italic name, the
 * highlight color among its text colors, a brighter yellow background and the model's scale as its
 * label. Every port resolves to the square's center. UpdateModePanel paints the square from the
 * static symbolBounds, which is shared by all instances.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import nova.visual.Attributes2;
import nova.visual.NVFrame;
import nova.visual.doc.CommandBlock;
import nova.visual.doc.DocItem;
import nova.visual.util.DialogBuilder;

public class UpdateModeView
        extends BaseView
{
    static final Color[] HIGHLIGHT_COLORS = {Color.black, new Color(255, 255, 150)} ;
    static final Color[] STATE_COLORS = {Color.white, Color.black, Color.red} ;
    static final int DEFAULT_WIDTH = 30 ;
    static final int DEFAULT_HEIGHT = 30 ;
    /**
     * Shared by every view and panel of this type: a single 29 by 29 square at the origin.
     */
    public static Rectangle2D symbolBounds = new Rectangle2D.Float(0, 0,
            DEFAULT_WIDTH - 1, DEFAULT_HEIGHT - 1) ;

    private Color[] colors = STATE_COLORS ;
    private Color[] highlightColors = HIGHLIGHT_COLORS ;
    private boolean highlighted = false ;


    public UpdateModeView()
    {
        this((String) null, 0, null) ;
    }

    public UpdateModeView(CommandBlock model)
    {
        this(model, false, null) ;
    }

    public UpdateModeView(CommandBlock model, boolean highlight, Attributes2 atts)
    {
        super(model) ;
        setModel(model) ;
        highlighted = highlight ;
        // Saved attributes are loaded before init, and only when some are given.
        if (atts != null)
        {
            getCommandModel().loadAttributes(atts) ;
        }
        init() ;
        if (highlighted)
        {
            nameLabel.setFont(nameLabel.getFont().deriveFont(Font.ITALIC)) ;
            // Highlighted text colors keep the first and last state colors and replace the middle
            // one with HIGHLIGHT_COLOR.
            colors = new Color[]{STATE_COLORS[0], HIGHLIGHT_COLOR,
                    STATE_COLORS[2]} ;
            // The fill pair keeps black and brightens the pale yellow, and that brighter color
            // also becomes the component background.
            highlightColors = new Color[]{HIGHLIGHT_COLORS[0],
                    HIGHLIGHT_COLORS[1].brighter()} ;
            component.setBackground(highlightColors[1]) ;
            setLabelText(getCommandModel().getScale().toString()) ;
            component.repaint() ;
        }

    }

    public UpdateModeView(String title, Integer id, NVFrame frame)
    {
        super(title, id.intValue()) ;
        setModel(new CommandBlock(this, frame)) ;
        init() ;
    }

    public UpdateModeView(Integer id, String title, Integer nodeID,
            int x, int y, int width, int height, Attributes2 atts,
            NVFrame frame)
    {
        super(title, nodeID.intValue()) ;
        setModel(new CommandBlock(this, frame)) ;
        getCommandModel().setId(id) ;
        getCommandModel().setBaseName(title) ;
        getCommandModel().loadAttributes(atts) ;
        setBounds(x, y, width, height) ;
    }

    @Override
    protected void init()
    {
        super.init() ;
    }

    /**
     * The copy keeps this view's highlight flag but loads no attributes, then attaches to this
     * view.
     */
    public UpdateModeView copyFor(DocItem block)
    {
        UpdateModeView l = new UpdateModeView((CommandBlock) block, highlighted,
                null) ;
        l.attachTo(this) ;
        return l ;
    }

    @Override
    public void showPropertiesDialog()
    {
        // Editing mode is set while the dialog is open and cleared afterwards, whatever the
        // result.
        setEditing(true) ;
        JRadioButton preProcButton = new JRadioButton("PreUpdate") ;
        JRadioButton postProcButton = new JRadioButton("PostUpdate") ;
        ButtonGroup group = new ButtonGroup() ;
        group.add(preProcButton) ;
        group.add(postProcButton) ;
        // Exactly one button starts selected, matching the model's current mode, and the button
        // group keeps the selection to one.
        if (getCommandModel().isPostProc())
        {
            postProcButton.setSelected(true) ;
        }
        else
        {
            preProcButton.setSelected(true) ;
        }

        JPanel panel = new JPanel() ;
        panel.add(preProcButton) ;
        panel.add(postProcButton) ;
        if (new DialogBuilder(getCommandModel()).
                showDialog(panel, getCommandModel().getName() + " =", null))
        {
            // Only the post-update button is read; when it is not selected, the model is set to
            // pre-update.
            getCommandModel().setPostProc(postProcButton.isSelected()) ;
        }
        setEditing(false) ;
        canvas.repaint();
    }


    @Override
    public int getBodyHeight()
    {
        return DEFAULT_HEIGHT ;
    }

    @Override
    public int getBodyWidth()
    {
        return DEFAULT_WIDTH ;
    }


    @Override
    public Color[] getColors()
    {
        return highlightColors ;
    }


    public CommandBlock getCommandModel()
    {
        return (CommandBlock) super.getModel() ;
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
        // Every port number gives the same point, the center of symbolBounds. That center is 14.5,
        // which truncates to 14, so the point is (x + 14, y + 14).
        return new Point(getX() + (int) symbolBounds.getCenterX(),
                getY() + (int) symbolBounds.getCenterY()) ;
    }


    @Override
    public PathIterator getOutline()
    {
        return new Rectangle2D.Float(getX(), getY(), DEFAULT_WIDTH,
                DEFAULT_WIDTH).getPathIterator(null) ;
    }

    public UpdateModePanel createPanel()
    {
        return new UpdateModePanel(this) ;
    }

    @Override
    public DocItem getModel()
    {
        return getCommandModel() ;
    }

}
