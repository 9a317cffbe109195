/*
 * Drives the script console of a freshly made frame through its own key listeners and actions,
 * then reads the results back from the frame console's text or straight from the global scope
 * through Engine.evalGlobal. setUp builds a new Nova frame on the event thread for each test, and
 * tearDown calls TestSupport.reset after it. The helpers enter, click and press do their Swing
 * work inside invokeAndWait. The test thread itself polls with sleeps, because answers and runs
 * arrive asynchronously. Most tests go through enter: it types a line, hands Enter to the
 * RhinoDriver alone, and waits until the printed answer stops changing.
 */
package nova.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.mozilla.javascript.Context;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nova.Nova;
import nova.TestSupport;
import nova.script.NSConsole.ButState;
import nova.script.util.NVSyntaxTextArea;

/**
 * The script console as the frame makes it: lines typed into the frame's console area go through
 * the console's driver to the Rhino shell, and the answers come back into the area.
 */
public class ConsoleTest {

	/**
	 * Set from the last frame in setUp; RTest reuses an instance of this class and assigns this
	 * field itself.
	 */
	NSConsole console;

	@Before
	public void setUp() throws Exception {
		// The frame is built inside invokeAndWait, so TestSupport.lastFrame on the next line
		// already sees it.
		SwingUtilities.invokeAndWait(() -> new Nova(null, null, null, true, false));
		console = TestSupport.lastFrame().getConsole();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void typedJavaScriptRunsAndTheAnswersKeepComing() throws Exception {
		assertEquals("3", enter("1+2"));
		assertEquals("1,4,9", enter("[1,2,3].map(function (x) { return x * x; })"));
		assertEquals("hi", enter("print('hi')"));
	}

	@Test
	public void aLineThatIsNoJavaScriptGivesTheErrorAndThePromptComesBack() throws Exception {
		// The syntax error comes back as Rhino's "js:" message, and the R call fails because this
		// frame never enabled R; the last line shows the prompt still evaluates afterwards.
		assertTrue(enter("foo bar").startsWith("js: missing ; before statement"));
		assertTrue(enter("R.evaluate('1')").contains("R Engine is not enabled"));
		assertEquals("42", enter("6*7"));
	}

	@Test
	public void primitivesAnswerFromTheRunningClock() throws Exception {
		File script = File.createTempFile("prims", ".js");
		// The clock runs from 1 to 2 in steps of 0.1 with EULER, and the postcommand C pushes one
		// row per step: TIME, DT, SIMSTART, SIMEND, a pulse and a delayed S.
		Files.writeString(script.toPath(), "var out = [];\n"
				+ "var project = new Project('Prims');\nproject.console = console;\n"
				+ "project.defineSchema('main', {specifies: 'CAPSULE', stocks: ['S'], flows: ['F'], postcommands: ['C'],\n"
				+ "  dynamics: ['F = 1', 'F.output = S', \"C = out.push([TIME(), DT(), SIMSTART(), SIMEND(), PULSE(1, 1.1, 0.2), DELAY('S', 0.5, -1)])\"],\n"
				+ "  inits: ['S.initial = 0']});\n"
				+ "var main = project.newInstance();\nproject.setMaster(main);\n"
				+ "var clock = newClock1(1, 2, 0.1, 'EULER', true, console);\n");
		SwingUtilities.invokeAndWait(() -> console.loadNS(script));
		click(console.loadAction);
		click(console.execAction);
		// Waits at most 100 × 50 ms = 5 s for the run to reach END; the asserts below fail if it
		// never does.
		for (int i = 0; i < 100 && console.getButState() != ButState.END; i++)
			Thread.sleep(50);
		// (2 − 1) / 0.1 gives ten steps, so there are ten rows with times 1.1 through 2.0.
		assertEquals(10, num("out.length"), 0);
		int pulses = 0;
		for (int i = 0; i < 10; i++) {
			double t = 1.1 + i * 0.1;
			String row = "out[" + i + "]";
			assertEquals(t, num(row + "[0]"), 1e-9);
			assertEquals("0.1,1,2", Engine.evalGlobal(row + ".slice(1, 4).join()"));
			// PULSE(1, 1.1, 0.2) fires at 1.1, 1.3, 1.5 and so on, which are the even rows, so it
			// gives five pulses in all.
			assertEquals("pulse at " + t, i % 2 == 0 ? 1 : 0, num(row + "[4]"), 0);
			pulses += num(row + "[4]");
			// S is t - 1; half a time unit back from the start there is no history yet
			assertEquals("delay at " + t, t < 1.5 - 1e-9 ? -1 : t - 1.5, num(row + "[5]"), 1e-6);
		}
		assertEquals(5, pulses);
		// After the run, TIME() at the prompt still answers the clock's end time of 2.
		assertEquals("2", enter("TIME()"));
	}

	@Test
	public void scriptFilesOpenReloadSaveAndAskBeforeTheTextIsLost() throws Exception {
		File file = File.createTempFile("script", ".js");
		Files.writeString(file.toPath(), "var x = 1;\n");
		String name = file.getName();
		SwingUtilities.invokeAndWait(() -> console.loadNS(file)); // Open ..., past its file dialog
		assertEquals("var x = 1;\n", console.getScript());
		// Reload becomes enabled only once a script has come from a file.
		assertTrue(console.reloadAction.isEnabled());
		Files.writeString(file.toPath(), "var y = 2;\n");
		click(console.reloadAction);
		assertEquals("var y = 2;\n", console.getScript());

		Frame window = consoleWindow();
		// The first RSyntaxTextArea in the console window is the script editor; the second shares
		// its document with the frame console.
		RSyntaxTextArea editor = areas(window, new ArrayList<>()).get(0);
		assertEquals(name, window.getTitle());
		SwingUtilities.invokeAndWait(() -> {
			editor.append("var z = 3;\n");
			// After the programmatic append, a key press goes to the editor's own listeners, and
			// the title then gains a trailing "*".
			press(editor, KeyEvent.VK_Z);
		});
		assertEquals(name + "*", window.getTitle());
		click(console.saveAction);
		// Save writes the whole editor text back to the loaded file and removes the "*".
		assertEquals("var y = 2;\nvar z = 3;\n", Files.readString(file.toPath()));
		assertEquals(name, window.getTitle());

		SwingUtilities.invokeAndWait(() -> press(editor, KeyEvent.VK_A));
		// New on modified text raises a dialog, which closeDialog handles; the editor is then
		// empty and the title is "Untitled".
		TestSupport.closeDialog("Close", () -> console.newAction.actionPerformed(new ActionEvent(this, 0, "New")));
		assertEquals("", console.getScript());
		assertEquals("Untitled", window.getTitle());
		// a project opened in the frame asks too before the typed text is lost
		SwingUtilities.invokeAndWait(() -> {
			editor.append("var w = 4;\n");
			press(editor, KeyEvent.VK_W);
		});
		// The frame's first menu holds the project New item, which has to guard the console's
		// unsaved text too.
		JMenuItem newProject = TestSupport.find(TestSupport.lastFrame().getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, "New");
		TestSupport.closeDialog("Close", newProject::doClick);
		assertEquals("", console.getScript());
	}

	@Test
	public void loadJStatMakesJStatUsableAtThePrompt() throws Exception {
		assertEquals("undefined", enter("typeof jStat"));
		// Index 1 selects jStat, but the library only becomes visible once the New action restarts
		// the interpreter.
		SwingUtilities.invokeAndWait(() -> console.statsCombo.setSelectedIndex(1));
		click(console.newAction);
		assertEquals("2.5", enter("jStat.mean([1, 2, 3, 4])"));
	}

	@Test
	public void speedMemoryAndDebugTakeEffectWhenTheInterpreterStartsAgain() throws Exception {
		// The query returns Rhino's optimization level, whether debug code is generated, and the
		// script-side DEBUG_MODE flag.
		String query = "var cx = Packages.org.mozilla.javascript.Context.getCurrentContext();"
				+ " [cx.getOptimizationLevel(), cx.isGeneratingDebug(), DEBUG_MODE]";
		assertEquals("-1,false,false", enter(query));
		SwingUtilities.invokeAndWait(() -> {
			console.modeCombo.setSelectedIndex(0);
			console.debugCheck.doClick();
		});
		// Changing the mode and the debug check alters nothing in the running interpreter; only
		// isDebugMode reflects the new setting at once.
		assertEquals("-1,false,false", enter(query));
		assertTrue(console.isDebugMode());
		click(console.newAction);
		// Rhino compiles debug code at level 0
		assertEquals("0,true,true", enter(query));
	}

	/**
	 * Types the line into the frame's console area and presses Enter; returns the answer once it
	 * has stopped coming.
	 */
	String enter(String line) throws Exception {
		// The listeners are called directly rather than through event dispatch, so no focus is
		// needed.
		NVSyntaxTextArea area = console.getFrameConsole();
		int[] start = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			area.append(line);
			area.setDot(area.getText().length());
			// Enter goes only to RhinoDriver listeners, so no other key listener on the editor
			// reacts to it.
			for (KeyListener l : area.editor.getKeyListeners())
				if (l instanceof NSConsole.RhinoDriver)
					l.keyPressed(new KeyEvent(area.editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			area.append("\n");
			// start is taken after the newline, so the typed line is never part of the answer that
			// is read back.
			start[0] = area.getText().length();
		});
		String[] text = new String[1];
		String last = null;
		// Polls every 25 ms for up to 5 s; the answer counts as done once it ends in a newline and
		// two polls in a row see the same text.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(25);
			SwingUtilities.invokeAndWait(() -> text[0] = area.getText().substring(start[0]));
			if (text[0].endsWith("\n") && text[0].equals(last))
				return text[0].trim();
			last = text[0];
		}
		fail("no answer to " + line);
		return null;
	}

