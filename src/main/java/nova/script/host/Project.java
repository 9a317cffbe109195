/*
 * Holds the script-side project: named schemas, the master capsule and an index of capsules by
 * visual model. setMaster records the master's simulation type, then bind walks the master's
 * simulator tree through capsules and their sub-simulators, cell matrices, agent vectors, node
 * networks and the two-part worlds, recording every capsule, indexing it under its model and
 * counting instances per scenario type. recordNonUnique then marks capsules whose type occurs more
 * than once and empties the counts. Building a project with a name makes it the static current
 * project.
 */
package nova.script.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.util.AgentWrapper;
import nova.visual.Model;

import org.mozilla.javascript.ScriptableObject;

public class Project extends NSComponent {

	public Simulator master;
	public Simulator defaultSimulator = null;
	public Simulator.SimType simType = Simulator.SimType.CAPSULE;
	private NSConsole console;
	public static Project current;
	public Map schemas = new HashMap();
	public Map capsulesByModel = new HashMap();
	public Map instanceCounts = new HashMap();
	public Vector instances = new Vector();

	public Project() {
	}

	public Project(String name) {
		super(name);
		current = this;
	}

	public String getClassName() {
		return "Project";
	}

	/**
	 * Scriptable schemas get __name__ set to the moniker; only schemas that are Maps are stored.
	 */
	public void defineSchema(String moniker, Object schema) {
		Object s = schema;
		if (s instanceof ScriptableObject) {
			(((ScriptableObject) s)).put("__name__", (ScriptableObject) s,
					moniker);
		}
		if (s instanceof Map)
			schemas.put(moniker, (Map) s);
	}

	/**
	 * The console must be set before this call, since bind reads the project from it.
	 */
	public void setMaster(Capsule master) {
		this.master = master;
		simType = master.getSimType();
		bind(master, console.getProject());
		recordNonUnique();
	}

	/**
	 * The "main" model is the project's selected one, and others are found by chip name. A capsule
	 * without a model name or with an unresolved model is still counted, but it is not indexed and
	 * its sub-simulators are not walked.
	 */
	public void bind(Simulator simulator, nova.visual.Project2 prj) {
		if (simulator instanceof Capsule) {
			Capsule capsule = (Capsule) simulator;
			addInstance(capsule);
			String modelName = capsule.getModelName();
			if (modelName == null)
				return;
			Model model = modelName.equals("main") ? prj.getSelected() : prj
					.findChip(modelName);
			if (model == null)
				return;
			Map capsules = (Map) capsulesByModel.get(model);
			if (capsules == null) {
				capsules = new HashMap();
				capsulesByModel.put(model, capsules);
			}
			capsules.put(capsule.getMoniker(), capsule);
			HashMap bindings = capsule.simulators;
			for (String key : (Set<String>) bindings.keySet()) {
				bind((Simulator) bindings.get(key), prj);
			}
		} else if (simulator instanceof CellMatrix) {
			Simulator[][] c = ((CellMatrix) simulator).cells;
			for (int i = 0; i < c.length; i++)
				for (int j = 0; j < c[i].length; j++)
					bind((Capsule) c[i][j], prj);
		} else if (simulator instanceof AgentVector) {
			for (AgentWrapper c : (Vector<AgentWrapper>) ((AgentVector) simulator).agents) {
				bind((Capsule) c.core, prj);
			}
		} else if (simulator instanceof NodeNetwork) {
			for (Node c : (Vector<Node>) ((NodeNetwork) simulator).nodes) {
				bind((Capsule) c.simulator, prj);
			}
		} else if (simulator instanceof SimWorld) {
			bind(((SimWorld) simulator).cell, prj);
			bind(((SimWorld) simulator).agent, prj);
		} else if (simulator instanceof NetWorld) {
			bind(((NetWorld) simulator).nodeNetwork, prj);
			bind(((NetWorld) simulator).agentVector, prj);
		}
	}

	/**
	 * Example: binding two capsules of scenario type X leaves a count of 2 for X.
	 */
	public void addInstance(Capsule capsule) {
		instances.add(capsule);
		String moniker = capsule.scenarioType;
		Integer x = (Integer) instanceCounts.get(moniker);
		x = (x == null ? 1 : x + 1);
		instanceCounts.put(moniker, x);
	}

	/**
	 * Capsules of any type counted more than once become non-unique; clearing afterwards makes the
	 * next setMaster count from zero.
	 */
	public void recordNonUnique() {
		for (Capsule c : (Vector<Capsule>) instances) {
			Integer x = (Integer) instanceCounts.get(c.scenarioType);
			if (x > 1)
				c.setUnique(false);
		}
		instances.clear();
		instanceCounts.clear();
	}
	
	public Map modelToCapsulesGet(Model m) {
		return (Map)capsulesByModel.get(m);
	}

	public boolean reset(Clock clock, NSScope container) {
		super.reset(clock);
		return true;
	}

	public Object getSchema(String moniker) {
		return schemas.get(moniker);
	}

	/**
	 * Builds the object from the schema stored under "main".
	 */
	public Object newInstance() {
		return SimGen.newObjectInstance("main", schemas.get("main"), this);
	}

	public void jsFunction_setMaster(Object m) {
		setMaster((Capsule) m);
	}

	/**
	 * An error stops the script that asks for the instance.
	 */
	public Object jsFunction_newInstance() {
		return newInstance();
	}

	public void jsSet_console(Object c) {
		console = (NSConsole) c;
	}

	public Object jsGet_console() {
		return console;
	}

	public void jsFunction_defineSchema(String moniker, Object schema) {
		defineSchema(moniker, schema);
	}

	public Object jsFunction_getSchema(String moniker) {
		return getSchema(moniker);
	}

	public void jsFunction_defineAux(String moniker, Object aux) {
	};

	public Double currentValue() {
		return 0.0;
	}

	public NSConsole getConsole() {
		return console;
	}
}
