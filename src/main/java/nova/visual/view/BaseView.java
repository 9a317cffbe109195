package nova.visual.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nova.util.NameChecker;
import nova.util.NameFormatter;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.ViewCanvas;
import nova.visual.doc.DocItem;
import nova.visual.doc.NodeGroup;
import nova.visual.doc.util.DocElement;
import nova.visual.util.CanvasItem;
import nova.visual.util.DialogBuilder;
import nova.visual.util.MouseUtil;
import nova.visual.util.ViewPanel;

/**
 * Base of every view on the schematic canvas. A view holds its document, the panel that draws it
 * (made by createPanel), the name label shown below the panel and the arrows (ViewKeys) that end
 * on it.
 * <p>
 * The constructors of the subclasses end with init() (the loader constructors through
 * initialize()). A view whose constructor leaves it out sets itself up on its first initialize(),
 * getPanel() or attachTo(canvas), keeping the bounds it was given before.
 */
public abstract class BaseView implements CanvasItem {

	public static final Font baseFont = new Font("SansSerif", Font.PLAIN, 12);

	/**
	 * Outline colour of an alias view (a copy of a view whose highlighted flag is set).
	 */
	public static final Color HIGHLIGHT_COLOR = Color.blue;

	static final Color[] stateColors = {Color.white, Color.black, Color.red};

	/** The document shown. */
	protected DocItem model;

	/** The panel drawn on the canvas; null until init() has run. */
	protected ViewPanel component;

	/** The canvas the view belongs to. */
	protected SchematicCanvas canvas;

	/** The name shown below the panel. */
	protected JLabel nameLabel;

	protected boolean selected = false;

	/** Set on alias views: they are outlined dashed in HIGHLIGHT_COLOR. */
	protected boolean highlighted = false;

	protected boolean locked = false;

	protected boolean editing = false;

	/** Where the mouse was pressed, in panel coordinates. */
	protected Point dragOrigin;

	/** The view this one was copied from. */
	protected BaseView source;

	/** Position and size on the canvas; the panel follows it once it exists. */
	protected Rectangle bounds = new Rectangle();

	private String baseName;
	private int seqNo;
	private Integer viewId;
	/** Where the view was when the drag under way started; null when no drag is under way. */
	private Point origin;
	private Point dragAnchor = new Point();
	private boolean initialized = false;
	private boolean dragging = false;
	private boolean dragged = false;
	private Vector connections = new Vector();
	private MouseAdapter mouseHandler = new ViewMouseHandler();

	public BaseView(DocItem model) {
		this.model = model;
		if (model != null) {
			baseName = model.getBaseName();
			seqNo = model.getSeqNo();
		}
	}

	public BaseView(String baseName, Integer seqNo) {
		this.baseName = baseName;
		this.seqNo = (seqNo == null) ? 0 : seqNo.intValue();
	}

	public BaseView(String baseName, Integer seqNo, int x, int y, int w, int h) {
		this(baseName, seqNo);
		setBounds(x, y, w, h);
	}

	// === SET-UP ======================================================

