/*
 * Parses a cell-matrix spec once, at construction, into the grid rows and cols, a hexagonal flag
 * and a cell generator, and passes them to the script CellMatrix constructor on each newInstance
 * call.
 */
package nova.script;

import java.util.Map;

import nova.script.host.CellMatrix;
import nova.script.host.Simulator;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

/**
 * A {@link SimGen} helper which parses cell array schemas
 */
class SimGen$CellMatrixMaker extends Generator {

	private Map spec;

	private Integer rows;

	private Integer cols;

	private boolean hexagonal;

	private SimGen cell;

	final SimGen owner;

	public SimGen$CellMatrixMaker(SimGen owner, Map spec) {
		this.owner = owner;
		this.spec = spec;
		cellMatrixParse();
	}

	public String getClassName() {
		return "CellMatrixMaker"; //$NON-NLS-1$
	}

	public void cellMatrixParse() {
		Object temp = spec.get("dimension"); //$NON-NLS-1$
		// rows and cols stay null when "dimension" is missing or is not a map.
		if (temp instanceof Map) {
			rows = (Integer) Context.jsToJava(((Map) temp).get("rows"), //$NON-NLS-1$
					Integer.class);
			cols = (Integer) Context.jsToJava(((Map) temp).get("cols"), //$NON-NLS-1$
					Integer.class);
		}
		temp = spec.get("layout"); //$NON-NLS-1$
		// The flag is true only when "layout" is a String equal to "hexagonal", ignoring case; any
		// other value, including a non-string, gives false.
		hexagonal = (temp == null ? false
				: (temp instanceof String && ((String) temp)
						.equalsIgnoreCase("hexagonal"))); //$NON-NLS-1$
		temp = spec.get("topology"); //$NON-NLS-1$
		temp = spec.get("cell"); //$NON-NLS-1$
		Object rawCell = temp;
		// A script function is kept as is inside a new SimGen so cells can be generated from it
		// per instance; other values are resolved to a scenario, and one that is already a SimGen
		// is reused.
		if (!(temp instanceof NativeFunction))
			temp = NSUtil.toScenario(temp, owner.project);
		cell = (temp instanceof SimGen ? (SimGen) temp : new SimGen(temp,
				rawCell, owner.project));
	}

	/**
	 * The console comes from owner.project, or is the current console when there is no project.
	 */
	public Simulator newInstance(String name) {
		return (Simulator) CellMatrix.newCellMatrixFn.call(Context
				.getCurrentContext(), Engine.globalScope, this, new Object[] { name, cell,
				rows, cols, hexagonal,
				owner, (owner.project == null ? NSConsole.current : owner.project.getConsole()) });
	}

}
