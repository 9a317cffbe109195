/*
 * Single-method contract for pushing a view update with any number of untyped arguments.
 */
package nova.script.util;

public interface ViewUpdater {

	public void updateView(Object... args);
	
}
