package nova.visual.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.After;
import org.junit.Test;

import nova.Nova;
import nova.TestSupport;
import nova.script.NSConsole;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.SliderWidget;
import nova.visual.doc.TableNode;
import nova.visual.util.DisplayList;
import nova.visual.view.display.ChartDisplayPanel;
import nova.visual.view.display.GraphDisplay;

/**
 * Graphs and tables of a project as the frame shows them, fed by runs of the captured model:
 * main holds pop = 100, wave = TIME()*k (slider k = 2), graph G (scatter page Levels with no series
 * yet), graph GC (page Runs in Compare mode on wave), table T (page Levels: pop as "P" and wave,
 * page Runs in Compare mode) and a chip of Sub, whose graph GS of w = TIME()*3 is pinned. Time runs
 * 0..4.
 */
public class DisplaysTest {

	private static final String PROJECT = new File("src/test/resources/nova/visual/view/Displays.nva").getAbsolutePath();

	NVFrame frame;
	NSConsole console;

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void seriesChosenInThePropertiesDialogArePlottedByARun() throws Exception {
		open();
		GraphView view = ((GraphDoc) item("G")).getGraphView();
		SwingUtilities.invokeLater(() -> view.editProperties(0));
		Dialog dialog = TestSupport.waitForDialog("Set Graph Properties");
		SwingUtilities.invokeAndWait(() -> {
			JList available = TestSupport.find(dialog, JList.class, null);
			for (String name : new String[] {"pop", "wave"}) {
				for (int i = 0; i < available.getModel().getSize(); i++)
					if (available.getModel().getElementAt(i).toString().equals(name)) available.setSelectedIndex(i);
				TestSupport.find(dialog, JButton.class, ">>").doClick();
			}
			TestSupport.find(dialog, JButton.class, "OK").doClick();
		});
		run();
		ChartDisplayPanel chart = (ChartDisplayPanel) view.getDisplay(0);
		// a scatter page: x = pop, y = wave
		XYSeries points = ((XYSeriesCollection) chart.getPlot().getDataset(0)).getSeries(0);
		assertEquals(5, points.getItemCount());
		assertEquals(100, points.getX(4).doubleValue(), 0);
		assertEquals(8, points.getY(4).doubleValue(), 0);
		// the axes follow the points (they stayed at 0..1 while no point notified the chart)
		assertTrue(chart.getPlot().getDomainAxis().getRange().contains(100));
		assertTrue(chart.getPlot().getRangeAxis().getRange().contains(8));
		GraphDoc graph = view.getModel();
		assertNotEquals(((GraphDisplay) graph.getInfo(0).getItem(0)).getColor(), ((GraphDisplay) graph.getInfo(0).getItem(1)).getColor());
	}

	@Test
	public void tableRowsFollowTheRunOnEachPage() throws Exception {
		open();
		run();
		TableView view = ((TableNode) item("T")).getTableView();
		assertEquals("Time P wave", view.getTitleLabel(0).getText().trim().replaceAll(" +", " "));
		assertEquals("0.000 100.0 0.00|1.000 100.0 2.00|2.000 100.0 4.00|3.000 100.0 6.00|4.000 100.0 8.00", rows(view.getTextArea(0).getText()));
		assertEquals("0.000 0.00|1.000 2.00|2.000 4.00|3.000 6.00|4.000 8.00", rows(view.getTextArea(1).getText()));
	}

	@Test
	public void savedDataReadsBackAsShownAndTheRestrictedTableSavesNothing() throws Exception {
		open();
		run();
		File dir = Files.createTempDirectory("csv").toFile();
		TableView table = ((TableNode) item("T")).getTableView();
		table.lastDirectory = dir.getPath();
		SwingUtilities.invokeAndWait(() -> table.saveCsv("levels"));
		assertEquals("time,P,wave\n0.000,100.0,0.00\n1.000,100.0,2.00\n2.000,100.0,4.00\n3.000,100.0,6.00\n4.000,100.0,8.00\n",
				Files.readString(new File(dir, "levels.csv").toPath()));
		GraphView graph = ((GraphDoc) item("GC")).getGraphView();
		graph.csvDirectory = dir.getPath();
		SwingUtilities.invokeAndWait(() -> graph.saveCsv("runs"));
		assertEquals("time,wave run 1\n0.00,0.00\n1.00,2.00\n2.00,4.00\n3.00,6.00\n4.00,8.00\n",
				Files.readString(new File(dir, "runs.csv").toPath()));

		TestSupport.reset();
		NVFrame.restricted = true;
		open();
		JButton save = TestSupport.find(((TableNode) item("T")).getTableView().getComponent(), JButton.class, "Save Data");
		assertFalse(save.isEnabled());
		assertEquals(0, save.getActionListeners().length);
	}

