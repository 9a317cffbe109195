/*
 * Each test drives a fresh NVFrame the way a user would: synthetic mouse events on the canvas,
 * tool-bar buttons found by tooltip and menu items found by text. It then reads the shown model's
 * sheet back to check names, origins, arrows and the undo history. Work that opens a modal dialog
 * is started with later, which leaves the event thread free, and TestSupport answers the dialog
 * from the test thread. Everything else runs inside onEdt, which waits for the job and passes its
 * assertion failures on to JUnit. After each test, TestSupport.reset is called.
 */
package nova.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nova.TestSupport;
import nova.exception.CircularDefinitionException;
import nova.io.ProjectIO;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.util.NameChecker;
import nova.xml.XmlWriter;
import nova.visual.doc.ClockChip;
import nova.visual.doc.DocItem;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.InputPin;
import nova.visual.doc.NodeGroup;
import nova.visual.doc.OutputPin;
import nova.visual.doc.SliderWidget;
import nova.visual.doc.StockNode;
import nova.visual.doc.TermDocument;
import nova.visual.view.BaseShape;
import nova.visual.view.BaseView;
import nova.visual.view.FlowView;
import nova.visual.view.ViewKey;

/**
 * Editing models on the canvas with the mouse, the tools, the menus and the dialogs, as the user
 * does it.
 */
public class CanvasEditingTest {

	/**
	 * The window under test, built anew before each test; tool and menu search it.
	 */
	private NVFrame frame;
	/**
	 * find, count and arrows read whichever model the canvas shows when they are called, so they
	 * follow each selectModel in the tree.
	 */
	private SchematicCanvas canvas;

