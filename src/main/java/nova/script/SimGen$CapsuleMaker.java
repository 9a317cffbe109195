/*
 * Turns a capsule spec map into Capsule simulators in two stages. The constructor runs
 * capsuleParse once. It reads the component name lists and merges properties over constants. It
 * parses equations from dynamics, settings and inits, and compiles each method template into a
 * wrapper function, moving those that back code chips into sideCars. Each newInstance call runs
 * capsuleBuild, which creates fresh components, displays, controls and nested chips, numbers them
 * from the "aux" entries and resolves the pins by name; it then calls the script Capsule
 * constructor and applies the parsed equations. v, hs, inPins and outPins are overwritten on each
 * call, so they describe only the latest build.
 */
package nova.script;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.script.host.Capsule;
import nova.script.host.CodeChip;
import nova.script.host.Command;
import nova.script.host.Flow;
import nova.script.host.NSComponent;
import nova.script.host.Sequence;
import nova.script.host.Simulator;
import nova.script.host.Stock;
import nova.script.host.Term;
import nova.script.host.Variable;
import nova.script.util.NSUtil;
import nova.util.NameFormatter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

public class SimGen$CapsuleMaker extends Generator {

	private Map spec;

	private Map attr;

	private String[] stocks;

	private String[] variables;

	private String[] sequences;

	private String[] precommands;

	private String[] postcommands;

	private String[] flows;

	private String[] terms;

	private String[] codeChipNames;

	private String[] dyns;

	private String[] insts;

	private String[] inPinNames;

	private String[] outPinNames;

	private Map chips;

	private Map displays;

	private Map plugins;

	private Map controls;

	private Map templs;

	/**
	 * idsByName and pinNosByName are filled from "aux" while parsing and read by capsuleBuild to
	 * number components by name.
	 */
	private HashMap idsByName = new HashMap();

	private HashMap pinNosByName = new HashMap();

	/**
	 * Maps a method name to the Object[] content shared by every code chip of that name;
	 * capsuleParse fixes the slot order.
	 */
	private HashMap sideCars = new HashMap();

	private Map controlMap = new HashMap();

	public Map displayMap = new HashMap();

	/**
	 * Holds the parsed dynamics equations, then the inits, in spec order; the same vector is
	 * applied to every capsule built.
	 */
	private Vector eqs = new Vector();

	final SimGen owner;

	/*
	 * Temporary data set during newInstance processing.
	 */
	private HashMap hs;

	public Vector v;

	public Term[] inPins;

	public Term[] outPins;

	public Object source;

	public SimGen$CapsuleMaker(SimGen owner, Map spec,
			Object source) {
		this.owner = owner;
		this.spec = spec; // toScenario is now called in SimGen ctor
		this.source = source;
		capsuleParse();
	}

