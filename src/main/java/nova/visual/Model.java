package nova.visual;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import nova.exception.CircularDefinitionException;
import nova.exception.ModelException;
import nova.script.host.Clock;
import nova.util.ConnectionSet;
import nova.visual.doc.DocItem;
import nova.visual.doc.PinBase;
import nova.visual.util.ClockState;
import nova.visual.view.BaseView;
import nova.visual.view.ViewKey;
import nova.xml.XmlWriter;

/**
 * One diagram of a project (a card): its Sheet of items, its pins, its clock settings and info.
 * A model used inside another one, through a chip or an aggregate, is a sub-model of it.
 */
public class Model {

   private Project2 project;

   private String  baseName;
   private int     seqNo   = 0;
   private Integer id      = null;

   // clock settings: times are in thousandths
   private int    bot;
   private int    top;
   private int    delta;
   private int    speed;
   private String method;

   private int     actionPaneSplit;
   private boolean captured  = false;
   private boolean mainModel = false;

   /**
    * Null until set; a new model starts with an empty text. setInfo marks the model changed only
    * when it replaces a text, so loading the info does not.
    */
   private String info   = null;
   private String script = null;

   private Sheet           sheet;
   private SchematicCanvas canvas = null;

   private boolean dirty   = false;   // ports changed since the chips using this model synced
   private boolean edited  = false;   // changed since saved
   private boolean written = false;   // written by the current save

   /**
    * A new model.
    */
   public Model(Project2 project, String name, Integer bot, Integer top, Integer delta,
         Integer speed, int actionPaneSplit, String method) {
      this.project = project;
      this.baseName = name;
      this.bot = bot.intValue();
      this.top = top.intValue();
      this.delta = delta.intValue();
      this.speed = speed.intValue();
      this.actionPaneSplit = actionPaneSplit;
      this.method = method;
      this.info = "";
      this.sheet = new Sheet(this);
      if (project != null) {
         this.id = Integer.valueOf(project.lookupId(getName()));
      }
   }

   /**
    * A model read from a project file.
    */
   public Model(Project2 project, String base, int seqNo, int bot, int top, int delta, int speed,
         int actionPaneSplit, boolean captured, boolean mainModel, String method) {
      this.project = project;
      this.baseName = base;
      this.seqNo = seqNo;
      this.bot = bot;
      this.top = top;
      this.delta = delta;
      this.speed = speed;
      this.actionPaneSplit = actionPaneSplit;
      this.captured = captured;
      this.mainModel = mainModel;
      this.method = method;
      this.sheet = new Sheet(this);
      if (project != null) {
         this.id = Integer.valueOf(project.lookupId(getName()));
      }
   }

   // ----------------------------------------------------------------------- identity

   /**
    * The base name, with "_" and the sequence number when that is not 0.
    */
   public String getName() {
      return seqNo == 0 ? baseName : baseName + "_" + seqNo;
   }

   public String getPath() {
      return getName();
   }

   @Override
   public String toString() {
      return getName();
   }

   public Integer getId() {
      return id;
   }

   public void setId(int id) {
      this.id = Integer.valueOf(id);
   }

   public void rename(String newName) {
      baseName = newName;
      seqNo = 0;
      markChanged();
   }

   /**
    * True when an item of this model uses the model of that name.
    */
   public boolean referencesName(String name) {
      for (Iterator i = getDependencies().iterator(); i.hasNext(); ) {
         if (((Model) i.next()).getName().equals(name)) {
            return true;
         }
      }
      return false;
   }

   // ----------------------------------------------------------------------- wiring

   public void attach(Project2 project) {
      this.project = project;
   }

   public Project2 getProject() {
      return project;
   }

   /**
    * Shows this model's sheet on the canvas.
    */
   public void attach(SchematicCanvas canvas) {
      this.canvas = canvas;
      sheet.attachCanvas(canvas);
   }

   /**
    * Takes this model's views off the canvas, if they are shown there.
    */
   public void unlink(SchematicCanvas canvas) {
      if (this.canvas == null || this.canvas != canvas) {
         return;
      }
      sheet.releaseCanvas();
      this.canvas = null;
   }

   public Sheet getSheet() {
      return sheet;
   }

   /**
    * The models the items of this sheet use directly.
    */
   public Collection getDependencies() {
      Collection result = sheet.getSourceSet();
      result.remove(null);
      return result;
   }

   /**
    * Every model used by this one, directly or through other sub-models.
    */
   public Collection getSubModels() {
      return sheet.getContextSet();
   }

   // ----------------------------------------------------------------------- items

