/*
 * Holds the views of one schematic model and turns mouse input into selection, arrow drawing and
 * flow connection, according to a drag mode kept in state. Arrows (ViewKey) live both as child
 * components and in a separate list, which selection, click hit tests and highlight painting walk.
 * Create, delete, copy, paste, rename, convert-to-pin and duplicate operations change the model
 * and post each change through undoSupport to the frame's undo listener. The undo edits call back
 * into removeItems, restoreItems, undoPositions and redoPositions, which redo the same model steps
 * without posting. Most operations read the model field, so setModel or attachModel must run
 * first.
 */
package nova.visual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import nova.exception.CircularDefinitionException;
import nova.exception.ModelException;
import nova.util.NameChecker;
import nova.util.NameFormatter;
import nova.visual.doc.ClockChip;
import nova.visual.doc.CodeChipBlock;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocItem;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.InputPin;
import nova.visual.doc.NodeGroup;
import nova.visual.doc.OutputPin;
import nova.visual.doc.PinBase;
import nova.visual.doc.StockNode;
import nova.visual.doc.TermDocument;
import nova.visual.doc.TextLabel;
import nova.visual.doc.util.DocElement;
import nova.visual.undo.ConnectEdit;
import nova.visual.undo.ItemAddEdit;
import nova.visual.undo.ItemMoveEdit;
import nova.visual.undo.ItemRemoveEdit;
import nova.visual.undo.SheetPasteEdit;
import nova.visual.undo.UndoKind;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;
import nova.visual.view.BaseShape;
import nova.visual.view.BaseView;
import nova.visual.view.ConnectableView;
import nova.visual.view.FlowOverlay;
import nova.visual.view.FlowView;
import nova.visual.view.PinBlockView;
import nova.visual.view.ViewKey;
import nova.visual.view.util.ConnectHandle;

/**
 * Fields used here but not declared, such as frame, selection, dragging, dragStart, dragEnd,
 * dragRect and selectionStroke, are inherited from ViewCanvas.
 */
public class SchematicCanvas extends ViewCanvas {
	
	/**
	 * Default grid size, and the offset on each axis given to copied and pasted sheets, so a copy
	 * lands 10 px right and 10 px down.
	 */
	public static final int GRID_SPACING = 10;
	public static final Color BACKGROUND_COLOR = Color.white;
	public static final Color HILITE_COLOR = Color.LIGHT_GRAY.darker();
	private DesignCanvas owner;
	/**
	 * Package-private current mode; its color field also sets the colour of the preview line in
	 * paintConnectionPreview.
	 */
	DragMode state = DragMode.IDLE;
	/**
	 * Mode in force when a flow connection began, restored by cancelConnectingFlow and
	 * completeConnection.
	 */
	private DragMode savedState;
	private Model model;
	private int gridSize = GRID_SPACING;
	/**
	 * View an arrow starts from; set by startArrowTarget, or directly by relinkConnections and
	 * convertToPins just before they call finishConnection.
	 */
	private transient BaseView connectionSource;
	/**
	 * Handle whose first point starts the flow preview line; cancelConnectingFlow sets it back to
	 * flowOrigin.
	 */
	private transient ConnectHandle flowTarget = null;
	private transient ConnectHandle flowOrigin;
	/**
	 * Arrows on this canvas, kept next to the child components so code can loop over arrows alone.
	 */
	private Vector connections = new Vector();
	/**
	 * Arrows queued during a removal, deleted only after every block; removeSelection replaces it,
	 * convertToPins clears it.
	 */
	private Vector pendingConnections = new Vector();
	/**
	 * Created in setupLayout; every edit posted here reaches the frame's undo listener.
	 */
	UndoableEditSupport undoSupport;
	private JScrollPane scrollPane;
	
	public SchematicCanvas(NVFrame frame) {
		super(frame);
		setBackground(BACKGROUND_COLOR);
		setupLayout();
	}
	
	@Override
	protected void setupLayout() {
		super.setupLayout();
		createBuffer(gridSize);
		undoSupport = new UndoableEditSupport(this);
		undoSupport.addUndoableEditListener(frame.getUndoListener());
		addMouseListener(new CanvasMouseListener(this));
		addMouseMotionListener(new CanvasMouseMotionListener(this));
	}

	@Override
	public void removeAll() {
		super.removeAll();
		// Replaces the arrow list so no arrow outlives the components just cleared.
		connections = new Vector();
	}

	public void addConnection(ViewKey conn) {
		connections.add(conn);
		// The arrow is also a child component, so it is drawn and gets mouse events like a view.
		add(conn.getComponent());
	}
	
	public void removeConnection(ViewKey conn) {
		connections.remove(conn);
		remove(conn.getComponent());
	}
	
	/**
	 * Clears the selection and arms arrow drawing: the next click on a view picks the arrow's
	 * source.
	 */
	public void updateButtons() {
		clearSelection();
		state = DragMode.ARROW_SOURCE;
	}

	public void startArrowTarget(BaseView src, Point dragEnd) {
		clearSelection();
		connectionSource = src;
		// The given point is relative to src and is changed in place to canvas coordinates, e.g.
		// (5, 3) on a view at (100, 40) becomes (105, 43).
		dragEnd.translate(src.getX(), src.getY());
		this.dragEnd = dragEnd;
		state = DragMode.ARROW_TARGET;
	}

