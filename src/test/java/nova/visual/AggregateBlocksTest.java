package nova.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

import nova.Nova;
import nova.TestSupport;
import nova.visual.doc.AgentVectorDocument;
import nova.visual.doc.CellWorld;
import nova.visual.doc.DocItem;
import nova.visual.doc.NetWorld2;
import nova.visual.doc.OutputPin;
import nova.visual.util.ViewPanel;
import nova.visual.view.ArrayPart;
import nova.visual.view.DataView;
import nova.visual.view.SlotType;

/**
 * The editor side of the aggregates: a model dragged from the model tree onto a world block, and
 * the spot instance a block opens.
 */
public class AggregateBlocksTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void aModelDraggedFromTheTreeBecomesTheAgentModelOfAWorldBlock() throws Exception {
		NVFrame[] frames = new NVFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frames[0] = new NVFrame((String) null, 1000, 700, null, true);
			frames[0].pack();
			frames[0].setVisible(true);
		});
		NVFrame frame = frames[0];
		Model top = frame.getCurrentModel();
		NetWorld2[] net = new NetWorld2[1];
		CellWorld[] world = new CellWorld[1];
		SwingUtilities.invokeAndWait(() -> {
			for (String name : new String[] {"Ant", "Bug"}) {
				frame.getProject().addChipNamed(name);
				frame.getModelTree().reload(frame.getProject());
				Model agent = frame.getProject().findChip(name);
				// shown and edited: the model keeps its pins' names for the blocks that use it
				frame.getModelTree().selectModel(agent);
				for (int i = 0; i < 4; i++)
					add(new OutputPin("y" + i, 0, frame), agent, 200, 40 + 40 * i);
			}
			frame.getModelTree().selectModel(top);
			add(net[0] = new NetWorld2("Net", 0, frame), top, 100, 100);
			add(world[0] = new CellWorld("World", 0, frame), top, 300, 100);
		});
		// the press that starts the drag leaves the shown model in place
		ModelTree tree = frame.getModelTree();
		Rectangle row = rowOf(tree, "Bug");
		post(tree, MouseEvent.MOUSE_PRESSED, row.x + 5, row.y + 5);
		assertSame(top, frame.getCurrentModel());
		int netHeight = net[0].getView().getViewHeight(), worldHeight = world[0].getView().getViewHeight();
		SwingUtilities.invokeAndWait(() -> {
			((ViewPanel) net[0].getView().getPanel()).placeNamed("Bug", new Point(40, 5));
			((ViewPanel) world[0].getView().getPanel()).placeNamed("Ant", new Point(40, 5));
		});
		assertEquals("Bug", net[0].getAgentInitializer().replace("\"", ""));
		assertEquals(5, net[0].getOutputCountOf(SlotType.AGENT));
		assertTrue(net[0].getView().getViewHeight() > netHeight);
		assertEquals(5, world[0].getOutCount(ArrayPart.AGENT));
		assertTrue(world[0].getView().getViewHeight() > worldHeight);
		// the block's double click opens its spot agent under the model shown, not the one dragged
		SwingUtilities.invokeAndWait(() -> net[0].getNetView().addChild(false));
		assertEquals("Net_Agent_0", tree.getSelectedEntry().name);
		assertSame(top, ((ModelTree.Entry) ((DefaultMutableTreeNode) tree.getSelectionPath().getParentPath()
				.getLastPathComponent()).getUserObject()).model);
		// a press and release on a model's node shows it
		row = rowOf(tree, "Bug");
		post(tree, MouseEvent.MOUSE_PRESSED, row.x + 5, row.y + 5);
		post(tree, MouseEvent.MOUSE_RELEASED, row.x + 5, row.y + 5);
		assertEquals("Bug", frame.getCurrentModel().getName());
	}

	@Test
	public void anAgentVectorOfAProjectFileOpensItsSpotAgent() throws Exception {
		File file = File.createTempFile("Agents", ".nva");
		Files.write(file.toPath(), getClass().getResourceAsStream("/nova/script/host/Agents.nva").readAllBytes());
		SwingUtilities.invokeAndWait(() -> new Nova(file.getPath(), null, null, true, false));
		NVFrame frame = TestSupport.lastFrame();
		SwingUtilities.invokeAndWait(() -> {
			for (Object item : frame.getCurrentModel().getSheet().getItems())
				if (item instanceof AgentVectorDocument)
					((DataView) ((DocItem) item).getView()).addChild();
		});
		// the block's double click: the spot agent's model, named for it, under the block
		ModelTree.Entry entry = frame.getModelTree().getSelectedEntry();
		assertEquals("Pop_3", entry.name);
		assertEquals("Pop", entry.owner.getName());
		assertEquals("Agent", frame.getCurrentModel().getName());
	}

	static Rectangle rowOf(ModelTree tree, String name) {
		int row = 0;
		while (!name.equals(tree.getPathForRow(row).getLastPathComponent().toString()))
			row++;
		return tree.getRowBounds(row);
	}

	static void add(DocItem doc, Model model, int x, int y) {
		doc.moveBy(new Point(x, y));
		doc.attachTo(model);
		doc.onAdded();
	}

	/** A mouse event as the system queue delivers it, handled before this returns. */
	static void post(java.awt.Component c, int id, int x, int y) throws Exception {
		int mods = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
		SwingUtilities.invokeAndWait(() -> {});
		EventQueue.invokeAndWait(() -> {});
	}
}
