/*
 * A graph display that drives a GraphDoc view found by moniker. On reset it finds the view, builds
 * the display list, and reads titles, plot types and scatter flags as string vectors, one per row.
 * Each row gets a title, a plot type (time series by default) and a connect flag, and each series
 * in the row is bound to its value source; new series get the value's own colour or the next
 * default colour. The view then receives the clock and reset type and queues a first evaluation at
 * clock.low, and each strobe queues another while the clock is within range. Visibility checks
 * drop the view when it has left its frame.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import nova.common.Labeled;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.PlotType;
import nova.visual.doc.display.GraphInfo;
import nova.visual.view.display.GraphDisplay;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class Graph extends ComponentProxy implements PropertyChangeListener, Display
{
	/**
	 * Cycled through, in this order, for series whose value has no colour of its own.
	 */
	public static Color[] defaultColors = new Color[] {
		Color.blue, Color.red, Color.green, Color.magenta, Color.cyan, Color.black
	};
	public Object titles;
	public Object typeNames;
	public Object flagValues;
	private GraphDoc view;
	private Vector labels, types, flags;
	/**
	 * Index of the next default colour; it restarts at 0 for every row.
	 */
	private int colorIndex = 0;

	private static NativeFunction newGraphFn = (NativeFunction)Engine.evalGlobal("newGraph");
	public static Graph newGraph(String name) {
		return (Graph)newGraphFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] { name });
	}

	public Graph() {}

	public Graph(String name) {
		super(name);
	}

	@Override
	public String getClassName() {
		return "Graph";
	}

	@Override
	public boolean reset(Clock givenClock, NSScope scope) {
		// The plain reset is a hard reset.
		return reset(givenClock, scope, Simulator.ResetType.HARD);
	}

	@Override
	public void terminate() {}

	private void dumpAProxy() {
		view = null;
	}

	private void findAProxy() {
		view = (GraphDoc)findProxy(getMoniker(), container.getScenario(), GraphDoc.class);

		if (view == null) return;

		// A view that is neither in a frame nor pinned is dropped unless the container's type is
		// NONE; the cast means the container must be a Capsule here.
		if (!view.isInFrame() && !view.isPinned() &&
			((Capsule)container).containerType != Capsule.ContainerType.NONE) {
			view = null;
			return;
		}
	}

	@Override
	public boolean reset(Clock clk, NSScope scope, Simulator.ResetType resetType) {
		super.reset(clk);

		// clk is already typed Clock, so this test fails only for null, which is reported as a
		// script error.
		if (!(clk instanceof Clock))
			throw Context.reportRuntimeError("Error at " + this + ": " + clk +
				" is not a Clock");

		clock = (Clock)clk;

		// Enable cross-capsule communication
		addVisibleCapsuleChangeListener();

		findAProxy();

		// Without a view nothing is set up and false is returned.
		if (view == null) return false;
 
		// Build this._displayList first;
		getDisplayables();

		colorIndex = 0;
		// Each row reads its entry from these vectors when one exists; rows past the end keep
		// defaults.
		labels = new ArrayConverter().toJava(title, String.class);
		types = new ArrayConverter().toJava(typeNames, String.class);
		flags = new ArrayConverter().toJava(flagValues, String.class);

		// Iterate each group
		int rows = displayList.size();
		view.setDisplayCount(rows);

		for(int row = 0; row < rows; row++)
		{
			GraphInfo info = view.getInfo(row);
			String label = row < labels.size() ? (String)labels.elementAt(row) : null;
			if (label != null)
				info.setTitle(label);

			// Names are upper-cased, so "scatter" selects SCATTER. An unknown name throws
			// IllegalArgumentException, caught below, which skips type and connect settings for
			// that row while its title stays set.
			String typeName = row < types.size() ? ((String)types.elementAt(row)).toUpperCase() : null;
			try {
				PlotType type = typeName == null ? null : Enum.valueOf(PlotType.class, typeName);

				if (type != null)
					info.setGraphType(type);
				else
					info.setGraphType(PlotType.TIMESERIES);

				if (type == PlotType.SCATTER) {
					// Parsed from the string, so only "true" in any case turns connection on; a
					// row with no flag gets false.
					Boolean flag = row < flags.size() ? new Boolean((String)flags.elementAt(row)).booleanValue() : false;

					if (flag != null)
						info.setConnect(flag.booleanValue());
				}
			} catch (IllegalArgumentException e) {
				// Just exception eat.
				// Parsing error means we will not set anything.
			}

			// Defensive reset
			colorIndex = 0;

			// Iterate each series
			Vector<Labeled> seriesGrp = (Vector<Labeled>)displayList.elementAt(row);
			int col = 0;
			for (Labeled value: seriesGrp) {
				GraphDisplay series = (GraphDisplay)info.getItem(col);
				// A series already present at this column is reused with its settings; only new
				// series receive a colour.
				if (series == null) {
					// Display color assignment
					Color curColor = value.getColor();
					if (curColor == null) {
						// Three colourless series in a row get blue, red and green; a seventh
						// wraps back to blue.
						curColor = defaultColors[colorIndex];
						// Cycle thru colors
						colorIndex = (colorIndex + 1) % defaultColors.length;
					}
					series = new GraphDisplay(value, getPinNo(),
						"AUTO", 0.0, 0.0, "", curColor, 2);
					info.addItem(series);
				}
				series.setValueSource(value);
				++col;
			}
		}

		// The clock must be set before applyReset, and the first evaluation is queued at the
		// clock's low bound.
		view.setClock(clock, resetType);
		view.applyReset(resetType);
		view.queueEvaluation(clock.low);
		return true;
	}

	@Override
	public void reset() {
		// Assumes a view is bound.
		view.applyReset(Simulator.ResetType.HARD);
	}

	@Override
	public void strobe(Object c) {
		// Skipped with no view or clock, and once the current time passes the clock's high bound.
		if (view == null || clock == null || (clock.current > clock.high))
			return;

		view.queueEvaluation(clock.current);
	}

  	//	----------------------------------------------------------
	//	Generic System Object access routines
  
	public Object id() {
		return id;
	}

	public void setId(Object a) {
		// Absent values are ignored; anything else must convert to a Long or a script error is
		// raised.
		if (nonExist(a))
			return;

		Object n = Context.jsToJava(a, Long.class);

		if (n instanceof Long) 
			setId((Long)n);
		else
			throw Context.reportRuntimeError("Error at " + this + ": " + a + 
				" is not an integer");
	}

	public Object superId() {
		return superId;
	}

	public void setSuperId(Object a) {
		if (nonExist(a)) 
			return;

		Object n = Context.jsToJava(a, Long.class);

		if (n instanceof Long)
			setSuperId((Long)n);
		else 
			throw Context.reportRuntimeError("Error at " + this + ": " + a +
				" is not an integer");
	}

  	//	----------------------------------------------------------
	//	Getters/setters

	public Object proxy() {
		return view;
	}

  	//	----------------------------------------------------------
	//	Display interface implementation
  
	@Override
	public void init(SimManagers.DisplayManager mgr) {}
  
	@Override
	public void show()  {}
  
	@Override
	public String toString() {  
		// The name is shown only while a view is bound.
		return String.format("[Object Graph %s]", 
			view == null ? "" : name);
	}
  
	@Override
	public Simulator getContainer() {
		return container; 
	}

	@Override
	public boolean setContainer(Simulator sim) {
		// True when a view was found, shown or not: a display dropped here misses its display list,
		// and the reset of a model shown or pinned later would find none.
		super.setContainer(sim);

		findAProxy();

		return view != null;
	}

	@Override
	public boolean isVisible() {		
		if (view == null)  
			return false;

		// A view that left its frame is released here, so strobes then skip until findAProxy binds
		// one again.
		if (!view.isInFrame()) {
			view = null;
			return false;
		}

		return true;
	}

	@Override
	public boolean isPinned() {
		return ( view != null && view.isPinned());
	}

	@Override
	public void setPinned(boolean b) {
		if (view != null)
			view.setPinned(b);
	}

	@Override
	public int compareTo(Display d) {
		// Orders this graph after any VPlugin; it ranks equal with every other display.
		if (d instanceof VPlugin)
			return 1;
		else
			return 0;
 	}

  	//	----------------------------------------------------------
	//	CAPSULE METHODS OF NSCOMPONENT

	@Override
	public Double currentValue() { return 0.0; }
  
	@Override
	public void delete() {
		dumpAProxy();
	}  

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		String oldName = (String)ev.getOldValue(),
			newName = (String)ev.getNewValue();

		// A rename involving this capsule's old or new name looks the view up again.
		if (capsule.isMe(oldName) || capsule.isMe(newName))
			findAProxy();
	}
}