	@SuppressWarnings("unchecked")
	private void capsuleParse() {
		// parses spec (see descs in capsule schema)
		Context ctx = Context.enter();
		try {
		attr = (Map) new NSUtil().toMap(spec.get("properties")); //$NON-NLS-1$
		templs = new NSUtil().toMap(spec.get("methods")); //$NON-NLS-1$
		stocks = NSUtil.listify(spec.get("stocks")); //$NON-NLS-1$
		variables = NSUtil.listify(spec.get("variables")); //$NON-NLS-1$
		sequences = NSUtil.listify(spec.get("sequences")); //$NON-NLS-1$
		precommands = NSUtil.listify(spec.get("precommands")); //$NON-NLS-1$
		postcommands = NSUtil.listify(spec.get("postcommands")); //$NON-NLS-1$
		flows = NSUtil.listify(spec.get("flows")); //$NON-NLS-1$
		terms = NSUtil.listify(spec.get("terms")); //$NON-NLS-1$
		codeChipNames = NSUtil.listify(spec.get("codechips")); //$NON-NLS-1$
		inPinNames = NSUtil.listify(spec.get("inpins")); //$NON-NLS-1$
		outPinNames = NSUtil.listify(spec.get("outpins")); //$NON-NLS-1$
		chips = (Map) spec.get("chips"); //$NON-NLS-1$
		dyns = NSUtil.listify(spec.get("dynamics"), NSUtil //$NON-NLS-1$
				.listify(NSUtil.objToEqns((Map) spec.get("settings")))); //$NON-NLS-1$
		insts = NSUtil.listify(spec.get("inits")); //$NON-NLS-1$
		controls = (Map) spec.get("controls"); //$NON-NLS-1$
		displays = (Map) spec.get("displays"); //$NON-NLS-1$
		plugins = (Map) spec.get("plugins"); //$NON-NLS-1$
		// tempa is the map stored in the spec itself, so the putAll below changes that map; a
		// property a=2 over a constant a=1 leaves a=2.
		Map tempa = (Map) spec.get("constants"); //$NON-NLS-1$
		// properties override constants of the same name
		if (tempa != null) {
			if (attr != null)
				tempa.putAll(attr);
			attr = tempa;
		}
		// Each equation gets "exp" as its default property: "x = 2" becomes [x, exp, 2], that is
		// path [x], property exp, expression "2".
		for (String str : dyns) {
			SimGen.EqnStruct q = owner.parseEqn(str, "exp");
			eqs.add(q);
		}
		for (String str : insts) {
			SimGen.EqnStruct q = owner.parseEqn(str, "exp");
			eqs.add(q);
		}
		if (templs != null) {
			// An explicit Iterator lets code-chip templates be dropped with j.remove; the else
			// branch only replaces the current key's value.
			for (Iterator j = templs.keySet().iterator(); j.hasNext();) {
				String templName = (String) j.next();
				NativeFunction func = (NativeFunction) templs.get(templName);
				NativeArray staticVars = (NativeArray) func.get("staticVars");
				NativeArray njsResults = (NativeArray) func.get("results");
				Object cacheable = func.get("cacheable");
				Object postProc = func.get("postProc");
				// A missing "cacheable" defaults to true and a missing "postProc" to false; a
				// missing "results" becomes an empty vector.
				Boolean isCacheable = (NSUtil.nullValue(cacheable)) ? true
						: (Boolean) Context.jsToJava(cacheable, Boolean.class);
				Boolean isPostProc = (NSUtil.nullValue(postProc)) ? false
						: (Boolean) Context.jsToJava(postProc, Boolean.class);
				Vector staticVarsV = (NSUtil.nullValue(staticVars)) ? null
						: new NSUtil().toVector(staticVars);
				Vector resultsV = (NSUtil.nullValue(njsResults)) ? new Vector()
						: new NSUtil().toVector(njsResults);
				// The function source is turned into one line, and the text between its first "("
				// and first ")" becomes the parameter list; function f(a, b) {...} gives "a, b",
				// split into [a, b].
				String src = ctx.decompileFunction(func, 5).trim().replace(
						'\n', ' ');
				String args = src.substring(src.indexOf("(") + 1, src //$NON-NLS-1$
						.indexOf(")")); //$NON-NLS-1$
				Vector argsV = new Vector();
				StringTokenizer toker = new StringTokenizer(args, "() \n\t,"); //$NON-NLS-1$
				while (toker.hasMoreElements())
					argsV.add(toker.nextToken());
				String[] argsA = (String[]) argsV.toArray(new String[0]);
				// savedSrc keeps the unwrapped source for the code-chip content, while src is
				// rewritten by staticify when static variables are declared.
				String savedSrc = src;
				if (staticVarsV != null)
					src = owner.staticify(src, staticVarsV);
				// argsV is reused to collect each code-chip name whose method form equals this
				// template's name; the parameter names are already held in argsA.
				argsV.clear();
				for (String chipName : codeChipNames) {
					if (templName.equals(NameFormatter.toMethodName(chipName))) {
						argsV.add(chipName);
					}
				}
				String[] chipNamesA = (String[]) argsV.toArray(new String[0]);
				// The wrapper takes (x, y, z), binds them to Self, Super and self, and returns the
				// possibly staticified function source as an expression.
				String raw = String.format(
						"function %s(x, y, z){var Self = x, Super = y, self = z; return %s}", //$NON-NLS-1$
						templName, src);
				NativeFunction tfunc = (NativeFunction) ctx.compileFunction(
						Engine.globalScope, raw, "<" + templName + ">", //$NON-NLS-1$ //$NON-NLS-2$
						1, null);
				// When some code chip uses this method, sideCars gets, in order, the wrapper, the
				// parameter names, the chip names, the static variables, the results vector, the
				// results as a script array, the original source, cacheable and postProc. The
				// template is then removed from templs; otherwise templs keeps only the wrapper.
				if (chipNamesA.length > 0) {
					sideCars.put(templName, new Object[] { tfunc, argsA,
							chipNamesA, staticVarsV, resultsV,
							ctx.newArray(Engine.globalScope, resultsV.toArray()),
							savedSrc, isCacheable, isPostProc });
					j.remove();
				} else
					templs.put(templName, new Object[] { tfunc });
			}
		}
		Map auxes = (Map) spec.get("aux"); //$NON-NLS-1$
		if (auxes != null) {
			for (Iterator j = auxes.keySet().iterator(); j.hasNext();) {
				String auxName = (String) j.next();
				Object aux = auxes.get(auxName);
				// Only object entries count; an id is recorded when present, and an entry without
				// "pinNo" then moves on to the next name.
				if (aux instanceof NativeObject) {
					Object temp = ((NativeObject) aux).get("id"); //$NON-NLS-1$
					if (temp != null) {
						Integer id = (Integer) Context.jsToJava(temp,
								Integer.class);
						idsByName.put(auxName, id);
					}
					temp = ((NativeObject) aux).get("pinNo"); //$NON-NLS-1$
					if (temp == null)
						continue;
					Integer pinNo = (Integer) Context.jsToJava(temp,
							Integer.class);
					pinNosByName.put(auxName, pinNo);
				}
			}
		}
		} finally {
			Context.exit();
		}
	}

