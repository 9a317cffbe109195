/*
 * Starts the program along each path that reaches a main frame and checks the frame it leaves: a
 * web start with a splash and a given size, a launch with an empty argument, a size that is no
 * number, preferences read from a home folder, the applet container, and the handlers in nova.mac.
 * Each test finds its frame through TestSupport.lastFrame, so every frame must be disposed after
 * each test. The home folder property is put back, and TestSupport.reset restores the preferences
 * and the restricted and code-base flags that these starts change. Modal dialogs are opened on
 * other threads and closed from the test.
 */
package nova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.apple.eawt.MacEvent;

import nova.mac.MacAboutHandler;
import nova.mac.MacAppEventListener;
import nova.mac.MacPreferencesHandler;
import nova.pref.Layout;
import nova.pref.UserLevel;
import nova.visual.NVFrame;

/**
 * The program's starts, behind the expiry and licence gates: the constructors Nova's launch and
 * the applet container reach once past them.
 */
public class StartupTest {

	/**
	 * Absolute path of the sample project, given to the launch and to the open-file event as a
	 * plain file name.
	 */
	private static final String POND = new File("src/test/resources/nova/Pond.nva").getAbsolutePath();

	/**
	 * Read when each test instance is created, before preferencesFromTheHomeFolderAreApplied
	 * points user.home at a temporary folder, so tearDown can restore it.
	 */
	private final String home = System.getProperty("user.home");

	@After
	public void tearDown() throws Exception {
		System.setProperty("user.home", home);
		TestSupport.reset();
	}

	/**
	 * The constructor runs on its own thread so the test can see the splash while the constructor
	 * is still working.
	 */
	@Test
	public void webStartShowsTheSplashThenTheProjectAtTheGivenSize() throws Exception {
		// What launch does for "-jnlp Pond.nva -width=900 -height=600": no preferences, a splash.
		Thread start = new Thread(() -> new Nova(POND, Nova.parseSize("-width=900"), Nova.parseSize("-height=600"), true, true));
		start.start();
		boolean splash = false;
		// Polls every window up to 300 times, 50 ms apart, so the splash has about 15 seconds to
		// become visible.
		for (int i = 0; i < 300 && !splash; i++) {
			for (Window w : Window.getWindows())
				splash |= w instanceof SplashWindow && w.isVisible();
			Thread.sleep(50);
		}
		assertTrue("no splash", splash);
		// Waits at most 10 seconds; if the constructor has not finished by then, the frame checks
		// below see whatever frame exists at that moment.
		start.join(10000);
		NVFrame frame = TestSupport.lastFrame();
		assertTrue(frame.isVisible());
		// parseSize turns "-width=900" and "-height=600" into the frame's 900 by 600 size.
		assertEquals(900, frame.getWidth());
		assertEquals(600, frame.getHeight());
		assertEquals("Pond", frame.getProject().getName());
	}

	@Test
	public void aLaunchWithAnEmptyArgumentOpensTheProject() throws Exception {
		// The empty argument sits between "-jnlp" and the path, and the project is still found and
		// opened.
		Nova.launch(new String[] {"-jnlp", "", POND}, false);
		NVFrame frame = TestSupport.lastFrame();
		assertTrue(frame.isVisible());
		assertEquals("Pond", frame.getProject().getName());
	}

	@Test
	public void aSizeThatIsNoNumberLeavesTheDefaultSize() throws Exception {
		// A non-number gives null, and the constructor then keeps its default width of 1000; with
		// no path the project is "Untitled".
		assertNull(Nova.parseSize("-width=abc"));
		SwingUtilities.invokeAndWait(() -> new Nova(null, Nova.parseSize("-width=abc"), null, true, false));
		NVFrame frame = TestSupport.lastFrame();
		assertEquals(1000, frame.getWidth());
		assertEquals("Untitled", frame.getProject().getName());
	}