	static void click(Action action) throws Exception {
		// Runs the action on the event thread with a null command string and waits for it to
		// finish.
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(action, 0, null)));
	}

	static void press(Component c, int key) {
		// A KEY_PRESSED event with CHAR_UNDEFINED, handed to each key listener in turn; it is
		// never posted to the event queue.
		KeyEvent evt = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : c.getKeyListeners())
			l.keyPressed(evt);
	}

	static double num(String js) {
		// Context.toNumber turns the script value into a double, so a non-numeric answer becomes
		// NaN and fails any equality check.
		return Context.toNumber(Engine.evalGlobal(js));
	}

	/** The console's own window: the one whose second text area shows the frame console's text. */
	Frame consoleWindow() {
		for (Frame f : Frame.getFrames()) {
			List<RSyntaxTextArea> areas = areas(f, new ArrayList<>());
			// A window matches only when it holds exactly two areas and the second one shows the
			// frame console's document.
			if (areas.size() == 2 && areas.get(1).getDocument() == console.getFrameConsole().getModel())
				return f;
		}
		throw new AssertionError("no console window");
	}

	static List<RSyntaxTextArea> areas(Container c, List<RSyntaxTextArea> found) {
		// Depth-first in component order, so index 0 is the first area met; the search does not
		// descend into an RSyntaxTextArea.
		for (Component child : c.getComponents()) {
			if (child instanceof RSyntaxTextArea)
				found.add((RSyntaxTextArea) child);
			else if (child instanceof Container)
				areas((Container) child, found);
		}
		return found;
	}
}