	/**
	 * Sets the view up: makes the panel, the name label and the mouse handling. Subclasses call
	 * super.init() first.
	 */
	protected void init() {
		initialized = true;
		component = createPanel();
		int w = (bounds.width > 0) ? bounds.width : getBodyWidth();
		int h = (bounds.height > 0) ? bounds.height : getBodyHeight();
		bounds.setSize(w, h);
		component.setBounds(bounds);
		component.addMouseListener(mouseHandler);
		component.addMouseMotionListener(mouseHandler);
		nameLabel = new JLabel(labelText());
		nameLabel.setFont(baseFont.deriveFont(10f));
		nameLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (MouseUtil.isLeftClick(e) && e.getClickCount() == 2) rename();
			}
		});
		placeLabel();
	}

	/**
	 * Asks for a new name of the document (a double click on the name); an illegal name is refused.
	 */
	public void rename() {
		if (model == null || getFrame() == null) return;
		String name = NameChecker.check("Rename " + DocItem.unescapeUnderscores(model.getName()), getFrame(),
				model.getBaseName());
		if (name == null || name.length() == 0) return;
		if (!NameChecker.isValid(name)) {
			JOptionPane.showMessageDialog(getFrame(), "Illegal Component Name: " + name, "Component Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		model.rename(NameFormatter.format(name));
	}

	/**
	 * Runs init() when the constructor did not, and returns the document. The bounds set before
	 * (by a loader constructor) are kept.
	 */
	public DocItem initialize() {
		if (!initialized) {
			Rectangle loaded = new Rectangle(bounds);
			init();
			if (!loaded.isEmpty())
				setBounds(loaded.x, loaded.y, loaded.width, loaded.height);
		}
		return getModel();
	}

	/**
	 * Makes the panel that draws this view.
	 */
	protected abstract ViewPanel createPanel();

	public ViewPanel getPanel() {
		initialize();
		return component;
	}

	/**
	 * A copy of this view for the copied document.
	 */
	public abstract BaseView copyFor(DocItem model);

	/**
	 * Links a copy to the view it was made from: it takes the source's place.
	 */
	public void attachTo(BaseView source) {
		this.source = source;
		initialize();
		setPosition(source.getOrigin());
	}

	/**
	 * The text of the label view this one was copied from, or null.
	 */
	protected String getSourceText() {
		return (source instanceof LabelView) ? ((LabelView) source).getText() : null;
	}

	// === DOCUMENT AND NAMES ==========================================

	public DocItem getModel() {
		return model;
	}

	public void setModel(DocItem model) {
		this.model = model;
		if (nameLabel != null) setLabelText(labelText());
	}

	public String getBaseName() {
		return baseName;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public String getTitle() {
		return (model == null) ? baseName : model.getName();
	}

	/**
	 * Renames the view and its document.
	 */
	public void setNameSeq(String baseName, int seqNo) {
		this.baseName = baseName;
		this.seqNo = seqNo;
		if (model != null) model.setNameSeq(baseName, seqNo);
		setLabelText(labelText());
	}

	public void setLabelText(String text) {
		if (nameLabel == null) return;
		nameLabel.setText(text);
		placeLabel();
	}

	/**
	 * The document's expression changed. The name label keeps the name; a view that shows the
	 * expression instead (a term's property view) overrides this.
	 */
	public void notifyView(String text) {
	}

	private String labelText() {
		String name = getTitle();
		return (name == null) ? "" : DocItem.unescapeUnderscores(name);
	}

	/**
	 * The phantom number of a view that belongs to a NodeGroup, null for the main view.
	 */
	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	/**
	 * True for the phantom (extra) views of a NodeGroup.
	 */
	public boolean isFlowView() {
		return viewId != null;
	}

	/**
	 * The main view of this view's document.
	 */
	public BaseView getPrimaryView() {
		return (model == null || model.getView() == null) ? this : model.getView();
	}

	public NVFrame getFrame() {
		if (model != null && model.getFrame() != null) return model.getFrame();
		return (canvas == null) ? null : canvas.getFrame();
	}

	/**
	 * The value the document shows now, for the value displays; null for a view whose document has
	 * none (views of documents with a current value override it).
	 */
	public Object getModelValue() {
		return null;
	}

	/**
	 * Shows the document's current state again.
	 */
	public void refresh() {
		if (component != null) component.repaint();
	}

	// === HOOKS =======================================================

	/** Width of the view's body. */
	public abstract int getBodyWidth();

	/** Height of the view's body. */
	public abstract int getBodyHeight();

	/** Fill colours: [0] while selected, [1] otherwise. */
	public abstract Color[] getColors();

	/** The state colours {white, black, red}. */
	protected Color[] getTextColors() {
		return stateColors;
	}

	/** The outline, in canvas coordinates. */
	public abstract PathIterator getOutline();

	public Point getCenter() {
		return new Point(getX() + getViewWidth() / 2, getY() + getViewHeight() / 2);
	}

	/** Where a connection to the given port ends, in canvas coordinates. */
	public Point getPortLocation(int port) {
		return getCenter();
	}

	/**
	 * Opens the properties dialog; by default the expression dialog of the document.
	 */
	public void showPropertiesDialog() {
		if (model instanceof DocElement)
			new DialogBuilder((DocElement) model, component).show();
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		refresh();
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		refresh();
	}

	/**
	 * True while the view is selected, on any canvas.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * True while the view is selected on the given canvas.
	 */
	public boolean isSelected(SchematicCanvas canvas) {
		return selected && canvas != null && canvas == this.canvas;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
		refresh();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Sets the fill colour of the panel.
	 */
	public void setDisplayColor(Color color) {
		if (component == null) return;
		component.setBackground(color);
		component.repaint();
	}

	// === POSITION AND SIZE ===========================================

	public int getX() {
		return (component == null) ? bounds.x : component.getX();
	}

	public int getY() {
		return (component == null) ? bounds.y : component.getY();
	}

	public int getViewWidth() {
		return (component == null) ? bounds.width : component.getWidth();
	}

	public int getViewHeight() {
		return (component == null) ? bounds.height : component.getHeight();
	}

	public int getLeft() {
		return getX();
	}

	public int getTop() {
		return getY();
	}

	public int getRight() {
		return getX() + getViewWidth();
	}

	public int getBottom() {
		return getY() + getViewHeight();
	}

	public Dimension getBaseSize() {
		return new Dimension(getViewWidth(), getViewHeight());
	}

	/**
	 * Where the view was before the drag under way, or where it is.
	 */
	public Point getOrigin() {
		return (origin == null) ? new Point(getX(), getY()) : new Point(origin);
	}

	/**
	 * Remembers where the view is when a drag starts.
	 */
	void markOrigin() {
		origin = new Point(getX(), getY());
	}

	public void setBounds(int x, int y, int w, int h) {
		bounds.setBounds(x, y, w, h);
		origin = null;
		if (component != null) component.setBounds(bounds);
		placeLabel();
	}

	/**
	 * Sets the size of the view.
	 */
	public void setDefaultSize(int w, int h) {
		bounds.setSize(w, h);
		if (component != null) component.setSize(w, h);
		placeLabel();
	}

	/**
	 * Moves the view without settling it (during a drag).
	 */
	public void moveTo(int x, int y) {
		bounds.setLocation(x, y);
		if (component != null) component.setLocation(x, y);
		placeLabel();
		if (canvas != null) updateBounds(canvas);
	}

	/**
	 * Moves the view and settles it there.
	 */
	public void setPosition(Point p) {
		moveTo(p.x, p.y);
		origin = null;
	}

	public void moveBy(Point delta) {
		setPosition(new Point(getX() + delta.x, getY() + delta.y));
	}

	public void setDragAnchor(Point p) {
		dragAnchor = new Point(p);
	}

	public Point getDragAnchor() {
		return dragAnchor;
	}

	/**
	 * Places the view on the canvas at the point.
	 */
	public void placeAt(SchematicCanvas canvas, Point p) {
		this.canvas = canvas;
		setPosition(p);
	}

	/**
	 * Follows a move of the view on the canvas: the arrows ending on it are laid out again.
	 */
	public void updateBounds(SchematicCanvas canvas) {
		for (Object obj : connections)
			((ViewKey) obj).updateBounds();
		canvas.repaint();
	}

	/**
	 * Takes the bounds from the panel again (after a change of its size) and puts the name label
	 * below it.
	 */
	public void relayout() {
		fitBounds();
	}

	private void fitBounds() {
		if (component == null) return;
		bounds.setBounds(component.getBounds());
		placeLabel();
		component.revalidate();
		component.repaint();
	}

	private void placeLabel() {
		if (nameLabel == null) return;
		nameLabel.setSize(nameLabel.getPreferredSize());
		nameLabel.setLocation(getX(), getY() + getViewHeight() + 5);
	}

	// === CANVAS ======================================================

	public SchematicCanvas getViewCanvas() {
		return canvas;
	}

	/**
	 * The canvas that holds the panel.
	 */
	public ViewCanvas getContainer() {
		return canvas;
	}

	public Container getParentContainer() {
		return (component == null) ? null : component.getParent();
	}

	/**
	 * Remembers the canvas the view belongs to, without adding it there.
	 */
	public void setCanvas(ViewCanvas canvas) {
		if (canvas == null || canvas instanceof SchematicCanvas)
			this.canvas = (SchematicCanvas) canvas;
	}

	/**
	 * Puts the view on the canvas.
	 */
	public void attachTo(SchematicCanvas canvas) {
		initialize();
		reparent(canvas, null);
		onAttached(canvas);
	}

	/**
	 * Moves the panel and its label to the new canvas (and to the location, if one is given).
	 */
	public void reparent(SchematicCanvas newOwner, Point location) {
		if (location != null)
			setPosition(location);
		Container parent = getParentContainer();
		if (parent != null) {
			parent.remove(component);
			parent.remove(nameLabel);
			parent.repaint();
		}
		if (newOwner != null) {
			newOwner.add(component);
			newOwner.add(nameLabel);
		}
		fitBounds();
		setCanvas(newOwner);
	}

	/**
	 * Called once the view is on the canvas: it is placed where it stands.
	 */
	public void onAttached(SchematicCanvas canvas) {
		placeAt(canvas, new Point(getX(), getY()));
		canvas.repaint();
	}

	/**
	 * Takes the view off the canvas. Its arrows are queued on the canvas, which removes them with
	 * the view when the view is deleted.
	 */
	public void detach(SchematicCanvas canvas) {
		SchematicCanvas owner = (canvas != null) ? canvas : this.canvas;
		if (owner != null)
			for (Object conn : new Vector(connections))
				owner.addPendingConnection((ViewKey) conn);
		Container parent = getParentContainer();
		if (parent != null) {
			parent.remove(component);
			parent.remove(nameLabel);
			parent.repaint();
		}
		this.canvas = null;
	}

	public void setAttached(boolean attached, ViewCanvas canvas) {
		if (attached) {
			if (canvas instanceof SchematicCanvas) attachTo((SchematicCanvas) canvas);
		} else if (component != null && component.getParent() == canvas) {
			canvas.remove(component);
			canvas.remove(nameLabel);
		}
	}

	public void reattach() {
		if (canvas != null) attachTo(canvas);
	}

	// === CONNECTIONS =================================================

	/**
	 * The arrows that end on this view.
	 */
	public Collection getConnections() {
		return connections;
	}

	/**
	 * The arrows of every view of this view's document.
	 */
	public Collection getRelatedConnections() {
		if (model instanceof NodeGroup)
			return ((NodeGroup) model).getAllLinks();
		return getConnections();
	}

	/**
	 * The arrow's documents know each other while it is on this view: its target lists the
	 * source among its inputs (the names its expression may use), the source the target among
	 * its outputs.
	 */
	void addConnection(ViewKey key) {
		if (connections.contains(key)) return;
		connections.add(key);
		if (key.getTarget() == this) model.addInput(key.getSource().getModel());
		else model.addOutput(key.getTarget().getModel());
	}

	void removeConnection(ViewKey key) {
		if (!connections.remove(key)) return;
		if (key.getTarget() == this) model.removeInput(key.getSource().getModel());
		else model.removeOutput(key.getTarget().getModel());
	}

	/**
	 * Lays out the arrows and pin wires of the view again.
	 */
	public void updatePins() {
		if (canvas != null) updateBounds(canvas);
	}

	// === MOUSE =======================================================

	/**
	 * A mouse press on the panel: a popup opens the properties, a left press selects the view and
	 * starts a drag.
	 */
	protected void handleMouse(MouseEvent e) {
		if (MouseUtil.isPopupTrigger(e)) {
			if (canvas != null) canvas.clearSelection();
			showPropertiesDialog();
			return;
		}
		if (!MouseUtil.isLeftClick(e)) return;
		if (canvas == null) return;
		forwardMouse(e);
	}

	/**
	 * Hands a press to the canvas: the view is selected and dragged with the rest of the selection.
	 */
	protected void forwardMouse(MouseEvent e) {
		dragOrigin = e.getPoint();
		dragging = true;
		dragged = false;
		if (e.isShiftDown()) canvas.selectItem(this);
		canvas.onItemClicked(this, dragOrigin);
		canvas.selectItem(this);
	}

	/**
	 * A press: while the canvas draws an arrow, the view is its source or its target; otherwise
	 * handleMouse takes it.
	 */
	public void onMousePressed(MouseEvent e) {
		if (canvas != null && MouseUtil.isLeftClick(e)) {
			if (canvas.isArrowSource()) {
				canvas.startArrowTarget(this, e.getPoint());
				return;
			}
			if (canvas.isArrowTarget()) {
				canvas.finishConnection(this, inputPinAt(e.getPoint()));
				return;
			}
		}
		handleMouse(e);
	}

	public void onMouseDragged(MouseEvent e) {
		if (canvas != null && canvas.isArrowTarget()) {
			// the canvas moves the end of the arrow it draws
			canvas.dispatchEvent(SwingUtilities.convertMouseEvent(component, e, canvas));
			return;
		}
		if (!dragging || canvas == null) return;
		if (!dragged) {
			// the drag starts: the selection remembers where it was, for undo
			for (Object obj : canvas.getSelection()) {
				if (obj instanceof BaseView) ((BaseView) obj).markOrigin();
				else if (obj instanceof ViewKey) ((ViewKey) obj).markOrigin();
			}
			dragged = true;
		}
		moveTo(getX() + e.getX() - dragOrigin.x, getY() + e.getY() - dragOrigin.y);
		canvas.onItemDragged(this, e.getX(), e.getY());
	}

	/**
	 * Ends a drag: the moves of the selection are recorded for undo and settled.
	 */
	public void onMouseReleased(MouseEvent e) {
		if (canvas != null && canvas.isArrowTarget()) {
			finishArrow(e);
			return;
		}
		if (!dragging) return;
		dragging = false;
		if (canvas == null) return;
		if (dragged) {
			for (Object obj : new Vector(canvas.getSelection())) {
				CanvasItem item = (CanvasItem) obj;
				canvas.recordMove(item);
				item.setPosition(new Point(item.getX(), item.getY()));
			}
		}
		canvas.onItemsRelease();
	}

	/**
	 * The end of a drag that draws an arrow: released over another view, the arrow goes to it (to
	 * the input pin under the pointer); over the empty canvas, it is dropped. Released over this
	 * view, the canvas waits for a press on the target.
	 */
	private void finishArrow(MouseEvent e) {
		Point p = SwingUtilities.convertPoint(component, e.getPoint(), canvas);
		Component under = canvas.getComponentAt(p);
		if (under == component) return;
		if (under instanceof ViewPanel && ((ViewPanel) under).getItem() instanceof BaseView) {
			BaseView target = (BaseView) ((ViewPanel) under).getItem();
			canvas.finishConnection(target,
					target.inputPinAt(SwingUtilities.convertPoint(canvas, p, target.component)));
		} else
			canvas.updateButtons();
	}

	/**
	 * The input pin under the point (in the panel's coordinates), as the panel's hover finds it.
	 */
	int inputPinAt(Point p) {
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
				p.x, p.y, 0, false));
		return component.hoveredInput();
	}

	private class ViewMouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			onMousePressed(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			onMouseDragged(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			onMouseReleased(e);
		}
	}
}