	@Before
	public void setUp() throws Exception {
		// The frame is built and shown on the event thread; the fields it sets are read by the
		// test thread only after invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			frame = new NVFrame((String) null, 1000, 700, null, true);
			frame.pack();
			frame.setVisible(true);
			canvas = frame.getCanvas();
		});
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void everyBlockIsInsertedFromItsToolAfterItsNameIsChecked() throws Exception {
		// Item types with no block class have no tool and are skipped; each other block is clicked
		// in at x(type), 40, so no two blocks overlap.
		for (ItemType type : ItemType.values()) {
			if (type.blockClass == null) continue;
			onEdt(() -> tool(type.label).doClick());
			// The click goes through later because the tool asks for a name in a modal dialog,
			// which would block a waiting onEdt.
			later(() -> click(canvas, x(type), 40, 0));
			// For the stock only, the name 1 bad is tried first: the check refuses it with a
			// Component Error, and once that is dismissed the Name dialog comes back for the good
			// answer.
			if (type == ItemType.STOCK) {
				TestSupport.answerDialog("Name", "1 bad");
				TestSupport.answerDialog("Component Error", null);
			}
			TestSupport.answerDialog("Name", "b" + type.ordinal());
			// The empty job waits until the event thread has finished inserting the block after
			// the dialog closed.
			onEdt(() -> {});
			DocItem doc = find("b" + type.ordinal());
			assertNotNull(type.label, doc);
			assertEquals(type.kind, doc.getKind());
			assertEquals(new Point(x(type), 40), doc.getView().getOrigin());
			// A dashboard part (slider, spinner) goes to the place clicked, not on top of the others.
			if (doc.getView() instanceof BaseShape)
				assertEquals(new Point(x(type), 40), ((BaseShape) doc.getView()).content.getLocation());
		}
		// The refused name left no block behind.
		assertNull(find("1_bad"));
		// All of them are written.
		String xml = new XmlWriter().write(frame.getProject());
		for (ItemType type : ItemType.values())
			if (type.blockClass != null && type != ItemType.LABEL)
				assertTrue(type.label, xml.contains("\"b" + type.ordinal() + "\""));
		// The label is checked only by its element.
		assertTrue(xml.contains("<Label "));
		// The Code Chip tool opens its own dialog as soon as it is pressed, so the press goes
		// through later as well; the canvas click then asks for the name.
		later(() -> tool("Code Chip").doClick());
		TestSupport.answerDialog("Code Chip", null);
		later(() -> click(canvas, 300, 200, 0));
		TestSupport.answerDialog("Name", "square");
		onEdt(() -> {});
		assertEquals(BlockType.CODECHIP, find("square").getKind());
		// The code chip also registers a model of its name in the frame's symbols.
		assertNotNull(frame.getSymbols().findModel("square"));
	}

	/**
	 * Ordinal 0 gives 20 and ordinal 3 gives 170: each step is 50 pixels along the row at height
	 * 40.
	 */
	private static int x(ItemType type) {
		return 20 + 50 * type.ordinal();
	}

	@Test
	public void arrowsFlowEndsAndACancelConnectAsTheUserPoints() throws Exception {
		// add places blocks directly, with no name dialog.
		StockNode stock = add(new StockNode("Pop", 0, frame), 40, 100);
		FlowDoc flow = add(new FlowDoc("births", 0, frame), 200, 100);
		TermDocument rate = add(new TermDocument("rate", 0, frame), 200, 250);
		// All of these clicks run in one event-thread job, so each tool mode change is seen by the
		// next click.
		onEdt(() -> {
			tool("Arrow").doClick();
			click(rate.getView().getPanel(), 5, 5, 0);
			click(flow.getView().getPanel(), 5, 5, 0);
			// A click on the empty canvas drops the arrow under way; the next one ends the tool.
			click(rate.getView().getPanel(), 5, 5, 0);
			click(canvas, 500, 400, 0);
			assertTrue(canvas.isArrowSource());
			click(canvas, 500, 400, 0);
			assertEquals(Mode.NORMAL, frame.getMode());
		});
		// The arrow is kept so that its identity can be compared after undo and redo.
		ViewKey arrow = (ViewKey) arrows().get(0);
		assertEquals(1, arrows().size());
		// getTarget gives the target's view, and getModel maps it back to the flow document.
		assertSame(flow, arrow.getTarget().getModel());
		// The arrow's target lists its source among the inputs its expression may use.
		assertTrue(flow.getRelated().contains(rate));
		onEdt(() -> {
			// A selected flow shows its end knobs; the input end's knob dragged onto the stock links it.
			click(flow.getView().getPanel(), 5, 5, 0);
			FlowView view = flow.getFlowView();
			// The knob exists only while the flow is selected; it is found by a hit test at the
			// flow's input point.
			Component knob = canvas.getComponentAt(view.getInputPoint());
			// drag sends every event to the pressed component in that component's coordinates, so
			// the stock's 20,20 is converted into the knob's.
			Point onStock = SwingUtilities.convertPoint(stock.getView().getPanel(), 20, 20, knob);
			drag(knob, new Point(3, 3), onStock);
			assertSame(stock, flow.getSource());
			assertFalse(canvas.isConnectingFlow());
			// The link is the latest edit, so the first undo clears the flow's source; later, two
			// undos take away the link and then the arrow.
			undo();
			assertNull(flow.getSource());
			redo();
			assertSame(stock, flow.getSource());
			// The arrow is taken away and put back, the same one each time.
			undo();
			undo();
			assertTrue(arrows().isEmpty());
			redo();
			assertSame(arrow, arrows().get(0));
			undo();
			assertTrue(arrows().isEmpty());
			// With the arrow and the link to the stock back, a duplicate of the flow (it has no end
			// knobs) is shift-double-clicked: the flow's ends stay as they are.
			redo();
			redo();
			click(flow.getView().getPanel(), 5, 5, 0);
			menu("Duplicate").doClick();
			// getViews lists only the duplicates, not the block's own view; the first one is the
			// duplicate just made.
			Component alias = ((BaseView) ((NodeGroup) flow).getViews().iterator().next()).getPanel();
			// Shift plus click count 2 is dispatched straight to the duplicate's panel.
			alias.dispatchEvent(new MouseEvent(alias, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1));
			assertSame(stock, flow.getSource());
		});
	}

	@Test
	public void aSelectionIsClickedBandedMovedDeletedAndUndone() throws Exception {
		TermDocument a = add(new TermDocument("a", 0, frame), 40, 40);
		TermDocument b = add(new TermDocument("b", 0, frame), 200, 40);
		onEdt(() -> {
			link(a, b);
			click(a.getView().getPanel(), 5, 5, 0);
			// Shift adds b to the selection instead of replacing a.
			click(b.getView().getPanel(), 5, 5, InputEvent.SHIFT_DOWN_MASK);
			assertEquals(2, canvas.getSelection().size());
			// Dragging a by 30,20 moves every selected block: a goes from 40,40 to 70,60 and b
			// from 200,40 to 230,60.
			drag(a.getView().getPanel(), new Point(5, 5), new Point(35, 25));
			assertEquals(new Point(70, 60), a.getView().getOrigin());
			assertEquals(new Point(230, 60), b.getView().getOrigin());
			assertTrue(canvas.getSelection().contains(a.getView()));
			// One undo restores both origins, so moving the selection is a single edit.
			undo();
			assertEquals(new Point(40, 40), a.getView().getOrigin());
			assertEquals(new Point(200, 40), b.getView().getOrigin());
			redo();
			assertEquals(new Point(230, 60), b.getView().getOrigin());
			// The rubber band takes both terms and the arrow between them.
			click(canvas, 600, 400, 0);
			// The click at 600,400 first emptied the selection; the band from 10,10 to 300,200
			// then covers a at 70,60, b at 230,60 and the arrow between them.
			drag(canvas, new Point(10, 10), new Point(300, 200));
			assertEquals(3, canvas.getSelection().size());
			// Delete takes the arrow along with the terms, and undo brings back the same a object.
			menu("Delete").doClick();
			assertNull(find("a"));
			assertTrue(arrows().isEmpty());
			undo();
			assertSame(a, find("a"));
			assertEquals(1, arrows().size());
			redo();
			assertNull(find("b"));
		});
	}

	@Test
	public void copiesPasteOffsetAndSelectedCutsAndAliasesUndo() throws Exception {
		TermDocument a = add(new TermDocument("a", 0, frame), 40, 40);
		StockNode s = add(new StockNode("s", 0, frame), 200, 40);
		SliderWidget k = add(new SliderWidget("k", 0, frame), 250, 100);
		onEdt(() -> {
			link(a, s);
			// The band takes a at 40,40, s at 200,40, k at 250,100 and the arrow from a to s.
			drag(canvas, new Point(10, 10), new Point(300, 200));
			menu("Copy").doClick();
			menu("Paste").doClick();
			menu("Paste").doClick();
			// Each paste lands one grid step further, under the next free name, and is the selection.
			assertEquals(new Point(50, 50), find("a_1").getView().getOrigin());
			// Paste n is offset by 10 times n and named with _n: a goes to 50,50 as a_1, then to
			// 60,60 as a_2.
			assertEquals(new Point(60, 60), find("a_2").getView().getOrigin());
			assertTrue(canvas.getSelection().contains(find("s_2").getView()));
			// A slider's dashboard part is pasted beside its source's, as its canvas part is.
			assertEquals(new Point(270, 120), ((BaseShape) find("k_2").getView()).content.getLocation());
			// The arrow between a and s, plus one copy per paste, makes three.
			assertEquals(3, arrows().size());
			// Undo takes away the whole second paste, its arrow included.
			undo();
			assertNull(find("a_2"));
			assertEquals(2, arrows().size());
			click(canvas, 600, 400, 0);
			click(a.getView().getPanel(), 5, 5, 0);
			// The cut frees the name a, so the paste takes that name back at the original origin
			// of 40,40 with no offset.
			menu("Cut").doClick();
			assertNull(find("a"));
			menu("Paste").doClick();
			assertEquals(new Point(40, 40), find("a").getView().getOrigin());
			// A duplicate is one more view of the same stock; it goes with it and comes back with it.
			click(canvas, 600, 400, 0);
			click(s.getView().getPanel(), 5, 5, 0);
			menu("Duplicate").doClick();
			BaseView alias = (BaseView) ((NodeGroup) s).getViews().iterator().next();
			// The duplicate sits 5 pixels right and down from s at 200,40.
			assertEquals(new Point(205, 45), alias.getOrigin());
			assertSame(canvas, alias.getPanel().getParent());
			undo();
			assertTrue(((NodeGroup) s).getViews().isEmpty());
			redo();
			click(canvas, 600, 400, 0);
			// A click at 1,1 on the stock's own panel selects the stock, not its duplicate.
			click(s.getView().getPanel(), 1, 1, 0);
			menu("Delete").doClick();
			// Deleting the stock also takes its duplicate's panel off the canvas.
			assertNull(alias.getPanel().getParent());
			undo();
			assertSame(canvas, alias.getPanel().getParent());
			// Undo puts the stock back on the sheet exactly once.
			assertEquals(1, count(s));
		});
	}

	@Test
	public void aTermConvertedToAPinKeepsItsArrowsAndUndoesInOneStep() throws Exception {
		TermDocument a = add(new TermDocument("a", 0, frame), 40, 40);
		TermDocument b = add(new TermDocument("b", 0, frame), 200, 40);
		onEdt(() -> {
			link(a, b);
			// The term must be selected before the conversion dialog opens.
			click(a.getView().getPanel(), 5, 5, 0);
		});
		// The dialog closed with the window's button converts nothing.
		TestSupport.closeDialog("Convert to Pins", () -> later(() -> menu("Convert to Pins ...").doClick()));
		onEdt(() -> assertSame(a, find("a")));
		// This time the dialog is confirmed with its default answer.
		later(() -> menu("Convert to Pins ...").doClick());
		TestSupport.answerDialog("Convert to Pins", null);
		onEdt(() -> {
			// The name a now belongs to a new InputPin, and the arrow starts from the pin's view.
			assertTrue(find("a") instanceof InputPin);
			assertSame(find("a").getView(), ((ViewKey) arrows().get(0)).getSource());
			assertEquals(1, arrows().size());
			// One undo brings back the original term object as the arrow's source.
			undo();
			assertSame(a, find("a"));
			assertSame(a.getView(), ((ViewKey) arrows().get(0)).getSource());
			// An arrow from the term to its own duplicate does not keep the conversion from undoing.
			click(canvas, 600, 400, 0);
			click(a.getView().getPanel(), 5, 5, 0);
			menu("Duplicate").doClick();
			BaseView alias = (BaseView) ((NodeGroup) a).getViews().iterator().next();
			// This second arrow runs from the term to its own duplicate.
			tool("Arrow").doClick();
			click(a.getView().getPanel(), 1, 1, 0);
			click(alias.getPanel(), 15, 15, 0);
			tool("Select").doClick();
			assertEquals(2, arrows().size());
			click(canvas, 600, 400, 0);
			// The term is selected again for the second conversion.
			click(a.getView().getPanel(), 5, 5, 0);
		});
		later(() -> menu("Convert to Pins ...").doClick());
		TestSupport.answerDialog("Convert to Pins", null);
		onEdt(() -> {
			// Even with the arrow into its own duplicate, one undo restores the term.
			undo();
			assertSame(a, find("a"));
		});
	}

	@Test
	public void aDuplicatedTermKeepsTheExpressionTheModelRuns() throws Exception {
		TermDocument a = add(new TermDocument("a", 0, frame), 40, 40);
		// A right-button press opens the term's properties dialog, titled with its name, and the
		// answer becomes its expression.
		later(() -> press(a.getView().getPanel(), 5, 5, MouseEvent.BUTTON3));
		TestSupport.answerDialog("a", "TIME()*3");
		NSConsole console = frame.getConsole();
		onEdt(() -> {
			// Capture, Load and Init, as the tool bar does: the term is bound to the model's own.
			for (Action action : new Action[] {console.captureAction, console.loadAction, console.initAction}) {
				// Each action is checked as enabled only after the one before it has run.
				assertTrue(action.isEnabled());
				action.actionPerformed(new ActionEvent(action, 0, null));
			}
			click(a.getView().getPanel(), 5, 5, 0);
			menu("Duplicate").doClick();
		});
		// The expression is read from the script engine's global main.a after duplicating, so the
		// duplicate did not replace it.
		assertEquals("TIME()*3", Engine.evalGlobal("main.a.exp"));
	}

	@Test
	public void propertiesDialogsEditTheBlockAndItsPinOrderAndRenameChecksTheName() throws Exception {
		StockNode s = add(new StockNode("Pop", 0, frame), 40, 40);
		InputPin in0 = add(new InputPin("in0", 0, frame), 200, 40);
		InputPin in1 = add(new InputPin("in1", 0, frame), 200, 100);
		later(() -> press(s.getView().getPanel(), 5, 5, MouseEvent.BUTTON3));
		// The dialog is kept so that its checkbox can be ticked before answerDialog types 100 and
		// confirms.
		java.awt.Dialog dialog = TestSupport.waitForDialog("Pop");
		onEdt(() -> TestSupport.find(dialog, JCheckBox.class, "Non-negative").doClick());
		TestSupport.answerDialog("Pop", "100");
		onEdt(() -> {});
		assertTrue(s.isNoNeg());
		// The 100 typed in becomes the stock's scale.
		assertEquals("100", s.getScale().toString());
		// The name stays on the canvas; the expression does not take its place.
		for (Component c : canvas.getComponents())
			assertFalse(c instanceof javax.swing.JLabel && "100".equals(((javax.swing.JLabel) c).getText()));
		// The second input pin takes number 0: the pins are numbered again.
		later(() -> press(in1.getView().getPanel(), 5, 5, MouseEvent.BUTTON3));
		java.awt.Dialog pin = TestSupport.waitForDialog("in1");
		// Setting the spinner to 0 moves in1 ahead of in0, which shifts to 1.
		onEdt(() -> TestSupport.find(pin, JSpinner.class, null).setValue(0));
		TestSupport.answerDialog("in1", null);
		onEdt(() -> {});
		assertEquals(0, in1.getPinNo());
		assertEquals(1, in0.getPinNo());
		// An invalid name is refused with a Component Error; rename is then asked a second time.
		later(() -> s.getView().rename());
		TestSupport.answerDialog("Name", "2 rabbits");
		TestSupport.answerDialog("Component Error", null);
		later(() -> s.getView().rename());
		TestSupport.answerDialog("Name", "rabbits");
		onEdt(() -> {});
		// The same stock object is found under its new name.
		assertSame(s, find("rabbits"));
	}

	@Test
	public void subModelsAreAddedPlacedSwappedAndGuarded() throws Exception {
		Model top = frame.getCurrentModel();
		later(() -> menu("New Sub-model ...").doClick());
		// A name starting with a digit and holding a space is refused before any sub-model is
		// made.
		TestSupport.answerDialog("Input", "2 cells");
		TestSupport.answerDialog("Name Error", null);
		for (String name : new String[] {"Cell", "Cell2"}) {
			later(() -> menu("New Sub-model ...").doClick());
			TestSupport.answerDialog("Input", name);
			// Selecting the sub-model in the tree makes the canvas show it, and then it gets input
			// pin x and output pin y.
			onEdt(() -> {
				Model sub = frame.getProject().findChip(name);
				frame.getModelTree().selectModel(sub);
				assertSame(sub, canvas.getModelItem());
				add(new InputPin("x", 0, frame), 40, 40);
				add(new OutputPin("y", 0, frame), 200, 40);
			});
		}
		// The chip is dropped into the top model, so the tree goes back to it first.
		onEdt(() -> frame.getModelTree().selectModel(top));
		// A model name dropped on the canvas becomes a chip of that model.
		onEdt(() -> assertTrue(canvas.getTransferHandler().importData(
				new TransferHandler.TransferSupport(canvas, new StringSelection("Cell")))));
		// The chip's device is the project's own Cell model object.
		ClockChip chip = (ClockChip) find("Cell");
		assertSame(frame.getProject().findChip("Cell"), chip.getDevice());
		// A model still used by a chip cannot be deleted: a Deletion Error shows and the model
		// stays.
		later(() -> frame.getProject().deleteChip("Cell"));
		TestSupport.answerDialog("Deletion Error", null);
		assertNotNull(frame.getProject().findChip("Cell"));
		// Cell2 takes the chip's place, and then the top model inside Cell is a circular definition.
		onEdt(() -> canvas.renameChip(chip, "Cell2"));
		assertSame(frame.getProject().findChip("Cell2"), ((ClockChip) find("Cell2")).getDevice());
		assertNull(find("Cell"));
		onEdt(() -> frame.getModelTree().selectModel(frame.getProject().findChip("Cell2")));
		// Top holds Cell2, so placing top inside Cell2 is refused with a Circuit Error.
		later(() -> canvas.placeChip(top.getName(), new Point(100, 100)));
		TestSupport.answerDialog("Circuit Error", null);
		// Cell2 still holds only its two pins.
		onEdt(() -> assertEquals(2, canvas.getModelItem().getSheet().getItems().size()));
		// Cell, no longer used, is deleted from the saved project: the project has changed.
		onEdt(() -> {
			frame.getModelTree().selectModel(frame.getProject().findChip("Cell"));
			// The dirty flag is cleared first, so the assertion shows that the deletion itself
			// marked the project changed.
			frame.getProject().setDirty(false);
		});
		later(() -> menu("Delete Model").doClick());
		TestSupport.answerDialog("Delete card source", null);
		onEdt(() -> {});
		assertNull(frame.getProject().findChip("Cell"));
		assertTrue(frame.getProject().isDirty());
	}

	@Test
	public void aChipFromTheToolRunsTheModelOfItsNameAndOpensAgain() throws Exception {
		Model top = frame.getCurrentModel();
		later(() -> menu("New Sub-model ...").doClick());
		TestSupport.answerDialog("Input", "Cell");
		onEdt(() -> {
			frame.getModelTree().selectModel(frame.getProject().findChip("Cell"));
			add(new InputPin("x", 0, frame), 40, 40);
			add(new OutputPin("y", 0, frame), 200, 40);
			frame.getModelTree().selectModel(top);
		});
		// A new name makes a new sub-model.
		for (String name : new String[] {"Cell", "Fresh"}) {
			onEdt(() -> tool("Chip").doClick());
			// Cell names an existing model and gives a chip of it at 200,40; Fresh at 40,40 also
			// creates a new sub-model.
			later(() -> click(canvas, name.equals("Cell") ? 200 : 40, 40, 0));
			TestSupport.answerDialog("Name", name);
		}
		TermDocument t = add(new TermDocument("t", 0, frame), 40, 200);
		// The arrow gives the Cell chip an input from t.
		onEdt(() -> link(t, find("Cell")));
		File file = File.createTempFile("chips", ".nva");
		onEdt(() -> {
			// The project is written to a temporary file and opened again, so every check after
			// this reads the reloaded objects.
			new ProjectIO(frame).writeProject(frame.getProject(), file);
			frame.openFile(file.getPath());
		});
		// The model shown after opening is a new object.
		assertNotSame(top, frame.getCurrentModel());
		assertSame(frame.getProject().findChip("Fresh"), ((ClockChip) find("Fresh")).getDevice());
		ClockChip chip = (ClockChip) find("Cell");
		assertSame(frame.getProject().findChip("Cell"), chip.getDevice());
		// After reloading, the chip still has one input and the arrow from t into it.
		assertEquals(1, chip.getInputCount());
		ViewKey arrow = (ViewKey) arrows().get(0);
		assertSame(find("t"), arrow.getSource().getModel());
		assertSame(chip, arrow.getTarget().getModel());
	}

	@Test
	public void theEditKeysActOnTheCanvasAfterTheModelTreeWasClicked() throws Exception {
		TermDocument a = add(new TermDocument("a", 0, frame), 40, 40);
		ModelTree tree = frame.getModelTree();
		// Posted key events go to the focus owner, so the frame is brought to the front and given
		// up to 5 seconds to gain focus.
		onEdt(frame::toFront);
		for (int i = 0; i < 100 && !frame.isFocused(); i++)
			Thread.sleep(50);
		Rectangle row = tree.getRowBounds(0);
		// These clicks pass through the system queue, so focus moves as it would for a real click:
		// first to the tree's first row, then to a's panel.
		post(tree, row.x + 2, row.y + 2);
		post(a.getView().getPanel(), 5, 5);
		// The window hands the keys to its focus owner.
		for (int key : new int[] {KeyEvent.VK_C, KeyEvent.VK_V}) {
			// Ctrl+C and then Ctrl+V are posted to the frame, and each is handled before the next.
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED));
			onEdt(() -> {});
		}
		// a_1 exists only if the keys reached the canvas rather than the tree.
		assertNotNull(find("a_1"));
	}

	@Test
	public void modelInfoIsShownEditedAndKept() throws Exception {
		frame.getCurrentModel().setInfo("<p>Old</p>");
		later(() -> menu("Model Info ...").doClick());
		java.awt.Dialog info = TestSupport.waitForDialog("Information");
		onEdt(() -> {
			// The Edit toggle shows the current info as text.
			AbstractButton edit = TestSupport.find(info, javax.swing.JToggleButton.class, "Edit");
			edit.doClick();
			assertTrue(TestSupport.find(info, JTextComponent.class, null).getText().contains("Old"));
		});
		// The new text is typed into the dialog and confirmed.
		TestSupport.answerDialog("Information", "<p>New</p>");
		onEdt(() -> {});
		assertEquals("<p>New</p>", frame.getCurrentModel().getInfo());
	}

	@Test
	public void namesArePlainIdentifiersAndAModelCannotHoldItself() throws Exception {
		// Outer and inner spaces are accepted.
		assertTrue(NameChecker.isValid(" birth rate_2 "));
		// Refused: empty, blank, a leading digit, a hyphen, a dot and null.
		for (String bad : new String[] {"", "  ", "2x", "a-b", "a.b", null})
			assertFalse(bad, NameChecker.isValid(bad));
		Model top = frame.getCurrentModel();
		try {
			// A chip of the top model added to the top model throws, and the sheet stays empty, so
			// nothing was added.
			top.addItem(new ClockChip("me", 0, top, frame));
			throw new AssertionError("a model inside itself");
		} catch (CircularDefinitionException e) {
			assertTrue(top.getSheet().getItems().isEmpty());
		}
	}

	// === helpers =======================================================

	/** What the canvas does with a new block once its name is accepted. */
	private <T extends DocItem> T add(T doc, int x, int y) {
		// The canvas's own three steps: move by x,y, attach to the model shown, then onAdded.
		Runnable job = () -> {
			doc.moveBy(new Point(x, y));
			doc.attachTo(canvas.getModelItem());
			doc.onAdded();
		};
		// On the event thread the job runs directly, because invokeAndWait called from that thread
		// throws an Error.
		if (EventQueue.isDispatchThread()) job.run();
		else onEdt(job);
		return doc;
	}

	/**
	 * Must run on the event thread; it leaves the Select tool on.
	 */
	private void link(DocItem from, DocItem to) {
		tool("Arrow").doClick();
		click(from.getView().getPanel(), 5, 5, 0);
		click(to.getView().getPanel(), 5, 5, 0);
		tool("Select").doClick();
	}

	/**
	 * The first item of the shown model with that name, or null if there is none.
	 */
	private DocItem find(String name) {
		for (Object o : canvas.getModelItem().getSheet().getItems())
			if (name.equals(((DocItem) o).getName())) return (DocItem) o;
		return null;
	}

	/**
	 * Compares by identity, so an item that appears twice is counted twice.
	 */
	private int count(DocItem doc) {
		int n = 0;
		for (Object o : canvas.getModelItem().getSheet().getItems())
			if (o == doc) n++;
		return n;
	}

	/**
	 * Arrows are gathered from getAllItems in sheet order, so index 0 is the first arrow found.
	 */
	private Vector arrows() {
		Vector arrows = new Vector();
		for (Object o : canvas.getModelItem().getSheet().getAllItems())
			if (o instanceof ViewKey) arrows.add(o);
		return arrows;
	}

	/**
	 * Undo and Redo go through the Edit menu items, as the user would use them.
	 */
	private void undo() {
		menu("Undo").doClick();
	}

	private void redo() {
		menu("Redo").doClick();
	}

	/**
	 * Tool buttons are found by their tooltip anywhere in the content pane.
	 */
	private AbstractButton tool(String label) {
		return find(frame.getContentPane(), label, AbstractButton.class, true);
	}

	/**
	 * Menu items are found by their text anywhere in the menu bar.
	 */
	private JMenuItem menu(String label) {
		return find(frame.getJMenuBar(), label, JMenuItem.class, false);
	}

	/**
	 * Depth-first search that returns the first match or null; a JMenu keeps its items in its
	 * popup, so getMenuComponents is used for it.
	 */
	private static <T extends AbstractButton> T find(Container c, String label, Class<T> type, boolean tip) {
		Component[] parts = (c instanceof javax.swing.JMenu) ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents();
		for (Component part : parts) {
			// tip chooses between matching the tooltip and matching the button text.
			if (type.isInstance(part) && label.equals(tip ? ((T) part).getToolTipText() : ((T) part).getText()))
				return type.cast(part);
			if (part instanceof Container) {
				T found = find((Container) part, label, type, tip);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * A press only; for the right button the event is marked as a popup trigger.
	 */
	private static void press(Component c, int x, int y, int button) {
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask, x, y, 1,
				button == MouseEvent.BUTTON3, button));
	}

	private static void click(Component c, int x, int y, int modifiers) {
		// The press carries the button mask, while the release and the click carry only the given
		// modifiers, since the button is up by then.
		int mods = modifiers | InputEvent.BUTTON1_DOWN_MASK;
		long now = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mods, x, y, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		// dispatchEvent delivers the events at once, so callers must be on the event thread.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** A click as the user makes it: the events go through the event queue. */
	private static void post(Component c, int x, int y) {
		long now = System.currentTimeMillis();
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		queue.postEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		queue.postEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
		queue.postEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
		// The empty job returns only after the queue has handled the three events posted before
		// it.
		onEdt(() -> {});
	}

	/** Press, a move and a release, in the coordinates of the component pressed. */
	private static void drag(Component c, Point from, Point to) {
		int mask = InputEvent.BUTTON1_DOWN_MASK;
		long now = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mask, from.x, from.y, 1, false, MouseEvent.BUTTON1));
		// One move straight to the end point, with the button still held and no button named.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, now, mask, to.x, to.y, 1, false, 0));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Runs the job and waits for it; an Error such as a failed assertion is rethrown as it is, and
	 * any other failure is wrapped.
	 */
	private static void onEdt(Runnable job) {
		try {
			SwingUtilities.invokeAndWait(job);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A job that opens a modal dialog runs on the event thread while the test answers it. */
	private static void later(Runnable job) {
		// Does not wait, so the test thread is free to answer the dialog the job opens.
		SwingUtilities.invokeLater(job);
	}
}
