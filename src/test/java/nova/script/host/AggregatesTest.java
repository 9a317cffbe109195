package nova.script.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.Context;

import nova.Nova;
import nova.TestSupport;
import nova.common.Channel;
import nova.common.ChannelType;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSConsole.ButState;

/**
 * The aggregates and code chips of drawn models (the projects beside this class), captured, loaded
 * and executed through the console's actions, their members' values read back after the run.
 */
public class AggregatesTest {

	NSConsole console;

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	void open(String name) throws Exception {
		open(name, text(name));
	}

	static String text(String name) throws Exception {
		return new String(AggregatesTest.class.getResourceAsStream(name + ".nva").readAllBytes(), "UTF-8");
	}

	void open(String name, String text) throws Exception {
		File file = File.createTempFile(name, ".nva");
		Files.writeString(file.toPath(), text);
		SwingUtilities.invokeAndWait(() -> new Nova(file.getPath(), null, null, true, false));
		console = TestSupport.lastFrame().getConsole();
		click(console.captureAction);
		click(console.loadAction);
	}

	/** Runs the model to its end; an error (shown in a dialog) leaves it short of the end. */
	void exec() throws Exception {
		later(console.execAction);
		SwingUtilities.invokeAndWait(() -> {});
		for (int i = 0; i < 200 && console.getButState() != ButState.END; i++)
			Thread.sleep(50);
		assertEquals(ButState.END, console.getButState());
	}

