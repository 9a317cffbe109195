package nova.visual.undo;

import javax.swing.undo.AbstractUndoableEdit;

import nova.visual.SchematicCanvas;
import nova.visual.view.ArrowHandle;
import nova.visual.view.ConnectableView;
import nova.visual.view.FlowView;

/**
 * A flow end connected to a stock. The link already exists when the edit is made, so its arrow is
 * taken then; undo disconnects that arrow from the flow and redo reconnects it.
 */
public class ConnectEdit extends AbstractUndoableEdit {

	private final UndoKind kind;
	private final FlowView flow;
	private final ArrowHandle arrow;
	private final SchematicCanvas canvas;

	public ConnectEdit(UndoKind kind, ConnectableView view, FlowView flow, SchematicCanvas canvas) {
		this.kind = kind;
		this.flow = flow;
		this.arrow = view.getArrow(flow);
		this.canvas = canvas;
	}

	@Override
	public void undo() {
		super.undo();
		if (arrow != null) flow.disconnectHandle(arrow);
		canvas.repaint();
	}

	@Override
	public void redo() {
		super.redo();
		if (arrow != null) flow.reconnectHandle(arrow);
		canvas.repaint();
	}

	@Override
	public String getPresentationName() {
		return kind.label;
	}
}
