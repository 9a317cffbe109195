/*
 * Contract for objects that bind to and unbind from an NSConsole and expose a result.
 */
package nova.visual.doc.util;

import nova.script.NSConsole;

public interface ConsoleTarget {

	void bindConsole(NSConsole console);

	void unbindConsole();
	
	Object getResult();
}