	@Test
	public void compareModeKeepsEachRunAsItsOwnSeries() throws Exception {
		open();
		run();
		SwingUtilities.invokeAndWait(() -> ((SliderWidget) item("k")).updateValue(3));
		exec();
		GraphView graph = ((GraphDoc) item("GC")).getGraphView();
		ChartDisplayPanel chart = (ChartDisplayPanel) graph.getDisplay(0);
		assertEquals("[0.0, 2.0, 4.0, 6.0, 8.0]", ys(chart, 0));
		assertEquals("[0.0, 3.0, 6.0, 9.0, 12.0]", ys(chart, 1));
		// the later run lies inside the plotted range too
		assertTrue(chart.getPlot().getRangeAxis().getRange().contains(12));
		File dir = Files.createTempDirectory("csv").toFile();
		graph.csvDirectory = dir.getPath();
		SwingUtilities.invokeAndWait(() -> graph.saveCsv("runs"));
		assertEquals("time,wave run 1,wave run 2\n0.00,0.00,0.00\n1.00,2.00,3.00\n2.00,4.00,6.00\n3.00,6.00,9.00\n4.00,8.00,12.00\n",
				Files.readString(new File(dir, "runs.csv").toPath()));
		TableView table = ((TableNode) item("T")).getTableView();
		assertEquals("0.000 0.00 0.00|1.000 2.00 3.00|2.000 4.00 6.00|3.000 6.00 9.00|4.000 8.00 12.00", rows(table.getTextArea(1).getText()));
		table.lastDirectory = dir.getPath();
		SwingUtilities.invokeAndWait(() -> {
			table.tabbedPane.setSelectedIndex(1);
			table.saveCsv("table");
		});
		assertEquals("time,wave run 1,wave run 2\n0.000,0.00,0.00\n1.000,2.00,3.00\n2.000,4.00,6.00\n3.000,6.00,9.00\n4.000,8.00,12.00\n",
				Files.readString(new File(dir, "table.csv").toPath()));
	}

	@Test
	public void aBadNumberInTheGraphPropertiesIsShownAndTheOtherEditsApply() throws Exception {
		open();
		GraphDoc graph = (GraphDoc) item("GC");
		SwingUtilities.invokeLater(() -> graph.getGraphView().editProperties(0));
		Dialog dialog = TestSupport.waitForDialog("Set Graph Properties");
		SwingUtilities.invokeAndWait(() -> {
			field(dialog, "0.000").setText("abc");
			field(dialog, "4.000").setText("3");
			field(dialog, "1").setText("5");
			TestSupport.find(dialog, JButton.class, "OK").doClick();
		});
		Dialog error = TestSupport.waitForDialog("Error");
		assertEquals("Number Format Error", TestSupport.find(error, JOptionPane.class, null).getMessage());
		SwingUtilities.invokeAndWait(() -> TestSupport.find(error, JButton.class, "OK").doClick());
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(5, graph.getDisplayIndex(0));
		// only the bad field is refused
		assertEquals(3, graph.getMax(0), 0);
	}

