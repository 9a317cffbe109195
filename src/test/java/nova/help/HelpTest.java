/*
 * Opens help from a frame in three ways and checks where it goes: the primitives dialog, the
 * built-in help window with its anchors, and topics missing from the index. The external browser
 * is seen only through the file that NOVA_BROWSED names, which holds one address per line. setUp
 * deletes that file, so lastAddress waits for it to appear and then reads its last line. tearDown
 * disposes help windows before the shared reset.
 */
package nova.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nova.TestSupport;
import nova.visual.NVFrame;

/**
 * Help from the frame. The browser is the address recorder of stubs/browser, which the build
 * points the desktop at and which writes each address to the file named by NOVA_BROWSED.
 */
public class HelpTest {

	/**
	 * Throws NullPointerException when the test instance is built if NOVA_BROWSED is not set.
	 */
	private final File browsed = new File(System.getenv("NOVA_BROWSED"));
	private NVFrame frame;

	@Before
	public void setUp() throws Exception {
		browsed.delete();
		SwingUtilities.invokeAndWait(() -> frame = new NVFrame((String) null, null, null, null, true));
	}

	@After
	public void tearDown() throws Exception {
		for (Window w : Window.getWindows())
			if (w instanceof HelpWindow) w.dispose();
		TestSupport.reset();
	}

	private String lastAddress() throws Exception {
		// Waits up to 100 × 50 ms; if the file never appears, readAllLines throws instead of
		// returning.
		for (int i = 0; i < 100 && !browsed.exists(); i++)
			Thread.sleep(50);
		List<String> lines = Files.readAllLines(browsed.toPath());
		return lines.get(lines.size() - 1);
	}

	@Test
	public void choosingAPrimitiveOpensItsPage() throws Exception {
		// The dialog is modal, so it is built on its own thread while the test picks from its
		// list.
		Thread dialog = new Thread(() -> new PrimopsDialog(frame));
		dialog.start();
		Dialog shown = TestSupport.waitForDialog("Primops/Properties");
		JList primops = find(shown, JList.class);
		SwingUtilities.invokeAndWait(() -> primops.setSelectedValue("TIME", false));
		assertEquals("http://wiki.example/index.php/TIME", lastAddress());
		SwingUtilities.invokeLater(shown::dispose);
		dialog.join(5000);
	}

	@Test
	public void novaHelpShowsTheProgramsPageAndItsAnchorsScroll() throws Exception {
		SwingUtilities.invokeAndWait(() -> HelpLinks.openHelpPage("Nova", frame));
		HelpWindow window = null;
		for (Window w : Window.getWindows())
			if (w instanceof HelpWindow && w.isVisible()) window = (HelpWindow) w;
		HelpWindow help = window;
		// The page loads asynchronously; waits up to 5 seconds for "Running" to appear in the
		// text.
		for (int i = 0; i < 100 && !help.editorPane.getText().contains("Running"); i++)
			Thread.sleep(50);
		assertTrue(help.editorPane.getText().contains("Capture writes the drawn model"));
		// An anchor starting with "#" should scroll inside the pane rather than go to the browser.
		SwingUtilities.invokeAndWait(() -> help.editorPane.fireHyperlinkUpdate(
				new HyperlinkEvent(help.editorPane, HyperlinkEvent.EventType.ACTIVATED, null, "#files")));
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(help.editorPane.getVisibleRect().y > 0);
		// length() is also 0 when the file does not exist, which is the state setUp leaves.
		assertTrue(browsed.length() == 0);
	}

	@Test
	public void whatTheIndexLacksFallsBackToTheGeneralPages() throws Exception {
		HelpLinks.openHelpPage("NoSuchTopic", frame);
		assertEquals("http://wiki.example/", lastAddress());
		HelpLinks.openPrimopHelp("NO_SUCH_PRIMOP", frame);
		// The file already holds the first address, so this waits for a second line before reading
		// the last one.
		for (int i = 0; i < 100 && Files.readAllLines(browsed.toPath()).size() < 2; i++)
			Thread.sleep(50);
		assertEquals("http://wiki.example/index.php/Primitive_Operators_and_Properties", lastAddress());
	}

	/**
	 * Like TestSupport.find, but returns the first component of the type with no button-text
	 * condition.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
