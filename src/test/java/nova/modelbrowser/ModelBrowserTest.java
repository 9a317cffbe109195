package nova.modelbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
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
 * File > Browse Models: the folder of the model path setting as a tree; a double click on a model
 * opens it in the frame and closes the browser.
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
	public void aDoubleClickOnAModelOpensItInTheFrame() throws Exception {
		File root = tmp.newFolder("models");
		File ecology = new File(root, "Ecology");
		ecology.mkdir();
		Files.copy(new File("src/test/resources/nova/Pond.nva").toPath(), new File(ecology, "Pond.nva").toPath());
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(ecology, "Pond.png"));
		try (FileWriter out = new FileWriter(new File(ecology, ".info"))) {
			out.write("<html><body>Population models</body></html>");
		}
		Properties settings = new Properties();
		settings.setProperty("modelPath", root.getPath());
		Nova.preferences.applyProperties(settings);
		SwingUtilities.invokeAndWait(() -> frame = new NVFrame((String) null, 1000, 700, null, true));

		JMenu file = frame.getJMenuBar().getMenu(0);
		for (int i = 0; i < file.getItemCount(); i++) {
			JMenuItem item = file.getItem(i);
			if (item != null && "Browse Models ...".equals(item.getText())) SwingUtilities.invokeLater(item::doClick);
		}
		Dialog dialog = TestSupport.waitForDialog("Models");
		ModelBrowserPanel panel = find(dialog);
		SwingUtilities.invokeAndWait(() -> {
			TreeNode pond = ((TreeNode) panel.tree.getModel().getRoot()).getChildAt(0).getChildAt(0);
			TreePath path = new TreePath(((FileTreeNode) pond).getPath());
			panel.tree.setSelectionPath(path);
			Rectangle at = panel.tree.getPathBounds(path);
			panel.tree.dispatchEvent(new MouseEvent(panel.tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					at.x + 2, at.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(dialog.isVisible());
		assertEquals("Pond", frame.getProject().getName());
		assertEquals("Population", frame.getProject().getDocInfo());
		assertEquals(ecology.getPath(), frame.getDirectory());
	}

	private static ModelBrowserPanel find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof ModelBrowserPanel) return (ModelBrowserPanel) child;
			if (child instanceof Container && find((Container) child) != null) return find((Container) child);
		}
		return null;
	}
}
