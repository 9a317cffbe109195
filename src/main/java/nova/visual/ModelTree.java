package nova.visual;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nova.visual.doc.DocItem;
import nova.visual.util.ClockState;
import nova.visual.util.topsort.Direction;

/**
 * The models of the open project, the top model first, and under each the named instances opened
 * from its chips and aggregates. Selecting a node shows its model on the canvas as the capsule of
 * the node's name. A node is dragged out as its name, which the canvas places as a chip.
 */
public class ModelTree extends JTree implements TreeSelectionListener {

	/**
	 * One node: a model of the project, or a named instance of a model opened from the block that
	 * owns it, with the clock state it runs on when it is clocked.
	 */
	public static class Entry {
		public final String name;
		public Model model;
		public DocItem owner;
		public ClockState state;
		public final Project2 top;

		Entry(String name, Model model, ClockState state, Project2 top) {
			this.name = name;
			this.model = model;
			this.state = state;
			this.top = top;
		}

		/**
		 * The top model shows under the project's current name.
		 */
		@Override
		public String toString() {
			if (top != null && top.getName() != null) return top.getName();
			return owner == null ? name : name + " (" + owner.getName() + ")";
		}
	}

	private final NVFrame frame;
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
	private boolean loading = false;
	/** The node shown now; after a drag the selection rests on the node dragged out. */
	private DefaultMutableTreeNode shown;

	public ModelTree(NVFrame frame) {
		this.frame = frame;
		setModel(treeModel);
		setRootVisible(false);
		setShowsRootHandles(true);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setDragEnabled(true);
		addTreeSelectionListener(this);
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
				if (node != null) show(node);
			}
		});
	}

	/**
	 * One node per model of the project; the top model goes first, under the project's name.
	 */
	public void reload(Project2 project) {
		loading = true;
		root.removeAllChildren();
		for (Iterator i = project.getOrderedChips(Direction.DOWN).iterator(); i.hasNext(); ) {
			Model model = (Model) i.next();
			Project2 top = model == project.getSelected() ? project : null;
			root.add(new DefaultMutableTreeNode(new Entry(model.getName(), model, null, top)));
		}
		treeModel.reload();
		loading = false;
	}

	public void valueChanged(TreeSelectionEvent e) {
		if (loading) return;
		// A press in this tree shows the node when the button comes up, so a press that drags the
		// node out leaves the shown model where the name is dropped.
		AWTEvent event = EventQueue.getCurrentEvent();
		if (event != null && event.getID() == MouseEvent.MOUSE_PRESSED && event.getSource() == this) return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (node != null) show(node);
	}

	private void show(DefaultMutableTreeNode node) {
		shown = node;
		Entry entry = (Entry) node.getUserObject();
		frame.getNavigator().show(entry.model, entry.top != null ? null : entry.name);
	}

	private void select(DefaultMutableTreeNode node) {
		TreePath path = new TreePath(node.getPath());
		if (path.equals(getSelectionPath())) {
			show(node);
			return;
		}
		scrollPathToVisible(path);
		setSelectionPath(path);
	}

	public Entry getSelectedEntry() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		return node == null ? null : (Entry) node.getUserObject();
	}

	public boolean isShown(Model model) {
		return model != null && model == frame.getCurrentModel();
	}

	/**
	 * Shows the project model's own node.
	 */
	public void selectModel(Model model) {
		DefaultMutableTreeNode node = findModel(model);
		if (node != null) select(node);
	}

	/**
	 * Shows the node of the given capsule name.
	 */
	public void selectName(String name) {
		for (Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node != root && ((Entry) node.getUserObject()).name.equals(name)) {
				select(node);
				return;
			}
		}
	}

	/**
	 * Gives a project model its node if it has none yet.
	 */
	public void addModel(Model model) {
		if (model == null || findModel(model) != null) return;
		root.add(new DefaultMutableTreeNode(new Entry(model.getName(), model, null, null)));
		treeModel.nodeStructureChanged(root);
		selectModel(frame.getCurrentModel());
	}

	/**
	 * Records the block that owns the shown instance of the model.
	 */
	public void addModel(Model model, DocItem owner) {
		Entry entry = getSelectedEntry();
		if (entry != null && entry.model == model) {
			entry.owner = owner;
			treeModel.nodeChanged((DefaultMutableTreeNode) getLastSelectedPathComponent());
			frame.updateView();
		} else
			addModel(model);
	}

	/**
	 * Opens a named instance of the model under the node shown now (or reuses the instance of that
	 * name there) and shows it.
	 */
	public void addInstance(Model model, ClockState state, String name) {
		DefaultMutableTreeNode parent = shown;
		if (parent == null) parent = findModel(frame.getCurrentModel());
		if (parent == null) return;
		DefaultMutableTreeNode node = null;
		for (Enumeration e = parent.children(); e.hasMoreElements(); ) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
			if (((Entry) child.getUserObject()).name.equals(name)) node = child;
		}
		if (node == null) {
			node = new DefaultMutableTreeNode(new Entry(name, model, state, null));
			treeModel.insertNodeInto(node, parent, parent.getChildCount());
		} else {
			Entry entry = (Entry) node.getUserObject();
			entry.model = model;
			entry.state = state;
		}
		select(node);
	}

	private DefaultMutableTreeNode findModel(Model model) {
		for (Enumeration e = root.children(); e.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (((Entry) node.getUserObject()).model == model) return node;
		}
		return null;
	}
}
