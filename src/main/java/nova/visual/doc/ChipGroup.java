package nova.visual.doc;

import java.util.Iterator;
import java.util.Vector;

import nova.exception.ModelException;
import nova.visual.Attributes2;
import nova.script.NSConsole;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.view.MenuNodeView;

import org.mozilla.javascript.Context;

/**
 * A document block that consists of a collection of chips.
 */

public abstract class ChipGroup extends PluginBase {
	
	/**
	 * Holds Chip instances. Insertion order is the order in which chips are registered and
	 * written.
	 */
	protected Vector chips = new Vector();

	/**
	 * Creates an instance with the given attributes.
	 */
	public ChipGroup(String id, Integer model, Attributes2 attr, NVFrame nvf) {
		super(id, model, attr, nvf);
	}

	public ChipGroup(String name, Integer model, NVFrame nvf) {
		super(name, model, nvf);
	}

	public ChipGroup(MenuNodeView view, NVFrame nvf) {
		super(view, nvf);
	}

	/**
	 * Adds a chip to this group.
	 */
	public void addChip(Chip chip) {
		chips.add(chip);
	}

	/**
	 * Removes all chips from this group.
	 */
	public void clearChips() {
		chips.clear();
	}

	/**
	 * Tells whether this group is external. External groups take their
	 * slot names from the superclass and skip their own XML while capturing.
	 */
	protected boolean isExternal() {
		return false;
	}

	/**
	 * A hook for whatever needs to be done before the chips
	 * are written.
	 */
	protected void beforeWrite() {
	}

	/**
	 * Returns the name of the given slot index.
	 */
	@Override
	public String getQualifiedSlotName(int index) {
		return isExternal() ? super.getQualifiedSlotName(index) : getSlotLabel(index);
	}

	/**
	 * Registers all chips, reporting failures as script runtime errors.
	 */
	@Override
	public void execute() {
		try {
			// Chips register in insertion order. The first ModelException stops the remaining
			// chips and is reported to Rhino as a runtime error.
			runChips();
		} catch (ModelException me) {
			Context.reportRuntimeError(me.getMessage());
		}
	}

	public void runChips() throws ModelException {
		Iterator it = chips.iterator();
		Chip curr = null;
		while (it.hasNext()) {
			curr = (Chip)it.next();
			curr.register();
		}				
	}

	/**
	 * Refreshes views for this group.
	 */
	@Override
	public void refreshView() {
		// Pins are rebuilt before layout so the layout sees the current pin set, and the view
		// repaints last.
		rebuildPins();
		updateLayout();
		getView().refresh();
	}

	/**
	 * Create an XML description of this group and its chips and adds it to the given buffer.
	 */
	@Override
	public void writeXml(StringBuffer xml, int level) {
		// Outside capture the group's own element is always written and chips are not. While
		// capturing, external groups write only their chips.
		if (!NSConsole.current.isCapturing() || !isExternal()) {
			super.writeXml(xml, level);
		}
		if (!NSConsole.current.isCapturing()) {
			return;
		}
		// Runs after the group element and before the first chip, so subclasses can update chip
		// state first.
		beforeWrite();
		Iterator it = chips.iterator();
		while (it.hasNext()) {
			((Chip)it.next()).writeXml(xml, level);
		}
	}
}