	/**
	 * Needs connectionSource set first. An arrow back to its own source is dropped and the mode
	 * returns to ARROW_SOURCE with the selection cleared; otherwise the arrow goes into the model,
	 * then onto the canvas, and the mode stays ARROW_SOURCE so another arrow can follow.
	 */
	public void finishConnection(BaseView dest, int tPin) {
		if (connectionSource.equals(dest)) {
			updateButtons();
			return;
		}
		ViewKey conn = new ViewKey(connectionSource, dest, tPin, this);
		model.addView(conn);
		conn.attachTo(this);
		state = DragMode.ARROW_SOURCE;
		undoSupport.postEdit(
			new ItemAddEdit(UndoKind.ADD, conn, this));
		validate();
		repaint();
	}
	
	public boolean isArrowSource() {
		return state.equals(DragMode.ARROW_SOURCE);
	}
	
	public boolean isArrowTarget() {
		return state.equals(DragMode.ARROW_TARGET);
	}

	public void resetCursor() {
		resetToIdle(defaultCursor);
	}
	public void resetToIdle(Cursor cursor) {
		clearSelection();
		state = DragMode.IDLE;
		setCursor(cursor);
	}

	@Override
	protected void selectInRect() {
		// The superclass picks the views in dragRect; arrows crossing the rectangle are then
		// highlighted and added, and the frame learns whether anything is selected.
		super.selectInRect();
		for (Object o : connections) {
			ViewKey conn = (ViewKey) o;
			if (conn.intersects(dragRect)) {
				conn.setHighlighted(true);
				selection.add(conn);
			}
		}
		frame.setSelectionActive(selection.size() > 0);
	}

	/**
	 * The rubber band of a selection drag and both line states fall through to the shared default so
	 * that the end tracks the pointer; every other state only repaints.
	 */
	protected void onMouseDragged(MouseEvent e) {
		switch(state) {
			case IDLE:
				// With no press on empty canvas, an idle drag only repaints.
				if (!dragging) break;
			case CONNECTING_FLOW:
			case ARROW_TARGET:
				dragEnd = e.getPoint();
			default:
		}
		repaint();
	}

	/**
	 * Only the idle mode tracks the pointer on plain moves; the arrow and flow previews move only
	 * while dragging.
	 */
	protected void onMouseMoved(MouseEvent e) {
		switch (state) {
			case IDLE:
				dragEnd = e.getPoint();
				break;
			default:
		}
		repaint();
	}

