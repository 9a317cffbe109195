/*
 * A node group drawn as an UpdateModeView. Its label is loaded from the "exp" attribute, and it
 * carries a postProc flag that defaults to false. Views made through createView are registered
 * with the group by id. writeXml adds the size and flag, then writes an optional comment element
 * and one phantom element per child view giving its position and view id.
 */
package nova.visual.doc;

import java.util.Iterator;

import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.doc.util.Labeled;
import nova.visual.view.BaseView;
import nova.visual.view.UpdateModeView;
import nova.xml.XmlWriter;

public class CommandBlock extends NodeGroup implements Labeled
{
    /**
     * Always written by writeXml; loadAttributes falls back to false when the attribute is
     * missing.
     */
    boolean postProc = false;

    public CommandBlock(String s, Integer i, NVFrame fm)
    {
        super(s, i, fm);
        setView(new UpdateModeView(this));
        init();
    }

    public CommandBlock(UpdateModeView v, NVFrame fm)
    {
        super(v, fm);
        init();
    }

    @Override
    public void loadAttributes(Attributes2 attrs)
    {
        // The label is null when the element has no "exp" attribute.
        setLabel((String) attrOrDefault(attrs, "exp", null));
        postProc = (Boolean) attrOrDefault(attrs, "postProc", false);
    }

    @Override
    public BlockType getKind()
    {
        return BlockType.COMMAND;
    }

    /**
     * Writes size and postProc, then the comment and the phantom views when there are any.
     *
     * @param buf
     * @param depth
     */
    @Override
    public void writeXml(StringBuffer buf, int depth)
    {
        super.writeXml(buf, depth);
        XmlWriter.writeAttributes(buf, new String[]{"width", Integer.toString(getView().getViewWidth()),
              "height", Integer.toString(getView().getViewHeight())});
        XmlWriter.writeAttributes(buf, new String[]{"postProc", Boolean.toString(postProc)});
        // Without a comment or phantom views the element is closed at once.
        if(comment == null && children.isEmpty())
        {
            XmlWriter.closeEmptyTag(buf);
            return;
        }
        // Child elements follow at depth plus three, and a matching end tag closes the element.
        XmlWriter.closeStartTag(buf);
        if(comment != null)
            XmlWriter.writeElement(buf, depth + 3, "comment", new String[]{"value", comment});
        for(Iterator iter = children.values().iterator(); iter.hasNext(); )
        {
            BaseView child = (BaseView) iter.next();
            // Each phantom records its view's x, y and view id.
            XmlWriter.writeElement(buf, depth + 3, "phantom",
                  new String[]{"x", Integer.toString(child.getX()), "y", Integer.toString(child.getY()),
                  "phantomId", Integer.toString(child.getViewId())});
        }
        XmlWriter.writeEndTag(buf, depth, getKind().toString());
    }

    @Override
    public BaseView createView(Integer id)
    {
        UpdateModeView v = new UpdateModeView(this, true, null);
        // The new view is registered with the group under the given id before it is returned.
        addView(v, id);
        return v;
    }

    public boolean isPostProc()
    {
        return postProc;
    }

    public void setPostProc(boolean b)
    {
        postProc = b;
    }
}
