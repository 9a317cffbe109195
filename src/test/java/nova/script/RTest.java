package nova.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;

import nova.Nova;
import nova.TestSupport;

/**
 * R through JRI, started by the console's "Enable R" (one R per program: both tests share it).
 * Needs R_HOME, the rJava jri folder on java.library.path and R's lib folder on LD_LIBRARY_PATH.
 */
public class RTest {

	static ConsoleTest prompt = new ConsoleTest();

	@BeforeClass
	public static void enableR() throws Exception {
		SwingUtilities.invokeAndWait(() -> new Nova(null, null, null, true, false));
		prompt.console = TestSupport.lastFrame().getConsole();
		SwingUtilities.invokeAndWait(() -> prompt.console.statsCombo.setSelectedIndex(2));
		ConsoleTest.click(prompt.console.newAction);
		// R's banner arrives on its own thread: the prompt is R's once it is out
		for (int i = 0; i < 200 && !prompt.console.getFrameConsole().getText().contains("R version"); i++)
			Thread.sleep(50);
		Thread.sleep(200);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void enableRStartsRAndRObjectsAssignAndEvaluateAtThePrompt() throws Exception {
		assertEquals("1.5,2,3", prompt.enter("var x = new R('x', [1.5, 2, 3]); x.value()"));
		assertTrue(prompt.console.getFrameConsole().getText().contains("R version"));
		assertEquals("6.5", prompt.enter("x.apply('sum').value()"));
		assertEquals("3,4,6", prompt.enter("x.op('*', 2).value()"));
		assertEquals("2.5", prompt.enter("R.evaluate('max(x) - 0.5')"));
		String error = prompt.enter("R.evaluate('nosuch + 1')");
		assertTrue(error, error.contains("object 'nosuch' not found") && error.endsWith("null"));
	}

	@Test
	public void rConvertsNumbersVectorsStringsFactorsAndNamedListsBothWays() throws Exception {
		// R to JS
		assertEquals("number 2.5, number 7", js("var a = R.evaluate('2.5'), b = R.evaluate('7L'); typeof a + ' ' + a + ', ' + typeof b + ' ' + b"));
		assertEquals("3 1,2,3", js("var v = R.evaluate('c(1L, 2L, 3L)'); v.length + ' ' + v"));
		assertEquals("string abc|a,b", js("var s = R.evaluate('\"abc\"'); typeof s + ' ' + s + '|' + R.evaluate('c(\"a\", \"b\")')"));
		assertEquals("lo,hi,lo", js("R.evaluate('factor(c(\"lo\", \"hi\", \"lo\"))')"));
		assertEquals("1 t 2,3", js("var o = R.evaluate('list(n = 1, s = \"t\", v = c(2, 3))'); o.n + ' ' + o.s + ' ' + o.v"));
		assertEquals("true,false true", js("R.evaluate('c(TRUE, FALSE)') + ' ' + R.evaluate('TRUE')"));
		// JS to R: numbers, arrays as vectors, objects as named lists, booleans; a string is R code
		assertEquals("8 6 3 true", js("R.assign('n', 4); R.assign('v', [1, 2, 3]); R.assign('o', {a: 1, b: [2, 3]}); R.assign('f', true);"
				+ " [R.evaluate('n * 2'), R.evaluate('sum(v)'), R.evaluate('o$b[2]'), R.evaluate('isTRUE(f)')].join(' ')"));
		assertEquals("txt", js("R.assign('s', '\"txt\"').value()"));
	}

	static String js(String source) {
		Context.enter();
		try {
			return Context.toString(Engine.evalGlobal(source));
		} finally {
			Context.exit();
		}
	}
}
