package nova.visual.undo;

import javax.swing.undo.AbstractUndoableEdit;

import nova.visual.SchematicCanvas;
import nova.visual.view.FlowView;

/**
 * All connections of a flow dropped at once: undo restores the saved ends, redo drops them again.
 */
public class FlowUndoEdit extends AbstractUndoableEdit {

	private final UndoKind kind;
	private final FlowView flow;
	private final SchematicCanvas canvas;

	public FlowUndoEdit(UndoKind kind, FlowView flow, SchematicCanvas canvas) {
		this.kind = kind;
		this.flow = flow;
		this.canvas = canvas;
	}

	@Override
	public void undo() {
		super.undo();
		flow.reconnectAll();
		canvas.repaint();
	}

	@Override
	public void redo() {
		super.redo();
		flow.clearConnections();
		canvas.repaint();
	}

	@Override
	public String getPresentationName() {
		return kind.label;
	}
}
