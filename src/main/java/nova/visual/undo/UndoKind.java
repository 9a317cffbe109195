package nova.visual.undo;

/**
 * The kind of change an undoable edit records.
 */
public enum UndoKind {
	ADD("Add"), DEL("Delete"), MOVE("Move"), CONNECT("Connect"), DISCONNECT("Disconnect");

	public final String label;

	UndoKind(String label) {
		this.label = label;
	}
}
