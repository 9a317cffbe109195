package nova.visual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JPanel;

import nova.visual.undo.ItemMoveEdit;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;
import nova.visual.view.BaseView;
import nova.visual.view.ViewKey;

/**
 * Base of the editing canvases: the frame, the selection, the rubber-band drag, the grid and the
 * moves recorded for undo.
 */
public abstract class ViewCanvas extends JPanel {

	public static final Dimension CANVAS_SIZE = new Dimension(2000, 2000);
	public static final Color GRID_COLOR = new Color(220, 220, 220);

	protected NVFrame frame;
	protected Collection selection = new HashSet();
	protected Point dragStart, dragEnd;
	protected boolean dragging = false;
	protected Rectangle dragRect;
	protected Stroke selectionStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f);
	protected Cursor defaultCursor = Cursor.getDefaultCursor();
	private BufferedImage gridTile;
	private int gridSize = SchematicCanvas.GRID_SPACING;

	public ViewCanvas(NVFrame frame) {
		this.frame = frame;
	}

	protected void setupLayout() {
		setLayout(null);
		setPreferredSize(CANVAS_SIZE);
		setCursor(defaultCursor);
	}

	/**
	 * Makes the tile painted behind the items: one grid point in a square of the grid spacing.
	 */
	protected void createBuffer(int grid) {
		gridTile = new BufferedImage(grid, grid, BufferedImage.TYPE_INT_ARGB);
		gridTile.setRGB(0, 0, GRID_COLOR.getRGB());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (gridTile == null) return;
		Rectangle clip = g.getClipBounds();
		if (clip == null) clip = new Rectangle(0, 0, getWidth(), getHeight());
		int w = gridTile.getWidth(), h = gridTile.getHeight();
		for (int x = clip.x - clip.x % w; x < clip.x + clip.width; x += w)
			for (int y = clip.y - clip.y % h; y < clip.y + clip.height; y += h)
				g.drawImage(gridTile, x, y, null);
	}

	public NVFrame getFrame() {
		return frame;
	}

	public Collection getSelection() {
		return selection;
	}

	/**
	 * Adds the item to the selection; the canvas takes the keyboard, so that the edit keys act on it.
	 */
	public void selectItem(CanvasItem item) {
		selection.add(item);
		item.setSelected(true);
		frame.setSelectionActive(true);
		requestFocusInWindow();
		repaint();
	}

	public void clearSelection() {
		for (Object obj : selection) {
			CanvasItem item = (CanvasItem) obj;
			if (item instanceof ViewKey)
				((ViewKey) item).setHighlighted(false);
			item.setSelected(false);
		}
		selection.clear();
		frame.setSelectionActive(false);
		repaint();
	}

	/**
	 * Selects every view whose panel meets the rubber band.
	 */
	protected void selectInRect() {
		if (dragRect == null) return;
		for (Component c : getComponents()) {
			if (!(c instanceof ViewPanel) || !c.getBounds().intersects(dragRect)) continue;
			CanvasItem item = ((ViewPanel) c).getItem();
			if (item instanceof BaseView) {
				selection.add(item);
				item.setSelected(true);
			}
		}
		repaint();
	}

	public void onItemClicked(CanvasItem movingItem, Point delta) {
		if (!selection.contains(movingItem)) {
			clearSelection();
			return;
		}
		for (Object obj : selection) {
			CanvasItem item = (CanvasItem) obj;
			item.setPosition(item.getOrigin());
			item.setDragAnchor(delta);
			item.setSelected(true);
		}
	}

	public void onItemDragged(BaseView movingItem, int dx, int dy) {
		for (Object obj : selection) {
			CanvasItem item = (CanvasItem) obj;
			if (item.equals(movingItem)) continue;
			item.moveTo(item.getX() + dx - item.getDragAnchor().x,
					item.getY() + dy - item.getDragAnchor().y);
		}
	}

	public void onItemsRelease() {
		for (Object obj : selection) {
			CanvasItem item = (CanvasItem) obj;
			item.setCanvas(this);
			item.setSelected(false);
		}
	}

	/**
	 * Posts the move of the item from its origin to where it is now. Moves recorded while one AWT
	 * event is handled (the release of a dragged selection) undo as one step.
	 */
	public void recordMove(CanvasItem item, boolean isFlow) {
		Point from = item.getOrigin();
		Point to = new Point(item.getX(), item.getY());
		if (from == null || from.equals(to)) return;
		SchematicCanvas design = getDesign();
		design.postUndoableEdit(new ItemMoveEdit(item, from, to, isFlow, design,
				EventQueue.getMostRecentEventTime()));
	}

	/**
	 * Puts the view's panel on this canvas unless it is there already, and selects the view when
	 * asked.
	 */
	public void addItemChildren(BaseView view, boolean select) {
		if (view.getPanel().getParent() != this) add(view.getPanel());
		if (select) selectItem(view);
		validate();
		repaint();
	}

	public Model getModelItem() {
		return frame.getCurrentModel();
	}

	public ViewCanvas getCanvas() {
		return this;
	}

	public SchematicCanvas getDesign() {
		return frame.getCanvas();
	}

	public int getGridSize() {
		return gridSize;
	}

	public void setGridSize(int size) {
		gridSize = size;
	}

	/**
	 * The document items of the model shown on this canvas.
	 */
	public Collection collectDocs() {
		Model model = getModelItem();
		return model == null ? new Vector() : model.getSheet().getItems();
	}
}
