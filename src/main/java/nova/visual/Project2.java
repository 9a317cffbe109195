/*
 * Keeps a project's cards as Model objects in a name-keyed table, along with the selected card,
 * two sorted orderings of the cards, an id pool, a document history and dirty, locked and mode
 * flags. rebuildOrder sorts every card except the selected one in each direction and pins the
 * selected card last in sortedUp and first in sortedDown, and refreshSelection reads the selection
 * back from the head of sortedDown. The public methods that add or remove cards rebuild the order;
 * renames and setSelected do not. The sorted lists are null until the first rebuild, so
 * getSortIndex, chipIterator and writeXml need one first.
 */
package nova.visual;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import nova.Nova;
import nova.common.HelpSource;
import nova.exception.CircularDefinitionException;
import nova.script.host.Clock;
import nova.util.IdPool;
import nova.util.NameChecker;
import nova.util.NameFormatter;
import nova.util.Registry;
import nova.visual.doc.CodeModel;
import nova.visual.util.Settings;
import nova.visual.util.topsort.Direction;
import nova.visual.util.topsort.Ordering;
import nova.visual.util.topsort.TopSort;
import nova.xml.XmlWriter;

/**
 * Manages the state and behavior of a project.
 */
public class Project2 implements HelpSource {

   /**
    * Clock type name given to the card built by the four-argument constructor.
    */
   private static String defaultType = "DISCRETE";

   /**
    * Cards keyed by Model.getName(); every re-key must remove the old key and put the new one.
    */
   private Hashtable chips = new Hashtable();
   private String name    = null;
   private File   file    = null;
   private URL    url     = null;

   private boolean dirty  = false;
   private boolean locked = false;

   private ProjectMode mode = ProjectMode.ON;
   private Model     selected;

   /**
    * Default split from the layout preference; the card-building constructor replaces it with
    * maxPos, while the Model-based one keeps it.
    */
   private Integer mainPaneSplit = NVFrame.mainPaneSplits[Nova.preferences.layout.ordinal()];

   private ModelNavigator owner      = null;
   private NVFrame  frame      = null;

   /**
    * Both stay null until the first rebuildOrder; the selected card is last in sortedUp and first
    * in sortedDown.
    */
   private List   sortedUp;
   private List   sortedDown;

   private String script = "";
   
   /**
    * Name-to-id pool; deleteChip and renameChipFrom release ids, while lookupId and mergeProject
    * allocate them.
    */
   private IdPool idRegistry = new IdPool();

   private Registry       history;

   private Settings vars;

   /**
    * Constructs a project with an initial card.
    */
	public Project2(String ownerName, ModelNavigator owner, int maxPos) {
		this(ownerName, owner, maxPos, true);
	}

	public Project2(final String ownerName, final ModelNavigator owner, final int maxPos, boolean initCard) {
		name = ownerName;
		this.owner = owner;
		this.frame = owner.getFrame();
		mainPaneSplit = maxPos;
		history = new Registry(this, frame);		
		vars = new Settings();
		
		// Without an initial card the table is empty, and the sorted lists and selection stay null
		// until cards are added.
		if (initCard) {
			selected = new Model(this, ownerName, Integer.valueOf(0),
					Integer.valueOf(0x2EE0), Integer.valueOf(0x3E8), Integer.valueOf(0x3E8),
					NVFrame.actionPaneSplits[Nova.preferences.layout.ordinal()],
					defaultType);
			chips.put(ownerName, selected);
			refreshSelection();
		}
	}

   /**
    * Registers the root and every sub-model it uses, then attaches every registered card to this
    * project.
    */
   public Project2(Model root, Registry history, NVFrame frame) {
      name = root.getName();

      this.frame = frame;
      this.owner = frame.getNavigator();
      vars = new Settings();
      
      // The root is registered before its sub-models, so a sub-model sharing its name would
      // replace it in the table.
      addChip(root);
      
      this.history = history;
      for(Iterator i = root.getSubModels().iterator();
            i.hasNext(); ) {Model chip = (Model)i.next();
         addChip(chip);
      }

      // attach to chips
      //
      for(Iterator i = chips.values().iterator();
            i.hasNext(); ) {Model chip = (Model)i.next();
         // Attaching runs only after every card is registered, so each card in the table is
         // attached once, however often it appeared among the sub-models.
         chip.attach(this);
      }

      selected = root;
      // With the root selected, rebuildOrder pins it first in sortedDown, so refreshSelection
      // keeps the root.
      refreshSelection();
   }

