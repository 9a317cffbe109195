package nova.visual;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import nova.common.BaseBlock;
import nova.exception.ModelException;
import nova.util.ConnectionSet;
import nova.util.NameFormatter;
import nova.visual.doc.ClockChip;
import nova.visual.doc.CodeChipBlock;
import nova.visual.doc.CodeModel;
import nova.visual.doc.CellMatrixDocument;
import nova.visual.doc.CellWorld;
import nova.visual.doc.AgentVectorDocument;
import nova.visual.doc.CommandBlock;
import nova.visual.doc.DocItem;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.NetworkNode;
import nova.visual.doc.NodeGroup;
import nova.visual.doc.PinBase;
import nova.visual.doc.PluginBase;
import nova.visual.doc.StockNode;
import nova.visual.doc.TermDocument;
import nova.visual.doc.util.ConsoleTarget;
import nova.visual.doc.util.DocSource;
import nova.visual.doc.util.Labeled;
import nova.visual.doc.util.XmlWritable;
import nova.visual.util.CanvasItem;
import nova.visual.view.BaseShape;
import nova.visual.view.BaseView;
import nova.visual.view.ViewKey;

/**
 * The Sheet provides drawing features for a single model document.
 */

public class Sheet implements Cloneable {

	// parent model for sheet
	private Model context;

	// sheet's canvas
	private SchematicCanvas canvas;

	// all doc items assigned to sheet
	private Vector items = new Vector();
	private Vector viewItems = new Vector();

	private DirectionVectors pinLayout;

	private DirectionVectors pinSnapshot;

	protected PinBase[] pins;

	private ConnectionSet connections = new ConnectionSet();

	public Sheet(Model context) {
		this.context = context;
		resetState();
	}

	/**
	 * resetState runs before context is assigned. The selection is collected and then duplicated, so
	 * the live items, arrows and pins stay as they are.
	 */
	public Sheet(HashSet source, Model parent) {
		resetState();
		context = parent;
		loadFromSelection(source, parent.getSheet());
		copyItems();
	}

	/**
	 * Loads sheet data from a subset of a parent model's current selection
	 */

	private void loadFromSelection(Collection sourceVec, Sheet sourceSheet) {
		// place selected item group onto new sheet

		Vector selectView = new Vector();
		Vector selectItemVec = new Vector();
		Vector savedItemVec = new Vector();

		Iterator sourceIter = sourceVec.iterator();

		while (sourceIter.hasNext()) {

			CanvasItem item = (CanvasItem) sourceIter.next();

			if (item instanceof BaseView) {
				selectView.add((BaseView) item);
				selectItemVec.add(((BaseView) item).getModel());
			} else
				savedItemVec.add((ViewKey) item);
		}

		// keep only the sheet connections present in the selection set; the live items are only
		// collected here, copyItems then works on their duplicates
		items = selectItemVec;
		viewItems = savedItemVec;
		connections = ConnectionSet.subsetWithin(selectItemVec, sourceSheet.getConnections());
	}

	/**
	 * Each item is added without renumbering, and pins are numbered once at the end. Null items
	 * are skipped. A null connection set keeps the current connections.
	 */
	public void replaceContents(Collection items, Collection savedItems,
			ConnectionSet connections, boolean renumber, boolean reparent) {
		this.items = new Vector();
		this.viewItems = new Vector();

		if (connections != null)
			this.connections = connections;

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();
			if (item == null)
				continue;

			addItemWith(item, false, reparent);

			if (item != null)
				item.setParent(context);
		}

		iterator = savedItems.iterator();

		while (iterator.hasNext()) {
			ViewKey viewItem = (ViewKey) iterator.next();
			addViewItem(viewItem);

			viewItem.setParent(context);
		}

		// Arrays.sort needs every doc item to be Comparable. View items keep their insertion
		// order.
		this.items = sortItems(this.items);

		if (renumber)
			renumberPins();