	@Test
	public void preferencesFromTheHomeFolderAreApplied() throws Exception {
		File dir = Files.createTempDirectory("home").toFile();
		// Writes _Nova.properties into the temporary folder that becomes the home folder, with one
		// level key and one layout key.
		try (FileWriter out = new FileWriter(new File(dir, "_Nova.properties"))) {
			out.write("level=NOVICE\nlayout=NARROW\n");
		}
		System.setProperty("user.home", dir.getPath());
		SwingUtilities.invokeAndWait(() -> new Nova(POND));
		assertEquals(UserLevel.NOVICE, Nova.preferences.level);
		assertEquals(Layout.NARROW, Nova.preferences.layout);
		NVFrame frame = TestSupport.lastFrame();
		assertEquals("Pond", frame.getProject().getName());
		// Pond's split was saved in the wide layout; each layout has its own divider position.
		JSplitPane main = (JSplitPane) ((JSplitPane) TestSupport.find(frame, JSplitPane.class, null).getRightComponent()).getTopComponent();
		assertEquals(JSplitPane.VERTICAL_SPLIT, main.getOrientation());
		assertEquals(NVFrame.mainPaneSplits[Layout.NARROW.ordinal()], main.getDividerLocation());

		// Takes the last menu as Help; the click is queued with invokeLater because the
		// Preferences dialog is modal and would block a synchronous caller.
		JMenu help = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
		for (int i = 0; i < help.getItemCount(); i++)
			if (help.getItem(i) != null && "Preferences ...".equals(help.getItem(i).getText())) SwingUtilities.invokeLater(help.getItem(i)::doClick);
		Dialog dialog = TestSupport.waitForDialog("Preferences");
		SwingUtilities.invokeAndWait(() -> {
			// The layout combo box is the fourth child (index 3) of the panel that holds the first
			// combo box.
			JComboBox layouts = (JComboBox) TestSupport.find(dialog, JComboBox.class, null).getParent().getComponent(3);
			layouts.setSelectedItem(Layout.WIDE);
			TestSupport.find(dialog, JButton.class, "OK").doClick();
		});
		// An empty task on the Swing thread lets the work queued by OK finish before the split is
		// checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(JSplitPane.HORIZONTAL_SPLIT, main.getOrientation());
		assertEquals(NVFrame.mainPaneSplits[Layout.WIDE.ordinal()], main.getDividerLocation());
	}

	@Test
	public void theAppletOpensInAppletModeAndReadsProjectsFromItsCodeBase() throws Exception {
		// The applet's code base is the test resources folder as a file URL; the applet asks for
		// Novice level and an 800-pixel width.
		URL codeBase = new File("src/test/resources/nova/").toURI().toURL();
		NovaA applet = new AppletExample(codeBase, "Novice", 800, 500).play();
		NVFrame frame = applet.frame;
		assertTrue(frame.isVisible());
		assertEquals(800, frame.getWidth());
		assertTrue(NVFrame.restricted);
		assertEquals(UserLevel.NOVICE, Nova.preferences.level);
		// A bare file name is given, so the project has to be found relative to the code base.
		SwingUtilities.invokeAndWait(() -> frame.openFile("Pond.nva"));
		assertEquals("Pond", frame.getProject().getName());
	}

	@Test
	public void macHandlersReachTheFramesAboutPreferencesAndOpenFile() throws Exception {
		SwingUtilities.invokeAndWait(() -> new Nova(null, null, null, true, false));
		NVFrame frame = TestSupport.lastFrame();
		// The About dialog is modal, so closeDialog runs the handler on its own thread and
		// disposes the dialog once it shows.
		TestSupport.closeDialog("About Nova", () -> new MacAboutHandler(frame).handleAbout(null));
		TestSupport.closeDialog("Preferences", () -> new MacPreferencesHandler(frame).handlePreferences(null));

		SwingUtilities.invokeAndWait(() -> new MacAppEventListener(frame).handleOpenFile(new MacEvent(this, POND)));
		assertEquals("Pond", frame.getProject().getName());
		// No file name is needed for About; handleAbout must set the event's handled flag.
		MacEvent about = new MacEvent(this, null);
		TestSupport.closeDialog("About Nova", () -> new MacAppEventListener(frame).handleAbout(about));
		assertTrue(about.isHandled());
		// A frame started outside the applet stays unrestricted.
		assertFalse(NVFrame.restricted);
	}
}
