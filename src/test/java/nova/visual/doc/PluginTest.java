/*
 * Copies the Plug.nva resource to a temporary file, opens it in a Nova frame on the event thread,
 * then drives the console's capture, load and exec actions in that order and waits for the run to
 * end. The checks read the model's terms back through the script engine, so they see the values
 * the run left behind.
 */
package nova.visual.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.Context;

import nova.Nova;
import nova.TestSupport;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSConsole.ButState;

/**
 * A plugin named by its class in the project file (Plug.nva: DoublerPlugin "Meter" fed by the term
 * a = TIME() + 1, the term mo reading Meter.out) is loaded, captured and run.
 */
public class PluginTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void aPluginReadsItsInputPinAndWritesItsOutputPin() throws Exception {
		File file = File.createTempFile("Plug", ".nva");
		// Nova is given a file path, so the classpath resource is written out to a real file
		// first.
		Files.write(file.toPath(), PluginTest.class.getResourceAsStream("Plug.nva").readAllBytes());
		SwingUtilities.invokeAndWait(() -> new Nova(file.getPath(), null, null, true, false));
		NSConsole console = TestSupport.lastFrame().getConsole();
		assertTrue(TestSupport.lastFrame().getCurrentModel().getSheet().getItems().stream()
				.anyMatch(item -> item instanceof DoublerPlugin));
		click(console.captureAction);
		click(console.loadAction);
		SwingUtilities.invokeLater(() -> console.execAction.actionPerformed(new ActionEvent(this, 0, null)));
		// Polls up to 200 times, 50 ms apart, so the test gives up after about ten seconds rather
		// than waiting forever.
		for (int i = 0; i < 200 && console.getButState() != ButState.END; i++)
			Thread.sleep(50);
		assertEquals(ButState.END, console.getButState());
		// With a = TIME() + 1, a final value of 13 means the clock stopped at 12; the plugin
		// doubles that 13, so mo must read 26.
		assertEquals(13, Context.toNumber(Engine.evalGlobal("main.a.value()")), 0);
		assertEquals(26, Context.toNumber(Engine.evalGlobal("main.mo.value()")), 0);
	}

	static void click(Action action) throws Exception {
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(action, 0, null)));
	}
}
