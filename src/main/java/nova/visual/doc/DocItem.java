/*
 * Base for every item placed on a model sheet. It holds the item's name as a base name plus a
 * sequence number, along with its parent model and sheet, its input and output lists, a view and
 * an id. It fires a "name" property event whenever setNameSeq changes the name. attachTo and addTo
 * set the parent before the model is told of the item, and detach and detachFromModel undo that
 * link. Subclasses supply getKind and extend writeXml, copyFrom and loadAttributes. duplicate
 * combines a shallow clone with copyFrom and an optional view copy.
 */
package nova.visual.doc;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;

import nova.common.BaseBlock;
import nova.common.ComponentIcons;
import nova.common.NetworkNode;
import nova.exception.ModelException;
import nova.script.NSConsole;
import nova.util.ConnectionSet;
import nova.util.NameFormatter;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.Sheet;
import nova.visual.doc.util.ConsoleBound;
import nova.visual.doc.util.Identified;
import nova.visual.doc.util.XmlWritable;
import nova.visual.util.BatchRegistry;
import nova.visual.view.BaseShape;
import nova.visual.view.BaseView;
import nova.visual.view.ShapeView;
import nova.xml.XmlWriter;

public abstract class DocItem implements Cloneable, Comparable, NetworkNode, Identified, XmlWritable {
   protected Model parent = null;
   protected Vector inputs;
   protected Vector outputs;
   protected Sheet model = null;
   protected String baseName;
   protected Integer seqNo;
   protected Integer nodeId;
   protected BaseView view;
   protected String comment;
   /**
    * Pin kinds are bit flags: PIN_ANY is 7, the union of PIN_IN (1), PIN_OUT (2) and PIN_STATE
    * (4).
    */
   public static final int PIN_NONE = 0;
   public static final int PIN_IN = 1;
   public static final int PIN_OUT = 2;
   public static final int PIN_STATE = 4;
   public static final int PIN_ANY = 7;
   protected NVFrame frame;
   protected PropertyChangeSupport changeSupport;
   /**
    * A single static registry, returned by getBatcher for every item.
    */
   private static final BatchRegistry batcher = new BatchRegistry();

   /**
    * The change support must exist before setNameSeq runs, because that call fires the name event.
    * getKind may be reached through getName while the object is still being built, so a subclass's
    * getKind must not rely on its own fields.
    */
   public DocItem(String baseName, int seqNo, NVFrame frame) {
      this.inputs = new Vector();
      this.outputs = new Vector();
      this.frame = null;
      this.changeSupport = new PropertyChangeSupport(this);
      this.setNameSeq(baseName, seqNo);
      this.frame = frame;
   }

   public DocItem(BaseView view, NVFrame frame) {
      this(view, (Integer)null, frame);
   }

   /**
    * Name and sequence number are read from the view, which must not be null; no name event is
    * fired on this path, and the id may be null.
    */
   public DocItem(BaseView view, Integer id, NVFrame frame) {
      this.inputs = new Vector();
      this.outputs = new Vector();
      this.frame = null;
      this.changeSupport = new PropertyChangeSupport(this);
      this.view = view;
      this.nodeId = id;
      this.frame = frame;
      this.baseName = view.getBaseName();
      this.seqNo = view.getSeqNo();
   }

   public DocItem() {
      this.inputs = new Vector();
      this.outputs = new Vector();
      this.frame = null;
      this.changeSupport = new PropertyChangeSupport(this);
      this.setNameSeq((String)null, 0);
   }

   protected void init() {
   }

   public void loadAttributes(Attributes2 attrs) {
   }

   /**
    * The old name is read before either field changes so the event carries both names;
    * PropertyChangeSupport drops the event when old and new names are equal and non-null.
    */
   public void setNameSeq(String name, int seq) {
      String oldName = this.getName();
      this.baseName = cleanName(name);
      this.seqNo = seq;
      String newName = this.getName();
      this.changeSupport.firePropertyChange(new PropertyChangeEvent(this, "name", oldName, newName));
   }

   public static String cleanName(String name) {
      return NameFormatter.format(name);
   }

   public ImageIcon getIcon() {
      return ComponentIcons.getIcon(this.getKind());
   }

   /**
    * Replaces each underscore with a space, so "Stock_1" becomes "Stock 1"; null yields an empty
    * string.
    */
   public static String unescapeUnderscores(String input) {
      if (input == null) {
         return "";
      } else {
         char[] buf = new char[input.length()];
         input.getChars(0, input.length(), buf, 0);

         for(int i = 0; i < buf.length; ++i) {
            if (buf[i] == '_') {
               buf[i] = ' ';
            }
         }

         return String.copyValueOf(buf);
      }
   }