	protected void onMouseReleased(MouseEvent e) {
		switch (state) {
			case IDLE:
				// A release in IDLE with no press on empty canvas does nothing, not even a
				// repaint.
				if (!dragging) return;
				dragging = false;
				dragEnd = e.getPoint();
				dragRect = new Rectangle(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y),
						Math.abs(dragEnd.x - dragStart.x), Math.abs(dragEnd.y - dragStart.y));
				selectInRect();
				break;
			default:
		}
	}

	protected void onMousePressed(MouseEvent e) {
		// Any press ends the console's interactive state and takes keyboard focus before the mode
		// is checked.
		frame.getConsole().killInteractive();
		requestFocusInWindow();
		
		switch(state) {
			case IDLE:
				dragStart = e.getPoint();
				dragEnd = dragStart;
				// Holding shift keeps the current selection, so the rubber band adds to it.
				if (! e.isShiftDown())
					clearSelection();
				dragging = true;
				dragRect = null;
				break;
			default:
		}
	}

	public void insertComponentAt(CodeModel chip, Point p) {
		// Insertion is ignored unless the canvas is idle, so it cannot interrupt an arrow or flow
		// being drawn.
		if (state != DragMode.IDLE) return;
		ItemType itemType = frame.getItemType();
		createComponents(frame.getBlockClass(), p, itemType, this, chip);
	}

	protected void onMouseClicked(MouseEvent e) {
		switch (state) {
			// A click on empty canvas while a flow is connecting cancels it; while an arrow awaits
			// its target, it drops the source and waits for a new one.
			case CONNECTING_FLOW:
				cancelConnectingFlow();
				break;
			case ARROW_TARGET:
				updateButtons();
				break;
			case IDLE:
				// The right button leaves for NORMAL mode and returns before repaint; buttons
				// other than left and right are ignored.
				if (e.getButton() == MouseEvent.BUTTON3) {
					frame.setMode(Mode.NORMAL);
					return;
				} else if (e.getButton() != MouseEvent.BUTTON1) return;
				boolean selected = false;
				// Every arrow containing the point gets the event, not only the first; the
				// selection is cleared only when none does.
				for (Object obj : connections) {
					ViewKey conn = (ViewKey) obj;
					if (conn.contains(e.getPoint())) {
						conn.handleMouse(e);
						selected = true;
					}
				}
				if (!selected) clearSelection();
				// Only in INSERT mode does a left click also create a component at the click
				// point.
				if (!frame.getMode().equals(Mode.INSERT)) return;
				ItemType itemType = frame.getItemType();
				CodeModel chip = frame.getCodeModel();
				createComponents(frame.getBlockClass(), e.getPoint(), itemType, this, chip);
				break;
			case ARROW_SOURCE:
				// A click on empty canvas while waiting for an arrow source ends arrow drawing.
				frame.setMode(Mode.NORMAL);
				state = DragMode.IDLE;
				break;
			default:
		}
		repaint();
	}
	
	public void addPendingConnection(ViewKey conn) {
		pendingConnections.add(conn);
	}
	
	public void deleteItem(CanvasItem item) {
		deleteItemWithFlag(item, false);
	}
	
	/**
	 * With flag false, a flow view only leaves its NodeGroup and its model stays; with flag true,
	 * or for any other view, the primary view's model is removed from the sheet and detached. A
	 * model error shows a dialog and still repaints both canvases.
	 */
	public void deleteItemWithFlag(CanvasItem item, boolean flag) {
		if (item instanceof BaseView &&
				((BaseView)item).isFlowView() && !flag) {
			((NodeGroup) item.getModel()).removeView((BaseView) item);
			((BaseView) item).setCanvas(this);
			return;
		} else if (item instanceof BaseView) {
			BaseView view = ((BaseView) item).getPrimaryView();
			try {
				// A view with no model returns at once and skips the repaints below.
				if (view.getModel() == null) return;
				view.getModel().removeFromModel(model.getSheet());
				view.setCanvas(this);
				view.getModel().detach();
			} catch (ModelException ex) {
				JOptionPane.showMessageDialog(frame, "Model Error", "Delete Error", JOptionPane.ERROR_MESSAGE);
			}
		} else if (item instanceof ViewKey) {
			ViewKey conn = (ViewKey) item;
			conn.detach();
			removeConnection(conn);
		}
		repaint();
		getOwner().repaint();
	}
	
	public Mode getMode() {
		return frame.getMode();
	}
	
	/**
	 * Union of this canvas's selection and the owner's; the set drops items present in both.
	 */
	private HashSet collectSelection() {
		HashSet collected = new HashSet();
		collected.addAll(selection);
		collected.addAll(getOwner().selection);
		return collected;
	}
	
	/**
	 * Returns false when nothing but arrows, or nothing at all, is selected. For COPY the
	 * clipboard sheet is shifted by GRID_SPACING, so an item at (30, 40) is pasted at (40, 50).
	 */
	public boolean copySelection(ItemType itemType) {
		boolean ok = false;
		HashSet collected = collectSelection();
		for (Object obj : collected) {
			if (!(obj instanceof ViewKey)) {
				ok = true;
				break;
			}
		}
		if (!ok) return false;
		Sheet newSheet = new Sheet(collected, this.model);
		newSheet.setContext(null);
		if (itemType == ItemType.COPY)
			newSheet.moveAll(new Point(GRID_SPACING, GRID_SPACING));
		NVFrame.setClipboard(newSheet);
		return true;
	}
	
	public void deleteSelection() {
		removeSelection(false);
	}
	
	/**
	 * Blocks are deleted first and arrows after, from pendingConnections; the undo set holds both
	 * and the set drops an arrow that appears in each.
	 */
	public void removeSelection(boolean flag) {
		pendingConnections = new Vector();
		HashSet collected = collectSelection();
		for (Object obj : collected) {
			if (obj instanceof ViewKey) {
				addPendingConnection((ViewKey)obj);
			} else {
				deleteItemWithFlag((BaseView)obj, flag);
			}
		}
		for (Object obj : pendingConnections) {
			deleteItem((CanvasItem)obj);
		}
		HashSet undoSet = new HashSet();
		undoSet.addAll(collected);
		undoSet.addAll(pendingConnections);
		undoSupport.postEdit(
			new ItemRemoveEdit(UndoKind.DEL, undoSet, this));
		clearSelection();
		pendingConnections.clear();
		repaint();
	}
	
	/**
	 * Pastes the clipboard sheet itself and puts a fresh copy, shifted by GRID_SPACING, back as
	 * the clipboard; three pastes of a sheet at (0, 0) land at (0, 0), (10, 10) and (20, 20). The
	 * copy is taken before the pasted sheet is bound to the frame, the model and this canvas.
	 */
	public void pasteClipboard() {
		if (NVFrame.clipboard == null) return;
		Sheet clip = NVFrame.clipboard;
		Sheet copy;
		try {
			copy = clip.copySheet();
			clip.clearHighlights();
			clip.relinkCodeChips(frame);
			clip.bindContext(frame.getCurrentModel());
			clip.reattachCanvas(this);
			// The pasted items are selected and the paste is posted as one edit; a model error
			// shows a dialog instead.
			NVFrame.clipboard = copy;
			NVFrame.clipboard.moveAll(new Point(GRID_SPACING, GRID_SPACING));
			clearSelection();
			clip.setAllSelected(true);
			for (Object obj : clip.getAllViewables())
				selectItem((CanvasItem) obj);
			repaint();
			undoSupport.postEdit(
					new SheetPasteEdit(UndoKind.ADD, clip, this));
		} catch (ModelException ex) {
			JOptionPane.showMessageDialog(frame, "Registry Error", "Paste Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Each pass asks for a name and returns when the dialog gives null. Other types build their
	 * item through a reflected (String, Integer, NVFrame) constructor; a code chip is built from
	 * the project's model of that name. An illegal non-empty name asks again, and an empty one is
	 * filled from the item's type name.
	 */
	public void createComponents(Class blockClass, Point origin,
								 ItemType itemType, ViewCanvas canvas,
								 CodeModel chip) {
		DocItem doc = null;
		String name = null;
		int index = 0;
		String initialName = null;
		// prompt again until a component is created or the dialog is cancelled
		do {
			try {
				if (null == (name = NameChecker.check(
						itemType.label, frame, 
						chip == null ? null : chip.getName())))
					return;
				boolean autoName = false;
				if (itemType != ItemType.CODECHIP) {
					if (!NameChecker.isValid(name)) {
						if (name.length() != 0) {
							JOptionPane.showMessageDialog(frame, "Illegal Component Name: " + name, "Component Error", JOptionPane.ERROR_MESSAGE);
							continue;
						}
						autoName = true;
					} else {
						// A valid name takes its sequence index from the model; an auto-named item
						// gets its index after construction.
						index = model.getIndex(name, name);
					}
					try {
						Constructor c =
							blockClass.getConstructor(new Class[]{
									String.class, Integer.class, NVFrame.class
							});
						// The int index is boxed to Integer to match the reflected constructor; a
						// failure here shows the cause's message and returns without asking again.
						doc = (DocItem) c.newInstance(new Object[]{
								name, index, frame });
						// The item was built with the empty name; it is renamed from its formatted
						// type name and a fresh index from the model.
						if (autoName) {
							initialName = doc.getTypeName();
							name = NameFormatter.format(initialName);
							index = model.getIndex(name, name, initialName);
							doc.getView().setNameSeq(name, index);
						}
						if (doc instanceof ClockChip) {
							// A chip runs the project model of its name, as a model name dropped on
							// the canvas gives a chip its model; a new name makes a new sub-model.
							Project2 project = frame.getProject();
							String modelName = NameFormatter.format(name);
							if (project.findChip(modelName) == null) project.addChipNamed(modelName);
							((ClockChip) doc).setDevice(project.findChip(modelName));
							frame.getModelTree().addModel(project.findChip(modelName));
						}
					} catch (Exception x) {
						Throwable cause = x.getCause();
						JOptionPane.showMessageDialog(frame,
								cause == null ? x.getMessage() : cause.getMessage(),
								"Component Error", JOptionPane.ERROR_MESSAGE);
						x.printStackTrace();
						return;
					}
				} else {
					// An empty code chip name ends the insertion instead of asking again.
					if (name.isEmpty()) {
						JOptionPane.showMessageDialog(frame, "Illegal Code Chip Name", "Component Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					chip = CodeModel.findModel(name, frame.getProject());
					doc = new CodeChipBlock(name, chip, frame.getSymbols(), frame);
				}
				if (doc instanceof TextLabel) {
					((TextLabel)doc).initCanvasType(canvas);
				}
				// The add edit is posted before the item is moved, placed and attached.
				undoSupport.postEdit(
					new ItemAddEdit(UndoKind.ADD, doc.getView(), this));
				doc.moveBy(origin);
				if (doc.getView() instanceof BaseShape)
					((BaseShape)doc.getView()).setAltLocation(origin.x, origin.y);
				doc.attachTo(model);
				doc.onAdded();
				return;
			} catch (SecurityException sx) {
				sx.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
				model.removeItem(name, name);
			}
		} while (true);
	}

	@Override
	public void onItemClicked(CanvasItem movingItem, Point delta) {
		if (!selection.contains(movingItem)) {
			clearSelection();
		} else {
			for (Object obj : selection) {
				CanvasItem item = (CanvasItem) obj;
				item.setPosition(item.getOrigin());
				item.setDragAnchor(delta);
				item.setSelected(true);
			}
		}
	}
	
	@Override
	public void onItemDragged(BaseView movingItem, int dx, int dy) { 
		for (Object obj : selection) {
			CanvasItem item = (CanvasItem) obj;
			if (item.equals(movingItem)) continue;
			item.moveTo(item.getX() + dx - item.getDragAnchor().x,
					    item.getY() + dy - item.getDragAnchor().y);
		}
	}

	@Override
	public void onItemsRelease() {
		for (Object obj : selection) {
			CanvasItem item = (CanvasItem) obj;
			item.setCanvas((ViewCanvas) this);
			item.setSelected(true);
		}
	}
	
	public boolean hasSingleSelection() {
		return selection.size() == 1;
	}

	public void placeChip(String chipName, Point origin) {
		try {
			// A chip whose name matches the current model, ignoring case, cannot be placed inside
			// it, and an unknown name is ignored. A circular definition found while attaching
			// shows a dialog; the canvas is validated in every case.
			if (chipName.equalsIgnoreCase(model.getName())) return;
			ClockChip chip = frame.findChip(chipName);
			if (chip == null) return;
			chip.getNodeView().setPosition(origin);
			frame.getProject().addModel(chip.getDevice());
			chip.attachTo(model);
			frame.getProject().updateAll();
		} catch (CircularDefinitionException cx) {
			JOptionPane.showMessageDialog(frame, "Circular Definition Error: " +
					cx.getMessage(), "Circuit Error",
					JOptionPane.ERROR_MESSAGE);
		} catch (Exception x) {
			x.printStackTrace();
		}
		validate();
	}

	/**
	 * Keeps the old name when it matches ignoring case. The new block takes the old location; if
	 * it is not compatible nothing changes. Otherwise it replaces the old one, takes its arrows,
	 * and every property naming the old chip or its ports is renamed.
	 */
	public void renameCodeChip(CodeChipBlock codeChip, String name) {
		if (name.equalsIgnoreCase(codeChip.getCodeModel().getName())) return;
		CodeModel chip = getFrame().getSymbols().findModel(name);
		try {
			CodeChipBlock newChip =
					new CodeChipBlock(chip.getName(), chip, frame.getSymbols(), frame);
			newChip.getBlockView().setPosition(codeChip.getLocation());
			if (!codeChip.isCompatible(newChip)) {
				JOptionPane.showMessageDialog(frame, 
						"Compatibility Error: New code chip is not compatible with old", 
						"Chip Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			newChip.attachTo(model);
			codeChip.replaceWith(newChip);
			relinkConnections(codeChip.getBlockView(), newChip.getBlockView());
			deleteItem((CanvasItem) codeChip.getBlockView());
			renameChipInstances(codeChip.getName(), newChip.getName());
			// Ports are counted inputs first, then outputs, so two inputs and one output give i =
			// 0, 1, 2.
			for (int i = 0; i < newChip.getInputCount() +
					newChip.getOutputCount(); i++) {
				renameChipInstances(codeChip.getPortName(i), newChip.getPortName(i));
			}
		} catch (ModelException e) {
			JOptionPane.showMessageDialog(frame, "Registry Error: New chip model error", "Codechip Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Each arrow of the old view joins the new one at the same pin, as in convertToPins; the old
	 * arrow is removed.
	 */
	private void relinkConnections(BaseView oldView, BaseView newView) {
		// Loops over a copy, as finishConnection and deleteItem change the arrows while it runs.
		for (Object o : new Vector(oldView.getConnections())) {
			ViewKey conn = (ViewKey) o;
			connectionSource = conn.getSource() == oldView ? newView : conn.getSource();
			finishConnection(conn.getTarget() == oldView ? newView : conn.getTarget(), conn.getTargetPin());
			deleteItem(conn);
		}
		// finishConnection leaves ARROW_SOURCE, so the mode is set back to IDLE.
		state = DragMode.IDLE;
	}

	public void renameChip(ClockChip oldChip, String newDeviceName){
		try {
			// Same sequence as renameCodeChip for clock chips, except the new device is added to
			// the project before the compatibility check.
			if (newDeviceName.equalsIgnoreCase(oldChip.getDevice().getName())) return;
			ClockChip newChip = frame.findChip(newDeviceName);
			if (newChip == null) return;
			newChip.getNodeView().setPosition(oldChip.getLocation());
			frame.getProject().addModel(newChip.getDevice());
			if (! oldChip.isCompatible(newChip)) {
				JOptionPane.showMessageDialog(frame, 
						"Compatibility Error: New chip model is not compatible with old", 
						"Chip Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			newChip.attachTo(model);
			oldChip.replaceWith(newChip);
			relinkConnections(oldChip.getNodeView(), newChip.getNodeView());
			deleteItem((CanvasItem) oldChip.getNodeView());
			renameChipInstances(oldChip.getName(), newChip.getName());
			for (int i = 0; i < newChip.getInputCount() +
					newChip.getOutputCount(); i++) {
				renameChipInstances(oldChip.getPortName(i), newChip.getPortName(i));
			}
		} catch (CircularDefinitionException cx) {
			JOptionPane.showMessageDialog(frame, "Circular Definition Error: " +
					cx.getMessage(), "Circuit Error",
					JOptionPane.ERROR_MESSAGE);
		} catch (Exception x) {
			x.printStackTrace();
		}
		validate();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The name is shown for every model but main and drawn at the scroll offsets, so it stays
		// in the visible top-left corner 12 px down.
		String modelName = model == null ? null : model.getName();
		if (modelName != null && !modelName.equals("main"))
			// paint model name at the top-left corner of the visible area
			g.drawString(modelName,
				scrollPane.getHorizontalScrollBar().getValue(),
				scrollPane.getVerticalScrollBar().getValue() + 12);
		Graphics2D g2 = (Graphics2D)g;
		if (dragging) {
			// min and abs give a rectangle with non-negative size whichever way the drag goes; for
			// example, start (50, 40) and end (20, 70) give x=20, y=40, w=30, h=30. dragRect is
			// rebuilt here, during a paint while dragging, and on the release that selects.
			int dragX = Math.min(dragStart.x, dragEnd.x);
			int dragY = Math.min(dragStart.y, dragEnd.y);
			dragRect = new Rectangle(dragX, dragY,
					Math.abs(dragEnd.x - dragStart.x), 
					Math.abs(dragEnd.y - dragStart.y));
			Stroke saveStroke = g2.getStroke();
			g2.setStroke(selectionStroke);
			g2.draw(dragRect);
			g2.setStroke(saveStroke);
		}
		// ON paints each arrow as selected, HILITE as highlighted; any other state paints neither.
		if (frame.getHighlightState() == HighlightState.ON) {
			for (Object obj : connections) {
				ViewKey conn = (ViewKey)obj;
				conn.paintSelected(g2);
			}
		} else if (frame.getHighlightState() == HighlightState.HILITE) {
			for (Object obj : connections) {
				ViewKey conn = (ViewKey)obj;
				conn.paintHighlighted(g2);
			}
		}
		paintConnectionPreview(g2);
		paintOverlays(g);
	}
	
	/**
	 * Saves the current mode for later restore; the mouse point is given relative to the handle
	 * and changed in place to canvas coordinates.
	 */
	public void startConnectingFlow(ConnectHandle conn, Point mousePoint) {
		clearSelection();
		flowOrigin = conn;
		savedState = state;
		flowTarget = conn;
		state = DragMode.CONNECTING_FLOW;
		mousePoint.translate(conn.getX(), conn.getY());
		dragEnd = mousePoint;
	}
	
	/**
	 * The preview goes back to the origin handle and the saved mode returns.
	 */
	public void cancelConnectingFlow() {
		flowTarget = flowOrigin;
		state = savedState;
	}
	
	/**
	 * The handle's component leaves the canvas, the connection is posted as one edit, and the
	 * saved mode returns.
	 */
	public void completeConnection(ConnectHandle conn, ConnectableView view) {
		remove(conn.getComponent());
		FlowView flow = conn.getFlow();
		undoSupport.postEdit(
				new ConnectEdit(UndoKind.CONNECT, view, flow, this));
		state = savedState;
		repaint();
	}
	public boolean isConnectingFlow() {
		return state.equals(DragMode.CONNECTING_FLOW);
	}

	/**
	 * Draws only while a flow or arrow is pending, from the flow handle's first point or the arrow
	 * source's port 0 to dragEnd; the caller's colour and stroke are put back.
	 */
	public void paintConnectionPreview(Graphics2D g2) {
		if (state.equals(DragMode.CONNECTING_FLOW) 
				|| state.equals(DragMode.ARROW_TARGET)) {
			Point from;
			from = state.equals(DragMode.CONNECTING_FLOW) ?
					flowTarget.getPoint(0) : connectionSource.getPortLocation(0);
			Color saveColor = g2.getColor();
			g2.setColor(state.color);
			Stroke saveStroke = g2.getStroke();
			g2.setStroke(selectionStroke);
			g2.drawLine(from.x, from.y, dragEnd.x, dragEnd.y);
			g2.setStroke(saveStroke);
			g2.setColor(saveColor);
		}
	}
	
	/**
	 * Handles of every flow overlay are painted, then the sheet's connections in HILITE_COLOR,
	 * fully for ON and front only for HILITE.
	 */
	public void paintOverlays(Graphics g) {
		for (Component c : getComponents()) {
			if (c instanceof FlowOverlay) {
				((FlowOverlay)c).paintHandles(g);
			}
		}
		if (frame.getHighlightState() == HighlightState.ON && model != null)
			model.getSheet().getConnections().draw(g, HILITE_COLOR);
		else if (frame.getHighlightState() == HighlightState.HILITE && model != null)
				model.getSheet().getConnections().drawFront(g,  HILITE_COLOR);
	}

	@Override
	public Model getModelItem() {
		return model;
	}
	
	/**
	 * Unlike attachModel, this also attaches the model to the canvas and refreshes the frame's
	 * view.
	 */
	public void setModel(Model model) {
		this.model = model;
		model.attach(this);
		frame.updateView();
	}
	
	public void refreshModel() {
		if (model != null)
			model.refresh();
	}

	public void attachModel(Model model) {
		this.model = model;
	}

	public void setOwner(DesignCanvas owner) {
		this.owner = owner;
	}

	public DesignCanvas getOwner() {
		return owner;
	}
	
	/**
	 * Returns the owning design canvas, while getDesign returns this canvas.
	 */
	@Override
	public ViewCanvas getCanvas() {
		return getOwner();
	}

	public UndoableEditSupport getUndoSupport() {
		return undoSupport;
	}
	
	/**
	 * Only children that are ViewPanels holding a BaseView have their pins updated.
	 */
	public void updateAllPins() {
		for (Component c : getComponents()) {
			if (c instanceof ViewPanel) {
				CanvasItem item = ((ViewPanel)c).getItem();
				if (item instanceof BaseView) {
					((BaseView)item).updatePins();
				}
			}
		}
		repaint();
	}
	
	/**
	 * Resets every arrow reached through a view on the canvas, then repaints once.
	 */
	public void resetAllConnections() {
		for (Component c : getComponents()) {
			if (c instanceof ViewPanel) {
				CanvasItem item = ((ViewPanel)c).getItem();
				if (item instanceof BaseView) {
					for (Object o : ((BaseView)item).getConnections()) {
						ViewKey conn = (ViewKey) o;
						conn.reset();
					}
				}
			}
		}
		repaint();
	}
	
	/**
	 * Replaces each selected block with an input or output pin,
	 * rewiring the block's connections to the new pin.
	 */
	public void convertToPins() {
		Box box = Box.createVerticalBox();
		JRadioButton inputBtn = new JRadioButton("Input");
		JRadioButton outputBtn = new JRadioButton("Output");
		box.add(inputBtn);
		box.add(outputBtn);
		ButtonGroup grp = new ButtonGroup();
		grp.add(inputBtn);
		grp.add(outputBtn);
		inputBtn.setSelected(true);
		if (JOptionPane.showConfirmDialog(frame, box, "Convert to Pins",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		// Arrows queued by earlier work are dropped so only this conversion's are deleted.
		pendingConnections.clear();
		boolean isInput = inputBtn.isSelected();
		// The new pins, their arrows and the removal undo as one step.
		undoSupport.beginUpdate();
		// Loops over an array copy of the selection while blocks are removed.
		for (Object obj : selection.toArray()) {
			if (!(obj instanceof BaseView)) continue;
			BaseView view = (BaseView)obj;
			Collection connections = view.getRelatedConnections();
			// This local model shadows the field; the canvas's model is reached as this.model
			// below.
			TermDocument model = (TermDocument) view.getModel();
			String baseName = model.getBaseName();
			int seqNo = model.getSeqNo();
			Point loc = view.getOrigin();
			PinBase pinModel = null;
			if (isInput)
				pinModel = new InputPin(baseName, seqNo, frame);
			else
				pinModel = new OutputPin(baseName, seqNo, frame);
			PinBlockView pinView = (PinBlockView) pinModel.getView();
			undoSupport.postEdit(
				new ItemAddEdit(UndoKind.ADD, pinModel.getView(), this));
			// The pin takes the block's origin, and an input pin also takes the block's top as its
			// delta.
			pinModel.moveBy(loc);
			if (pinModel instanceof InputPin)
				((InputPin)pinModel).setDelta(model.getTop());
			for (Object o : connections) {
				ViewKey conn = (ViewKey) o;
				BaseView from = conn.getSource();
				BaseView to = conn.getTarget();
				// Each endpoint inside the converted block is redirected to the new pin. If both
				// ends lie inside it, the new link would loop to the pin itself, so no link is
				// made.
				from = model.containsView(from) ? pinView : from;
				to = model.containsView(to) ? pinView : to;
				if (from == to) continue;
				connectionSource = from;
				finishConnection(to, conn.getTargetPin());
			}
			// finishConnection leaves ARROW_SOURCE, so the mode is set back to IDLE before the
			// block is removed.
			state = DragMode.IDLE;
			// Flag true removes the block's model even when the view is a flow view.
			deleteItemWithFlag(view, true);
			try {
				pinModel.attachTo(this.model);
			} catch (ModelException e) {
				e.printStackTrace();
			}
		}
		for (Object obj : pendingConnections) {
			deleteItem((CanvasItem)obj);
		}
		HashSet undoSet = new HashSet();
		// The removal edit lists the converted blocks and any queued arrows; the new pins and
		// arrows were posted as add edits above.
		undoSet.addAll(selection);
		undoSet.addAll(pendingConnections);
		pendingConnections.clear();
		CanvasItem[] edits = new CanvasItem[undoSet.size()];
		undoSet.toArray(edits);
		undoSupport.postEdit(
			new ItemRemoveEdit(UndoKind.DEL, Arrays.asList(edits), this));
		undoSupport.endUpdate();
		clearSelection();
		// Conversion ends in NORMAL mode with nothing selected.
		frame.setMode(Mode.NORMAL);
		repaint();
	}
	
	@Override
	public int getGridSize() {
		return gridSize;
	}
	
	@Override
	public void setGridSize(int size) {
		this.gridSize = size; 
	}
	
	/**
	 * Each selected view whose model is a NodeGroup gets a new default view from that group, 5 px
	 * down and right, e.g. (100, 60) gives (105, 65); other items are skipped.
	 */
	public void duplicateSelection() {
		Vector duplicates = new Vector();
		// The duplicates of one call undo as one step.
		undoSupport.beginUpdate();
		for (Object obj : selection) {
			// Only stocks, terms, commands and flows (node groups) have alias views.
			if (!(obj instanceof BaseView) || !(((BaseView) obj).getModel() instanceof NodeGroup)) continue;
			BaseView view = (BaseView)obj;
			BaseView duplicate = ((NodeGroup)view.getModel()).getDefaultView();
			Point orig = view.getOrigin();
			duplicate.setPosition(new Point(orig.x + 5, orig.y + 5));
			duplicate.setCanvas(this);
			duplicate.attachTo(this);
			duplicates.add(duplicate);
			undoSupport.postEdit(new ItemAddEdit(UndoKind.ADD, duplicate, this));
		}
		undoSupport.endUpdate();
		clearSelection();
		// Children are added after the selection is cleared, once per duplicate.
		for (Object obj : duplicates) {
			addItemChildren((BaseView)obj, true);
		}
	}

	/**
	 * Moves each selected item back to its stored origin.
	 */
	public void refreshSelection() {
		for (Object obj : selection) {
			CanvasItem item = (CanvasItem) obj;
			item.setPosition(item.getOrigin());
		}
	}

	public void postUndoableEdit(UndoableEdit edit) {
		undoSupport.postEdit(edit);
	}
	
	/**
	 * Flow items (isFlow) go back through setAltLocation, others through moveTo; both use the
	 * edit's from point, and the mode returns to IDLE.
	 */
	public void undoPositions(Collection moves) {
		for (Object obj : moves) {
			ItemMoveEdit edit = (ItemMoveEdit) obj;
			if (edit.isFlow())
				((BaseShape)edit.getItem()).setAltLocation(edit.getFrom().x,
					edit.getFrom().y);
			else
				edit.getItem().moveTo(edit.getFrom().x, edit.getFrom().y);
		}
		state = DragMode.IDLE;
		validate();
		repaint();
	}
	
	/**
	 * Same as undoPositions but uses each edit's to point.
	 */
	public void redoPositions(Collection moves) {
		for (Object obj : moves) {
			ItemMoveEdit edit = (ItemMoveEdit) obj;
			if (edit.isFlow())
				((BaseShape)edit.getItem()).setAltLocation(edit.getTo().x,
					edit.getTo().y);
			else
				edit.getItem().moveTo(edit.getTo().x, edit.getTo().y);
		}
		state = DragMode.IDLE;
		validate();
		repaint();		
	}
	
	/**
	 * Removes each item without posting an edit, then returns to IDLE.
	 */
	public void removeItems(Collection deletions) {
		for (Object obj : deletions) {
			removeItem((CanvasItem)obj);
		}
		state = DragMode.IDLE;
	}
	
	/**
	 * Follows deleteItemWithFlag with flag false, but model errors are only printed and only this
	 * canvas repaints.
	 */
	public void removeItem(CanvasItem item) {
		try {
			if (item instanceof ViewKey) {
				ViewKey conn = (ViewKey) item;
				conn.detach();
				removeConnection(conn);
				repaint();
				return;
			}
			// An item without a model returns before the repaint.
			if (item.getModel() == null) return;
			// A phantom view only leaves its group, as in deleteItemWithFlag.
			if (item instanceof BaseView && ((BaseView) item).isFlowView()) {
				((NodeGroup) item.getModel()).removeView((BaseView) item);
				item.setCanvas(this);
				repaint();
				return;
			}
			item.getModel().removeFromModel(model.getSheet());
			item.setCanvas(this);
			item.getModel().detach();
		} catch (ModelException ex) {
			ex.printStackTrace();
		}
		repaint();
	}
	
	public void restoreItems(Collection additions) {
		for (Object obj : additions) {
			restoreItem((CanvasItem)obj);
		}
		state = DragMode.IDLE;
	}
	
	/**
	 * Puts back an item removed by removeItem: a flow view rejoins its group under its view id, a
	 * ConnectHandle is skipped, and any other item re-enters the model.
	 */
	public void restoreItem(CanvasItem item) {
		try {
			if (item instanceof ViewKey) {
				ViewKey conn = (ViewKey) item;
				/// reconnect it
				// The same arrow goes back into the model and onto the canvas, so a later undo
				// of this edit finds it again.
				model.addView(conn);
				// Attaches the arrow and returns to IDLE, skipping the repaint.
				conn.attachTo(this);
				state = DragMode.IDLE;
				return;
			}
			if (item instanceof BaseView && ((BaseView) item).isFlowView()) {
				((NodeGroup) item.getModel()).addView((BaseView) item, ((BaseView) item).getViewId());
				// Only the view returns; its model never left the group.
				item.reattach();
			} else if (!(item instanceof ConnectHandle)) {
				// A flow document restores its saved state before it re-enters the model.
				if (item.getModel() instanceof FlowDoc)
					((FlowDoc) item.getModel()).restoreSaved();
				item.getModel().addTo(model);
				item.reattach();
				// The flows relink the ends their documents name again: a restored flow its own,
				// the flows that lost a restored stock that stock.
				for (Object obj : model.getSheet().getItems())
					if (obj instanceof FlowDoc) {
						if (item.getModel() instanceof StockNode)
							((FlowDoc) obj).restoreEnd((StockNode) item.getModel());
						((FlowDoc) obj).getFlowView().relayout();
					}
			}
		} catch (ModelException ex) {
			ex.printStackTrace();
		}
		repaint();
	}
	
	/**
	 * Applies removeItems or restoreItems to every viewable of the sheet, without posting edits.
	 */
	public void removeFromModel(Sheet sheet) {
		removeItems(sheet.getAllViewables());
	}
	
	public void restoreToModel(Sheet sheet) {
		restoreItems(sheet.getAllViewables());
	}

	/**
	 * Records a move with the flag false.
	 */
	public void recordMove(CanvasItem item) {
		recordMove(item, false);
	}

	@Override
	public SchematicCanvas getDesign() {
		return this;
	}

	/**
	 * Sets the property keyed by modelName to instanceName on every DocElement from collectDocs.
	 */
	public void renameChipInstances(String modelName, String instanceName) {
		for (Object obj : collectDocs()) {
			DocItem doc = (DocItem) obj;
			if (doc instanceof DocElement)
				((DocElement)doc).setProperty(modelName, instanceName);
		}
	}

	/**
	 * paintComponent reads this pane's scroll bars whenever a model other than main is shown.
	 */
	public void setScrollPane(JScrollPane scrollPane) {
		this.scrollPane = scrollPane;
	}

}