   /**
    * Places an item in this model. An item using this model, directly or through its sub-models,
    * is refused.
    */
   public void addItem(DocItem item) throws ModelException {
      Sheet probe = new Sheet(this);
      probe.getItems().add(item);
      for (Iterator i = probe.getSourceSet().iterator(); i.hasNext(); ) {
         Model used = (Model) i.next();
         if (used != null && (used == this || (project != null && project.dependsOn(used, this)))) {
            throw new CircularDefinitionException(used.getName() + " uses " + getName());
         }
      }
      // A pasted copy whose name an item here already has takes the next free number.
      if (item.getName() != null && nameInUse(item)) {
         int index = getIndex(item.getBaseName(), item.getName(), item.getTypeName());
         item.setNameSeq(item.getBaseName(), index);
         item.setSeqNo(index);
      }
      insertItem(item);
   }

   /**
    * Puts back an item taken out before (undo), with no checks. An item without an id, or with
    * one another item here holds (a pasted copy), gets the next free one.
    */
   public void insertItem(DocItem item) {
      if (item.getId() == null || idInUse(item)) {
         item.setId(nextItemId());
      }
      sheet.addItem(item);
      markChanged();
   }

   public void removeItem(DocItem item) throws ModelException {
      sheet.removeItem(item);
      if (canvas != null && item.getView() != null) {
         item.getView().detach(canvas);
      }
      markChanged();
   }

   /**
    * Removes the item of that base and name, if this model holds one.
    */
   public void removeItem(String base, String name) {
      Vector items = new Vector(sheet.getItems());
      for (Iterator i = items.iterator(); i.hasNext(); ) {
         DocItem item = (DocItem) i.next();
         if (base.equalsIgnoreCase(item.getBaseName()) && name.equalsIgnoreCase(item.getName())) {
            removeItem(item);
         }
      }
   }

   /**
    * Gives the item the new base name, with a sequence number that keeps its name unique here.
    */
   public void renameItem(String base, String name, DocItem item) {
      int index = getIndex(base, name, item.getTypeName());
      item.setNameSeq(base, index);
      item.setSeqNo(index);
      markChanged();
   }

   /**
    * The lowest sequence number that gives an item of that base a name no item here has
    * (ignoring case).
    */
   public int getIndex(String base, String name) {
      return freeIndex(base, 0, false);
   }

   /**
    * As getIndex(base, name), for a name made from a type name: such names always carry their
    * number, which then starts at 1 ("Stock_1").
    */
   public int getIndex(String base, String name, String typeName) {
      boolean typed = base.equalsIgnoreCase(typeName);
      return freeIndex(base, typed ? 1 : 0, typed);
   }

   private int freeIndex(String base, int from, boolean alwaysNumbered) {
      HashSet names = new HashSet();
      for (Iterator i = sheet.getItems().iterator(); i.hasNext(); ) {
         String itemName = ((DocItem) i.next()).getName();
         if (itemName != null) {
            names.add(itemName.toLowerCase());
         }
      }
      int index = from;
      while (names.contains(((index == 0 && !alwaysNumbered) ? base : base + "_" + index).toLowerCase())) {
         index++;
      }
      return index;
   }

   private boolean nameInUse(DocItem item) {
      for (Iterator i = sheet.getItems().iterator(); i.hasNext(); ) {
         DocItem other = (DocItem) i.next();
         if (other != item && item.getName().equalsIgnoreCase(other.getName())) {
            return true;
         }
      }
      return false;
   }

   private boolean idInUse(DocItem item) {
      for (Iterator i = sheet.getItems().iterator(); i.hasNext(); ) {
         DocItem other = (DocItem) i.next();
         if (other != item && item.getId().equals(other.getId())) {
            return true;
         }
      }
      return false;
   }

   private int nextItemId() {
      int max = -1;
      for (Iterator i = sheet.getItems().iterator(); i.hasNext(); ) {
         Integer itemId = ((DocItem) i.next()).getId();
         if (itemId != null && itemId.intValue() > max) {
            max = itemId.intValue();
         }
      }
      return max + 1;
   }

   /**
    * Adds an arrow.
    */
   public void addView(ViewKey arrow) {
      sheet.addViewItem(arrow);
      arrow.setParent(this);
      markChanged();
   }

   /**
    * Adds the wires of a pasted sheet to this model's.
    */
   public void applyConnections(ConnectionSet connections) {
      sheet.mergeConnections(connections);
      markChanged();
   }