	/**
	 * Each chip name listed under a method gets its own CodeChip, but all of them share that
	 * method's single content array.
	 */
	private Vector createCodeChips(Map sideCars) {
		Vector v = new Vector();
		for (Iterator j = sideCars.keySet().iterator(); j.hasNext();) {
			Object[] content = (Object[]) sideCars.get(j.next());
			String[] chipNames = (String[]) content[2];
			for (String name : chipNames) {
				CodeChip chip = CodeChip.newCodeChip(name);
				chip.setContent(content);
				v.add(chip);
			}
		}
		return v;
	}

	public Simulator newInstance(String name) {
		/* v is a temp data structure */
		v = new Vector();
		/* hs maps component names to components */
		hs = new HashMap();
		// capsuleBuild must run first, because it fills v, inPins and outPins, which are passed
		// below.
		capsuleBuild();
		NativeFunction func = Capsule.newCapsuleFn;
		Context ctx = Context.getCurrentContext();
		Capsule capsule = (Capsule) func.call(ctx, Engine.globalScope, this, new Object[] {
				name, v, attr, templs, displayMap, controlMap, inPins,
				outPins, (source == null ? null : source.toString()),
				owner, (owner.project == null ? NSConsole.current : owner.project
						.getConsole()) });
		// The equations are parsed once and applied to each new capsule after it is constructed.
		capsule.doDynamics(eqs);
		return capsule;
	}