   private void addChip(Model root) {
      chips.put(root.getName(), root);
   }

   /**
    * Registers a model placed in a card, with the sub-models it uses, and rebuilds the order. A
    * model that contains itself through its sub-models is refused.
    */
   public void addModel(Model model) throws CircularDefinitionException {
      // The check runs before any registration: if A uses B and B uses A, dependsOn(B, A) reaches
      // A and the add is refused with nothing changed.
      for(Iterator i = model.getDependencies().iterator(); i.hasNext(); ) {
         if(dependsOn((Model)i.next(), model)) {
            throw new CircularDefinitionException(model.getName() + " contains itself");
         }
      }
      addChip(model);
      model.attach(this);
      // Sub-models are registered by name, replacing any card already under that name, and
      // attached to this project.
      for(Iterator i = model.getSubModels().iterator(); i.hasNext(); ) {
         Model chip = (Model)i.next();
         addChip(chip);
         chip.attach(this);
      }
      rebuildOrder();
      setDirty(true);
   }

   /**
    * Sorts all other cards in both directions with the selected card taken out of the table, then
    * puts it back last in sortedUp and first in sortedDown.
    */
   private void rebuildOrder() {

      Model selChip = null;
      try {
         // A null selection throws here and is caught, and a selection not in the table returns
         // null; either way the lists are sorted without pinning.
         selChip = (Model)chips.remove(selected.getName());
      } catch(NullPointerException npe) { }
      sortedUp   = TopSort.sort(Ordering.forward(TopSort.sort(chips.values())));
      sortedDown = TopSort.sort(Ordering.backward(TopSort.sort(chips.values())));

      if(selChip == null) {
         return;
      }
      chips.put(selChip.getName(), selChip);
      sortedUp.add(selChip);
      sortedDown.add(0, selChip);
   }

   /**
    * Needs at least one card, since an empty sortedDown has no element 0. A selection still in the
    * table was pinned at index 0 and so stays; otherwise the head of the backward order becomes
    * selected.
    */
   private void refreshSelection() {

      rebuildOrder();
      selected = (Model)sortedDown.get(0);
   }

   public void mergeProject(Project2 p) {
      for(Iterator i = p.sortedDown.iterator(); i.hasNext(); ) {
          Model chip = (Model)i.next();
          // Each incoming card gets an id from this project's pool under its name and replaces any
          // same-named card here.
          chip.setId(lookupId(chip.getName()));
          chips.put(chip.getName(), chip);
      }

      if(history != null) {
         history.mergeFrom(p.history);
      }

      // register
      for(Iterator i = p.chips.values().iterator(); i.hasNext(); ) {
         Model chip = (Model)i.next();
         chip.attach(this);
      }

      // The current selection stays selected if its name is still in the table; if an incoming
      // card took that name, the incoming card is pinned and becomes selected.
      refreshSelection();
   }

   /**
    * Set selected card
    */
   public void setSelected(Model selected) {
      this.selected = selected;
   }

   /**
    * Retrieve selected card
    */
   public Model getSelected() {
      return selected;
   }

   /**
    * Sorts the given chips in the given direction; the given chip, if it was
    * among them, is placed at the end for UP and at the start otherwise.
    */
   public static List sortChips(Model chip, Collection all, Direction dir) {
      // The caller's collection is changed: the chip is removed from it and not put back.
      boolean removed = all.remove(chip);
      List list = TopSort.sort(Ordering.order(TopSort.sort(all), dir));
      if(removed) {
         if(dir.equals(Direction.UP)) {
            list.add(chip);
         } else {
            list.add(0, chip);
         }
      }
      return list;
   }