   /**
    * Takes the items of the given views, the arrows and the wires read from a project file. The
    * items are put in id order, so that the order they are saved in does not depend on the order
    * the views come in.
    */
   public void loadElements(Collection views, HashSet arrows, ConnectionSet connections) {
      Vector items = new Vector();
      for (Iterator i = views.iterator(); i.hasNext(); ) {
         DocItem item = ((BaseView) i.next()).getModel();
         if (item != null && !items.contains(item)) {
            items.add(item);
         }
      }
      Collections.sort(items, new Comparator() {
         public int compare(Object a, Object b) {
            Integer idA = ((DocItem) a).getId(), idB = ((DocItem) b).getId();
            return (idA == null ? -1 : idA.intValue()) - (idB == null ? -1 : idB.intValue());
         }
      });
      sheet.replaceContents(items, arrows, connections, false, true);
   }

   // ----------------------------------------------------------------------- ports

   public int getInputCount() {
      return sheet.getInputCount();
   }

   public int getOutputCount() {
      return sheet.getOutputCount();
   }

   /**
    * Pin n of this model, inputs first.
    */
   public PinBase getPort(int n) {
      return sheet.getPin(n);
   }

   /**
    * The current input and output names.
    */
   public String[][] getPortNames() {
      return sheet.getPinTable();
   }

   /**
    * The input and output names when the last snapshot was taken, or null.
    */
   public String[][] getOldPortNames() {
      return sheet.getSnapshotPins();
   }

   public void clearOldPortNames() {
      sheet.clearSnapshot();
   }

   public ClockState getClockState() {
      return new ClockState(bot, top, delta, speed, Clock.Method.valueOf(method));
   }

   /**
    * Takes the clock settings.
    */
   public void setClockState(ClockState state) {
      bot = state.bot.intValue();
      top = state.top.intValue();
      delta = state.delta.intValue();
      speed = state.speed.intValue();
      method = state.method.name();
      markChanged();
   }

   public Integer getActionPaneSplit() {
      return Integer.valueOf(actionPaneSplit);
   }

   public void setActionPaneSplit(Integer split) {
      actionPaneSplit = split.intValue();
   }

   // ----------------------------------------------------------------------- state

   public boolean isDirty() {
      return dirty;
   }

   public void setDirty(boolean dirty) {
      this.dirty = dirty;
   }

   /**
    * The model was edited: it, and its project, need saving.
    */
   public void markChanged() {
      edited = true;
      if (project != null) {
         project.setDirty(true);
      }
   }

   public void markClean() {
      edited = false;
      dirty = false;
   }

   public void setEdited(boolean edited) {
      this.edited = edited;
   }

   public void setWritten(boolean written) {
      this.written = written;
   }

   /**
    * Records the current pins as the snapshot and brings the chips up to date with their changed
    * sub-models.
    */
   public void refreshState() {
      sheet.takeSnapshot();
   }

   public void refresh() {
      for (Iterator i = sheet.getItems().iterator(); i.hasNext(); ) {
         DocItem item = (DocItem) i.next();
         if (item.getView() != null) {
            item.refresh();
         }
      }
      if (canvas != null) {
         canvas.repaint();
      }
   }

   /**
    * An item changed.
    */
   public void update() {
      markChanged();
      if (canvas != null) {
         canvas.repaint();
      }
   }

   /**
    * The model leaves its project: views are released.
    */
   public void onRemove() {
      sheet.releaseCanvas();
      canvas = null;
      for (Iterator i = sheet.getItems().iterator(); i.hasNext(); ) {
         ((DocItem) i.next()).onRemove();
      }
   }

   /**
    * Finishes the edits pending in the items.
    */
   public void commitEdits() {
      sheet.finishAll();
   }

   // ----------------------------------------------------------------------- xml

   public String getInfo() {
      return info == null ? "" : info;
   }

   public void setInfo(String value) {
      if (info != null && !info.equals(value)) {
         markChanged();
      }
      info = value;
   }

   public void setScript(String script) {
      this.script = script;
   }

   /**
    * Writes the model element: its attributes, its info, then the sheet's items, arrows and
    * connections.
    */
   public void writeXml(StringBuffer sb, int indent) {
      XmlWriter.openTag(sb, indent, "model",
            "name",            baseName,
            "seqNo",           Integer.toString(seqNo),
            "bot",             Integer.toString(bot),
            "top",             Integer.toString(top),
            "delta",           Integer.toString(delta),
            "speed",           Integer.toString(speed),
            "method",          method,
            "actionPaneSplit", Integer.toString(actionPaneSplit),
            "captured",        Boolean.toString(captured),
            "mainmodel",       Boolean.toString(mainModel),
            "script",          script);
      XmlWriter.closeStartTag(sb);
      XmlWriter.writeElement(sb, indent+3, "info", "value", getInfo());
      sheet.appendText(sb, indent+3);
      XmlWriter.writeEndTag(sb, indent, "model");
   }
}
