/*
 * Models a flow block that runs between two stock nodes. It keeps the current source and target
 * plus saved copies, so ends removed by disconnect, removeEnd or clearEnds can be put back with
 * restoreEnd or restoreSaved, each of which stops the simulation. Each instance listens to the
 * console and follows its "interactMode" changes, which decide whether onDetach receives null or
 * the flow component's latest value. getValue prefers the target's next value over the flow's own.
 * writeXml extends the base start tag with size, direction and end ids, then writes cloud, comment
 * and phantom child elements.
 */
package nova.visual.doc;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;

import nova.script.host.Flow;
import nova.script.host.NSComponent;
import nova.script.host.Sequence;
import nova.script.host.Variable;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.Sheet;
import nova.visual.doc.util.Labeled;
import nova.visual.view.BaseView;
import nova.visual.view.FlowView;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;

public class FlowDoc extends NodeGroup implements PropertyChangeListener, Labeled {
   private boolean biflow = true;
   private StockNode source = null;
   private StockNode target = null;
   private StockNode savedSource = null;
   private StockNode savedTarget = null;
   private boolean interactMode = false;

   public BlockType getKind() {
      return BlockType.FLOW;
   }

   public FlowDoc(String name, Integer id, NVFrame frame) {
      super(name, id, frame);
      this.setView(new FlowView(this));
      this.init();
   }

   public FlowDoc(FlowView view, NVFrame frame) {
      super(view, frame);
      this.init();
   }

   public FlowDoc(FlowView view, Integer id, NVFrame frame) {
      super(view, id, frame);
      this.init();
   }

   /**
    * Needs a frame with a console; the current console mode is applied at once, before the parent
    * class's init.
    */
   public void init() {
      this.getFrame().getConsole().addPropertyChangeListener(this);
      this.setInteractMode(this.getFrame().getConsole().getInteractMode());
      super.init();
   }

   public void setComponent(NSComponent o) {
      super.setComponent(o);
      if (o == null) {
         this.onDetach(null);
      }

   }

   public void onAdded() {
      this.onDetach(null);
   }

   /**
    * Each connected end drops this flow as a child (an auxiliary child for the source) and is then
    * moved into its saved slot through removeEnd, so restoreSaved can bring both ends back.
    */
   public void disconnect() {
      if (this.source != null) {
         this.source.removeAuxChild(this, 0);
         this.removeEnd(this.source);
      }

      if (this.target != null) {
         this.target.removeChild(this, 0);
         this.removeEnd(this.target);
      }

   }

   /**
    * Matches by equals, source first: if one node is both ends, only the source is cleared, and a
    * node that is neither end changes nothing.
    */
   public void removeEnd(StockNode who) {
      if (who.equals(this.source)) {
         this.savedSource = this.source;
         this.getFlowView().removeInput();
         this.source = null;
      } else if (who.equals(this.target)) {
         this.savedTarget = this.target;
         this.getFlowView().removeOutput();
         this.target = null;
      }

   }

   /**
    * Compares by identity with the saved ends; the simulation is stopped even when the node
    * matches neither.
    */
   public void restoreEnd(StockNode node) {
      if (node == this.savedSource) {
         this.source = this.savedSource;
      } else if (node == this.savedTarget) {
         this.target = this.savedTarget;
      }

      this.getConsole().stopSim();
   }

   public void restoreSaved() {
      this.source = this.savedSource;
      this.target = this.savedTarget;
      this.getConsole().stopSim();
   }

   public void removeFromModel(Sheet model) {
      super.removeFromModel(model);
      this.disconnect();
   }

   /**
    * Overwrites any ends saved earlier, so a second call in a row saves nulls.
    */
   public void clearEnds() {
      this.savedSource = this.source;
      this.savedTarget = this.target;
      this.target = this.source = null;
      this.getConsole().stopSim();
   }

   /**
    * The Boolean is unboxed, so null throws. With the mode off, onDetach gets null; with it on and
    * a component present, the flow's latest value is read inside a Rhino Context entered for the
    * current thread and exited right after. The main view and every phantom view in children are
    * then refreshed.
    */
   public void setInteractMode(Boolean mode) {
      this.interactMode = mode;
      if (!mode) {
         this.onDetach(null);
      } else if (this.component != null) {
         Context.enter();
         Object v = ((Flow)this.component).mostRecentValue();
         Context.exit();
         this.onDetach(v);
      }

      if (this.getFlowView() != null) {
         this.getFlowView().refresh();

         for(BaseView phantom : (Collection<BaseView>)this.children.values()) {
            phantom.refresh();
         }
      }

   }

   public void onInit() {
      this.setInteractMode(this.interactMode);
   }