   /**
    * Writes project data to supplied buffer.
    * Use XML writing utility functions to simplify formatting.
    * @param sb        Stringbuffer to accumulate xml data
    * @param indent    Start level
    */
   public void writeXml(StringBuffer sb, int indent) {

      // Attributes go on the open start tag, so the optional locked attribute must be written
      // before closeStartTag.
      XmlWriter.openTag(sb, indent, "project",
            "name",          name,
            "version",       Nova.versionString,
            "mainPaneSplit", Integer.toString(mainPaneSplit.intValue()),
            "layout",        Nova.preferences.layout.name());
      if(locked) {
         XmlWriter.writeAttributes(sb,
            new String[] {"locked",  "true"});
      }
      XmlWriter.closeStartTag(sb);

      for(Iterator i = history.getAll().iterator(); i.hasNext(); ) {
         CodeModel doc = (CodeModel)i.next();
         doc.writeXmlRef(sb, indent+3);
      }

      // Cards are written in sortedUp order, ending with the selected card, and each is flagged
      // written; clearFlags resets that flag.
      for(Iterator i = sortedUp.iterator(); i.hasNext(); ) {
         Model chip = (Model)i.next();
         chip.writeXml(sb, indent+3);
         chip.setWritten(true);
      }

      // The script is pulled from the console at write time and kept in the field; an empty script
      // writes no element.
      script = getFrame().getConsole().getScript();
      if(script.length() > 0) {
         XmlWriter.writeElement(sb, indent+3, "script", new String[] {
            "value", script
         });
      }

      XmlWriter.writeEndTag(sb, indent, "project");
   }

   public Integer getSortIndex(Model chip) {
      // Position in sortedDown, where the selected card is 0; null for a card not in the list.
      return (sortedDown.contains(chip)) ? Integer.valueOf(sortedDown.indexOf(chip)) : null;
   }

   public List getOrderedChips(Direction dir) {
      // Returns the field itself, which each rebuild replaces; any direction other than UP yields
      // sortedDown.
      return dir.equals(Direction.UP) ? sortedUp : sortedDown;
   }

   public void markClean() {
      dirty = false;
      for(Iterator i = chips.values().iterator(); i.hasNext(); ) {
         Model chip = (Model)i.next();
         chip.markClean();
      }
   }

   public boolean isUntitled() {
      // True only for a project with one card, shown as Untitled, and no unsaved changes.
      return (chips.size() == 1) && getDisplayName().equals("Untitled") && !isDirty();
   }

   public void setDirty(boolean param) {
      dirty = param;
      // Clearing the flag also clears every card's flag through markClean; setting it touches only
      // the project.
      if(!dirty){
    	  markClean();
      }
   }

   public boolean isDirty() {
      return dirty;
   }

   public String getVisibleCapsuleName() {
      return (owner == null) ? "main" : owner.getCapsuleName();
   }

   /**
    * The info text of the selected card.
    */
   public String getDocInfo() {
      return getSelected().getInfo();
   }

   public String getDisplayName() {
      return chips.isEmpty() ? "Untitled" : getSelected().getName();
   }

   public void renameSelected(String chipKey) {
      if(!chips.isEmpty()) {
         renameChip(getSelected().getName(), chipKey);
      }
   }

   public void setNameAndFile(String chipKey, File target) {
      setFile(target);
      setName(chipKey);
   }

   public void setName(String chipKey) {
      // An invalid name throws before any change, whereas renameChip would only show a dialog.
      if(!NameChecker.isValid(chipKey)){
      	throw new RuntimeException("Illegal Name: "+chipKey);
      }

      String newFn = NameFormatter.format(chipKey);
      String oldFn = getDisplayName();

      // Example: with display name Untitled and new name Foo, the selected card is renamed to the
      // formatted Foo; a formatted name equal to the current one skips the rename but still sets
      // the project name.
      if(oldFn.equals("Untitled") || !oldFn.equals(newFn)) {
         renameSelected(newFn);
      }
      name = newFn;
   }

   public String getName() {
      return name;
   }

