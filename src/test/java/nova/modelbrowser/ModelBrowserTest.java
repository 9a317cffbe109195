/*
 * Sets the model path preference to a temporary models folder holding Ecology/Pond.nva, opens File
 * > Browse Models from a new frame, and presses tree rows with mouse events posted to the system
 * event queue. One test checks that a single press previews the model in the frame and a double
 * click keeps it and closes the dialog. The other checks that a malformed file raises only its XML
 * error and leaves the select button disabled. TestSupport.reset puts back the preferences after
 * each test.
 */
package nova.modelbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nova.Nova;
import nova.TestSupport;
import nova.visual.NVFrame;

/**
 * File > Browse Models: the folder of the model path setting as a tree; pressing a model shows it in
 * the frame, a double click keeps it and closes the browser.
 */
public class ModelBrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NVFrame frame;

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void pressingAModelShowsItInTheFrameAndADoubleClickKeepsIt() throws Exception {
		File ecology = modelFolder();
		// A picture and a .info page are placed beside the model in Ecology before the browser
		// opens.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(ecology, "Pond.png"));
		try (FileWriter out = new FileWriter(new File(ecology, ".info"))) {
			out.write("<html><body>Population models</body></html>");
		}
		Dialog dialog = openBrowser();
		ModelBrowserPanel panel = find(dialog);
		// Index 0 with one click is Pond.nva, the only model in this folder.
		press(panel, 0, 1);
		assertEquals("Nova - Pond", frame.getTitle());
		assertSame(frame.getProject().getSelected(), frame.getCurrentModel());
		assertEquals("Population", frame.getProject().getDocInfo());
		assertTrue(panel.selectButton.isEnabled());

		press(panel, 0, 2);
		assertFalse(dialog.isVisible());
		assertEquals("Pond", frame.getProject().getName());
		// Keeping the model also sets the frame's directory to the Ecology folder.
		assertEquals(ecology.getPath(), frame.getDirectory());
	}

	@Test
	public void aFileThatIsNoProjectShowsOnlyItsErrorAndIsNotOffered() throws Exception {
		File ecology = modelFolder();
		try (FileWriter out = new FileWriter(new File(ecology, "Broken.nva"))) {
			// The tag is never closed, so the file is not well-formed XML.
			out.write("<project name=\"Broken\"");
		}
		ModelBrowserPanel panel = find(openBrowser());
		// The test expects Broken.nva at index 0, ahead of Pond.nva.
		press(panel, 0, 0);
		// waitForDialog runs now on the test thread, and only dispose is queued on the Swing
		// thread.
		SwingUtilities.invokeLater(TestSupport.waitForDialog("Error Loading XML")::dispose);
		// Lets the dispose, and whatever follows it, run before the button is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(panel.selectButton.isEnabled());
	}

	/** A models folder holding the folder Ecology with Pond.nva, named by the model path setting. */
	private File modelFolder() throws Exception {
		File root = tmp.newFolder("models");
		File ecology = new File(root, "Ecology");
		ecology.mkdir();
		Files.copy(new File("src/test/resources/nova/Pond.nva").toPath(), new File(ecology, "Pond.nva").toPath());
		Properties settings = new Properties();
		settings.setProperty("modelPath", root.getPath());
		// Only modelPath is set; the other preferences keep their values.
		Nova.preferences.applyProperties(settings);
		return ecology;
	}

	private Dialog openBrowser() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame = new NVFrame((String) null, 1000, 700, null, true));
		JMenu file = frame.getJMenuBar().getMenu(0);
		for (int i = 0; i < file.getItemCount(); i++) {
			JMenuItem item = file.getItem(i);
			// Queued with invokeLater because the Models dialog is modal.
			if (item != null && "Browse Models ...".equals(item.getText())) SwingUtilities.invokeLater(item::doClick);
		}
		// The frame the dialog belongs to is kept in the field so the tests can check it
		// afterwards.
		return TestSupport.waitForDialog("Models");
	}

	/**
	 * Presses and releases the mouse on the index-th model of the folder Ecology (opened first), as
	 * the user does: the events go through the event queue.
	 */
	private static void press(ModelBrowserPanel panel, int index, int clicks) throws Exception {
		Rectangle[] at = new Rectangle[1];
		SwingUtilities.invokeAndWait(() -> {
			// The root's first child is Ecology; it must be expanded, or getPathBounds returns
			// null for its rows.
			TreeNode ecology = ((TreeNode) panel.tree.getModel().getRoot()).getChildAt(0);
			panel.tree.expandPath(new TreePath(((FileTreeNode) ecology).getPath()));
			at[0] = panel.tree.getPathBounds(new TreePath(((FileTreeNode) ecology.getChildAt(index)).getPath()));
		});
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		// Press, release and click share one timestamp and click count, so a count of 2 arrives as
		// a double click. Only the press carries the button-1 mask, and each event lands 2 pixels
		// inside the row.
		long when = System.currentTimeMillis();
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
			queue.postEvent(new MouseEvent(panel.tree, id, when, id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
					at[0].x + 2, at[0].y + 2, clicks, false, MouseEvent.BUTTON1));
		// This empty task is queued after the three mouse events, so it returns only after they
		// have been dispatched.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static ModelBrowserPanel find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof ModelBrowserPanel) return (ModelBrowserPanel) child;
			// Returns the first ModelBrowserPanel found depth first; a subtree that contains one
			// is searched twice.
			if (child instanceof Container && find((Container) child) != null) return find((Container) child);
		}
		return null;
	}
}
