/*
 * Wraps a multi-item deletion so that undo and redo replay it on the schematic canvas.
 */
package nova.visual.undo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;

import nova.visual.SchematicCanvas;

/**
 * A group of items deleted together: undo restores all of them, redo removes them again.
 */
public class ItemRemoveEdit extends AbstractUndoableEdit {

	private final UndoKind kind;
	private final Collection items;
	private final SchematicCanvas canvas;

	public ItemRemoveEdit(UndoKind kind, Collection items, SchematicCanvas canvas) {
		this.kind = kind;
		// Copied here, so later changes to the caller's collection leave this edit's items
		// unchanged.
		this.items = new ArrayList(items);
		this.canvas = canvas;
	}

	@Override
	public void undo() {
		// Throws CannotUndoException, touching nothing, when the edit is not in an undoable state.
		super.undo();
		canvas.restoreItems(items);
	}

	@Override
	public void redo() {
		super.redo();
		canvas.removeItems(items);
	}

	@Override
	public String getPresentationName() {
		return kind.label;
	}
}