   public String getTypeName() {
      return this.getKind().toString();
   }

   /**
    * A base name equal to the type name, ignoring case, always gets the suffix; any other base
    * name gets it only for a non-zero number. With a type name of "Flow", "flow" and 0 give
    * "flow_0", "Rate" and 3 give "Rate_3", and "Rate" and 0 give "Rate". A null base name gives
    * null.
    */
   public String getName() {
      return this.baseName == null ? null : (this.baseName.equalsIgnoreCase(this.getTypeName()) ? this.baseName + "_" + this.seqNo : (this.seqNo != 0 ? this.baseName + "_" + this.seqNo : this.baseName));
   }

   public abstract BlockType getKind();

   public String getKindName() {
      return this.getKind().toString();
   }

   /**
    * Unlike setSeqNumber, this also pushes the base name and new number to the view when one
    * exists; neither method fires a name event.
    */
   public void setSeqNo(int seqNo) {
      this.seqNo = seqNo;
      if (this.view != null) {
         this.view.setNameSeq(this.baseName, seqNo);
      }

   }

   /**
    * Does nothing without a parent. A name that differs only in case is applied directly with the
    * current number; any other name is handed to the parent model.
    */
   public void rename(String newName) {
      if (this.parent != null) {
         if (this.getName().equalsIgnoreCase(newName)) {
            this.setNameSeq(newName, this.seqNo);
         } else {
            this.parent.renameItem(newName, newName, this);
         }

      }
   }

   /**
    * Joins the parent chain with dots: if the parent's path is "top" and the name is "Rate_3", the
    * result is "top.Rate_3".
    */
   public String getPath() {
      return this.parent == null ? this.getName() : this.parent.getPath() + "." + this.getName();
   }

   public void setLocation(Point p) {
      this.getView().setPosition(p);
   }

   public Point getLocation() {
      return this.getView().getOrigin();
   }

   /**
    * Reattaching to the current parent is a no-op. The old parent is left first, and if that
    * throws ModelException the new model is never touched. The parent field is set before addItem,
    * and a null model simply leaves the item detached.
    */
   public void attachTo(Model model) throws ModelException {
      if (model != this.parent) {
         this.detach();
         if (model != null) {
            this.setParent(model);
            model.addItem(this);
         }
      }
   }

   /**
    * Unlike attachTo, this neither checks for nor leaves a previous parent, and it uses insertItem
    * rather than addItem.
    */
   public void addTo(Model parent) {
      this.setParent(parent);
      parent.insertItem(this);
   }

   public ShapeView createViewFor(BaseShape parent) {
      return new ShapeView(parent);
   }

   /**
    * Puts the item's view on the canvas.
    */
   public void createViewFor(SchematicCanvas canvas) {
      if (this.view != null) {
         this.view.attachTo(canvas);
      }
   }

   public BaseView getView() {
      return this.view;
   }

   /**
    * The view itself. Subclasses that narrow getView() call this, so it must not go through
    * getView().
    */
   public BaseView getNodeView() {
      return this.view;
   }

   public void setView(BaseView view) {
      this.view = view;
   }

   public String getBaseName() {
      return this.baseName;
   }

   public void setBaseName(String name) {
      this.baseName = name;
   }

   public int getSeqNo() {
      return this.seqNo;
   }

   public void setSeqNumber(int seqNo) {
      this.seqNo = seqNo;
   }

   public Integer getId() {
      return this.nodeId;
   }

   public void setId(int id) {
      this.nodeId = id;
   }

   /**
    * The cast is unchecked, so a stored value of another type surfaces as a ClassCastException
    * where the caller assigns the result.
    */
   public static <T> T attrOrDefault(Attributes2 attrs, String attrName, T defaultVal) {
      Object val = attrs.get(attrName);
      return val == null ? defaultVal : (T)val;
   }

   public Model getParent() {
      return this.parent;
   }

   public void setParent(Model parent) {
      this.parent = parent;
   }

   public boolean addInput(DocItem item) {
      return this.inputs.add(item);
   }

   public boolean removeInput(DocItem input) {
      return this.inputs.remove(input);
   }

   public boolean addOutput(DocItem item) {
      return this.outputs.add(item);
   }

   public boolean removeOutput(DocItem item) {
      return this.outputs.remove(item);
   }

   public void setModel(Sheet model) {
      this.model = model;
   }

   public Sheet getModel() {
      return this.model;
   }

   public DocItem getSelf() {
      return this;
   }

   public void clearState() {
   }