	@Test
	public void aComparePagesDialogHoldsItsItemOnceAndTheGraphsComparisonBoxApplies() throws Exception {
		open();
		GraphDoc runs = (GraphDoc) item("GC"), levels = (GraphDoc) item("G");
		TableNode table = (TableNode) item("T");
		Runnable[] jobs = {() -> runs.getGraphView().editProperties(0), () -> table.getTableView().editProperties(1),
				() -> levels.getGraphView().editProperties(0)};
		for (int i = 0; i < jobs.length; i++) {
			SwingUtilities.invokeLater(jobs[i]);
			Dialog dialog = TestSupport.waitForDialog(i == 1 ? "Set Table Properties" : "Set Graph Properties");
			boolean comparePage = i < 2;
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(comparePage ? "[wave]" : "[]", Collections.list(TestSupport.find(dialog, DisplayList.class, null).elements()).toString());
				JCheckBox comparison = TestSupport.find(dialog, JCheckBox.class, "Comparison?");
				assertEquals(comparePage, comparison.isSelected());
				comparison.setSelected(true);
				TestSupport.find(dialog, JButton.class, "OK").doClick();
			});
			// the dialog's owner applies the edits once its modal loop has ended
			SwingUtilities.invokeAndWait(() -> {});
		}
		// OK alone keeps each Compare page as it was; the ticked box turns Compare on for G's page
		assertEquals("wave", runs.getDisplay(0).toString());
		assertEquals("wave", table.getDisplay(1).toString());
		assertTrue(runs.isEnabledAt(0) && table.isEnabledAt(1) && levels.isEnabledAt(0));
	}

	@Test
	public void aGraphCutBackToOnePageRunsAgainAfterItsCompareButtonIsClicked() throws Exception {
		open();
		GraphView view = ((GraphDoc) item("G")).getGraphView();
		pages(view, 3);
		run();
		pages(view, 1);
		// the click clears the displays; the run, which gives G its 3 captured pages again, still ends
		SwingUtilities.invokeAndWait(() -> TestSupport.find(view.getComponent(), JRadioButton.class, "Compare").doClick());
		exec();
	}

	/** Sets the graph's Total Pages in its properties dialog, which reopens on the change; then OK. */
	void pages(GraphView view, int count) throws Exception {
		SwingUtilities.invokeLater(() -> view.editProperties(0));
		Dialog dialog = TestSupport.waitForDialog("Set Graph Properties");
		SwingUtilities.invokeAndWait(() -> TestSupport.find(dialog, JSpinner.class, null).setValue(count));
		TestSupport.answerDialog("Set Graph Properties", null);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(count, view.getTabCount());
	}

	@Test
	public void aPinnedGraphOfAHiddenSubModelKeepsPlottingInInteractMode() throws Exception {
		open();
		GraphDoc sub = (GraphDoc) frame.getProject().findChip("Sub").getSheet().getItems().get(1);
		for (boolean pinned : new boolean[] {true, false}) {
			SwingUtilities.invokeAndWait(() -> sub.setPinned(pinned));
			load();
			SwingUtilities.invokeAndWait(() -> {
				if (!console.isInteractive()) TestSupport.find(frame.getContentPane(), JToggleButton.class, "IMode").doClick();
			});
			assertTrue(console.isInteractive());
			exec();
			assertEquals(pinned ? "[0.0, 3.0, 6.0, 9.0, 12.0]" : "[]", ys((ChartDisplayPanel) sub.getGraphView().getDisplay(0), 0));
		}
	}

	void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> new Nova(PROJECT, null, null, true, false));
		frame = TestSupport.lastFrame();
		console = frame.getConsole();
	}

	DocItem item(String name) {
		for (Object o : frame.getCurrentModel().getSheet().getItems())
			if (name.equals(((DocItem) o).getName())) return (DocItem) o;
		throw new AssertionError("no item " + name);
	}

	/** Capture, Load and Exec, as the tool bar does, until the run has ended and its values are shown. */
	void run() throws Exception {
		load();
		exec();
	}

	void load() throws Exception {
		click(console.captureAction);
		click(console.loadAction);
	}

	void exec() throws Exception {
		// later, not and-wait: a run error shows a modal dialog, and the test must fail, not hang
		SwingUtilities.invokeLater(() -> console.execAction.actionPerformed(new java.awt.event.ActionEvent(this, 0, null)));
		SwingUtilities.invokeAndWait(() -> {});
		for (int i = 0; i < 200 && console.getButState() != NSConsole.ButState.END; i++)
			Thread.sleep(25);
		assertEquals(NSConsole.ButState.END, console.getButState());
		// the table rows come through the run's SwingWorker, which hands them to the event thread in batches
		Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void click(javax.swing.Action action) throws Exception {
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new java.awt.event.ActionEvent(action, 0, null)));
	}

	/** The y values of a dataset's series, in x order. */
	static String ys(ChartDisplayPanel chart, int dataset) {
		XYSeries series = ((XYSeriesCollection) chart.getPlot().getDataset(dataset)).getSeries(0);
		List<Number> ys = new ArrayList<>();
		for (int i = 0; i < series.getItemCount(); i++)
			ys.add(series.getY(i));
		return ys.toString();
	}

	/** The plain text field inside the container that shows the text. */
	static JTextField field(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c.getClass() == JTextField.class && text.equals(((JTextField) c).getText())) return (JTextField) c;
			JTextField found = c instanceof Container ? field((Container) c, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** The text's lines, blanks squeezed, joined by "|". */
	static String rows(String text) {
		return String.join("|", text.trim().replaceAll(" +", " ").replaceAll(" ?\n ?", "\n").split("\n"));
	}
}
