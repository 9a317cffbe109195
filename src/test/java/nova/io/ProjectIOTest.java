/*
 * Builds a project holding every kind of block through the calls the canvas uses, saves it, and
 * compares the XML with a reopened copy, a copy read beside the open project, and the same file
 * saved again after a sub-model export. Other tests drive the loader and the save prompt into
 * their error dialogs. Each test creates its frame and a ProjectIO bound to it in startFrame on
 * the Swing thread, and teardown disposes the frames. Files are compared through lines(), which
 * sorts each run of arrow and connection lines because their order in the file is not fixed.
 */
package nova.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nova.TestSupport;
import nova.script.host.Clock;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.Project2;
import nova.visual.SaveMode;
import nova.visual.SchematicCanvas;
import nova.visual.doc.AgentVectorDocument;
import nova.visual.doc.CellMatrixDocument;
import nova.visual.doc.CellWorld;
import nova.visual.doc.ClockChip;
import nova.visual.doc.CodeChipBlock;
import nova.visual.doc.CodeModel;
import nova.visual.doc.CommandBlock;
import nova.visual.doc.DisplayBlock;
import nova.visual.doc.DocItem;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.InputPin;
import nova.visual.doc.NetWorld2;
import nova.visual.doc.NetworkNode;
import nova.visual.doc.OutputPin;
import nova.visual.doc.PlotType;
import nova.visual.doc.SliderWidget;
import nova.visual.doc.Spinner;
import nova.visual.doc.StockNode;
import nova.visual.doc.TableNode;
import nova.visual.doc.TermDocument;
import nova.visual.doc.TextLabel;
import nova.visual.util.DisplayItem;
import nova.visual.util.PortRef;
import nova.visual.view.BaseShape;
import nova.visual.view.BaseView;
import nova.visual.view.ViewKey;

/**
 * Project files: a saved project reopens the same, and the errors the loader and the save prompt
 * report.
 */
public class ProjectIOTest {

