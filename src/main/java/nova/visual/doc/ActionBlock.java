/*
 * Document element created either from a name and id or from an existing view, both passed
 * straight to DocElement. Clearing its state does not reset any field: it opens a DialogBuilder
 * dialog built around this block.
 */
package nova.visual.doc;

import nova.common.Layout;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.doc.util.DocElement;
import nova.visual.util.DialogBuilder;
import nova.visual.view.BaseView;

public class ActionBlock extends DocElement {
  public ActionBlock(String name, Integer id, NVFrame fm) {
    super(name, id, fm);
  }

  public ActionBlock(BaseView node, NVFrame fm) {
    super(node, fm);
  }

  @Override
  public void clearState() {
    new DialogBuilder(this).show();
  }

  @Override
  protected void copyFrom(DocItem item) {
    super.copyFrom(item);
  }

  @Override
  public BlockType getKind() {
    return null;
  }

  @Override
  public Layout getScale() {
    return null;
  }

  public void stepUp() {
  }

  public void stepDown() {
  }
}
