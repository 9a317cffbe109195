/*
 * Opens the Run.nva resource, or a copy edited by string replacement, in a new frame. It then
 * presses the console's Capture, Load, Exec, Init, Step, Back and Run actions and checks model
 * values through TIME() and main.* expressions evaluated in the global scope. Runs go on off the
 * test thread, so waitFor polls for up to ten seconds and then flushes the event queue; ended and
 * at are conditions on ButState and the top clock's mode. The expected numbers follow from the
 * model: with y starting at 1 and r = a = 1, each EULER step of 0.1 multiplies y by 1.1. The last
 * test builds a Clock directly, with no frame.
 */
package nova.script;

import static nova.script.ConsoleTest.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import nova.Nova;
import nova.TestSupport;
import nova.script.NSConsole.ButState;
import nova.script.host.Clock;
import nova.script.host.Integrator.ClockId;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.SliderWidget;
import nova.visual.doc.StockNode;
import nova.visual.util.ClockState;
import nova.visual.util.ViewPanel;
import nova.visual.view.SliderView;
import nova.visual.view.util.RangePanel;
import nova.visual.view.util.SliderInput;
import nova.visual.view.util.TrendValuePanel;
import nova.xml.XmlWriter;

/**
 * Running a drawn model as the frame joins it: a project (Run.nva: stock y fed by flow grow = y * r * a,
 * slider a, term r, a clocked sub-model chip Sub whose output w reads) is captured, loaded and executed
 * through the console's actions, and the values are read back from the run.
 */
public class RunTest {

	/**
	 * Assigned by open; a test that calls open again replaces both fields with the new frame and
	 * its console.
	 */
	NVFrame frame;
	NSConsole console;

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	void open(String text) throws Exception {
		File file = File.createTempFile("Run", ".nva");
		Files.writeString(file.toPath(), text);
		// Nova is given the file's path, so the frame opens that project.
		SwingUtilities.invokeAndWait(() -> new Nova(file.getPath(), null, null, true, false));
		frame = TestSupport.lastFrame();
		console = frame.getConsole();
	}

	static String project() throws Exception {
		// Run.nva is read from the classpath, beside this class, as UTF-8.
		return new String(RunTest.class.getResourceAsStream("Run.nva").readAllBytes(), "UTF-8");
	}

	/** Presses an action's button as the user does: only while it is enabled. */
	static void click(Action action) throws Exception {
		// Unlike ConsoleTest.click, this fails the test if the action is disabled, which makes the
		// enabled states part of each check.
		assertTrue(action.getValue(Action.NAME) + " is disabled", action.isEnabled());
		ConsoleTest.click(action);
	}

	void captureAndLoad() throws Exception {
		// Capture turns the drawn model into script, as the defineSchema check later shows; Load
		// must come after it.
		click(console.captureAction);
		click(console.loadAction);
	}

	/** Waits (at most ten seconds) until the condition holds, then lets the event thread catch up. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		// A timeout does not fail here; the caller's asserts after the wait report it. The empty
		// invokeAndWait returns only after the event-thread work queued before it has run.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});
	}

	void ended() throws Exception {
		// END alone is not enough; the top clock must also have gone back to IDLE.
		waitFor(() -> console.getButState() == ButState.END && console.getTopClock().clockMode == Clock.ClockMode.IDLE);
	}

	/** Waits until the clock is back from a step or jump to the given time. */
	void at(double time) throws Exception {
		// Time is compared within 1e-9, because sums of 0.1 steps are not exact.
		waitFor(() -> Math.abs(num("TIME()") - time) < 1e-9 && console.getButState() != ButState.RUNNING
				&& console.getTopClock().clockMode == Clock.ClockMode.IDLE);
	}

	void exec() throws Exception {
		captureAndLoad();
		click(console.execAction);
		ended();
	}