   public void loadChips(Vector v, Hashtable h) {
      // The table is rebuilt from v alone; a later card with a repeated name replaces an earlier
      // one.
      chips.clear();
      for(Enumeration e = v.elements(); e.hasMoreElements(); ) {
         Model chip = (Model)e.nextElement();
         chips.put(chip.getName(), chip);
      }
      // The vector's last card is selected and pinned by refreshSelection; an empty vector throws
      // here.
      setSelected((Model)v.lastElement());
      refreshSelection();

      if(h == null) {
         return;
      }

      for(Iterator i = h.values().iterator(); i.hasNext(); ) {
         CodeModel doc = (CodeModel)i.next();
         history.add(doc);
      }
   }

   public Model findChip(String chipName) {
      return (chipName == null) ? null : ("main".equals(chipName) ? getSelected() : (Model)chips.get(chipName));
   }

   public Iterator chipIterator() {
      return sortedDown.iterator();
   }

   public void setOwner(ModelNavigator owner) {
      this.owner = owner;
   }

   public ModelNavigator getOwner() {
      return owner;
   }

   public NVFrame getFrame() {
      return frame;
   }
   
   public Integer getDefaultBot() {
		return owner.getBot();
	}

	public Integer getDefaultDelta() {
		return owner.getDelta();
	}

	public Integer getDefaultSpeed() {
		return owner.getSpeed();
	}

	public Integer getDefaultTop() {
		return owner.getTop();
	}
	
   public Registry getHistory() {
      return history;
   }

   public void setHistory(Registry param) {
      history = param;
   }

   /* true if modA depends on modB */
   public boolean dependsOn(Model modA, Model modB) {

      // Cards always depend on themselves as this avoid allowing
      // recursive calls.
      //
      if(modA.equals(modB)) {
         return true;
      }

      for(Iterator i = modA.getDependencies().iterator(); i.hasNext(); ) {
         Model dep = (Model)i.next();
         if(dependsOn(dep, modB)) {
            return true;
         }
      }

      return false;
   }

   public void onLoad() {
   }

   public void refreshChip(Model mod) {
      mod.refreshState();
      if(!mod.isDirty()) {
         return;
      }

      mod.markClean();
   }

   public void renameChip(String srcKey, String targetKey) {
      // An invalid name shows a dialog and changes nothing; renameChipFrom throws instead.
      if(!NameChecker.isValid(targetKey)) {
         JOptionPane.showMessageDialog(frame, "Illegal Name: " + targetKey,
               "Name Error", JOptionPane.ERROR_MESSAGE);
         return;
      }
      String newKey = NameFormatter.format(targetKey);
      // Compared ignoring case, so renaming foo to Foo does nothing; unknown keys are also
      // ignored.
      if(srcKey.equalsIgnoreCase(newKey)) {
         return;
      }
      // Unlike renameChipFrom, this leaves the id pool and sorted lists as they were.
      Model chip = (Model)chips.remove(srcKey);
      if(chip == null) {
         return;
      }
      chip.rename(newKey);
      // Re-keys under getName() after renaming, which may differ from newKey.
      chips.put(chip.getName(), chip);
   }

   /**
    * Creates a card named Untitled from the owner's defaults and clock method, selects it and
    * renames the project to match; an existing Untitled card is replaced in the table.
    */
   public void addUntitled() {

      // Generate new card
      //
      Model chip = new Model(this,
            "Untitled",
            getDefaultBot(),
            getDefaultTop(),
            getDefaultDelta(),
            getDefaultSpeed(),
            NVFrame.actionPaneSplits[Nova.preferences.layout.ordinal()],
            getClockMethod().toString());

      // Register card
      //
      addChip(chip);

      selected = chip;
      name = "Untitled";

      rebuildOrder();

      setDirty(true);
   }

   public void addChipNamed(String name) {
      Model chip = new Model(this,
            name,
            getDefaultBot(),
            getDefaultTop(),
            getDefaultDelta(),
            getDefaultSpeed(),
            NVFrame.actionPaneSplits[Nova.preferences.layout.ordinal()],
            getClockMethod().toString());
      addChip(chip);

      rebuildOrder();
      setDirty(true);
   }

   private Clock.Method getClockMethod() {
        return owner.getClock();
    }