	private void capsuleBuild() {
		Context ctx = Context.enter();
		try {
		for (String name : stocks)
			v.add(Stock.newStock(name));
		for (String name : variables)
			v.add(Variable.newVariable(name));
		for (String name : sequences)
			v.add(Sequence.newSequence(name));
		for (String name : precommands)
			v.add(Command.newCommand(name, false));
		for (String name : postcommands)
			v.add(Command.newCommand(name, true));
		for (String name : flows)
			v.add(Flow.newFlow(name));
		for (String name : terms)
			v.add(Term.newTerm(name));
		Vector cc = createCodeChips(sideCars);
		v.addAll(cc);
		// displayMap and controlMap are replaced on each build, and their components join v.
		displayMap = owner.doAllDisplays(displays, plugins);
		for (Object o : displayMap.values())
			v.add((NSComponent) o);
		controlMap = owner.doAllControls(controls);
		for (Object o : controlMap.values())
			v.add((NSComponent) o);
		// for each of chip specs
		if (chips != null) {
			for (Iterator j = chips.keySet().iterator(); j.hasNext();) {
				String chipName = (String) j.next();
				Object o = chips.get(chipName);
				// A string spec names another scenario of any simulator kind. A map spec builds a
				// Capsule from its "schema" string when present, and otherwise from the map
				// itself. Exceptions are passed to Context.reportError.
				if (o instanceof String) {
					// json spec is string ref to another sim
					try {
						Simulator sim = (Simulator) Generator.newObjectInstance(
								chipName, o, owner.project);
						v.add(sim);
					} catch (Exception e) {
						Context.reportError(e.getMessage());
					}
				} else if (o instanceof Map) {
					// json spec is map builder from obj
					Map chipSpec = (Map) o;
					String schema = (String) Context.jsToJava(
							chipSpec.get("schema"), String.class); //$NON-NLS-1$
					try {
						Capsule cap = (Capsule) Generator
								.newObjectInstance(chipName,
										(schema == null ? o : schema),
										owner.project);
						v.add(cap);
						Boolean clocked = (Boolean) Context.jsToJava(
								chipSpec.get("clocked"), Boolean.class);
						if (clocked == null)
							clocked = false;
						// Only a chip whose "clocked" is true gets setClocked; "soft" defaults to
						// false, while bot, top, delta and method are passed as converted,
						// possibly null.
						if (clocked) {
							Boolean soft = (Boolean) Context.jsToJava(
									chipSpec.get("soft"), Boolean.class);
							if (soft == null)
								soft = false;
							Double bot = (Double) Context
									.jsToJava(
											chipSpec.get("bot"),
											Double.class);
							Double top = (Double) Context
									.jsToJava(
											chipSpec.get("top"),
											Double.class);
							Double delta = (Double) Context
									.jsToJava(
											chipSpec.get("delta"),
											Double.class);
							String method = (String) Context
									.jsToJava(
											chipSpec.get("method"),
											String.class);
							cap.setClocked(bot, top, delta, method, soft);
						}
					} catch (Exception e) {
						Context.reportError(e.getMessage());
					}
				}
			}
		}
		// Each component is indexed by name in hs, where a later duplicate name replaces the
		// earlier one; setId gets null when "aux" holds no id for the name.
		for (Iterator j = v.iterator(); j.hasNext();) {
			NSComponent pcomp = (NSComponent) j.next();
			hs.put(pcomp.name, pcomp);
			pcomp.setId((Integer) idsByName.get(pcomp.name));
			Integer pinNo = (Integer) pinNosByName.get(pcomp.name);
			if (pinNo != null)
				pcomp.setPinNo(pinNo);
		}
		// Pins are looked up by name in the listed order; an unknown name gives a null entry, and
		// a component that is not a Term fails the cast.
		Vector u = new Vector();
		for (String name : inPinNames)
			u.add((Term) hs.get(name));
		inPins = (Term[]) u.toArray(new Term[0]);
		u.removeAllElements();
		for (String name : outPinNames)
			u.add((Term) hs.get(name));
		outPins = (Term[]) u.toArray(new Term[0]);
		} finally {
			Context.exit();
		}
	}
	
	public String getClassName() {
		return "CapsuleMaker"; //$NON-NLS-1$
	}

}