		rebuildPins();
	}

	private void resetState() {
		resetPins();
	}

	public void resetPins() {
		pinLayout = new DirectionVectors();

		pins = new PinBase[0];
	}

	// add a new doc item to the sheet
	public void addItem(DocItem item) {
		addItemWith(item, true, true);
	}

	/**
	 * CodeModel items are stored but get no pin entry and no view. With reparent false, the item
	 * keeps its current sheet.
	 */
	public void addItemWith(DocItem item, boolean renumber, boolean reparent) {
		items.add(item);

		// participates in model update notifications
		if (reparent) {
			item.setModel(this);
		}

		// code models get no pin or view handling
		if (item instanceof CodeModel)
			return;

		// maintain virtual pin list for this item...
		if (item instanceof PinBase)
			addPin((PinBase) item, renumber);

		// ... and add the visual representation of the item if a canvas is
		// present
		if (canvas != null) {
			item.createViewFor(canvas);
			item.getView().attachTo(canvas);

			canvas.repaint();
		}
	}

	// remove an existing item from the sheet
	public void removeItem(DocItem item) {

		items.remove(item);

		if (item instanceof PinBase)
			removePin((PinBase) item);

		item.setModel((Sheet) null);
	}

	// add an existing view item to the sheet
	public void addViewItem(ViewKey viewItem) {

		// detach the view item from its previous owner
		viewItem.detach();

		viewItems.add(viewItem);

		// participates in model update notifications
		viewItem.setSheet(this);
	}

	public boolean removeViewItem(ViewKey value) {
		value.setSheet(null);

		return viewItems.remove(value);
	}

	// the absolute boundary of all objects on the canvas
	public Point[] getBounds() {
		// right and bottom start at 0, so the bottom-right corner never goes below 0. An empty
		// sheet reports a default 50x50 box. Index 0 is the top-left corner and index 1 the
		// bottom-right.
		int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE, right = 0, bottom = 0;

		Vector vector = getItemViewables();

		if (vector.size() == 0) {
			left = 0;
			top = 0;
			right = 50;
			bottom = 50;
		} else {
			Iterator iterator = vector.iterator();

			while (iterator.hasNext()) {
				CanvasItem item = (CanvasItem) iterator.next();

				left = Math.min(left, item.getLeft());
				top = Math.min(top, item.getTop());

				right = Math.max(right, item.getRight());
				bottom = Math.max(bottom, item.getBottom());
			}
		}

		return new Point[] { new Point(left, top), new Point(right, bottom) };
	}

	/**
	 * Activates the canvas and onscreen versions of this sheet, and prepares
	 * for user interaction
	 */

	public void attachCanvas(SchematicCanvas p_canvas) {
		canvas = p_canvas;
		canvas.attachModel(context);

		// activate the canvas objects
		canvas.removeAll();
		canvas.getOwner().updateButtons();

		// add the visual representation of the items
		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item instanceof ClockChip)
				((ClockChip) item).unlink(canvas);

			// Only items that already have a view get one created for this canvas.
			if (item.getView() == null)
				continue;

			item.createViewFor(canvas);
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext()) {
			ViewKey viewItem = (ViewKey) iterator.next();
			viewItem.attachTo(canvas);
		}
	}

	/**
	 * Rebinds clock chips and highlighted shapes when the canvas changes.
	 */

	public void updateCanvas(SchematicCanvas newLayer) {
		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item instanceof ClockChip)
				((ClockChip) item).unlink(newLayer);

			BaseView view = item.getView();

			if (view != null && view instanceof BaseShape && ((BaseShape) view).isHighlighted()) {
				((BaseShape) view).attachTo(newLayer.getOwner());
			}
		}
	}

	public void detachCanvas() {
		// Each view is detached from both the canvas and its owner before the canvas is cleared.
		if (canvas == null)
			return;

		Iterator iterator = getViewables().iterator();

		while (iterator.hasNext()) {
			CanvasItem canvasItem = (CanvasItem) iterator.next();

			canvasItem.setAttached(false, canvas);
			canvasItem.setAttached(false, canvas.getOwner());
		}

		canvas.removeAll();
		canvas.attachModel((Model) null);
	}

	/**
	 * Reassigns a sheet to a new canvas, reusing the existing doc and view
	 * objects.
	 */

	public void reattachCanvas(SchematicCanvas layer) {
		canvas = layer;

		// Every doc item must already have a view here, or getView() returns null and the call
		// fails.
		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			item.getView().setCanvas(layer);
			item.getView().attachTo(layer);
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext()) {
			ViewKey viewItem = (ViewKey) iterator.next();
			viewItem.attachTo(layer);
		}

		layer.repaint();
	}

	/**
	 * Removes the sheet's visual components from its canvas.
	 */

	public void releaseCanvas() {
		if (canvas == null)
			return;

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item.getView() == null)
				continue;

			item.getView().detach(canvas);
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext()) {
			ViewKey viewItem = (ViewKey) iterator.next();
			viewItem.removeFrom(canvas);
		}

		canvas.repaint();

		// With no canvas, later addItem calls skip creating views.
		canvas = null;
	}

	/**
	 * Returns the set of model objects referenced directly by items on this
	 * sheet.
	 * 
	 * @return A complete list of referenced models
	 */

	public Collection getSourceSet() {
		HashSet result = new HashSet();
		Iterator iterator = items.iterator();

		// gather models bound to this sheet

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			// A model is added without a null check here, so the set may contain null.
			// getContextSet skips null models except for clock chips.
			if (item instanceof ClockChip)
				result.add(((ClockChip) item).getDevice());
			else if (item instanceof CellMatrixDocument)
				result.add(((CellMatrixDocument) item).getCellModel());
			else if (item instanceof NetworkNode)
				result.add(((NetworkNode) item).getNodeModel());
			else if (item instanceof AgentVectorDocument)
				result.add(((AgentVectorDocument) item).getAgentModel());
			else if (item instanceof CellWorld) {
				result.add(((CellWorld) item).getAgentModel());
				result.add(((CellWorld) item).getCellModel());
			}
		}

		return result;
	}

	/**
	 * Returns the set of model objects used on this sheet, together with their
	 * sub-models.
	 * 
	 * @return A complete list of model resources
	 */

	public Collection getContextSet() {
		HashSet result = new HashSet();
		Iterator iterator = items.iterator();

		// gather models bound to this sheet

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			Model model;

			// A clock chip's device must be non-null, since its sub-models are read directly.
			if (item instanceof ClockChip) {
				result.add(model = ((ClockChip) item).getDevice());
				result.addAll(model.getSubModels());
			} else if (item instanceof CellMatrixDocument) {
				if ((model = ((CellMatrixDocument) item).getCellModel()) != null) {
					result.add(model);				
					result.addAll(model.getSubModels());
				}
			} else if (item instanceof NetworkNode) {
				if ((model = ((NetworkNode) item).getNodeModel()) != null) {
					result.add(model);
					result.addAll(model.getSubModels());
				}
			} else if (item instanceof AgentVectorDocument) {
				if ((model = ((AgentVectorDocument) item).getAgentModel()) != null) {
					result.add(model);
					result.addAll(model.getSubModels());
				}
			}

			else if (item instanceof CellWorld) {
				if ((model = ((CellWorld) item).getAgentModel()) != null) {
					result.add(model);
					result.addAll(model.getSubModels());
				}

				if ((model = ((CellWorld) item).getCellModel()) != null) {
					result.add(model);
					result.addAll(model.getSubModels());
				}
			}
		}

		return result;
	}

	// retrieve all items stored on the sheet (main and auxiliary)
	public Vector getAllItems() {
		Vector result = new Vector();

		result.addAll(items);
		result.addAll(viewItems);

		return result;
	}

	// retrieve all labeled items stored on the sheet
	public Vector getLabeledItems() {
		Vector result = new Vector();

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();
			if (item instanceof Labeled)
				result.add(((Labeled) item));
		}

		return result;
	}

	// return all canvas objects on this sheet
	public Vector getViewables() {
		Vector vector = new Vector();

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			vector.add(item.getView());
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext())
			vector.add((ViewKey) iterator.next());

		return vector;
	}

	// return all canvas objects on this sheet, including group member views
	public Vector getAllViewables() {
		Vector vector = new Vector();

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			vector.add(item.getView());

			if (item instanceof NodeGroup) {
				Iterator groupIter = ((NodeGroup) item).getViews().iterator();

				while (groupIter.hasNext()) {
					BaseView member = (BaseView) groupIter.next();
					vector.add(member);
				}
			}
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext())
			vector.add((ViewKey) iterator.next());

		return vector;
	}

	// return the number of items contained in this document
	public int getItemCount() {
		return items.size();

	}

	// assign this sheet to a different main simulation model
	public void setContext(Model value) {
		this.context = value;
	}

	private Vector sortItems(Vector data) {
		DocItem[] array = (DocItem[]) data.toArray(new DocItem[0]);
		Arrays.sort(array);

		Vector result = new Vector();
		result.addAll(Arrays.asList(array));

		return result;
	}

	public Vector getSortedItems() {
		Vector sorted = sortItems(items);
		Vector retval = new Vector();

		Iterator iter = sorted.iterator();

		while (iter.hasNext())
			retval.add((DocItem) iter.next());

		iter = viewItems.iterator();

		while (iter.hasNext())
			retval.add((ViewKey) iter.next());

		return retval;
	}

	// Rebuild the pin table, sorting each direction's pin list and numbering it without gaps
	private void rebuildPins() {
		int current = 0;

		pins = new PinBase[getPinCount(BlockType.DINPUT)
				+ getPinCount(BlockType.DOUTPUT)];

		for (Iterator iter = EnumSet.range(BlockType.DINPUT, BlockType.DOUTPUT).iterator(); iter
				.hasNext();) {
			BlockType type = (BlockType) iter.next();

			Vector vectorSet = pinLayout.vectorFor(type);

			SortableNode[] group = new SortableNode[vectorSet.size()];

			for (int index = 0; index < group.length; index++)
				group[index] = new SortableNode(
						(PinBase) vectorSet.elementAt(index));

			Arrays.sort(group);

			vectorSet.removeAllElements();

			for (int index = 0; index < group.length; index++) {
				PinBase element = group[index].node;

				vectorSet.add(element);
				element.setPinNo(current + index);
				pins[current + index] = element;
			}

			current += group.length;
		}
	}

	/**
	 * Outputs are numbered after all inputs, so their offset is the input count. Any other type
	 * gets offset 0.
	 */
	public int getPinOffset(BlockType modelType) {
		switch (modelType) {
		case DINPUT:
			return 0;

		case DOUTPUT:
			return getPinCount(BlockType.DINPUT);

		default:
			return 0;
		}
	}

	public int getPinCount(BlockType modelType) {
		return pinLayout.vectorFor(modelType).size();
	}

	/**
	 * fromIndex and toIndex are sheet-wide pin numbers. Subtracting the direction's offset turns
	 * them into positions within that direction's list. With 3 inputs, moving output pin 4 to 3
	 * reorders output positions 1 to 0.
	 */
	public void movePin(int fromIndex, int toIndex, BlockType type) {
		if (fromIndex == toIndex)
			return;

		fromIndex -= getPinOffset(type);
		toIndex -= getPinOffset(type);

		reorderPins(fromIndex, toIndex, pinLayout.vectorFor(type));
	}

	// move a pin from fromIndex to toIndex
	private void reorderPins(int fromIndex, int toIndex, Vector set) {
		// remove target pin from its prior position
		PinBase target = (PinBase) set.elementAt(fromIndex);
		set.remove(target);

		// and re-insert it at the indicated location
		set.add(toIndex, target);

		renumberPins();
		context.markChanged();
		context.setDirty(true);
	}

	// discard the saved pin snapshot
	public void clearSnapshot() {
		pinSnapshot = null;
	}

	// save a snapshot of the current pin layout
	public void takeSnapshot() {
		pinSnapshot = pinLayout.copy();

		// sync chips whose device has changed

		for (ClockChip chip : (Vector<ClockChip>) getCanvasItems()) {
			Model device = chip.getDevice();

			if (device.isDirty()) {
				chip.syncView();

				device.setDirty(false);
			}
		}
	}

	// return the most recently saved pin name snapshot
	public String[][] getSnapshotPins() {
		// Returns null when no snapshot has been taken or the snapshot has been cleared.
		return pinSnapshot == null ? null : pinSnapshot.getNames();
	}

	// return the current table of input and output names on this sheet
	public String[][] getPinTable() {
		return pinLayout.getNames();
	}

	public int getInputCount() {
		return pinLayout.vectorFor(BlockType.DINPUT).size();
	}

	public int getOutputCount() {
		return pinLayout.vectorFor(BlockType.DOUTPUT).size();
	}

	// add a new pin to a sheet's virtual pin list
	private void addPin(PinBase pin, boolean status) {
		pinLayout.vectorFor(pin.getKind()).add(pin);

		if (status)
			renumberPins();
	}

	// remove a pin from a sheet's virtual pin list
	private void removePin(PinBase pin) {
		pinLayout.vectorFor(pin.getKind()).remove(pin);

		renumberPins();
	}

	/**
	 * Inputs are numbered first and outputs continue after them. With 3 inputs and 2 outputs,
	 * inputs get 0..2 and outputs get 3..4. Each pin then sits in pins at its own number.
	 */
	public void renumberPins() {
		int current = 0;

		pins = new PinBase[getPinCount(BlockType.DINPUT)
				+ getPinCount(BlockType.DOUTPUT)];

		for (Iterator iter = EnumSet.range(BlockType.DINPUT, BlockType.DOUTPUT).iterator(); iter
				.hasNext();) {
			BlockType type = (BlockType) iter.next();

			Vector vectorSet = pinLayout.vectorFor(type);

			for (int index = 0; index < vectorSet.size(); index++) {
				PinBase element = (PinBase) vectorSet.elementAt(index);
				element.setPinNo(current + index);

				pins[current + index] = element;
			}

			current += vectorSet.size();
		}
	}

	// append sheet document items onto a text buffer
	public void appendText(StringBuffer buff, int level) {
		// Sorted doc items are written first, then view items, and connections last. Every entry
		// must be XmlWritable.
		Iterator itemIter = getSortedItems().iterator();

		while (itemIter.hasNext()) {
			// append the definition and connection point for the item
			((XmlWritable) itemIter.next()).writeXml(buff, level);
		}

		connections.writeXml(buff, level);
	}

	public Sheet copySheet() {
		// If cloning or copying throws, the trace is printed and null is returned. clone()
		// therefore also returns null in that case.
		Sheet copySheet = null;

		try {
			copySheet = (Sheet) super.clone();
			copySheet.copyItems();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return copySheet;
	}

	/**
	 * super.clone() leaves this copy sharing pinLayout, pins and both vectors with the original.
	 * resetState gives it a fresh pin layout first, so addPin below cannot touch the original's
	 * lists.
	 */
	private void copyItems() {
		Vector copyItems = new Vector();
		Vector copyViewItems = new Vector();

		HashMap fullSet = new HashMap();

		resetState();

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item instanceof FlowDoc)
				continue;

			DocItem copyItem = item.duplicate(true);
			copyItem.setModel(this);

			copyItems.add(copyItem);
			fullSet.put(item, copyItem);

			if (copyItem instanceof PinBase)
				addPin((PinBase) copyItem, false);
		}

		// flows are copied last so they can map to the copied items
		iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (!(item instanceof FlowDoc))
				continue;

			FlowDoc copyItem = ((FlowDoc) item).cloneWithMap(fullSet);
			copyItem.setModel(this);

			copyItems.add(copyItem);
			fullSet.put(item, copyItem);
		}

		iterator = viewItems.iterator();
		while (iterator.hasNext()) {
			ViewKey item = (ViewKey) iterator.next();

			ViewKey copyItem = item.cloneWithMap(fullSet);

			// View items whose cloneWithMap returns null are dropped from the copy.
			if (copyItem == null)
				continue;

			copyViewItems.add(copyItem);
		}

		connections = connections.remap(fullSet);

		// applyMap runs only after every item has a copy, so references between copied items can
		// be redirected through fullSet.
		iterator = copyItems.iterator();

		while (iterator.hasNext())
			((DocItem) iterator.next()).applyMap(fullSet);

		items = copyItems;
		viewItems = copyViewItems;

		items = sortItems(items);

		rebuildPins();
	}

	public void moveAll(Point delta) {
		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			item.moveBy(delta);
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext()) {
			ViewKey item = (ViewKey) iterator.next();
			item.moveBy(delta);
		}
	}

	public void setAllSelected(boolean selectionFlag) {
		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			item.getView().setSelected(selectionFlag);

			// Flow views are shown only while selected.
			if(item instanceof FlowDoc)
				((FlowDoc) item).getFlowView().setSelected(selectionFlag);
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext()) {
			ViewKey item = (ViewKey) iterator.next();

			item.setSelected(selectionFlag);
		}
	}

	public void clearHighlights() {
		for (XmlWritable item : (Vector<XmlWritable>) getAllItems()) {
			item.setParent(null);
		}
	}

	/**
	 * Annotations are applied only after all items are attached. A ModelException from attachTo
	 * leaves the remaining items unbound.
	 */
	public void bindContext(Model parent) throws ModelException {
		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();
			item.attachTo(parent);
		}

		iterator = new Vector(viewItems).iterator();

		while (iterator.hasNext()) {
			ViewKey item = (ViewKey) iterator.next();
			parent.addView(item);
		}

		// apply the sheet's connections to the parent model
		parent.applyConnections(connections);
	}

	// Replaces code chips with chips bound to the library model of the same
	// name
	public void relinkCodeChips(NVFrame frame) {
		Iterator iterator = items.iterator();

		// Replacement chips are collected and appended after the loop because items cannot be
		// added while the iterator is in use. Replaced chips therefore move to the end of the
		// list.
		Vector repairMap = new Vector();
		HashMap replaced = new HashMap();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (!(item instanceof CodeChipBlock))
				continue;

			CodeChipBlock chip = (CodeChipBlock) item;
			CodeModel model = chip.getCodeModel();

			String matchString = NameFormatter.format(model.getBaseName());
			CodeModel matchModel = CodeModel.findModel(matchString,
					frame.getProject());

			// When the library holds a different model of that name, it takes over the old model's
			// contents before the new chip is bound to it.
			if (matchModel != model) {
				matchModel.copyFrom(model);
			}

			CodeChipBlock matchChip = new CodeChipBlock(matchString, matchModel,
					frame.getSymbols(), frame);

			// The new chip keeps the old chip's display scale, its place and its wires.
			matchChip.setScale(chip.getScale());
			matchChip.setLocation(chip.getLocation());
			replaced.put(chip, matchChip);

			repairMap.add(matchChip);
			iterator.remove();
		}

		items.addAll(repairMap);

		if (replaced.isEmpty())
			return;

		// remap keeps only wires with both ends mapped, so the other items map to themselves
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			Object item = iter.next();
			if (!repairMap.contains(item))
				replaced.put(item, item);
		}
		connections = connections.remap(replaced);
	}

	// return all base blocks on the sheet
	public Vector getBaseBlocks() {
		Vector retval = new Vector();

		Iterator iterator = getItems().iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item instanceof BaseBlock)
				retval.add((BaseBlock) item);
		}

		return retval;
	}

	// return all the items on the sheet
	public Vector getCanvasItems() {
		Vector list = new Vector();

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item instanceof ClockChip)
				list.add((ClockChip) item);
		}

		return list;
	}

	// return all canvas objects on this sheet
	public Vector getItemViewables() {
		Vector vector = new Vector();

		Iterator iterator = items.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			vector.add(item.getView());
		}

		iterator = viewItems.iterator();

		while (iterator.hasNext()) {
			ViewKey viewItem = (ViewKey) iterator.next();

			vector.add(viewItem);
		}

		return vector;
	}

	// return the main item list of this sheet
	public Vector getItems() {
		// Returns the live list, so changes made by callers bypass pin and view bookkeeping.
		return items;
	}

	public PinBase getPin(int index) {
		try {
			// Negative and too-large indices are both reported as "Bad pin number".
			return pins[index];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new RuntimeException("Bad pin number: " + index);
		}
	}

	public ConnectionSet getConnections() {
		return connections;
	}

	public void mergeConnections(ConnectionSet value) {
		// Merges into the current connections instead of replacing them.
		connections.merge(value);
	}

	// return the items of drawable document types
	public Vector getDrawableItems() {
		Vector fullList = getItems();
		Vector list = new Vector();

		Iterator iterator = fullList.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			// Only the listed document types count as drawable. Every other item is skipped.
			if (!(item instanceof StockNode) && !(item instanceof FlowDoc)
					&& !(item instanceof CommandBlock)
					&& !(item instanceof PinBase)
					&& !(item instanceof TermDocument)
					&& !(item instanceof ClockChip)
					&& !(item instanceof PluginBase)
					&& !(item instanceof CodeChipBlock)
					&& !(item instanceof CellMatrixDocument)
					&& !(item instanceof NetworkNode)
					&& !(item instanceof AgentVectorDocument)
					&& !(item instanceof CellWorld))
				continue;

			list.add(item);
		}

		return list;
	}

	// return the console target items on the sheet
	public Vector getConsoleTargets() {
		Vector fullList = getItems();
		Vector list = new Vector();

		Iterator iterator = fullList.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item instanceof ConsoleTarget)
				list.add((ConsoleTarget) item);
		}

		return list;
	}

	// return the doc sources followed by all the items on the sheet
	public Vector getAllTextAndWires() {
		Vector list = new Vector();

		list.addAll(getDocSources());
		list.addAll(getCanvasItems());

		return list;
	}

	// return the doc source items on the sheet
	public Vector getDocSources() {
		Vector fullList = getItems();
		Vector list = new Vector();

		Iterator iterator = fullList.iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item instanceof DocSource)
				list.add(((DocSource) item));
		}

		return list;
	}

	// returns false if the sheet has a locked element
	public boolean isEmptySheet() {
		// "Empty" here means no locked item. A sheet with no items also returns true.
		Iterator iterator = getItems().iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			if (item.isLocked())
				return false;
		}

		return true;
	}

	public void finishAll() {
		Iterator iterator = getItems().iterator();

		while (iterator.hasNext()) {
			DocItem item = (DocItem) iterator.next();

			item.onSelected();
		}
	}

	@Override
	public Object clone() {
		return copySheet();
	}
}