   private boolean hasUsageOf(String key) {
      for(Iterator i = chips.values().iterator(); i.hasNext(); ) {
         Model chip = (Model)i.next();
         if(chip.referencesName(key)) {
            return true;
         }
      }
      return false;
   }

   public boolean deleteChip(String key) {
      Model selChip = (Model)chips.get(key);
      // An unknown key, the selected card, a card still referenced by any card, or a confirmation
      // not answered OK blocks deletion.
      if(selChip == null || selChip.equals(selected)) {
         return false;
      }

      if(hasUsageOf(key)) {
         JOptionPane.showMessageDialog(getFrame(),
               "You must first delete all "+selChip+" chips from all capsules",
               "Deletion Error", JOptionPane.ERROR_MESSAGE);
         return false;
      }

      if(JOptionPane.showConfirmDialog(getFrame(),
            "Really delete "+selChip+"?",
            "Delete card source",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
         return false;
      }

      idRegistry.release(selChip.getName(), selChip.getId());
      // Rebuilding drops the deleted card from both sorted lists.
      chips.remove(key);
      rebuildOrder();
      setDirty(true);
      return true;
   }

   public void renameChipFrom(String srcKey, String targetKey) {
      if(!NameChecker.isValid(targetKey)) {
         JOptionPane.showMessageDialog(frame, "Illegal Name: " + targetKey,
               "Name Error", JOptionPane.ERROR_MESSAGE);
         throw new RuntimeException();
      }
      String newKey = NameFormatter.format(targetKey);
      
      // There is no case check here: renaming to the same name still releases and reclaims the id.
      Model chip = (Model)chips.get(srcKey);

      // Frees the id under the old name; a new id is claimed under the new name.
      idRegistry.release(chip.getName(), chip.getId());

      chip.rename(newKey);
      String key = chip.getName();
      chip.setId(lookupId(key));
      // Removing before putting matters: when the new key equals srcKey, the reverse order would
      // drop the card.
      chips.remove(srcKey);
      chips.put(key, chip);

      // The project name follows the selected card only while it is still Untitled.
      if((chip == selected) && name.equals("Untitled")) {
         name = key;
      }
   }

   public void reloadOrder() {
      rebuildOrder();
      setDirty(true);
   }

   public int lookupId(String name) {
      return idRegistry.allocateId(name);
   }

   public Integer allocateId(String name, int id) {
      return idRegistry.claimId(name, Integer.valueOf(id));
   }

   public void setLocked(boolean param) {
      locked = param;
   }

   public boolean isLocked() {
      return locked;
   }

   public void setFile(File param) {
      file = param;
   }

   public File getFile() {
      return file;
   }

   public void setUrl(URL param) {
      url = param;
   }

   public URL getUrl() {
      return url;
   }

   public void setModeByName(String newMode) {
      // Unknown names throw IllegalArgumentException and null throws NullPointerException, leaving
      // the mode unchanged.
      mode = Enum.valueOf(ProjectMode.class, newMode);
   }

   public void setMode(ProjectMode newMode) {
      mode = newMode;
   }

   public ProjectMode getMode() {
      return mode;
   }

   public String getScript() {
      return script;
   }

   public void setScript(String param) {
      script = param;
   }
   
   public Integer getMainPaneSplit() {
      return mainPaneSplit;
   }

   public void setMainPaneSplit(Integer param) {
      mainPaneSplit = param;
   }

   public void updateAll() {
      for(Iterator i = chips.values().iterator(); i.hasNext(); ) {

         Model chip = (Model)i.next();
         chip.refresh();
      }
   }

   public Settings getVariables() {
      return vars;
   }
   
	public void clearFlags() {
		// Resets the written flag that writeXml sets, plus each card's edited flag.
		for(Iterator<Model> i=chips.values().iterator();i.hasNext();) {
			Model model = i.next();
			model.setWritten(false);
			model.setEdited(false);
		}
	}

	public void releaseAll() {
		for(Iterator<Model> i=chips.values().iterator();i.hasNext();) {
			Model model = i.next();
			model.onRemove();
		}
	}
}
