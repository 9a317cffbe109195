/*
 * Turns a model schema into simulators. A script-function scenario is kept and called on each
 * sub-instance request, and the maker built from what it returns is cached per returned object.
 * Any other scenario is resolved to a spec map at once and given a maker chosen by its "specifies"
 * value, which does the kind-specific parsing and building. The makers call back into helpers here
 * that parse equations into EqnStruct, build displays and controls, and wrap method source with
 * static variables. Three three-key registries hold code or values per property, component and
 * command.
 */
package nova.script;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import nova.script.host.Control;
import nova.script.host.Display;
import nova.script.host.Project;
import nova.script.host.Simulator;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;

/**
 * SimGen parses model schemas and generates {@link Simulator} instances
 * from them.
 */
public class SimGen extends Generator {

	/**
	 * Names that may end an equation path: parseEqn adds the default property only when the path
	 * does not already end in one, and EqnStruct uses them to tell whether a value follows.
	 */
	private static final HashSet reservedNames = new HashSet();
	static {
		reservedNames.add("exp"); //$NON-NLS-1$
		reservedNames.add("prime"); //$NON-NLS-1$
		reservedNames.add("deriv"); //$NON-NLS-1$
		reservedNames.add("next"); //$NON-NLS-1$
		reservedNames.add("initial"); //$NON-NLS-1$
		reservedNames.add("input"); //$NON-NLS-1$
		reservedNames.add("history"); //$NON-NLS-1$
		reservedNames.add("output"); //$NON-NLS-1$
		reservedNames.add("verbose"); //$NON-NLS-1$
	}

	/**
	 * Created only for function scenarios; keys are the objects the script function returns, and
	 * values are the makers built for them.
	 */
	private HashMap cache;

	public SimGen.Map3 compToCode = new SimGen.Map3();

	public SimGen.Map3 compToInitial = new SimGen.Map3();

	public SimGen.Map3 propToCode = new SimGen.Map3();

	public SimGen.Map2 propMap = new SimGen.Map2();

	public Simulator.SimType simType;

	public Boolean enabled = true;

	public Project project = null;

	public String rawName;

	public String scenarioName;

	private Generator maker = null;

	private NativeFunction scriptFunction = null;

	/* Templates for building Strings for sim code */

	static final String wrapperPrefix = "(function(%s) {var $doinit$ = true;";

	/**
	 * staticify joins wrapperPrefix, initializeTemplate, initializerTemplate and returnTemplate in
	 * that order. The result is a function called at once over the static variables, with a
	 * $doinit$ flag that lets initialize or initializer set the statics only once, until the
	 * returned method's init sets the flag again.
	 */
	static final String initializeTemplate = "var initialize = function(%s) {if ($doinit$) {$doinit$ = false; %s}};";

	static final String returnTemplate = "var $ans$ = %s; $ans$.init = function(){$doinit$ = true;}; return $ans$})()";

	static final String initializerTemplate = "var initializer = function($$obj$$) {if ($doinit$) {$doinit$ = false; %s}};";

	public SimGen() {
	}

	public SimGen(Object scenario, Project project) {
		this(scenario, scenario, project);
	}

	public SimGen(Object scenario, Object rawScenario, Project project) {
		// The undefined value leaves every field at its default, so each newInstance variant
		// returns null for lack of a maker.
		if (scenario == Context.getUndefinedValue())
			return;
		this.project = project;
		// rawName is set only when the raw scenario is a string.
		if (rawScenario instanceof String)
			this.rawName = (String) rawScenario;
		if (scenario instanceof NativeFunction) {
			scriptFunction = (NativeFunction) scenario;
			cache = new HashMap();
		} else {
			Object spec = NSUtil.toScenario(scenario, project);
			buildSimulator((Map) spec, rawScenario);
		}
	}