	/** In IMode the canvas shows the value of the stock y and the rate of its flow grow (= y here). */
	void shows(double y) {
		TrendValuePanel trend = TestSupport.find(((StockNode) item("y")).getStockView().getPanel(), TrendValuePanel.class, null);
		// The label shows y to two decimals, for example 1.21 after two steps; since r = a = 1,
		// grow's value equals y.
		assertEquals(String.format("%.2f", y), TestSupport.find(trend, JLabel.class, null).getText());
		assertEquals(y, (Double) ((FlowDoc) item("grow")).getValue(), 1e-12);
	}

	@Test
	public void aCapturedModelRunsWithItsClockedSubModel() throws Exception {
		open(project());
		exec();
		assertTrue(console.getScript().contains("project.defineSchema(\"Sub\""));
		assertEquals(ButState.END, console.getButState());
		// The time label is updated asynchronously, so it is awaited before it is checked.
		waitFor(() -> "1.000".equals(frame.getTimeLabel().getText().trim()));
		assertEquals("1.000", frame.getTimeLabel().getText().trim());
		// Ten EULER steps of 1.1 give 1.1^10 ≈ 2.5937 at time 1.
		assertEquals(Math.pow(1.1, 10), num("main.y.valueAt(1)"), 1e-12);
		// each step of the holder runs the chip's own clock over 0..5: c counts 5, w = 2 * y + c
		assertEquals(5, num("main.Sub.Self.c"), 0);
		// w holds y from the last step taken, 1.1^9, not the final 1.1^10.
		assertEquals(2 * Math.pow(1.1, 9) + 5, num("main.w.value()"), 1e-12);
	}

	@Test
	public void arrowsDrawnOntoAChipsPinsFeedThosePinsAfterASwapSaveAndOpenToo() throws Exception {
		// TERM and the NAME/EXP placeholders are filled in by replace: Sub's output is o = a·10 +
		// b, Sub2's is a + b·100, Sq squares and Cu cubes.
		String term = "seqNo=\"0\" width=\"20\" height=\"20\" batched=\"false\" bot=\"0\" top=\"1000\" delta=\"1000\"";
		String sub = """
				<model name="NAME" seqNo="0" bot="0" top="1000" delta="100" speed="1000" method="EULER" mainmodel="false">
				<DINPUT id="0" base="a" seqNo="0" x="40" y="40" exp="" pinNo="0"/>
				<DINPUT id="1" base="b" seqNo="0" x="40" y="120" exp="" pinNo="1"/>
				<DOUTPUT id="2" base="o" seqNo="0" x="200" y="80" exp="EXP" pinNo="2"/></model>""";
		open(("<project name=\"Pins\" version=\"1\" mainPaneSplit=\"400\">" + sub.replace("NAME", "Sub").replace("EXP", "a * 10 + b")
				+ sub.replace("NAME", "Sub2").replace("EXP", "a + b * 100") + """
				<CODEMODEL base="Sq" args="x" results="y" body="y = x * x;"/><CODEMODEL base="Cu" args="x" results="y" body="y = x * x * x;"/>
				<model name="Pins" seqNo="0" bot="0" top="1000" delta="100" speed="1000" method="EULER" mainmodel="true">
				<Term id="0" base="t1" x="60" y="60" exp="3" TERM/><Term id="1" base="t2" x="60" y="200" exp="4" TERM/>
				<CHIP id="2" base="Sub" seqNo="0" x="250" y="120" width="50" height="30" model="Sub"/>
				<CODECHIP id="3" base="Sq" seqNo="0" x="250" y="300" width="50" height="30"/><arrow sourceId="1" targetId="3"/>
				<Term id="4" base="ty" x="400" y="120" exp="Sub.o + Subs" TERM/><Term id="5" base="tz" x="400" y="300" exp="Sq.y" TERM/>
				<Term id="6" base="Subs" x="400" y="40" exp="1" TERM/>
				<arrow sourceId="2" targetId="4"/><arrow sourceId="6" targetId="4"/><arrow sourceId="3" targetId="5"/></model></project>
				""").replace("TERM", term));
		// The panels are fetched before the event-thread block so the lambda can use them.
		Component t1 = item("t1").getView().getPanel(), t2 = item("t2").getView().getPanel();
		Component chip = item("Sub").getView().getPanel();
		SwingUtilities.invokeAndWait(() -> {
			// This selects the Arrow tool, so the mouse events below draw arrows.
			TestSupport.find(frame.getContentPane(), AbstractButton.class, "Arrow").doClick();
			// t1 to the upper pin: a click on t1, a press on the pin; t2 to the lower pin: a drag
			mouse(t1, MouseEvent.MOUSE_PRESSED, new Point(8, 8));
			mouse(t1, MouseEvent.MOUSE_RELEASED, new Point(8, 8));
			mouse(chip, MouseEvent.MOUSE_PRESSED, new Point(4, 5));
			mouse(chip, MouseEvent.MOUSE_RELEASED, new Point(4, 5));
			// The lower pin point is given in chip coordinates and converted into t2's, because a
			// drag reports positions relative to its source.
			Point lower = SwingUtilities.convertPoint(chip, 4, 15, t2);
			mouse(t2, MouseEvent.MOUSE_PRESSED, new Point(8, 8));
			mouse(t2, MouseEvent.MOUSE_DRAGGED, lower);
			mouse(t2, MouseEvent.MOUSE_RELEASED, lower);
		});
		exec();
		// t1 = 3 feeds pin a and t2 = 4 feeds pin b, so Sub.o = 3·10 + 4 = 34, and ty = 34 + Subs
		// (1) = 35.
		assertEquals(35, num("main.Self.ty"), 0);
		// a model name dropped on each chip swaps it; its arrows feed the new chip at the same pins, and
		// the terms that read the chip by name read the new one (Subs, another name, stays)
		SwingUtilities.invokeAndWait(() -> {
			((ViewPanel) chip).placeNamed("Sub2", new Point(5, 5));
			((ViewPanel) item("Sq").getView().getPanel()).placeNamed("Cu", new Point(5, 5));
		});
		// The second pass reopens the project as XmlWriter writes it. Each pass expects Sub2.o = 3
		// + 4·100 = 403, ty = 404, and Cu(4) = 64, read through both Cu.y and tz.
		for (int i = 0; i < 2; i++) {
			exec();
			assertEquals(403, num("main.Sub2.Self.o"), 0);
			assertEquals(64, num("main.Cu.y"), 0);
			assertEquals(404, num("main.Self.ty"), 0);
			assertEquals(64, num("main.Self.tz"), 0);
			open(new XmlWriter().write(frame.getProject()));
		}
	}