	static void click(Action action) throws Exception {
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(action, 0, null)));
	}

	/** A console button whose run may end in an error dialog: the test goes on and finds it short. */
	static void later(Action action) {
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(action, 0, null)));
	}

	static String js(String source) {
		return Context.toString(Engine.evalGlobal(source));
	}

	@Test
	public void aFailedLoadReportsItsFirstErrorAndGoesBackToCaptureAndLoad() throws Exception {
		// Grid, its matrix's initializer naming no model
		open("Grid", text("Grid").replace("initializer=\"&quot;Cell&quot;\"", "initializer=\"&quot;Nope&quot;\""));
		for (int i = 0; i < 100 && !console.getFrameConsole().getText().contains("Nope"); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});
		String text = console.getFrameConsole().getText().trim();
		assertTrue(text, text.startsWith("js: Error: Nope is undefined") && !text.contains("\n"));
		assertTrue(console.captureAction.isEnabled() && console.loadAction.isEnabled());
		assertFalse(console.execAction.isEnabled() || console.initAction.isEnabled());
	}

	@Test
	public void cellMatrixCellsReadTheirNeighbours() throws Exception {
		// Grid: 4 x 5 cells of Cell, k fed 3; per cell RING(1), WRING(1), BLOCK(1) counts, the value
		// of the cell above (row - 1 wraps), HEXNEIGHBORS(1) count and 2 * k
		open("Grid");
		exec();
		assertEquals("3 8 4 30 6 6", js("main.c00.value()"));
		assertEquals("8 8 9 2 12 6", js("main.c12.value()"));
	}

	@Test
	public void networkNodesReadTheirConnections() throws Exception {
		// Net: a ring of 4 Nodes (i -> i + 1); out connections, in count, OUTFLOW, INFLOW,
		// NODE_COUNT, the next node's v (myId * 10) and 2 * k (k fed 5)
		open("Net");
		exec();
		assertEquals("1/1 1 1 1 4 10 10", js("main.n0.value()"));
		assertEquals("0/1 1 1 1 4 0 10", js("main.n3.value()"));
		// a node not in the network reads as null; info lists each term on its own line
		assertEquals("null", js("String(main.Ring.co(7))"));
		String info = js("main.info()");
		assertTrue(info, info.contains(" 10 10\nmain.n3 "));
	}

	@Test
	public void agentsAreBornMoveAndDieAlsoInInteractiveMode() throws Exception {
		// Agents: Init_Count 3 agents walking one column a step over 4 x 5 cells; agent 0 creates 2
		// at time 2, agent 1 dies at time 3. Read: x, y, cell, age, count, ids, CWRAP/LWRAP.
		open("Agents");
		SwingUtilities.invokeAndWait(() -> console.interactToggle.doClick());
		exec();
		assertEquals("12 0 0:2 12 4 0,2,3,4 3:4 4.5:3.5", js("main.a0.value()"));
		assertEquals("12 6 2:2 9 4 0,2,3,4 ", js("main.a3.value()"));
	}

	@Test
	public void agentsMoveOverTheCellsOfAHexWorld() throws Exception {
		// World: 2 Bugs stepping two columns at a time over 3 x 4 hexagonal Patch cells; its init
		// command reconfigures the agents' tag and the cells' food. Read per agent: its cell's
		// food, count, count in (1, 2) / in all, tag, AGENTWBLOCK(1), AGENTRING(1), CELL(2, 2).food;
		// per cell: agents in it and their ids.
		open("World");
		exec();
		assertEquals("1 2 0/2 5 1 1 11", js("main.w0.value()"));
		assertEquals("6 6 1 1 1 0 0", js("main.w1.value()"));
	}

	@Test
	public void agentsHopBetweenTheNodesOfANetWorld() throws Exception {
		// NetW: 2 Hoppers on a ring of 4 Sites, hopping to the next node while TIME() < 3. Read per
		// agent: node, node's neighbours, count, count at the node, NODE(2).load (3, as
		// RECONFIGURE_NODE set it), tag; per node: agents on it, their ids, AGENT_COUNT.
		open("NetW");
		exec();
		assertEquals("3 0 2 2 3 7", js("main.n0.value()"));
		assertEquals("0 8 1 1 1 0 2", js("main.n1.value()"));
		// an agent not in the world has no neighbours: null
		assertEquals("null", js("String(main.NW.self.NODE_NEIGHBORS(9))"));
	}

	@Test
	public void codeChipOutputsFeedTerms() throws Exception {
		// Chip: code chip Sq (x -> y = x * x, n2 = runs counted in static count), x fed
		// a = TIME() + 1; cached, it runs once a step
		open("Chip");
		exec();
		assertEquals("169", js("main.ty.value()"));
		assertEquals("13", js("main.tn.value()"));
	}

	@Test
	public void neighbourhoodsAtTheEdgesDropOrWrapTheCellsOffTheGrid() {
		Context.enter();
		try {
			CellMatrix m = new CellMatrix();
			m.rows = 3;
			m.cols = 4;
			// in the corner the bounded forms keep the cells on the grid, the wrapping forms all
			assertEquals(3, m.ring(1, 0, 0, true).length);
			assertEquals(4, m.block(1, 0, 0, true).length);
			assertEquals(8, m.ring(1, 0, 0, false).length);
			Object[][] block = m.block(1, 0, 0, false);
			assertEquals(9, block.length);
			for (Object[] cell : block)
				assertTrue(Arrays.toString(cell), (Integer) cell[0] >= 0 && (Integer) cell[0] < 3
						&& (Integer) cell[1] >= 0 && (Integer) cell[1] < 4);
			assertEquals("[2, 3]", Arrays.toString(block[0]));
			// inside the grid both forms are the same
			assertEquals(8, m.ring(1, 1, 1, true).length);
			assertEquals(9, m.block(1, 1, 1, true).length);
		} finally {
			Context.exit();
		}
	}

	@Test
	public void birthsAndDeathsTakeEffectWhenTheStepEnds() throws Exception {
		open("Agents");
		later(console.initAction);
		AgentVector pop = (AgentVector) Engine.evalGlobal("main.Pop");
		Vector[] births = new Vector[5], deaths = new Vector[5];
		int[] counts = new int[5], inCells = new int[5];
		for (int t = 1; t <= 4; t++) {
			later(console.stepAction);
			for (int i = 0; i < 200 && (Context.toNumber(Engine.evalGlobal("TIME()")) < t
					|| console.getTopClock().clockMode != Clock.ClockMode.IDLE); i++)
				Thread.sleep(25);
			SwingUtilities.invokeAndWait(() -> {});
			births[t] = new Vector(pop.getBirths());
			deaths[t] = new Vector((Vector) pop.getValue(t * 1.0, AgentVector.AGENT_DATA, Channel.emptyOf(ChannelType.AGENTDEATHS)));
			counts[t] = (Integer) pop.getValue(t * 1.0, AgentVector.AGENT_DATA, Channel.emptyOf(ChannelType.AGENTCOUNT));
			for (int r = 0; r < pop.rows; r++)
				for (int c = 0; c < pop.cols; c++)
					inCells[t] += pop.cellAgents[r][c].size();
		}
		// agent 0 asks for two at time 2, born as 3 and 4 when that step ends; agent 1 dies at 3
		assertEquals("[], [3, 4], []", births[2] + ", " + births[3] + ", " + births[4]);
		assertEquals("[], [], [1]", deaths[2] + ", " + deaths[3] + ", " + deaths[4]);
		assertEquals("3 5 4", counts[2] + " " + counts[3] + " " + counts[4]);
		// every agent alive stands in one cell, the dead one in none
		assertEquals("3 5 4", inCells[2] + " " + inCells[3] + " " + inCells[4]);
	}
}
