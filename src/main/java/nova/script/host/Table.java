/*
 * Binds a table display to a TableNode view and fills its columns from the display list. reset
 * with a reset type looks up the view and returns false if none is found; otherwise it sizes the
 * view to one column per display-list entry, sets titles from the title array, reuses existing
 * cells by pointing them at new value sources or adds new cells, then hands the clock and reset
 * type to the view and queues an evaluation at the clock's low time. strobe later queues an
 * evaluation at each current time up to clock.high. The view reference is dropped on delete, when
 * isVisible finds it out of its frame, or when lookup rejects it.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Vector;

import nova.common.Labeled;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.visual.doc.TableNode;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.view.display.TableCell;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class Table extends ComponentProxy 
		implements PropertyChangeListener, Display {
	
	public TableNode tableView;
	public Vector columnNames;
	
    static private NativeFunction newTableFunction = (NativeFunction)Engine.evalGlobal("newTable");

	static public Table newTable(String name) {
		Context cx = Context.getCurrentContext();
		return (Table) newTableFunction.call(cx, Engine.globalScope, Engine.globalScope, new Object[] {name});
		}


	public Table() { }

    public Table(String name) { 
    	super(name);
    	}

	@Override
	public String getClassName() { return "Table";}

	@Override
	public boolean reset(Clock clock, NSScope scope) {
		return reset(clock, scope, Simulator.ResetType.HARD);
	}

	private void findAProxy() {
		tableView = (TableNode) findProxy(getMoniker(), container.getScenario(), TableNode.class);
		if (tableView == null) return;
		// A found view is discarded when it is neither in a frame nor pinned, unless the container
		// type is NONE.
		if(!tableView.isInFrame() && !tableView.isPinned() && ((Capsule)container).containerType != Capsule.ContainerType.NONE) 
			tableView = null;
		}

	@Override
	public void terminate() {
	}

	private void dumpAProxy() {
		tableView = null;
		}

	@Override
	public boolean reset(Clock clock1, NSScope scope, Simulator.ResetType resetType) {
		super.reset(clock1);

		// clock1 is declared as Clock, so this test fails only for null, which raises a script
		// error.
		if(clock1 instanceof Clock) {
			clock = (Clock) clock1;
			}
		else
			throw Context.reportRuntimeError("Error at " + this
											 + ": " + clock1 + " is not a Clock");
		
		addVisibleCapsuleChangeListener();
		findAProxy();
		if(tableView == null) return false;

		getDisplayables();
		// Titles may be fewer than columns; a column without a title keeps whatever title it had.
		columnNames = new ArrayConverter().toJava(title, String.class);

		int nCols = displayList.size();
		tableView.setDisplayCount(nCols);

		for (int i = 0; i < nCols; i++) {
			DisplayInfo col = tableView.getDisplay(i);
			String header = i < columnNames.size() ? (String) columnNames.elementAt(i) : null;
			if (header != null)
				col.setTitle(header);
			int j = 0;
			Vector cells = (Vector) displayList.elementAt(i);
			for (Iterator it = cells.iterator(); it.hasNext(); j++) {
				Labeled valueHolder = (Labeled) it.next();
				// Cells left by an earlier reset are reused and given the new value source;
				// missing positions get new cells.
				TableCell oldCell = (TableCell) col.getItem(j);
				if (oldCell != null) {
					oldCell.setValueSource(valueHolder);
					if(valueHolder instanceof NSComponent) {
						// A value source from another container gives the cell that container's
						// id.
						if(((NSComponent)valueHolder).container != container)
							oldCell.setContainerId(((NSComponent)valueHolder).container.id);
						}
				}
				else {
					TableCell cell = new TableCell(valueHolder, getPinNo()
							.intValue(), "", Integer.valueOf(2));
					col.addItem(cell);
				}
			}
		}

		tableView.setClock(clock, resetType);
		tableView.applyReset(resetType);
		tableView.queueEvaluation(clock.low.doubleValue());
		return true;
	}

	@Override
	public void reset() {
		// Hard-resets the bound view without rebuilding its columns.
		tableView.applyReset(Simulator.ResetType.HARD);
	}

	@Override
	public void strobe(Object arg) {
		// Skipped when no view or clock is bound, or once the current time has passed clock.high.
		if (tableView == null || clock == null || clock.current > clock.high)
			return;
		tableView.queueEvaluation(clock.current.doubleValue());
	}
	
	@Override
	public void init(SimManagers.DisplayManager mgr) { }

	@Override
	public void show() { }

	@Override
	public String toString() {
		return "[Table " + (tableView == null ? "" : name) + "]";
	}

	@Override
	public Simulator getContainer() { return container; }

	@Override
	public boolean setContainer(Simulator s) {
		super.setContainer(s);
		findAProxy();
		// kept when a view was found, shown or not, so its column list is bound (see Graph)
		return tableView != null;
	}
	
	@Override
	public boolean isVisible() {
		// Has a side effect: a view no longer in its frame is dropped, so later calls see no view.
		if(tableView == null) return false;
		else if(!tableView.isInFrame()) {
			tableView = null;
			return false;
			}
		else
			return true;
	}

	@Override
	public boolean isPinned() {
		return tableView == null
				? false
				: tableView.isPinned();
	}
	
	@Override
	public void setPinned(boolean pinned) {
		if(tableView != null)
			tableView.setPinned(pinned);
	}
	
	@Override
	public int compareTo(Display arg) {
		// Orders a table after a VPlugin by returning 1; every other display compares as equal.
		int result = 0;
		if(arg instanceof VPlugin)
			result = 1;
		return result;
		}
	
	@Override
	public Double currentValue() {
		// Tables hold no value of their own, so this is always 0.
		return (double) 0;
	}
	
	@Override
	public void delete()  {
		dumpAProxy();
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		String oldName = (String) e.getOldValue();
		String newN = (String) e.getNewValue();
		if (capsule.isMe(oldName) || capsule.isMe(newN))
			findAProxy();
	}
}