	static void mouse(Component c, int id, Point p) {
		// BUTTON1_DOWN_MASK is set for a press or a drag and cleared for a release.
		int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void eachMethodGivesItsKnownAnswer() throws Exception {
		open(project());
		String[] methods = {"EULER", "RK2", "RK4", "DISCRETE"};
		// dy/dt = y over 0..1.03: ten steps of 0.1, then one of 0.03
		for (int i = 0; i < methods.length; i++) {
			// ClockState takes its times in thousandths, as the XML's bot, top and delta do: 0 to
			// 1030 in steps of 100.
			frame.getCurrentModel().setClockState(new ClockState(0, 1030, 100, 1000, Clock.Method.valueOf(methods[i])));
			exec();
			assertEquals(methods[i], Engine.evalGlobal("clock.method"));
			// For EULER this is 1.1^10 × 1.03; the final 0.03 step uses the same growth formula at
			// h = 0.03.
			assertEquals(methods[i], Math.pow(growth(i, 0.1), 10) * growth(i, 0.03), num("main.Self.y"), 1e-12);
		}
		waitFor(() -> "1.030".equals(frame.getTimeLabel().getText().trim()));
		assertEquals("1.030", frame.getTimeLabel().getText().trim());
	}

	/** The growth of y over a step h of each method; DISCRETE adds the flow unscaled. */
	static double growth(int method, double h) {
		// The first three are the Taylor series of e^h cut after order 1, 2 and 4; for example,
		// RK2 at h = 0.1 gives 1.105. With DISCRETE, y + y doubles each step, giving 2.
		return new double[] {1 + h, 1 + h + h * h / 2, 1 + h + h * h / 2 + h * h * h / 6 + h * h * h * h / 24, 2}[method];
	}

	@Test
	public void initStepBackRunAndStopFollowTheClock() throws Exception {
		open(project());
		captureAndLoad();
		// Back needs the timeline; IMode shows the values on the canvas
		SwingUtilities.invokeAndWait(() -> console.timelineToggle.doClick());
		SwingUtilities.invokeAndWait(() -> console.interactToggle.doClick());
		click(console.initAction);
		for (int i = 1; i <= 3; i++) {
			click(console.stepAction);
			// Each Step advances one 0.1 step, so after step i, y = 1.1^i.
			at(i * 0.1);
			assertEquals(Math.pow(1.1, i), num("main.Self.y"), 1e-12);
			shows(Math.pow(1.1, i));
		}
		click(console.backAction);
		// Back undoes one step, from 0.3 to 0.2.
		at(0.2);
		assertEquals(Math.pow(1.1, 2), num("main.Self.y"), 1e-12);
		shows(Math.pow(1.1, 2));
		click(console.runAction);
		ended();
		assertEquals(1, num("TIME()"), 1e-9);
		assertEquals(Math.pow(1.1, 10), num("main.Self.y"), 1e-12);
		shows(Math.pow(1.1, 10));

		// 0 to 1000 in steps of 0.001 is a million steps, long enough for the run to be stopped
		// partway.
		frame.getCurrentModel().setClockState(new ClockState(0, 1000000, 1, 1000, Clock.Method.EULER));
		captureAndLoad();
		click(console.initAction);
		assertTrue("IMode stays on across a new Capture and Load", console.interactToggle.isSelected() && console.isInteractive());
		click(console.runAction);
		waitFor(() -> num("TIME()") > 0.5);
		// While running, the Run action is named "Stop", and pressing it again stops the run.
		assertEquals("Stop", console.runAction.getValue(javax.swing.Action.NAME));
		click(console.runAction);
		waitFor(() -> console.getButState() == ButState.STOPPED);
		assertEquals("Run", console.runAction.getValue(javax.swing.Action.NAME));
		double t = num("TIME()");
		// A stopped run leaves TIME() strictly between its start and end.
		assertTrue(t > 0 && t < 1000);
	}

	/** In IMode a chip draws its pins' values, a whole number that a Java method gives (a Long) too. */
	@Test
	public void inIModeAChipDrawsAJavaWholeNumberOnItsPin() throws Exception {
		// Math.round returns a Java Long for the chip's expression; the test passes as long as
		// painting the chip throws nothing, and it makes no assertion on the pixels.
		open(project().replace("exp=\"x * 2 + c\"", "exp=\"java.lang.Math.round(x * 2 + c)\""));
		SwingUtilities.invokeAndWait(() -> console.interactToggle.doClick());
		exec();
		Component chip = item("Sub").getView().getPanel();
		BufferedImage image = new BufferedImage(chip.getWidth(), chip.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> chip.paint(image.getGraphics()));
	}

	@Test
	public void movingASliderInAutoModeRerunsTheModel() throws Exception {
		open(project());
		exec();
		SliderWidget a = (SliderWidget) item("a");
		// With auto mode on, changing a to 2 reruns the model, so y(1) becomes 1.2^10.
		SwingUtilities.invokeAndWait(() -> console.autoModeToggleAux.doClick());
		SwingUtilities.invokeAndWait(() -> a.updateValue(2.0));
		waitFor(() -> Math.abs(num("main.y.valueAt(1)") - Math.pow(1.2, 10)) < 1e-12);
		assertEquals(Math.pow(1.2, 10), num("main.y.valueAt(1)"), 1e-12);
	}

	@Test
	public void theTimelineReplaysTheRecordedRun() throws Exception {
		open(project());
		captureAndLoad();
		SwingUtilities.invokeAndWait(() -> console.timelineToggle.doClick());
		SwingUtilities.invokeAndWait(() -> console.interactToggle.doClick());
		click(console.execAction);
		ended();
		for (int step : new int[] {5, 8}) {
			// The timeline index is a step number, so step 5 is time 0.5 and y = 1.1^5.
			SwingUtilities.invokeAndWait(() -> console.runManager.setValue(step));
			at(step / 10.0);
			assertEquals(Math.pow(1.1, step), num("main.Self.y"), 1e-12);
			shows(Math.pow(1.1, step));
		}
	}

	@Test
	public void aBatchedTermRunsTheModelOncePerValue() throws Exception {
		// r becomes batched over 1 to 3 in steps of 1, in thousandths, and the model runs once per
		// value.
		open(project().replace("batched=\"false\" bot=\"1000\" top=\"3000\" delta=\"1000\" batchOrder=\"-1\"",
				"batched=\"true\" bot=\"1000\" top=\"3000\" delta=\"1000\" batchOrder=\"0\""));
		captureAndLoad();
		// An INIT defined after Load and before Exec records r's expression on each run. The last
		// run, with r = 3, leaves y(1) = 1.3^10.
		Engine.evalGlobal("var inits = []; function INIT() { inits.push(main.r.exp); }");
		click(console.execAction);
		waitFor(() -> num("inits.length") == 3 && Math.abs(num("TIME()") - 1) < 1e-9 && console.getButState() == ButState.END);
		assertEquals("1,2,3", Engine.evalGlobal("inits.join()"));
		assertEquals(Math.pow(1.3, 10), num("main.y.valueAt(1)"), 1e-12);
	}

	@Test
	public void aModelErrorIsReportedAndTheProgramGoesOn() throws Exception {
		failingRun("y * zz");
		assertTrue(console.getFrameConsole().getText().contains("Error in grow: ReferenceError: \"zz\" is not defined"));
		assertEquals(ButState.STOPPED, console.getButState());
		// After the error, Capture, Load and Init stay enabled, and Init resets TIME() to 0.
		assertTrue(console.captureAction.isEnabled() && console.loadAction.isEnabled() && console.initAction.isEnabled());
		click(console.initAction);
		assertEquals(0, num("TIME()"), 0);
		// a syntax error names its block too
		TestSupport.reset();
		failingRun("y *");
		assertTrue(console.getFrameConsole().getText().contains("Unexpected end of file (grow#1)"));
	}

	/** Runs the model with grow's expression given, which ends in an error dialog; it is closed. */
	void failingRun(String grow) throws Exception {
		open(project().replace("exp=\"y * r * a\"", "exp=\"" + grow + "\""));
		captureAndLoad();
		// The checked exception from click is wrapped, because the runnable handed to closeDialog
		// cannot throw it.
		TestSupport.closeDialog("Program Error", () -> {
			try {
				click(console.execAction);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitFor(() -> console.getButState() == ButState.STOPPED);
	}

	@Test
	public void clockSettingsRefuseAStepOfZero() throws Exception {
		open(project());
		// The third menu's "Clock Settings ..." opens a dialog; it is clicked with invokeLater so
		// the test thread stays free to wait for the dialog.
		JMenuItem settings = TestSupport.find(frame.getJMenuBar().getMenu(2).getPopupMenu(), JMenuItem.class, "Clock Settings ...");
		SwingUtilities.invokeLater(settings::doClick);
		Dialog dialog = TestSupport.waitForDialog("Clock of Run");
		SwingUtilities.invokeAndWait(() -> {
			// the range panel holds From, To and Step, each a label and a spinner
			((JSpinner) TestSupport.find(dialog, RangePanel.class, null).getComponent(5)).setValue(0);
			TestSupport.find(dialog, JButton.class, "OK").doClick();
		});
		Dialog error = TestSupport.waitForDialog("Clock Error");
		SwingUtilities.invokeAndWait(error::dispose);
		// The refused step leaves delta at its old value, 100 thousandths.
		assertEquals(100, frame.getCurrentModel().getClockState().delta.intValue());
	}

	@Test
	public void anInteractivePinsHelperSliderStartsFromThePinsValue() throws Exception {
		// Term r becomes an interactive input pin on pin 0 with the value 3.
		open(project().replace("<Term id=\"2\" base=\"r\" seqNo=\"0\" x=\"60\" y=\"60\" exp=\"1\"",
				"<DINPUT id=\"2\" base=\"r\" seqNo=\"0\" x=\"60\" y=\"60\" exp=\"3\" pinNo=\"0\" interactive=\"true\""));
		exec();
		SwingUtilities.invokeAndWait(() -> console.interactToggle.doClick());
		// The slider helper appears only after IMode is turned on.
		waitFor(() -> TestSupport.find(item("r").getView().getPanel(), SliderInput.class, null) != null);
		SliderInput helper = TestSupport.find(item("r").getView().getPanel(), SliderInput.class, null);
		// one step right of the centre adds one unit of the pin's precision (0 decimals)
		SwingUtilities.invokeAndWait(() -> {
			JSlider slider = TestSupport.find(helper, JSlider.class, null);
			slider.setValue(slider.getValue() + 1);
		});
		// With 0 decimals, one slider step adds 1: 3 becomes 4, in both the text field and
		// main.r.exp.
		assertEquals("4", TestSupport.find(helper, JTextField.class, null).getText());
		assertEquals("4", Engine.evalGlobal("main.r.exp"));
	}

	@Test
	public void aDashboardSliderShowsItsValueWholeAtTheDefaultSize() throws Exception {
		// the dashboard of a new project's width, a slider at its left edge
		open(project().replace("mainPaneSplit=\"400\"", "mainPaneSplit=\"600\"").replace("altX=\"60\"", "altX=\"10\""));
		SliderView view = (SliderView) item("a").getView();
		JLabel value = TestSupport.find(view.content, JLabel.class, null);
		JViewport dashboard = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, view.content);
		assertEquals("1.00", value.getText());
		// The value label counts as whole when its bounds, converted into the dashboard's view,
		// lie inside the visible rectangle.
		BooleanSupplier whole = () -> dashboard.getViewRect().contains(SwingUtilities.convertRectangle(view.content, value.getBounds(), dashboard.getView()));
		waitFor(whole);
		assertTrue(whole.getAsBoolean());
	}

	@Test
	public void theClockStepsThroughItsStagesAndNestsUnderItsParent() throws Exception {
		// RK4 over 0 to 1 with a step of 0.5: stages K1 and K2 fall at mid-step, 0.25, and K3 and
		// K0 at 0.5. The marker rises by one on each next, and complete is true only before the
		// fourth next.
		Clock clock = new Clock(0, 1, 0.5, "RK4", true, null);
		double marker = clock.marker();
		double[] times = {0.25, 0.25, 0.5, 0.5};
		ClockId[] ids = {ClockId.K1, ClockId.K2, ClockId.K3, ClockId.K0};
		for (int i = 0; i < 4; i++) {
			assertEquals(i == 3, clock.complete());
			clock.next();
			assertEquals(ids[i], clock.clockId);
			assertEquals(times[i], clock.current, 1e-12);
			assertEquals(marker + i + 1, clock.marker(), 0);
		}
		// After the first full step, next points at 1.0; four more calls end the run at 1.0.
		assertEquals(1.0, clock.next, 1e-12);
		for (int i = 0; i < 4; i++)
			clock.next();
		assertTrue(clock.done());
		clock.reset();
		assertEquals(0, clock.current, 0);
		assertEquals(ClockId.K0, clock.clockId);

		// The child runs DISCRETE from 0 to 5 in steps of 1. After the parent has reached 0.5 and
		// the child has taken two steps, the global time is 5 × 0.5 + 2 = 4.5 and the super time
		// is the parent's 0.5.
		Clock child = clock.deriveClock(0, 5, 1, "DISCRETE");
		child.parentClock = clock;
		for (int i = 0; i < 4; i++)
			clock.next();
		child.next();
		child.next();
		assertEquals(5 * 0.5 + 2, child.getGlobalTime(), 1e-12);
		assertEquals(0.5, child.getSuperTime(), 1e-12);
	}

	DocItem item(String name) {
		// A linear search through the current model's sheet, returning the first item with that
		// name.
		for (Object o : frame.getCurrentModel().getSheet().getItems())
			if (name.equals(((DocItem) o).getName()))
				return (DocItem) o;
		throw new AssertionError("no item " + name);
	}
}
