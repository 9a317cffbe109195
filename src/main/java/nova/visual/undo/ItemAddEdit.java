package nova.visual.undo;

import javax.swing.undo.AbstractUndoableEdit;

import nova.visual.SchematicCanvas;
import nova.visual.util.CanvasItem;

/**
 * One item added to the canvas: undo takes it out again, redo puts it back.
 */
public class ItemAddEdit extends AbstractUndoableEdit {

	private final UndoKind kind;
	private final CanvasItem item;
	private final SchematicCanvas canvas;

	public ItemAddEdit(UndoKind kind, CanvasItem item, SchematicCanvas canvas) {
		this.kind = kind;
		this.item = item;
		this.canvas = canvas;
	}

	@Override
	public void undo() {
		super.undo();
		canvas.removeItem(item);
	}

	@Override
	public void redo() {
		super.redo();
		canvas.restoreItem(item);
	}

	@Override
	public String getPresentationName() {
		return kind.label;
	}
}
