/*
 * Base for blocks drawn as an icon and backed by an ActionBlock model. Its properties are edited
 * through a DialogBuilder, which a popup trigger opens directly instead of a context menu. setKeys
 * stores optional key codes and binds them on the dashboard part held in content, so those keys
 * call stepUp and stepDown on the model while that part's window has focus. detach removes those
 * bindings and takes the part and its title label off their parent.
 */
package nova.visual.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import nova.visual.Mode;
import nova.visual.doc.ActionBlock;
import nova.visual.doc.DocItem;
import nova.visual.util.DialogBuilder;
import nova.visual.util.MouseUtil;

public abstract class IconBlockView
        extends BaseShape
{
    /** Key codes (null for none) that step the block up and down; bound on the dashboard part. */
    protected Integer upKey ;
    protected Integer downKey ;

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
        // Switches to normal mode, edits the model in a DialogBuilder, then clears editing and
        // repaints. editPropertiesIn below does the same with the dialog tied to a given
        // component.
        getViewCanvas().getFrame().setMode(Mode.NORMAL) ;
        DialogBuilder db = new DialogBuilder(getActionModel()) ;
        db.showDialog(getActionModel().getName() + " =") ;
        setEditing(false) ;
        component.repaint() ;
    }

    public void editPropertiesIn(Component comp)
    {
        getViewCanvas().getFrame().setMode(Mode.NORMAL) ;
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
        // A popup trigger opens the properties dialog and returns, so the event never reaches the
        // base handling. The selection is cleared only when the view is on a canvas.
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
        // The outline covers the view's full width and height.
        return new Rectangle2D.Float(getX(), getY(), getViewWidth(),
                getViewHeight()).getPathIterator(null) ;
    }

    @Override
    public DocItem getModel()
    {
        return getActionModel() ;
    }




    /**
     * Keys (key codes, null for none) that step the block up and down while the dashboard's
     * window has the focus.
     */
    public void setKeys(Integer up, Integer down)
    {
        upKey = up ;
        downKey = down ;
        bindKeys() ;
    }

    protected void bindKeys()
    {
        // Nothing is bound while no dashboard part exists, though the key codes stay stored.
        if (content == null) return ;
        InputMap keys = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW) ;
        // Clearing first drops earlier bindings, so calling setKeys again replaces the keys rather
        // than adding to them. A null code leaves that direction unbound.
        keys.clear() ;
        // Keys are bound with no modifiers, so a plain key press triggers the step.
        if (upKey != null) keys.put(KeyStroke.getKeyStroke(upKey.intValue(), 0), "up") ;
        if (downKey != null) keys.put(KeyStroke.getKeyStroke(downKey.intValue(), 0), "down") ;
        content.getActionMap().put("up", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                getActionModel().stepUp() ;
            }
        }) ;
        content.getActionMap().put("down", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                getActionModel().stepDown() ;
            }
        }) ;
    }

    /**
     * Takes the dashboard part away, with its keys (the block is removed from its model).
     */
    public void detach()
    {
        if (content == null) return ;
        // Key bindings are cleared before the part is removed, so the keys no longer step the
        // block.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear() ;
        Container parent = content.getParent() ;
        if (parent != null)
        {
            parent.remove(content) ;
            parent.remove(titleLabel) ;
            parent.repaint() ;
        }
    }
}