	private void buildSimulator(Map spec, Object rawScenario) {
		if (spec == null)
			return;
		// A null or unmatched "specifies" makes toUpperCase or valueOf throw, and the catch then
		// picks CAPSULE; "cellmatrix" becomes CELLMATRIX.
		String specifies = (String) spec.get("specifies");
		scenarioName = (String) spec.get("__name__"); 
		try {
			simType = Enum.valueOf(Simulator.SimType.class, specifies.toUpperCase());
		} catch (Exception e) {
			simType = Simulator.SimType.CAPSULE;
		}
		switch (simType) {
		case CAPSULE:
			maker = new SimGen$CapsuleMaker(this, spec, rawScenario);
			break;
		case CELLMATRIX:
			maker = new SimGen$CellMatrixMaker(this, spec);
			break;
		case NODENETWORK:
			maker = new SimGen$NodeNetworkMaker(this, spec);
			break;
		case AGENTVECTOR:
			maker = new SimGen$AgentVectorMaker(this, spec);
			break;
		case SIMWORLD:
			maker = new SimGen$SimWorldMaker(this, spec);
			break;
		case NETWORLD:
			maker = new SimGen$NetWorldMaker(this, spec);
			break;
		}
	}

	public Object toSource() {
		return this;
	}

	public String getClassName() {
		return "SimGen"; //$NON-NLS-1$
	}

	public Simulator newInstance(String name) {
		// Without a maker there is nothing to build, and null is returned.
		if (maker == null)
			return null;
		return (Simulator) maker.newInstance(name);
	}

	public Simulator newInstance(String name, int sub, int subs) {
		if (scriptFunction == null)
			return newInstance(name);
		// The object the script function returns for (sub, subs) is the cache key. A function that
		// returns the same object each time reuses one maker, and a new object each call builds a
		// new maker. The maker field is overwritten, so a later newInstance(name) uses the last
		// maker.
		Object so = scriptFunction.call(Context.getCurrentContext(), Engine.globalScope,
				Engine.globalScope, new Object[] { sub, subs });
		Object spec = NSUtil.toScenario(so, project);
		maker = (Generator) cache.get(so);
		if (maker == null) {
			buildSimulator((Map) spec, so);
			cache.put(so, maker);
		}
		return (Simulator) maker.newInstance(name);
	}

	public Simulator newInstance(String name, int sub) {
		if (scriptFunction == null)
			return newInstance(name);
		// Same as the two-argument form, with only sub passed to the script function; toScenario
		// runs even when the cache already holds a maker.
		Object so = scriptFunction.call(Context.getCurrentContext(), Engine.globalScope,
				Engine.globalScope, new Object[] { sub });
		Object spec = NSUtil.toScenario(so, project);
		maker = (Generator) cache.get(so);
		if (maker == null) {
			buildSimulator((Map) spec, so);
			cache.put(so, maker);
		}
		return (Simulator) maker.newInstance(name);
	}

	public static String[] splitOn(String src, String regex) {
		// The limit of 2 splits at the first match only, and both parts are trimmed: "a.b = c ==
		// d" on "=" gives ["a.b", "c == d"], and with no match the one trimmed string is returned.
		String[] splits = src.split(regex, 2);
		int i = 0;
		for (String s : splits) {
			splits[i++] = s.trim();
		}
		return splits;
	}

	final SimGen.EqnStruct parseEqn(String str, String lazy) {
		Vector v = new Vector();
		String[] sides = splitOn(str, "="); //$NON-NLS-1$
		if (sides.length > 0) {
			// "sub.x" with lazy "exp" gives [sub, x, exp], while "x.prime = 2" keeps prime,
			// because it is reserved, and gives [x, prime, 2].
			String[] vars = splitOn(sides[0], "\\Q.\\E"); //$NON-NLS-1$
			for (String var : vars)
				v.add(var);
			if (!reservedNames.contains(v.lastElement())) {
				v.add(lazy);
			}
			if (sides.length > 1) {
				// the right-hand side is the value
				v.add(sides[1]);
			}
			return new SimGen.EqnStruct(v);
		}
		return null;
	}

