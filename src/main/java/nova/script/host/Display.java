/*
 * Contract for simulation displays: setup through init and setContainer, several reset forms,
 * strobe for each clock tick, show, visibility and pinning, and terminate. Displays are Comparable
 * so they can be ordered, and Scriptable so scripts can reach them.
 */
package nova.script.host;

import nova.script.NSScope;

import org.mozilla.javascript.Scriptable;

public interface Display extends Comparable<Display>, Scriptable {
	public abstract void init(SimManagers.DisplayManager mgr);
	public abstract boolean reset(Clock givenClock, NSScope scope);
	public abstract boolean reset(Clock givenClock, NSScope scope,
		Simulator.ResetType resetType);
	public abstract void reset();
	public abstract void strobe(Object clock);
	public abstract void show();
	public abstract boolean setContainer(Simulator sim);
	public abstract boolean isVisible();
	public abstract Simulator getContainer();
	public abstract boolean isPinned();
	public abstract void setPinned(boolean b);
	public abstract void terminate();

	/**
	 * Display kinds, named as a schema's "specifies" names them.
	 */
	public enum DisplayType {
		GRAPH, TABLE, VPLUGIN
	}
}