   /**
    * Null only when both component and target are missing; with no target, the flow's own latest
    * value is returned; otherwise doResolve decides.
    */
   public Object getValue() {
      return this.component == null && this.target == null ? null : (this.target == null ? ((Flow)this.component).mostRecentValue() : this.doResolve());
   }

   /**
    * A target holding a Sequence or Variable supplies its next value; any other or missing target
    * component falls back to this flow's latest value, or to null without a component.
    */
   private Object doResolve() {
      NSComponent c = this.target.getComponent();
      if (c != null) {
         return c instanceof Sequence ? ((Sequence)c).getNxt() : (c instanceof Variable ? ((Variable)c).getNxt() : (this.component != null ? ((Flow)this.component).mostRecentValue() : null));
      } else {
         return this.component != null ? ((Flow)this.component).mostRecentValue() : null;
      }
   }

   /**
    * Missing attributes give an empty label and a two-way flow.
    */
   public void loadAttributes(Attributes2 attrs) {
      this.setLabel((String)attrOrDefault(attrs, "exp", ""));
      this.biflow = (Boolean)attrOrDefault(attrs, "biflow", true);
   }

   /**
    * Shares the other flow's current end nodes by reference; saved ends are not copied.
    */
   protected void copyFrom(DocItem item) {
      super.copyFrom(item);
      FlowDoc other = (FlowDoc)item;
      this.biflow = other.biflow;
      this.setSource(other.getSource());
      this.setTarget(other.getTarget());
   }

   /**
    * The view is cloned through the table rather than through copyFor.
    */
   public FlowDoc cloneWithMap(HashMap table) {
      FlowDoc fc = (FlowDoc)super.duplicate(false);
      fc.setView(this.getFlowView().cloneTo(fc, table));
      return fc;
   }

   public boolean isBiflow() {
      return this.biflow;
   }

   public void setBiflow(boolean biflow) {
      this.biflow = biflow;
   }

   public StockNode getSource() {
      return this.source;
   }

   public void setSource(StockNode source) {
      this.source = source;
   }

   public StockNode getTarget() {
      return this.target;
   }

   public void setTarget(StockNode target) {
      this.target = target;
   }

   public FlowView getFlowView() {
      return (FlowView)super.getView();
   }

   /**
    * Connected ends are written as ids inside the start tag, and each missing end as a cloud
    * element at the view's input or output point; nested elements are indented three columns
    * deeper.
    */
   public void writeXml(StringBuffer sb, int indent) {
      super.writeXml(sb, indent);
      XmlWriter.writeAttributes(sb, new String[]{"width", Integer.toString(this.getFlowView().getViewWidth()), "height", Integer.toString(this.getFlowView().getViewHeight()), "biflow", Boolean.toString(this.biflow)});
      if (this.source != null) {
         XmlWriter.writeAttributes(sb, new String[]{"sourceId", Long.toString((long)this.source.getId())});
      }

      if (this.target != null) {
         XmlWriter.writeAttributes(sb, new String[]{"targetId", Long.toString((long)this.target.getId())});
      }

      XmlWriter.closeStartTag(sb);
      Point p;
      if (this.source == null) {
         p = this.getFlowView().getInputPoint();
         XmlWriter.writeElement(sb, indent + 3, "SourceCloud", new String[]{"x", Integer.toString(p.x), "y", Integer.toString(p.y)});
      }

      if (this.target == null) {
         p = this.getFlowView().getOutputPoint();
         XmlWriter.writeElement(sb, indent + 3, "TargetCloud", new String[]{"x", Integer.toString(p.x), "y", Integer.toString(p.y)});
      }

      if (this.comment != null) {
         XmlWriter.writeElement(sb, indent + 3, "comment", new String[]{"value", this.comment});
      }

      for(BaseView phantom : (Collection<BaseView>)this.children.values()) {
         XmlWriter.writeElement(sb, indent + 3, "phantom", new String[]{"x", Integer.toString(phantom.getX()), "y", Integer.toString(phantom.getY()), "phantomId", Integer.toString(phantom.getViewId())});
      }

      XmlWriter.writeEndTag(sb, indent, "Flow");
   }

   /**
    * Builds an extra FlowView with the true flag and registers it under the given id through
    * addView.
    */
   public BaseView createView(Integer id) {
      FlowView view = new FlowView(this, true);
      this.addView(view, id);
      return view;
   }

   public boolean isInteractive() {
      return this.interactMode;
   }

   /**
    * Ignores every property except interactMode.
    */
   public void propertyChange(PropertyChangeEvent event) {
      if (event.getPropertyName().equals("interactMode")) {
         this.setInteractMode((Boolean)event.getNewValue());
      }

   }

   public BaseView getView() {
      return this.getFlowView();
   }
}
