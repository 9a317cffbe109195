package nova.script.host;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interfaces through which displays query the simulators that host them.
 */
public class SimManagers {

	/**
	 * Grid size and agent population of a host, for displays (Display.init).
	 */
	public interface DisplayManager {
		public int getRows();
		public int getCols();
		public Vector getAgentList();
		public Hashtable getAgentTable();
		public Vector getBirths();
		public Vector getDeaths();
	}
}