   public void applyMap(HashMap superNodeBindings) {
   }

   /**
    * Orders by BlockType declaration order: the result is negative when this item's kind is
    * declared earlier and zero for the same kind.
    */
   public int compareKind(DocItem item) {
      return this.getKind().ordinal() - item.getKind().ordinal();
   }

   /**
    * The parent field is cleared only after removeItem returns, so a failing removal leaves the
    * item still pointing at its parent.
    */
   public void detach() throws ModelException {
      if (this.parent != null) {
         this.parent.removeItem(this);
         this.setParent((Model)null);
      }
   }

   public void removeFromModel(Sheet sheet) {
      ConnectionSet connections = sheet.getConnections();
      connections.removeNode(this);
   }

   /**
    * Drops the item from the sheet's connection set and clears the parent field without calling
    * the parent's removeItem, then takes the view off whatever canvas holds it.
    */
   public void detachFromModel(Sheet model) {
      this.removeFromModel(model);
      this.parent = null;
      if (this.view != null) {
         this.view.detach(this.view.getViewCanvas());
      }

   }

   /**
    * Leaves the start tag open so subclasses can append attributes and close it, as FlowDoc and
    * GraphDoc do; it needs a non-null id and view.
    */
   public void writeXml(StringBuffer sb, int indent) {
      XmlWriter.openTag(sb, indent, this.getKind().toString(), "id", Integer.toString(this.getId()), "base", this.getBaseName(), "seqNo", Long.toString(this.getSeqNo()), "x", Integer.toString(this.getView().getX()), "y", Integer.toString(this.getView().getY()));
   }

   public void prepare() {
   }

   public DocItem cloneNode() {
      try {
         return (DocItem)super.clone();
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * The shallow clone starts out sharing this item's view, so that field is cleared before
    * copyFrom runs; without copyView the duplicate has no view.
    */
   public DocItem duplicate(boolean copyView) {
      DocItem cloned = this.cloneNode();
      cloned.view = null;
      cloned.copyFrom(this);
      if (copyView) {
         cloned.setView(this.getView().copyFor(cloned));
      }

      return cloned;
   }

   public NVFrame getFrame() {
      return this.frame;
   }

   public NSConsole getConsole() {
      return this.frame.getConsole();
   }

   /**
    * The registry that numbers the batched items.
    */
   public BatchRegistry getBatcher() {
      return batcher;
   }

   /**
    * Gives the copy fresh, empty input and output lists instead of sharing the source's
    * connections.
    */
   protected void copyFrom(DocItem node) {
      this.inputs = new Vector();
      this.outputs = new Vector();
      this.baseName = node.baseName;
      this.seqNo = node.seqNo;
   }

   public String describe(int indent) {
      return this.getName();
   }

   public void moveBy(Point p) {
      if (this.view != null) {
         this.view.moveBy(p);
      }

   }

   public String toString() {
      return this.getName();
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   public String getComment() {
      return this.comment;
   }

   /**
    * Null when the item has not been placed on a sheet.
    */
   public ConnectionSet getConnectionSet() {
      return this.getModel() == null ? null : this.getModel().getConnections();
   }

   /**
    * Reports PIN_IN (1) whatever pin number is asked.
    */
   public int getPinType(int pinno) {
      return 1;
   }

   public void onAdded() {
   }

   public void onRemove() {
      // the item's project is closed: a batched item leaves the batch
      if (this instanceof ConsoleBound)
         getBatcher().unregister((ConsoleBound) this);
   }

   public boolean isLocked() {
      return false;
   }

   public Integer getSuperId() {
      return this.getId();
   }

   public void refresh() {
      this.getView().refresh();
   }

   public void updateParent() {
      if (this.parent != null) {
         this.parent.update();
      }

   }

   public void onPress(BaseBlock parent, int pinno, int val) {
   }

   public void onRelease(BaseBlock parent, int pinno, int val) {
   }

   /**
    * Asks the frame's model tree whether the parent model is shown; the frame must be set.
    */
   public boolean isInFrame() {
      return this.frame.getModelTree().isShown(this.parent);
   }

   public void addListener(String propName, PropertyChangeListener listener) {
      this.changeSupport.addPropertyChangeListener(propName, listener);
   }

   public void onSelected() {
   }

   public Object clone() {
      return this.cloneNode();
   }

   public NetworkNode getKey() {
      return this.getSelf();
   }

   /**
    * Sorting DocItems therefore groups them by kind only, and an object that is not a DocItem
    * throws ClassCastException.
    */
   public int compareTo(Object o) {
      return this.compareKind((DocItem)o);
   }
}
