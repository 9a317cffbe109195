/*
 * Wraps a paste so that undo and redo move the same sheet out of and back into the canvas's model.
 */
package nova.visual.undo;

import javax.swing.undo.AbstractUndoableEdit;

import nova.visual.SchematicCanvas;
import nova.visual.Sheet;

/**
 * A pasted sheet: undo removes its items from the canvas's model, redo restores them.
 */
public class SheetPasteEdit extends AbstractUndoableEdit {

	private final UndoKind kind;
	private final Sheet sheet;
	private final SchematicCanvas canvas;

	public SheetPasteEdit(UndoKind kind, Sheet sheet, SchematicCanvas canvas) {
		this.kind = kind;
		this.sheet = sheet;
		this.canvas = canvas;
	}

	@Override
	public void undo() {
		// Throws CannotUndoException before the model changes when the edit cannot be undone.
		super.undo();
		canvas.removeFromModel(sheet);
	}

	@Override
	public void redo() {
		super.redo();
		canvas.restoreToModel(sheet);
	}

	@Override
	public String getPresentationName() {
		return kind.label;
	}
}