	/**
	 * A new temporary folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NVFrame frame;
	private ProjectIO io;

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/**
	 * A 1000 by 700 frame with no project; the ProjectIO is created on the same Swing task, right
	 * after the frame.
	 */
	private void startFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new NVFrame((String) null, 1000, 700, null, true);
			io = new ProjectIO(frame);
		});
	}

	@Test
	public void aProjectOfEveryKindSavedAndOpenedAgainIsWrittenTheSame() throws Exception {
		// Each file has its own folder, so all three can be named Pond.nva.
		File first = new File(tmp.newFolder(), "Pond.nva");
		File second = new File(tmp.newFolder(), "Pond.nva");
		File filtered = new File(tmp.newFolder(), "Pond.nva");
		startFrame();
		SwingUtilities.invokeAndWait(() -> {
			buildPond();
			io.writeProject(frame.getProject(), first);
			// A successful write clears the dirty flag.
			assertFalse(frame.getProject().isDirty());
			frame.openFile(first.getPath());
			// 2.5 * 10^2: the base is read before the exponent value that recomputes the number.
			assertEquals(250.0, ((Spinner) frame.getCurrentModel().getSheet().getItems().stream()
					.filter(i -> i instanceof Spinner).findFirst().get()).getNumber(), 1e-9);
			// Saved again from the reopened project; it must match the first file line for line.
			io.writeProject(frame.getProject(), second);
			// Reads the first file again without opening it in the frame, and writes that copy to
			// its own folder.
			io.writeProject(io.loadXmlProject(first.getParent(), first.getName()), filtered);
		});
		String xml = new String(Files.readAllBytes(first.toPath()));
		// Each tag is matched with "<" before it and a space after it, so "Table" is not satisfied
		// by "<TableDisplay ".
		for (String tag : new String[] {"CODEMODEL", "model", "DINPUT", "DOUTPUT", "CHIP", "Stock", "comment", "phantom",
				"Term", "Command", "Flow", "SourceCloud", "Slider", "Spinner", "CellMatrix", "NodeNetwork", "AgentVector",
				"SimWorld", "NetWorld", "CODECHIP", "Table", "TableDisplay", "Graph", "GraphDisplay", "Label", "arrow",
				"connection", "script"})
			assertTrue(tag, xml.contains("<" + tag + " "));
		assertEquals(lines(xml), lines(new String(Files.readAllBytes(second.toPath()))));
		// The batch is the application's: the pins of a project read beside the open one come after its own.
		String batch = " batchOrder=\"-?\\d+\"";
		assertEquals(lines(xml.replaceAll(batch, "")),
				lines(new String(Files.readAllBytes(filtered.toPath())).replaceAll(batch, "")));
	}

	@Test
	public void aSaveThatCannotBeWrittenIsAnErrorAndLeavesTheProjectChanged() throws Exception {
		File full = new File(tmp.newFolder(), "X.nva");
		// Writes through this link to the Linux device /dev/full fail with no space left. Creating
		// the link needs a file system that supports symbolic links.
		Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
		startFrame();
		SwingUtilities.invokeAndWait(this::buildPond);
		// The error dialog is modal, so the write runs on closeDialog's thread.
		TestSupport.closeDialog("Error", () -> io.writeProject(frame.getProject(), full));
		// A failed save must leave the project marked as changed.
		assertTrue(frame.getProject().isDirty());
	}

	@Test
	public void anExportedSubModelLeavesTheOpenProjectAsItWas() throws Exception {
		File before = new File(tmp.newFolder(), "Pond.nva");
		File after = new File(tmp.newFolder(), "Pond.nva");
		File export = new File(tmp.newFolder(), "subx.nva");
		startFrame();
		SwingUtilities.invokeAndWait(() -> {
			buildPond();
			io.writeProject(frame.getProject(), before);
			frame.openFile(before.getPath());
			Model cell = frame.getProject().findChip("Cell");
			// Selecting Cell makes it the current model, which the export then works on.
			frame.getModelTree().selectModel(cell);
			assertSame(cell, frame.getCurrentModel());
			// Export Model ..., with subx.nva chosen in its file dialog
			ProjectIO exporter = new ProjectIO(frame) {
				@Override
				public File saveProjectAs(Project2 pf, SaveMode mode) {
					return export;
				}
			};
			exporter.exportProject(exporter.resolveProject(false));
			// After the export the open project still holds the same Cell object, and it is saved
			// again to compare with before.
			assertSame(cell, frame.getProject().findChip("Cell"));
			io.writeProject(frame.getProject(), after);
		});
		String exported = new String(Files.readAllBytes(export.toPath()));
		// Both the project and its model take the export file's name, subx.
		assertTrue(exported.contains("<project name=\"subx\"") && exported.contains("<model name=\"subx\""));
		assertEquals(lines(new String(Files.readAllBytes(before.toPath()))), lines(new String(Files.readAllBytes(after.toPath()))));
	}

	/** The file's lines; a model's arrows and connections are kept in sets, so they are compared sorted. */
	private static List<String> lines(String xml) {
		List<String> lines = new ArrayList<String>(Arrays.asList(xml.split("\n")));
		int start = 0;
		// i runs to lines.size() so that a run at the end is sorted too. For example, [A, arrow b,
		// arrow a, B]: A sorts the empty range and sets start to 1; the two arrows are skipped; B
		// sorts range 1..3, giving arrow a, arrow b; start becomes 4, and i = 4 sorts an empty
		// range.
		for (int i = 0; i <= lines.size(); i++) {
			if (i < lines.size() && lines.get(i).trim().matches("<(arrow|connection) .*")) continue;
			// Sorting a subList reorders the backing list in place, and lines outside
			// arrow/connection runs keep their positions.
			Collections.sort(lines.subList(start, i));
			start = i + 1;
		}
		return lines;
	}

	/** Places the item as the canvas's insert tool does. */
	private void put(DocItem item, Model model, int x, int y) {
		item.moveBy(new Point(x, y));
		// Only BaseShape views get the alternate location. The item is attached and onAdded is
		// called only after it has been positioned.
		if (item.getView() instanceof BaseShape) ((BaseShape) item.getView()).setAltLocation(x, y);
		item.attachTo(model);
		item.onAdded();
	}

	/**
	 * Creates one evaluator per port for the given page and adds it to that page's display, then
	 * attaches all of them to the page together.
	 */
	private void show(DisplayBlock display, int page, PortRef... ports) {
		PortRef[] items = new PortRef[ports.length];
		for (int i = 0; i < ports.length; i++) {
			items[i] = (PortRef) display.createEvaluator(ports[i], page);
			display.getDisplay(page).addItem((DisplayItem) items[i]);
		}
		display.attach(items, page);
	}

	private void arrow(BaseView source, BaseView target) {
		SchematicCanvas canvas = frame.getCanvas();
		ViewKey arrow = new ViewKey(source, target, 0, canvas);
		// The arrow is registered with the model item before it is attached to the canvas.
		canvas.getModelItem().addView(arrow);
		arrow.attachTo(canvas);
	}

	/**
	 * A sub-model with pins, and a main model holding every other block, arrows (one from a
	 * phantom), flows to stocks and clouds, wires and displays, with settings off their defaults.
	 */
	private void buildPond() {
		// Every caller runs this on the Swing thread; all blocks go into the frame's current model
		// or the Cell chip.
		Project2 project = frame.getProject();
		Model main = frame.getCurrentModel();
		project.addChipNamed("Cell");
		Model cell = project.findChip("Cell");
		InputPin in = new InputPin("inp", 0, frame);
		put(in, cell, 20, 40);
		in.setLabel("7");
		in.setBatched(true);
		in.setPrecision(3);
		OutputPin out = new OutputPin("outp", 0, frame);
		put(out, cell, 300, 40);
		cell.getSheet().getConnections().connect(in, 0, out, 0);
		cell.setInfo("The cell");

		StockNode pop = new StockNode("Pop", 0, frame);
		pop.setLabel("100");
		pop.setComment("fish");
		pop.setNoNeg(true);
		put(pop, main, 100, 100);
		// A second view of Pop, placed elsewhere on the canvas; the arrow from it to deaths is the
		// one from a phantom.
		BaseView phantom = pop.getDefaultView();
		phantom.setPosition(new Point(400, 200));
		phantom.attachTo(frame.getCanvas());
		StockNode dead = new StockNode("Dead", 0, frame);
		put(dead, main, 300, 100);
		TermDocument rate = new TermDocument("rate", 0, frame);
		rate.setLabel("0.1");
		rate.setInteractive(true);
		put(rate, main, 60, 200);
		CommandBlock log = new CommandBlock("log", 0, frame);
		log.setPostProc(true);
		put(log, main, 200, 250);
		// births gets only a target and deaths gets both ends, so the model has a flow with a
		// source and one without.
		FlowDoc births = new FlowDoc("births", 0, frame);
		births.setLabel("Pop*rate");
		births.setTarget(pop);
		put(births, main, 40, 100);
		FlowDoc deaths = new FlowDoc("deaths", 0, frame);
		deaths.setSource(pop);
		deaths.setTarget(dead);
		put(deaths, main, 200, 100);
		arrow(rate.getView(), births.getView());
		arrow(phantom, deaths.getView());

		SliderWidget slider = new SliderWidget("r", 0, frame);
		slider.setRange(1.0, 9.0, 3, 37, 39);
		put(slider, main, 300, 300);
		Spinner spinner = new Spinner("k", 0, frame);
		spinner.setValue(2.5);
		spinner.setExponent(10);
		spinner.setExpValue(2);
		put(spinner, main, 300, 350);
		// The clock chip for Cell is looked up through the frame, then clocked with RK2 and placed
		// in the main model.
		ClockChip chip = frame.findChip("Cell");
		chip.setClocked(true);
		chip.setMethod(Clock.Method.RK2);
		put(chip, main, 450, 200);
		CodeModel code = CodeModel.findModel("Square", project);
		code.setSignature("x", "y", "");
		code.setBody("y = x*x;");
		CodeChipBlock codeChip = new CodeChipBlock("Square", code, frame.getSymbols(), frame);
		put(codeChip, main, 450, 300);
		// Wires output port 0 of the slider and of the spinner to input port 0 of the two chips.
		main.getSheet().getConnections().connect(slider, 0, chip, 0);
		main.getSheet().getConnections().connect(spinner, 0, codeChip, 0);

		// The matrix, network, agent vector and both worlds are built over the Cell model.
		CellMatrixDocument matrix = new CellMatrixDocument("Grid", 0, cell, frame);
		matrix.setSpot(2, 1);
		put(matrix, main, 10, 380);
		NetworkNode network = new NetworkNode("Net", 0, cell, frame);
		network.setSpotNode(2);
		put(network, main, 120, 380);
		put(new AgentVectorDocument("Agents", 0, cell, frame), main, 230, 380);
		put(new CellWorld("World", 0, cell, cell, frame), main, 340, 380);
		put(new NetWorld2("NWorld", 0, cell, cell, frame), main, 450, 380);

		GraphDoc graph = new GraphDoc("Graph", 0, frame);
		put(graph, main, 550, 50);
		show(graph, 0, new PortRef(pop, 0), new PortRef(dead, 0));
		// The second page must exist before its plot type is set and it is filled.
		graph.ensureDisplays(2);
		graph.setType(1, PlotType.SCATTER);
		show(graph, 1, new PortRef(pop, 0), new PortRef(rate, 0));
		TableNode table = new TableNode("Table", 0, frame);
		put(table, main, 550, 150);
		show(table, 0, new PortRef(pop, 0));
		TextLabel label = new TextLabel("Title", 0, frame);
		label.initCanvasType(frame.getCanvas());
		label.setText("<b>Pond</b>");
		put(label, main, 10, 10);
		main.setInfo("A pond.\n\nMore.");
		project.setScript("run()");
		frame.getConsole().setProject(project);
	}

	@Test
	public void aMissingFileIsAFileError() throws Exception {
		startFrame();
		// An array so the lambda can assign to it; it starts non-null so assertNull shows the load
		// really returned null.
		Project2[] read = {frame.getProject()};
		TestSupport.closeDialog("IO Error", () -> read[0] = io.loadProject("Nowhere.nva"));
		assertNull(read[0]);
	}

	@Test
	public void aFileThatIsNoProjectIsAnXmlError() throws Exception {
		File notes = tmp.newFile("Notes.nva");
		try (FileWriter out = new FileWriter(notes)) {
			out.write("a note, not a project\n");
		}
		startFrame();
		Project2[] read = {frame.getProject()};
		TestSupport.closeDialog("Error Loading XML", () -> read[0] = io.loadProjectFromDir(notes.getName(), notes.getParent()));
		assertNull(read[0]);
		// The loading flag must be cleared after a failed load.
		assertFalse(io.loading);
	}

	@Test
	public void saveAsRefusesAnIllegalProjectName() throws Exception {
		startFrame();
		// Starts non-null for the same reason; "3 ponds" has to be refused with a Name Error
		// dialog.
		File[] chosen = {new File("x")};
		TestSupport.closeDialog("Name Error",
				() -> chosen[0] = ProjectIO.promptSaveFile(frame, "3 ponds", null, SaveMode.SAVEAS, ".nva", "Save Project"));
		assertNull(chosen[0]);
	}
}