	/**
	 * Each display or plugin entry adds only the first display it produces, under the entry's key;
	 * a plugin with a display's key replaces that display.
	 */
	final Map doAllDisplays(Map disps, Map plugs) {
		Map map = new HashMap();
		if (disps != null) {
			for (Object key : disps.keySet()) {
				Display[] t = doDisplays(disps.get(key));
				if (t != null && t.length > 0) {
					map.put(key, t[0]);
				}
			}
		}
		if (plugs != null) {
			for (Object key : plugs.keySet()) {
				Display[] t = doDisplays(plugs.get(key));
				if (t != null && t.length > 0) {
					map.put(key, t[0]);
				}
			}
		}
		return map;
	}

	private Display[] doDisplays(Object scenario_) {
		Object scenario = NSUtil.toScenario(scenario_, project);
		Vector v = null;
		// A map, or an array whose first element is a map, is built with DisplayGen: one map is
		// named by its "className", and array elements get className_0, className_1 and so on. Any
		// other value is converted by ComponentProxy.ArrayConverter.
		if (scenario instanceof Map
				|| scenario instanceof Object[] && ((Object[]) scenario).length > 0
				&& ((Object[]) scenario)[0] instanceof Map) {
			v = new Vector();
			int i = 0;
			if (scenario instanceof Map) {
				DisplayGen dispgen = new DisplayGen(scenario);
				v.add(dispgen.newInstance((String) ((Map) scenario)
						.get("className")));
			} else {
				Object[] objs = (Object[]) scenario;
				for (Object obj : objs) {
					Map m = (Map) obj;
					DisplayGen dispgen = new DisplayGen(m);
					v.add(dispgen.newInstance(m.get("className")
							+ "_" + Integer.toString(i++)));
				}
			}
		} else {
			ComponentProxy.ArrayConverter proxy = new ComponentProxy.ArrayConverter();
			v = proxy.toJava(scenario, Display.class);
		}
		return (Display[]) v.toArray(new Display[0]);
	}

	final Map doAllControls(Map ctrls) {
		Map map = new HashMap();
		// A null controls map gives an empty map; otherwise each entry adds its first control
		// under its key.
		if (ctrls == null)
			return map;
		for (Object key : ctrls.keySet()) {
			Control[] t = doControls(ctrls.get(key));
			if (t != null && t.length > 0) {
				map.put(key, t[0]);
			}
		}
		return map;
	}

	private Control[] doControls(Object scenario_) {
		Object scenario = NSUtil.toScenario(scenario_, project);
		Vector v = null;
		// Mirrors doDisplays with ControlGen and Control: single maps are named by className,
		// array elements by className and an index, and other values go through the array
		// converter.
		if (scenario instanceof Map
				|| scenario instanceof Object[] && ((Object[]) scenario).length > 0
				&& ((Object[]) scenario)[0] instanceof Map) {
			v = new Vector();
			int i = 0;
			if (scenario instanceof Map) {
				ControlGen ctrlgen = new ControlGen(scenario);
				v.add(ctrlgen.newInstance((String) ((Map) scenario)
						.get("className")));
			} else {
				Object[] objs = (Object[]) scenario;
				for (Object obj : objs) {
					Map m = (Map) obj;
					ControlGen ctrlgen = new ControlGen(m);
					v.add(ctrlgen.newInstance(m.get("className") + "_"
							+ Integer.toString(i++)));
				}
			}
		} else {
			ComponentProxy.ArrayConverter proxy = new ComponentProxy.ArrayConverter();
			v = proxy.toJava(scenario, Control.class);
		}
		return (Control[]) v.toArray(new Control[0]);
	}

	public void clearCodeRegs() {
		compToCode.clear();
		compToInitial.clear();
		propToCode.clear();
	}

	public void putCompToCode(String chip, String prop, String val, Script s) {
		// Keys go in as (prop, chip, command), and the getters use the same order, so a lookup
		// finds a value only with the same three values used in the put.
		compToCode.put(prop, chip, val, s);
	}

	public void putCompToInitial(String chip, String prop, String val, Script s) {
		compToInitial.put(prop, chip, val, s);
	}

	public void putPropToCode(String chip, String prop, String val, Object o) {
		propToCode.put(prop, chip, val, o);
	}

