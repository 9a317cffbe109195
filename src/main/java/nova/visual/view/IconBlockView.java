package nova.visual.view;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;

import nova.visual.Mode;
import nova.visual.doc.ActionBlock;
import nova.visual.doc.DocItem;
import nova.visual.util.DialogBuilder;
import nova.visual.util.MouseUtil;

/**
 * Base for blocks drawn as an icon. Subclasses supply the image through getIcon.
 */
public abstract class IconBlockView
        extends BaseShape
{
    public IconBlockView()
    {
        this((String) null, 0) ;
    }

    public IconBlockView(String title, Integer id)
    {
        super(title, id) ;
    }

    public IconBlockView(String title, Integer id,
                         int x, int y, int w, int h)
    {
        super(title, id, x, y, w, h) ;
    }

    public IconBlockView(DocItem block)
    {
        super(block) ;
    }


    @Override
    public void showPropertiesDialog()
    {
        // The frame returns to NORMAL mode before the dialog opens. endEdit and repaint run
        // whatever the dialog result.
        getViewCanvas().getFrame().setMode(Mode.NORMAL) ;
        DialogBuilder db = new DialogBuilder(getActionModel()) ;
        db.showDialog(getActionModel().getName() + " =") ;
        setEditing(false) ;
        component.repaint() ;
    }

    public void editPropertiesIn(Component comp)
    {
        getViewCanvas().getFrame().setMode(Mode.NORMAL) ;
        // Same as editProperties, but the dialog is built with comp as an extra argument.
        DialogBuilder db = new DialogBuilder(getActionModel(), comp) ;
        db.showDialog(getActionModel().getName() + " =") ;
        setEditing(false) ;
        component.repaint() ;
    }

    public abstract ImageIcon getIcon() ;

    public ActionBlock getActionModel()
    {
        return (ActionBlock) super.getModel() ;
    }

    @Override
    protected void handleMouse(MouseEvent e)
    {
        // A popup trigger opens the properties dialog directly and is not passed on. The canvas
        // may be null here.
        if (MouseUtil.isPopupTrigger(e))
        {
            if (getViewCanvas() != null)
            {
                getViewCanvas().clearSelection() ;
            }
            showPropertiesDialog() ;
            return ;
        }

        super.handleMouse(e) ;
    }


    public IconPanel createPanel()
    {
        return new IconPanel(this) ;
    }

    @Override
    public PathIterator getOutline()
    {
        // Unlike the fixed-size blocks, the outline follows the view's current size.
        return new Rectangle2D.Float(getX(), getY(), getViewWidth(),
                getViewHeight()).getPathIterator(null) ;
    }

    @Override
    public DocItem getModel()
    {
        return getActionModel() ;
    }



}
