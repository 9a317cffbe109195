package nova.visual.undo;

import java.awt.Point;
import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import nova.visual.SchematicCanvas;
import nova.visual.util.CanvasItem;

/**
 * One item moved from one point to another. Moves recorded during the same AWT event (the release
 * of a dragged selection) are absorbed into the first one, so they undo and redo as one step.
 */
public class ItemMoveEdit extends AbstractUndoableEdit {

	private final CanvasItem item;
	private final Point from;
	private final Point to;
	private final boolean flow;
	private final SchematicCanvas canvas;
	private final long when;
	private final Vector moves = new Vector();

	public ItemMoveEdit(CanvasItem item, Point from, Point to, boolean flow, SchematicCanvas canvas, long when) {
		this.item = item;
		this.from = new Point(from);
		this.to = new Point(to);
		this.flow = flow;
		this.canvas = canvas;
		this.when = when;
		moves.add(this);
	}

	public boolean isFlow() {
		return flow;
	}

	public CanvasItem getItem() {
		return item;
	}

	public Point getFrom() {
		return from;
	}

	public Point getTo() {
		return to;
	}

	@Override
	public boolean addEdit(UndoableEdit anEdit) {
		if (!(anEdit instanceof ItemMoveEdit)) return false;
		ItemMoveEdit other = (ItemMoveEdit) anEdit;
		if (other.canvas != canvas || other.when != when) return false;
		moves.add(other);
		return true;
	}

	@Override
	public void undo() {
		super.undo();
		canvas.undoPositions(moves);
	}

	@Override
	public void redo() {
		super.redo();
		canvas.redoPositions(moves);
	}

	@Override
	public String getPresentationName() {
		return UndoKind.MOVE.label;
	}
}