	public Script getCompToCode(String chip, String prop, String cmd) {
		return (Script) compToCode.get(prop, chip, cmd);
	}

	public Script getCompToInitial(String chip, String prop, String cmd) {
		return (Script) compToInitial.get(prop, chip, cmd);
	}

	public Object getPropToCode(String chip, String prop, String cmd) {
		return (Object) propToCode.get(prop, chip, cmd);
	}

	final String staticify(String src, Collection staticVars) {
		StringBuffer bf = new StringBuffer();
		// With staticVars [a], the result is (function(a) {...; var initialize = function($$a$$)
		// {...}; var initializer = function($$obj$$) {...}; var $ans$ = SRC; ... return $ans$})().
		// For each static, a string value is passed to eval, a function value is called, and any
		// other value is used as is; initializer reads each static from the matching field of the
		// object it is given.
		bf.append(String.format(wrapperPrefix, NSUtil
				.argsToList(staticVars)));
		Vector v = new Vector();
		StringBuffer initializeSb = new StringBuffer();
		for (Object var : staticVars) {
			v.add(String.format("$$%s$$", var));
			initializeSb
					.append(String
							.format(
									"%s = (_.isString($$%s$$)) ? eval($$%s$$) : (_.isFunction($$%s$$)) ? ($$%s$$)() : $$%s$$;",
									var, var, var, var, var, var));
		}
		StringBuffer initializerSb = new StringBuffer();
		for (Object var : staticVars) {
			initializerSb
					.append(String
							.format(
									"$$bd$$ = $$obj$$.%s; %s = (_.isString($$bd$$)) ? eval($$bd$$) : (_.isFunction($$bd$$)) ? ($$bd$$)() : $$bd$$;",
									var, var));
		}
		bf.append(String.format(initializeTemplate, NSUtil
				.argsToList(v), initializeSb.toString()));
		bf.append(String.format(initializerTemplate, initializerSb.toString()));
		bf.append(String.format(returnTemplate, src));
		return bf.toString();
	}

	/**
	 * An equation split by parseEqn: the component path, the property the equation sets and its
	 * value. For example [x, prime, 2] gives path [x], property "prime" and expression "2";
	 * [sub, x, exp] (no "=") gives path [sub, x], property "exp" and no expression.
	 */
	public static class EqnStruct {
		public Vector path;
		public String property;
		public String expression;

		public EqnStruct(Vector v) {
			// The copy keeps the caller's vector intact while elements are removed below.
			path = new Vector(v);
			// A value follows the suffix, which is always a reserved name.
			if (path.size() > 2 && reservedNames.contains(path.elementAt(path.size() - 2)))
				expression = (String) path.remove(path.size() - 1);
			// The property is the last element left, so [x, exp] leaves path [x] with property
			// "exp".
			property = (String) path.remove(path.size() - 1);
		}

		/**
		 * The last name of the path, e.g. "nonnegative" in [x, nonnegative], or a code chip's
		 * input or a display's field.
		 */
		public String propCandidate() {
			return (String) path.lastElement();
		}

		/**
		 * Moves the last name of the path into property: [x, nonnegative] with property "exp"
		 * becomes [x] with property "nonnegative".
		 */
		public void transform() {
			// The earlier property is discarded, and the path must not be empty.
			property = (String) path.remove(path.size() - 1);
		}
	}

	/**
	 * A map with three keys.
	 */
	public static class Map3 {
		private HashMap map = new HashMap();

		public void put(Object key1, Object key2, Object key3, Object value) {
			// Arrays.asList gives a list whose equals and hashCode depend on its elements, so
			// three equal keys, nulls included, find the same entry.
			map.put(Arrays.asList(key1, key2, key3), value);
		}

		public Object get(Object key1, Object key2, Object key3) {
			return map.get(Arrays.asList(key1, key2, key3));
		}

		public void clear() {
			map.clear();
		}
	}

	/**
	 * A map with two keys; nothing reads propMap, so it has no members.
	 */
	public static class Map2 {
	}

}
