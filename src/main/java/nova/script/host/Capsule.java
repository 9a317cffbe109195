/*
 * Builds and runs one scripted simulation container whose parts are given to the constructor as
 * components. The constructor sorts them by role: iterables (stocks, variables and sequences),
 * terms, code chips, flows, sub-simulators, commands and displays. It also builds a scope from the
 * terms, flows and controls. A reset runs resetScope, which picks the clock, compiles methods and
 * fexprs once, rebinds primops and evaluates initial properties. It then runs resetContents, which
 * resets components, initializes iterables with retries and classifies the displays. Each step,
 * strobe drives iterate and then postProcess. Dynamics entries are routed by dotted path through
 * getComponent and applyDynamics, and capsules built from the same source share one cached SimGen.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.common.CellCoords;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.rhino.RhinoShell;
import nova.script.util.NSUtil;
import nova.script.util.Proxified;
import nova.visual.doc.ClockChip;
import nova.visual.doc.DisplayMode;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Capsul host object
 *
 */
public class Capsule extends Simulator implements PropertyChangeListener, SimManagers.DisplayManager, Proxified {
    public static FunctionObject initFunction;
    /**
     * shared scope between capsul functions.
     */
    public static Scriptable sharedScope;
    /**
     * Sub-simulators keyed by component name. The constructor fills this map, and it is used for
     * nested path lookup, info reports and publishing each sub-simulator as a global.
     */
    public HashMap simulators = new HashMap();
    /**
     * The components that make up the capsul
     */
    public NSComponent[] components;
    /**
     * map from component name => component
     */
    public HashMap componentsByName = new HashMap();
    public Object tag;
    /**
     * javascript functions associated with the capsul
     */
    public Object methods;
    /**
     * incoming pin terms
     */
    public Term[] inPins;
    /**
     * outgoing pin terms
     */
    public Term[] outPins;
    /**
     * Iterable components
     */
    private Iterable[] iterables;
    /**
     * List of components that need to be sequenced
     */
    private NSComponent[] sequencedComponents;
    /**
     * Terms which need their caches updated in every clock cycle
     */
    private Term[] clockedTerms = new Term[0];
    /**
     * All Flow components in component order. resetContents copies them into rebalanceFlows and
     * keeps only those whose checkForRebalance returns true.
     */
    private Vector flows = new Vector();
    /**
     * Sub capsuls
     */
    private Simulator[] subSimulators;
    /**
     * "init*" Commands
     */
    private Command initCommand = null;
    /**
     * "final*" commands
     */
    private Command finalCommand = null;
    /**
     * Array of regular commands
     */
    private Command[] iterateCommands;
    /**
     * Array of post-proc commands
     */
    private Command[] postCommands;
    /**
     * name-value pairs for top level state variables
     */
    private Map initialValues;
    /**
     * Code chips keyed by getName(). getComponent checks this map before descending into
     * sub-simulators, and doMethods initializes each chip and binds it by name.
     */
    private HashMap chipsByName = new HashMap();
    /**
     * Static chips visited while iterating
     */
    private HashSet staticChips = new HashSet();
    /**
     * Static chips visited during post-processing
     */
    private HashSet postProcChips = new HashSet();
    /**
     * Terms, flows and controls handed to the capsul's scope.
     */
    private Map specials = new HashMap();
    /**
     * true if this capsul still needs its methods and fexprs set up
     */
    private boolean needsInit = true;
    /**
     * Set by setClocked or by a "clocked" dynamics entry. It decides whether strobe goes through
     * the clock's syncExec and whether chooseAClock derives a separate clock.
     */
    private boolean clocked = false;
    /**
     * Together with clocked, this limits okToInit: a soft-clocked capsule only initializes
     * components while Clock.initializing is set.
     */
    private boolean softClocked = false;
    private boolean unique = true;
    /**
     * The three display arrays are rebuilt by parseDisplays at the end of every resetContents.
     * Graph displays are strobed in postProcess, stateful ones on every iterate, and plain ones
     * only when a clock step completes.
     */
    private Display[] graphDisplays;
    private Display[] statefulDisplays;
    private Display[] plainDisplays;
    /**
     * True only while reset is rebuilding scope and contents, and scripts read it through
     * jsGet_resetting. The finally in reset clears it even when initialization throws.
     */
    boolean resetting = false;
    /**
     * run count
     */
    private int runCount = 0;
    /**
     * Set to -1 while resetContents runs and to 0 once it finishes. iterate sets it to 0 at
     * clock.low and adds one on every later step.
     */
    private int stepCount = 0;
    /**
     * Recorded by setClocked and read only by chooseAClock when it derives a clock from the
     * parent.
     */
    private double clockLow, clockHigh, clockDelta;
    private String clockMethod;
    /**
     * user-specified flavor of this capsul
     */
    public String scenarioType = null;
    /**
     * the global newCapsule function
     */
    public static NativeFunction newCapsuleFn;
    /**
     * Compiled once at class load. Called with (obj, prop), it installs a getter on obj so that
     * reading obj[prop] calls obj.__value__(prop), which resolves to jsFunction___value__.
     */
    public static NativeFunction definePropertyFn;
    /**
     * List of flows that need rebalancing.
     */
    private Vector rebalanceFlows;
    /**
     * type of the parent
     */
    public ContainerType containerType = ContainerType.NONE;
    /**
     * the clock chip proxy linked to this capsul
     */
    private ClockChip proxy = null;
    /**
     * Optional initial values for iterables, keyed by moniker and set through setInitComps. The
     * next resetContents passes them to resetIterable and then sets this back to null, so they
     * apply to one reset only.
     */
    private Map initComps = null;
    /**
     * Property expressions that did not evaluate in doProperties, stored as raw strings.
     * redoProperties retries them at clock.low and then empties the map.
     */
    private Map deferredProperties = new HashMap();
    /**
     * Parallel to primopSources by index: entry i of this array names the function built from
     * entry i of primopSources.
     */
    public static final String[] primopNames2 = {"HISTORY", "DELAY", "DERIVN"};
    /**
     * doFexprs wraps each source as "function NAME(){var that = this; return SOURCE}". When
     * doPrimops calls the wrapper with the capsule as this, the returned inner function keeps that
     * capsule as "that".
     */
    public static final String[] primopSources =
            {
                    "function(obj){return that.history(obj);}",
                    "function (obj, delay, pad) {return primops.DELAY_(that[obj], delay, pad);}",
                    "function (obj, n) {return __DERIVN__(that[obj], n);}"
            };

    static {
        // Runs once when the class loads, so the engine's global scope must already define
        // newCapsule as a function, or the NativeFunction cast fails.
        newCapsuleFn = (NativeFunction) Engine.evalGlobal("newCapsule");
        definePropertyFn = (NativeFunction) Engine.evalGlobal("(function (obj, prop) {obj.__defineGetter__(prop, function(){return this.__value__(prop);})})");
    }

    /**
     * Keeps one SimGen per source object in capsuleCache, a HashMap compared by equals. A second
     * call with an equal source reuses that generator and only asks it for a new instance with the
     * given name.
     */
    public static Capsule newCapsule(String name, Object source) {
        SimGen gen = (SimGen) capsuleCache.get(source);
        if (gen == null) {
            gen = new SimGen(source, null);
            capsuleCache.put(source, gen);
        }
        return (Capsule) gen.newInstance(name);
    }

    /**
     * Leaves components, iterables and the command and display arrays null, so the reset and
     * iterate paths depend on the full constructor having run.
     */
    public Capsule() {
    }

    public static void clear() {
        capsuleCache.clear();
    }

    /**
     * create a Capsul object
     *
     * @param name        The name of the capsul
     * @param components  The components
     * @param initial     list of initializers and stocks
     * @param methods     A map of method functions
     * @param displays    A map of displays by display name
     * @param controls    A map of controls by control name
     * @param inPins      Incoming pins
     * @param outPins     Outgoing pins
     * @param scenarioIn  The type or flavor of the capsul, if specified
     * @param gen         The generator, if any
     * @param parentConsole the console, or null for the default one
     */
    public Capsule(String name, Object components, Object initial, Object methods, Object displays, Object controls, Object inPins, Object outPins,
                   String scenarioIn, SimGen gen, NSConsole parentConsole) {
        // NSConsole.current is used when parentConsole is null or a null-like script value, as
        // judged by NSUtil.nullValue.
        super(name, gen, NSUtil.nullValue(parentConsole) ? NSConsole.current : parentConsole);
        components = NSUtil.undefToNull(components);
        // Components keep their given order. When two share a name, the later one replaces the
        // earlier in componentsByName and in the property set by put.
        this.components = (NSComponent[]) (new NSUtil().toVector(components)).toArray(new NSComponent[0]);
        for (NSComponent code : this.components) {
            componentsByName.put(code.name, code);
            // Publishes each component as a property of this capsule under its own name, so
            // scripts can reach it as self.name.
            put(code.name, this, code);
            code.setContainer(this);
        }

        initial = NSUtil.undefToNull(initial);
        methods = NSUtil.undefToNull(methods);
        displays = NSUtil.undefToNull(displays);
        controls = NSUtil.undefToNull(controls);

        // Pin arrays are cast straight to Term[] and may be null. getInPinSize and getOutPinSize
        // treat null as zero pins.
        this.inPins = (Term[]) NSUtil.undefToNull(inPins);
        if (null != this.inPins) {
            for (Term t : this.inPins) t.setInPin(true);
        }
        this.outPins = (Term[]) NSUtil.undefToNull(outPins);
        if (null != this.outPins) {
            for (Term t : this.outPins) t.setOutPin(true);
        }


        scenarioIn = (String) NSUtil.undefToNull(scenarioIn);
        scenarioType = scenarioIn;

        // A capsule named "undefined" stops here. Components, pins and scenario are recorded, but
        // no roles, scope, displays or controls are built.
        if ("undefined".equals(name)) return;

        initialValues = (Map) initial;
        this.methods = methods == Context.getUndefinedValue() ? null : methods;

        Vector fcs = new Vector();
        Vector subs = new Vector();
        Vector coms = new Vector();
        Vector its = new Vector();
        Vector posts = new Vector();
        Vector ds = new Vector();

        /*
        * parse the components and split them into different roles.
        */
        for (NSComponent code : this.components) {
            // The first matching instanceof wins, so a component that is both Iterable and Term is
            // treated only as an iterable. The order of these branches therefore decides each
            // component's role.
            if (code instanceof Iterable) {
                fcs.add((Iterable) code);
            } else if (code instanceof Term) {
                // A term whose name appears among the initial values is flagged as a property
                // before it joins the sequenced list.
                if ((null != initialValues) && initialValues.keySet().contains(code.name)) {
                    ((Term) code).setProperty(true);
                }
                coms.add((Term) code);
                specials.put(code.name, code);
            } else if (code instanceof CodeChip) {
                CodeChip chip = (CodeChip) code;
                coms.add(chip);
                chipsByName.put(chip.getName(), chip);
                // Static chips are split by phase: post-proc chips are visited in postProcess, the
                // others in iterate once a clock step completes. Non-static chips are only
                // sequenced for reset.
                if (chip.isStatic()) {
                    if (chip.isPostProc()) {
                        postProcChips.add(chip);
                    } else {
                        staticChips.add(chip);
                    }
                }
            } else if (code instanceof Flow) {
                coms.add((Flow) code);
                flows.add((Flow) code);
                specials.put(code.name, code);
            } else if (code instanceof Simulator) {
                ((Simulator) code).chipInit();
                simulators.put(code.name, (Simulator) code);
                subs.add(code);
            } else if (code instanceof Command) {
                // Commands are routed by name prefix, so any name starting with "init", such as
                // "initial", becomes the init command. If several match, only the last one is
                // kept; every command is still added to the sequenced list.
                if (code.getName().startsWith("init")) {
                    initCommand = (Command) code;
                } else if (code.getName().startsWith("final")) {
                    finalCommand = (Command) code;
                } else if (((Command) code).isPostProc()) {
                    posts.add((Command) code);
                } else {
                    its.add((Command) code);
                }
                coms.add((Command) code);
            } else if (code instanceof Display) {
                // Displays join the sequenced list, but resetContents skips Display entries there
                // and resets them from displayArray instead.
                ds.add((ComponentProxy) code);
                coms.add((ComponentProxy) code);
            }
        }

        iterables = (Iterable[]) fcs.toArray(new Iterable[0]);
        subSimulators = (Simulator[]) subs.toArray(new Simulator[0]);
        iterateCommands = (Command[]) its.toArray(new Command[0]);
        postCommands = (Command[]) posts.toArray(new Command[0]);
        // The sequenced list holds terms, chips, flows, commands and displays in component order.
        // Iterables and sub-simulators are reset separately.
        sequencedComponents = (NSComponent[]) coms.toArray(new NSComponent[0]);

        Map controlMap = null;
        if (null != controls) {
            controlMap = new NSUtil().toMap(controls);
            for (Object o : controlMap.keySet()) {
                String key = (String) o;
                Control control = (Control) controlMap.get(key);

                // Controls join the terms and flows in specials, so all three are bound in the new
                // scope under their names.
                specials.put(key, control);
            }
        }

        /*
         * create a new-scoped scope
         */
        if (specials.size() == 0) {
            scope = NSScope.newNSScope(engine);
        } else {
            scope = NSScope.newNSScope(engine, specials);
        }

        scope.putGlobal("type", scenarioIn);

        // Scripts see the capsule's scope as Self and the capsule object as self.
        engine.put("Self", scope);
        engine.put("self", this);

        /*
         * publish the sub-simulators under their names
         */
        for (Object o : simulators.keySet()) {
            String key = (String) o;
            scope.putGlobal(key, simulators.get(key));
        }

        /*
         * construct all the displays from their definitions
         */
        if (null != displays) {
            // Displays and controls are added here, before the loops below walk displayMap and
            // this.controlMap.
            addDisplays(new NSUtil().toMap(displays));
        }
        if (null != controlMap) {
            addControls(controlMap);
        }

        /*
         * User-writable displays have their global names set.
         */
        for (Object o : displayMap.keySet()) {
            String key = (String) o;
            Display display = (Display) displayMap.get(key);
            // Only VPlugin displays become script globals; other displays are reached through
            // getComponent.
            if (display instanceof VPlugin) {
                scope.putGlobal(key, display);
            }
        }

        for (Iterator iter = displayMap.values().iterator(); iter.hasNext();) {
            // A display whose setContainer returns false is removed from displayMap through the
            // iterator, so later resets never see it.
            if (!((Display) iter.next()).setContainer(this)) {
                iter.remove();
            }
        }

        // this.controlMap is the inherited map, not the local controlMap built from the
        // constructor argument.
        for (Object o : this.controlMap.values()) {
            Control control = (Control) o;
            control.setContainer(this);
        }

        doBogus();
    }

    /**
     * Classifies the new parent into one of five container kinds by checking null first and then
     * each instanceof in turn. It then drops displays that report not visible, and it always
     * returns true.
     */
    public boolean setContainer(Simulator newParent) {
        super.setContainer(newParent);
        containerType = (newParent == null) ? ContainerType.NONE : // no container
                (newParent instanceof CellMatrix) ? ContainerType.CELLMATRIX : // it's a cellular automaton
                        (newParent instanceof NodeNetwork) ? ContainerType.NODENETWORK : // or a node network
                                (newParent instanceof AgentVector) ? ContainerType.AGENTVECTOR : // or a vector of agents
                                        ContainerType.CHIP; // a regular capsul container

        for (Iterator iter = displayMap.values().iterator(); iter.hasNext();) {
            if (!((Display) iter.next()).isVisible()) {
                iter.remove();
            }
        }


        return true;
    }

    /**
     * A reset without an explicit type is a HARD reset.
     */
    public boolean reset(Clock parentClock, NSScope parentScope) {
        return reset(parentClock, parentScope, Simulator.ResetType.HARD);
    }

    public boolean reset(Clock parentClock, NSScope parentScope, Simulator.ResetType type) {
        resetting = true;
        try {
        // When no parent scope is given and this capsule has a container, the container's scope
        // serves as the parent.
        if (null == parentScope && null != container) {
            resetScope(parentClock, container.scope);
        } else {
            resetScope(parentClock, parentScope);
        }
        resetContents(type);
        } finally {
            resetting = false;
        }
        // The visibility listener and the clock chip proxy are set up only for capsules nested in
        // another Capsule, and only after the reset has finished.
        if (container != null && (container instanceof Capsule)) {
            addVisibleCapsuleChangeListener();
            findAProxy();
        }
        return true;
    }

    /**
     * do all the house keeping needed to get a Capsul ready
     * to run.
     */
    public void resetScope(Clock parentClock, NSScope parentScope) {
        // The clock is chosen before the scope is cleared, and the clock binding is written after
        // the clear so that it survives. Methods and fexprs are compiled only on the first reset,
        // while primops, properties and controls are redone on every reset.
        initialized = false;
        clock = chooseAClock(parentClock);
        scope.setClock(parentClock);
        scope.clear();
        scope.put("c$$$$", scope, clock);
        if ((null != parentScope)) {
            // Scripts reach the parent scope as Super. It is also kept as secondaryScope, which
            // doMethods passes to method factories and chips.
            scope.putGlobal("Super", parentScope);
            secondaryScope = parentScope;
        }
        if (needsInit) {
            needsInit = false;
            if ((methods != null) || (chipsByName.size() > 0)) {
                // Methods are bound into the scope's parent scope, not into the cleared scope, so
                // they are not erased by scope.clear() on later resets.
                doMethods(scope.parentScope, (Map) methods);
            }
            doFexprs();
        }
        doPrimops();

        doProperties(initialValues);
        // Controls are reset after the initial properties are set, so a control's reset already
        // sees those property values.
        for (Object o : controlValues) {
            Control control = (Control) o;
            control.reset();
        }
    }

    /**
     * Classifies displays: Graph, Table, or VPlugin in DISPLAY mode go to the graph list; VPlugin
     * in STATEFUL mode to the stateful list; everything else to the plain list. Each display is
     * also given this capsule through init.
     */
    private void parseDisplays() {
        Vector gds = new Vector();
        Vector sts = new Vector();
        Vector ds = new Vector();
        for(Display d: displayArray) {
            if ((d instanceof Graph) || d instanceof Table || ((d instanceof VPlugin) && (((VPlugin) d).getMyMode() == (DisplayMode.DISPLAY)))) {
                gds.add(d);
            } else if ((d instanceof VPlugin) && ((VPlugin) d).getMyMode() == DisplayMode.STATEFUL) {
                sts.add(d);
            }
            else {
                ds.add(d);
            }
            d.init(this);
        }
        graphDisplays = (Display[]) gds.toArray(new Display[0]);
        statefulDisplays = (Display[]) sts.toArray(new Display[0]);
        plainDisplays = (Display[]) ds.toArray(new Display[0]);
    }

    public void resetContents() {
        resetContents(ResetType.HARD);
    }

    public void resetContents(Simulator.ResetType type) {
        // Scripts reading step during this reset see -1 until the line that sets it to 0.
        stepCount = -1;
        rebalanceFlows = new Vector();
        rebalanceFlows.addAll(flows);
        Iterator itr = rebalanceFlows.iterator();
        // Only a clocked capsule owns its clock and resets it here; an unclocked one shares its
        // parent's clock.
        if (clocked) {
            clock.reset();
        }
        while (itr.hasNext()) {
            Flow flow = (Flow) itr.next();
            if (!flow.checkForRebalance()) {
                itr.remove();
            }
        }
        /*
        * Proxified components: Assign them proxies.
        */
        for (NSComponent code : components) {
            if (code instanceof Proxified) {
                ((Proxified) code).findAProxy();
            }
        }

        // Sequenced components and sub-simulators are reset only when okToInit allows it. All
        // sub-simulator scopes are bound first, so each sub's reset can already see its siblings'
        // scopes.
        if (this.okToInit()) {
            for (NSComponent code : sequencedComponents) {
                if (code instanceof Display) continue;
                code.reset(clock, scope, type);
            }

            for (Simulator sim : subSimulators) {
                scope.putGlobal(sim.name, sim.scope);
            }
            for (Simulator sim : subSimulators) {
                sim.reset(clock, scope, type);
            }
        }
        /*
        * iterables are removed from "fcs" as each one is initialized;
        * up to one pass per iterable is made.
        */

        Vector fcs = new Vector();
        // Iterables may depend on each other, so initialization is retried in passes, with up to
        // one pass per iterable. Example with A depending on C: pass 1 sees A fail while B and C
        // succeed and are removed, then pass 2 initializes A and the loop breaks.
        fcs.addAll(Arrays.asList(iterables));
        int count = fcs.size();
        Exception error = null;
        String objectName = null;
        if (okToInit()) {
            for (int b = 0; b < count; b++) {
                for (Iterator iterator = fcs.iterator(); iterator.hasNext();) {
                    Iterable ft = (Iterable) iterator.next();

                    error = (initComps == null) ? ft.resetIterable(clock, scope) : ft.resetIterable(clock, scope, initComps.get(ft.getMoniker()));

                    if (error == null) {
                        iterator.remove();
                        // The new value is bound under the iterable's name at once, so iterables
                        // tried later in the same pass or in later passes can use it.
                        scope.putBoth(ft.name, ft.valueAt(clock.getCurrent()));
                    } else {
                        objectName = ((NSComponent) ft).getSemiQualifiedName();
                    }
                }
                if (fcs.isEmpty()) {
                    break;
                }
            }

            // Iterables still left after all passes abort the reset. The message uses the error
            // from the last iterable tried and the name of the last one that failed; when the last
            // one tried succeeded, error is null and the generic text is used.
            if (!fcs.isEmpty()) {
                if (error != null) {
                    throw new RuntimeException("Error in " + objectName + " initialization: " + error.getMessage());
                }
                throw new RuntimeException("Error in " + objectName + ": Stock/Variable/Sequence initialization error");
            }
            // The init command runs only after every iterable has a value.
            if (initCommand != null) {
                initCommand.exec(scope);
            }
        }
        initComps = null;
        // A soft reset of an unclocked capsule is treated as MEDIUM. runCount goes to 0 only on an
        // effective SOFT reset: two hard resets give run 1 then 2, and an unclocked soft reset
        // gives 3.
        Simulator.ResetType rt = (type == Simulator.ResetType.SOFT) && !clocked ? Simulator.ResetType.MEDIUM : type;
        runCount = rt == ResetType.SOFT ? 0 : runCount + 1;
        stepCount = 0;
        for (Display display : displayArray)
            /*
            * VPlugins are only reset when initialization is allowed.
            */
            if (okToInit() || (!(display instanceof VPlugin))) {
                display.reset(clock, scope, rt);
                display.show();
            }
        // Displays are classified after their reset, so the arrays used by iterate and postProcess
        // reflect any mode set during reset.
        parseDisplays();
        if (isInteractive()) {
            doInteractive();
        }
    }

    public boolean isInteractive() {
        return console.isInteractive();
    }

    /**
     * The clock chip proxy, if one is linked, applies interactive state first, and then each
     * proxified component registers.
     */
    public void registerInteractive() {
        if (null != proxy) {
            proxy.applyInteractive();
        }
        for (NSComponent code : components) {
            if (code instanceof Proxified) {
                ((Proxified) code).registerInteractive();
            }
        }
    }

    /**
     * set up the fexprs
     */

    public void doFexprs() {
        // For HISTORY this compiles "function HISTORY(){var that = this; return
        // function(obj){return that.history(obj);}}" against the global scope. The results go into
        // the static primops2 map, which is shared by all capsules and rewritten by each capsule's
        // first reset.
        Context cx = Context.enter();
        for (int i = 0; i < primopNames2.length; i++) {
            String src = String.format(
                    "function %s(){var that = this; return %s}",
                    primopNames2[i],
                    primopSources[i]
            );
            NativeFunction f = (NativeFunction) cx.compileFunction(
                    Engine.globalScope,
                    src,
                    "<Primop>",
                    1,
                    null);
            primops2.put(primopNames2[i], f);
        }
        Context.exit();
    }

    /**
     * Each method entry is an Object[] whose first element is a factory function. The factory is
     * called with (scope, secondaryScope, capsule) and the capsule as this. The function it
     * returns is the real method, reparented to the capsule scope and bound by name in the given
     * scope. Every code chip is then initialized with the same scopes and bound the same way.
     */
    private void doMethods(Scriptable scope, Map methods) {

        if (methods == null) {
            return;
        }
        Context cx = Context.enter();

        for (Object o : methods.keySet()) {
            String name = (String) o;
            Object[] methodInfo = (Object[]) methods.get(name);
            NativeFunction f = (NativeFunction) methodInfo[0];
            f.setParentScope(this.scope);
            NativeFunction realFn = (NativeFunction) f.call(cx, this.scope, this, new Object[]{this.scope, secondaryScope, this});
            f = realFn;
            f.setParentScope(this.scope);
            scope.put(name, scope, f);
        }
        for (Object o : chipsByName.keySet()) {
            String name = (String) o;
            CodeChip chip = (CodeChip) chipsByName.get(name);

            chip.initialize(cx, this.scope, secondaryScope, this);
            scope.put(name, scope, chip);
        }

        Context.exit();
    }

    /**
     * String values are evaluated as expressions in the capsule scope. Example: "x*2" before x
     * exists throws, so the raw string is kept as a property and also stored in deferredProperties
     * for redoProperties. Non-string values are set directly.
     */
    private void doProperties(Map properties) {
        if (properties == null) return;
        deferredProperties.clear();
        for (Object o : properties.keySet()) {
            String name = (String) o;
            Object value = properties.get(name);
            if (value instanceof String) {
                try {
                    //Evaluate as an expression
                    setProperty(name, Engine.eval((String) value, scope));
                } catch (Exception e) {
                    //Not evaluable yet; keep the raw string and retry later
                    deferredProperties.put(name, value);

                    put(name, this, value);
                }
            } else {
                setProperty(name, value);
            }
        }
    }

    /**
     * Retries each deferred expression now that the scope is populated; if it still fails, the raw
     * string becomes the property value. The map is cleared afterwards, so each entry is retried
     * once per reset.
     */
    private void redoProperties() {
        for (Object o : deferredProperties.keySet()) {
            String name = (String) o;
            Object value = deferredProperties.get(name);
            try {
                setProperty(name, Engine.eval((String) value, scope));
            } catch (Exception e) {
                setProperty(name, value);
            }
        }
        deferredProperties.clear();
    }

    /* (non-Javadoc)
     * @see nova.script.host.Simulator#doPrimops()
     */

    protected void doPrimops() {
        // Calling each wrapper with this capsule as this returns the inner closure bound to this
        // capsule. So HISTORY("x") in script calls this capsule's history("x").
        super.doPrimops();
        for (Object o : primops2.keySet()) {
            String key = (String) o;
            NativeFunction fn = (NativeFunction) primops2.get(key);
            Object retVal = fn.call(Context.getCurrentContext(), this, this, new Object[]{});
            scope.putGlobal(key, retVal);
        }
    }

    /**
     * Unclocked gives true, and clocked but not soft-clocked gives true. Clocked and soft-clocked
     * gives true only while Clock.initializing is set.
     */
    private boolean okToInit() {
        return !clocked || !softClocked || Clock.initializing;
    }

    public boolean isSoftClocked() {
        return softClocked;
    }

    public String getClassName() {
        return "Capsule";
    }

    /**
     * Stamps each component with this capsule's id as its super id. The constructor of a parent
     * capsule calls this before registering the capsule as a sub-simulator.
     */
    public void chipInit() {
        /*
        * give every component this capsul's id as its super id
        */
        for (NSComponent code : components) {
            code.setSuperId(getId());
        }
    }


    /**
     * A clocked capsule hands itself to its own clock's syncExec; an unclocked one iterates
     * directly on the parent's step.
     */
    public void strobe() {
        if (clocked) {
            clock.syncExec(this);
        } else {
            iterate();
        }
    }

    public void iterate() {
        // Does nothing while initialized is true; resetScope clears the flag.
        if (this.initialized) return;

        // At clock.low, deferred property expressions get their retry and the step count restarts
        // at 0.
        if (clock.current == clock.low) {
            redoProperties();
            stepCount = 0;
        } else {
            stepCount += 1;
        }
        // Order within a step: iterate commands, sub-simulator strobes, stateful displays,
        // iterables, and then, on a completed step only, static chips, flow rebalancing and plain
        // displays.
        for (Command cmd : iterateCommands) {
            cmd.exec(scope);
        }
        for (Simulator sim : subSimulators) {
            sim.strobe();
        }
        for (Display disp : statefulDisplays) {
            disp.strobe(this);
        }
        int counter = 0;
        for (Iterable it : iterables) {
            it.iterate(scope);
            // "%-10.10s" pads or cuts the name to exactly ten characters. Example: "population"
            // prints whole, and "populations" prints as "population".
            if (it.verbose) {
                if (clock.complete()) {
                    // Prints verbose iterables when a clock step completes. The first line of the
                    // step carries the formatted time, and the following lines carry a blank label
                    // of the same format.
                    Engine.eval(String.format("println('%s %s '+%s);", counter++ == 0 ? String.format(clock.timeFormat, clock.current) : String.format(clock.labelFormat, " "), String.format("%-10.10s", it.name), it.valueAt(clock.current)), scope.activeScope);
                }
            }
        }
        if (clock.complete()) {
            for (CodeChip chip : (HashSet<CodeChip>) staticChips) {
                chip.visitIfNecessary(clock.current);
            }
            for (Flow flow : (Vector<Flow>) rebalanceFlows) {
                flow.rebalance(scope);
            }
            for (Display display : plainDisplays) {
                display.strobe(this);
            }
        }
        // Only a top-level capsule, with no container, repaints the console frame.
        if (containerType == ContainerType.NONE) {
            console.getFrame().repaint();
        }
    }

    public void postProcess() {
        postProcess(true);
    }

    /**
     * Clocked sub-capsules are skipped here, while every other sub-simulator is post-processed.
     * With full set, post-proc chips, cached values of clocked terms and post commands follow. The
     * step is cut short after the full block while initialized is true.
     */
    public void postProcess(boolean full) {
        for (Simulator sim : subSimulators) {
            if (!(sim instanceof Capsule) || !((Capsule) sim).isClocked()) {
                sim.postProcess();
            }
        }
        // The clock has moved on to the step's end: the canvas shows the values at that time.
        if (isInteractive() && isVisible()) {
            doAllInteractive();
        }

        if (full) {
            for (CodeChip chip : (HashSet<CodeChip>) postProcChips) {
                chip.visitIfNecessary(clock.current);
            }
            for (Term term : clockedTerms) {
                term.cacheValue();
            }
            for (Command cmd : postCommands) {
                cmd.exec(scope);
            }
        }

        if (initialized) {
            return;
        }

        /*
        * strobe the graph displays
        */
        for (Display display : graphDisplays) {
            display.strobe(this);
        }

        /*
        * run the final command once the clock is done
        */
        if (full && clock.done() && finalCommand != null) {
            finalCommand.exec(scope);
        }

        /*
        * clean up the sub-capsuls
        */
        for (Simulator sim : subSimulators) {
            sim.cleanup();
        }
    }

    public void terminate() {
        for (Display display : graphDisplays) {
            display.terminate();
        }
    }

    /**
     * Deletes every component, and drops the proxy when the parent capsule is the visible one.
     */
    public void delete() {
        for (NSComponent code : components) {
            code.delete();
        }
        if ((container != null) && (container instanceof Capsule) && ((Capsule) container).isVisible()) {
            dumpAProxy();
        }
    }

    /**
     * Depth first: sub-simulators refresh their interactive state before this capsule's own
     * components do.
     */
    public void doAllInteractive() {
        if (initialized) {
            return;
        }
        for (Simulator sim : subSimulators) {
            sim.doAllInteractive();
        }
        doInteractive();
    }

    private void doInteractive() {
        if (initialized) {
            return;
        }
        for (NSComponent code : components) {
            code.showInteractive();
        }
    }

    public String getScenario() {
        // The inherited scenario wins when set; otherwise the user-given scenarioType is used,
        // which may be null.
        return (super.getScenario() == null) ? (scenarioType == null) ? null : scenarioType : super.getScenario();
    }

    public Map getSpecial() {
        return specials;
    }

    /**
     * Retrieves a component based on a semiqualified name, by descending
     * the hierarchy of capsuls. Displays, controls and code chips are
     * looked up first.
     *
     * @param path
     * @return the desired NSComponent or null if there is none
     */
    public NSComponent getComponent(Vector path) {
        // Only the head of the path is checked against displays, controls and chips, so a head
        // with such a name shadows any nested path starting with it. The path must be non-empty,
        // because elementAt(0) throws on an empty Vector.
        String head = (String) path.elementAt(0);

        NSComponent code;
        if ((code = (NSComponent) displayMap.get(head)) != null) {
            return code;
        }

        if ((code = (NSComponent) controlMap.get(head)) != null) {
            return code;
        }

        if ((code = (NSComponent) chipsByName.get(head)) != null) {
            return code;
        }

        // findNestedComponent removes elements while descending, so it receives a copy and the caller's
        // path is left unchanged.
        return findNestedComponent((Vector) path.clone());
    }

    /**
     * Example: ["sub","x"] finds sub-simulator "sub"; unless it is an Aggregate, "sub" is removed
     * and the lookup continues as sub.getComponent(["x"]). An Aggregate, or a VPlugin at the head,
     * is returned without looking at the rest of the path.
     */
    public NSComponent findNestedComponent(Vector path) {
        if (path.size() == 0) {
            return null;
        }

        if (path.size() == 1) {
            return (NSComponent) componentsByName.get(path.elementAt(0));
        }

        if (((NSComponent) displayMap.get(path.elementAt(0))) instanceof VPlugin) {
            return (NSComponent) displayMap.get(path.elementAt(0));
        }

        Simulator sim = (Simulator) simulators.get(path.elementAt(0));
        if (null != sim) {
            if (sim instanceof Aggregate) {
                return sim;
            } else {
                path.remove(0);
                return sim.getComponent(path);
            }
        }

        return null;
    }

    public void doDynamics(Collection dynamics) {
        for (Object o : dynamics) {
            SimGen.EqnStruct prop = (SimGen.EqnStruct) o;
            updateDynamics(prop);
        }
    }

	public boolean isMe(String string)
	{
		// me() gives the project name for the capsule named "main", so the main capsule matches
		// the project name rather than "main".
		return me().equals(string);
	}

	public boolean isVisible() {
		return isMe(getVisibleCapsule());
	}

    public void pushDynamics(Vector path, String property, String expression) {
        pushDynamics(path, property, expression, (CellCoords) null);
    }

    public void pushDynamics(Vector path, String property, String expression, CellCoords cd) {
        pushElementDynamics(getComponent(path), path, property, expression, cd);
    }

    public void pushDynamics(Vector path, String property, String expression, Integer index) {
        pushElementDynamics(getComponent(path), path, property, expression, index);
    }

    /**
     * Example: expression "pop" with row 2 and column 3 becomes "getMatrixValue(pop, 2, 3)".
     */
    public void pushElementDynamics(NSComponent comp, Vector path, String property, String expression, CellCoords cd) {
        if (null != cd)  //refer to one cell of a cellular matrix
            expression = String.format("getMatrixValue(%s, %d, %d)", expression, cd.row(), cd.col());
        applyDynamics(comp, path, property, expression);
    }

    public void pushElementDynamics(NSComponent comp, Vector path, String property, String expression, Integer index) {
        // Example: expression "pop" with index 4 becomes "getVectorValue(pop, 4)".
        if (null != index)  //refer to one element of an agent vector
            expression = String.format("getVectorValue(%s, %d)", expression, index);

        applyDynamics(comp, path, property, expression);
    }


    /**
     * The component is a valid component within this semi-qualified context.
     *
     * @param component
     * @param path
     * @param property
     * @param expression
     */
    public void applyDynamics(NSComponent component, Vector path, String property, String expression) {
        // For "input" and "output" the expression names a sibling component in this capsule, which
        // is wired as the flow's source or target.
        if (property.equals("input") || property.equals("output")) {
            NSComponent in2 = (NSComponent) componentsByName.get(expression);

            if (property.equals("output")) {
                ((Flowable) component).outFlowTo(in2);
            } else {
                ((Flowable) component).inFlowFrom(in2);
            }
            return;
        }

        // An Aggregate consumes the head of the path and receives the rest, so the entry applies
        // inside the aggregate.
        if (component instanceof Aggregate) {
            path.remove(0);
            ((Simulator) component).pushDynamics(path, property, expression);
            return;
        }
        if (component instanceof Term || component instanceof Flow) {
            if (component instanceof Term) {
                ((Term) component).setExp(expression);
            } else {
                if (property.equals("uniflow")) {
                    ((Flow) component).setUniflow(expression);
                } else {
                    ((Flow) component).setExp(expression);
                }
            }
            return;
        }

        // The expression is a dotted reference. Example: "sub.x" splits to ["sub","x"], x is found
        // inside sub, and "x" is passed as the extra argument. The pin comes from the label in the
        // last path element, and nothing is set when the reference does not resolve.
        if (component instanceof VPlugin) {
            VPlugin dc = (VPlugin) component;
            String[] args = SimGen.splitOn(expression, "\\Q.\\E");
            Vector arg2 = new Vector();
            arg2.addAll(Arrays.asList(args));

            NSComponent varcomp = getComponent(arg2);

            Integer pin = dc.labelToPin((String) path.lastElement());

            if (null != varcomp) {
                if (args.length > 1) {
                    dc.setExp(varcomp, pin, args[1]);
                } else {
                    dc.setExp(varcomp, pin);
                }
            }
            return;
        }

        if (component instanceof Capsule && property.equals("clocked"))

        {
            Capsule capsule = (Capsule) component;
            capsule.clocked = Boolean.parseBoolean(expression);
            return;
        }

        if (component instanceof Command) {
            ((Command) component).setChanger(expression);
            return;
        }

        // Known properties of a state map to their setters, and any other property name sets the
        // changer. Components matching none of the branches above are ignored.
        if (component instanceof Iterable.State) {
            if (property.equals("initial")) {
                ((Iterable.State) component).setInit(expression);
            } else if (property.equals("history")) {
                ((Iterable.State) component).setHistory(expression);
            } else if (property.equals("nonnegative")) {
                ((Iterable.State) component).setNonNeg(expression);
            } else if (property.equals("verbose")) {
                ((Iterable.State) component).setVerbose(expression);
            } else {
                ((Iterable.State) component).setChanger(expression);
            }
            return;
        }


    }

    /**
     * Macro qualifiers are stripped first, and capability-tagged properties are transformed,
     * before the target is looked up. A path naming no component is ignored.
     */
    public void updateDynamics(SimGen.EqnStruct prop) {
        prop.expression = dryclean(prop.expression);

        if (capabilityTags.contains(prop.propCandidate())) {
            prop.transform();
        }
        NSComponent component = getComponent(prop.path);
        if (null == component) //no such component
        {
            return;
        }
        if (component instanceof CodeChip) {
            ((CodeChip) component).setInput(prop.propCandidate(), prop.expression);
            return;
        }

        // Non-plugin displays take the value by reflection: the public field named after the
        // property is set to the array parsed from the expression. Any failure is rethrown as a
        // script runtime error.
        if (component instanceof Display && !(component instanceof VPlugin)) {

            try {
                (component.getClass().getField(prop.propCandidate())).set(component, NSUtil.stringToArray(prop.expression));
            } catch (Exception ex) {
                Context.throwAsScriptRuntimeEx(ex);
            }
            return;
        }

        // The path is cloned because the Aggregate branch of applyDynamics removes its head.
        pushElementDynamics(component, (Vector) prop.path.clone(), prop.property, prop.expression, (CellCoords) null);
    }

    /**
     * Example: "sub.x" becomes ["sub","x"] and is resolved through findNestedComponent, skipping
     * the display, control and chip checks that getComponent makes first.
     */
    public NSComponent stringToObject(String path) {
        String[] parts = SimGen.splitOn(path, "\\Q.\\E");
        Vector vec = new Vector();
        vec.addAll(Arrays.asList(parts));
        return findNestedComponent(vec);
    }

    public void initialize(Map values) {
        for (Object o : values.keySet()) {
            String key = (String) o;
            Object value = values.get(key);
            // A null value is treated as 0. Keys that resolve to no component, or to components
            // other than states and terms, become plain properties.
            if (value == null) {
                value = 0;
            }
            NSComponent component = stringToObject(key);
            if (component == null) {
                setProperty(key, value);
                continue;
            }
            if (component instanceof Iterable.State) {
                ((Iterable.State) component).initialize(clock, value);
                continue;
            }
            if (component instanceof Term) {
                // Terms receive the value as a temporary expression string, converted with
                // Context.jsToJava.
                String exp = (String) Context.jsToJava(value, String.class);
                ((Term) component).setTempExp(exp);
                continue;
            }
            setProperty(key, value);
        }
    }

    /**
     * The value is stored in the scope, and then a getter is installed so that reading this.key
     * from script fetches it again through __value__ on each read.
     */
    public void setProperty(String key, Object value) {
        scope.put(key, value);
        Context cx = Context.enter();
        try {
            definePropertyFn.call(cx, Engine.globalScope, this, new Object[]{this, key});
        } finally {
            Context.exit();
        }
    }

    public Object jsFunction___value$$(Object key) {
        return "howdy " + key;
    }

    /**
     * Reads the named entry from the scope each time, so a term yields its current value() rather
     * than the Term object.
     */
    public Object jsFunction___value__(Object key) {
        String name = (String) Context.jsToJava(key, String.class);
        Object value = scope.get(name);
        if (value instanceof Term) {
            return ((Term) value).value();
        }
        return value;
    }

    /**
     * Searches this capsule's components first, then sub-capsules depth first, adding ".name" to
     * the prefix at each level. It returns "" when nothing matches, and non-Capsule sub-simulators
     * are not searched.
     */
    public String info(String componentName, String prefix) {
        NSComponent component = (NSComponent) componentsByName.get(componentName);
        if (component != null) {
            return component.info(prefix);
        }
        for (Object o : simulators.values()) {
            Simulator sim = (Simulator) o;
            if (sim instanceof Capsule) {
                String result = ((Capsule) sim).info(componentName, prefix + "." + sim.name);
                if (result.length() > 0) {
                    return result;
                }
            }
        }
        return "";
    }

    public String info(String prefix) {
        StringBuffer buf = new StringBuffer();
        for (NSComponent code : components) {
            // Capsule components are skipped here because the loop over simulators below reports
            // them with the extended prefix.
            if (!(code instanceof Capsule)) {
                buf.append(code.info(prefix));
            }
        }
        for (Object o : simulators.values()) {
            Simulator sim = (Simulator) o;
            buf.append(sim.info(prefix + "." + sim.name));
        }
        return buf.toString();
    }

    public String me() {
		return name.equals("main")? getConsole().getProject().getName(): name;
    }

    public boolean isMain() {
        return getMoniker().equals("main");
    }

    public boolean isClocked() {
        return clocked;
    }

    public void clearCodeRegs() {
        if (null != gen) {
            gen.clearCodeRegs();
        }
    }

    /**
     * The generator caches compiled code keyed by id, this capsule's scenarioType and the type
     * path. Without a generator, puts do nothing and gets return null.
     */
    public void putCompToCode(String id, String typePath, Script script) {
        if (null != gen) {
            gen.putCompToCode(id, scenarioType, typePath, script);
        }
    }

    public Script getCompToCode(String id, String typePath) {
        if (null != gen) {
            return gen.getCompToCode(id, scenarioType, typePath);
        }
        return null;
    }

    public void putCompToInitial(String id, String typePath, Script script) {
        if (null != gen) {
            gen.putCompToInitial(id, scenarioType, typePath, script);
        }
    }

    public Script getCompToInitial(String id, String typePath) {
        if (null != gen) {
            return gen.getCompToInitial(id, scenarioType, typePath);
        }
        return null;
    }

    public Object getPropToCode(String id, String expr) {
        if (null != gen) {
            return gen.getPropToCode(id, scenarioType, expr);
        }
        return null;
    }

    public void putPropToCode(String id, String expr, Object val) {
        if (null != gen) {
            gen.putPropToCode(id, scenarioType, expr, val);
        }
    }

    /**
     * Chooses a clock.
     * Rules: if the capsul is not clocked, or has an active clock registered with it, use that.
     * If not, derive a clock from the parent using the registered deltas.
     */
    public Clock chooseAClock(Clock parentClock) {
        // Example: a clocked capsule on its first reset derives a clock from the parent using the
        // low, high and delta values and method recorded by setClocked. resetScope stores it in
        // clock, so later resets reuse it; an unclocked capsule always takes the parent's clock.
        if (clocked) {
            if (clock == null) {
                Clock derived = parentClock.deriveClock(clockLow, clockHigh, clockDelta, clockMethod);
                derived.parentClock = parentClock;
                return derived;
            }
            return clock;
        }
        return parentClock;
    }

    /* (non-Javadoc)
     * @see nova.script.host.SimManagers.DisplayManager#getRows()
     */

    public int getRows() {
        return 0;
    }

    /* (non-Javadoc)
     * @see nova.script.host.SimManagers.DisplayManager#getCols()
     */

    public int getCols() {
        return 0;
    }

    /* (non-Javadoc)
     * @see nova.script.host.SimManagers.DisplayManager#getAgentList()
     */

    public Vector getAgentList() {
        return null;
    }

    /* (non-Javadoc)
     * @see nova.script.host.SimManagers.DisplayManager#getAgentTable()
     */

    public Hashtable getAgentTable() {
        return null;
    }

    /* (non-Javadoc)
     * @see nova.script.host.SimManagers.DisplayManager#getBirths()
     */

    public Vector getBirths() {
        return null;
    }

    /* (non-Javadoc)
     * @see nova.script.host.SimManagers.DisplayManager#getDeaths()
     */

    public Vector getDeaths() {
        return null;
    }


    /**
     * Shared by every capsule; doFexprs fills it and doPrimops reads it.
     */
    protected static HashMap primops2 = new HashMap();

    /**
     * Memoizes expression values through the generator, keyed by capsule name and expression. A
     * null result is never served from the cache, and without a generator every call evaluates
     * again.
     */
    public Object getProperty(String key) {

        Object compute = null;
        Object exists = getPropToCode(name, key);
        if (exists != null) {
            return exists;
        }
        compute = Engine.eval(key, scope);
        putPropToCode(name, key, compute);
        return compute;
    }

    private static HashMap capsuleCache = new HashMap();


    /**
     * Takes up to ten component names and skips null-like arguments. With none given, it reports
     * every component; this requires a clock, so the capsule must have been reset or run first.
     */
    public Object jsFunction_info(Object path, Object path1, Object path2, Object path3, Object path4, Object path5, Object path6, Object path7, Object path8, Object path9) {
        if (clock == null) {
            throw Context.reportRuntimeError(String.format("Error: You must initialize or run Capsule %s before info can be reported", name));
        }
        StringBuffer buf = new StringBuffer();

        Object args[] = {path, path1, path2, path3, path4, path5, path6, path7, path8, path9};

        int count = 0;
        for (Object arg : args) {
            if (!NSUtil.nullValue(arg)) {
                count++;
                buf.append(info((String) Context.jsToJava(arg, String.class), name));
            }
        }
        return count == 0 ? info(name) : buf.toString();
    }

    public Object jsGet_clock() {
        return clock;
    }

    public Object jsGet_Self() {
        return scope;
    }

    public Object jsGet_Super() {
        return secondaryScope;
    }

    public Object jsGet_self() {
        return this;
    }

    public Object jsGet_super() {
        return container;
    }

    public Object jsGet_MyAgents() {
        return this.MyAgents();
    }

    public Object jsGet_myAgents() {
        return this.myAgents();
    }

    public Object jsGet_type() {
        return scenarioType;
    }

    public Object jsGet_visible() {
        return this.isVisible();
    }

    public Object jsGet_run() {
        return runCount;
    }

    public Object jsGet_resetting() {
        return resetting;
    }

    public Object jsGet_step() {
        return stepCount;
    }

    /**
     * The clock getters return 0.0 until a reset has chosen a clock.
     */
    public Object jsGet_clockLow() {
        return clock == null ? 0.0 : clock.low;
    }

    public Object jsGet_clockHigh() {
        return clock == null ? 0.0 : clock.high;
    }

    public Object jsGet_clockDT() {
        return clock == null ? 0.0 : clock.dt;
    }

    public Object jsGet_clockMethod() {
        return clock == null ? 0.0 : clock.method;
    }

    /**
     * The path is a plain name looked up among this capsule's own components; only states have
     * history, and anything else gives null.
     */
    public Object jsFunction_history(String path) {
        if (clock == null) {
            return null;
        }
        Object component = componentsByName.get(path);
        if (component instanceof Iterable.State) {
            return ((Iterable.State) component).history(clock.current);
        }
        return null;
    }

    public static void jsStaticFunction_clear() {
        Capsule.clear();
    }

    public static Simulator jsStaticFunction_newCapsule(Object name, Object source) {
        // Errors are printed and pushed to the shell's error list, and the script receives null.
        try {
            return Capsule.newCapsule((String) Context.jsToJava(name, String.class), source);
        } catch (Exception e) {
            e.printStackTrace();
            RhinoShell.pushError(e.getMessage());
        }
        return null;
    }

    public int getInPinSize() {
        return inPins == null ? 0 : inPins.length;
    }

    public int getOutPinSize() {
        return outPins == null ? 0 : outPins.length;
    }

    /**
     * Both pin arrays must be non-null, since they are iterated without checks. Only out pins go
     * into clockedTerms, whose values are cached on each full postProcess.
     */
    public void setClocked(Double low, Double high, Double dt, String method, Boolean softClock) {
        this.clocked = true;
        this.clockLow = low;
        this.clockHigh = high;
        this.clockDelta = dt;
        this.clockMethod = method;
        this.softClocked = softClock;

        for (Term t : inPins) {
            t.setClocked(true);
        }
        Vector vec = new Vector();
        for (Term t : outPins) {
            t.setClocked(true);
            vec.add(t);
        }
        this.clockedTerms = (Term[]) vec.toArray(this.clockedTerms);
    }

    public Double currentValue() {
        return 0.0;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts to a change of the visible capsule name. When the parent stops being visible the
        // proxy may be dropped, and when it becomes visible a proxy is looked up.
        if (!(container instanceof Capsule)) {
            return;
        }

        Capsule parent = (Capsule) container;

        String oldName = (String) evt.getOldValue();
        String newName = (String) evt.getNewValue();
        if (parent.isMe(oldName)) {
            dumpAProxy(newName);
        } else if (parent.isMe(newName)) {
            findAProxy();
        }
    }

    private void dumpAProxy() {
        dumpAProxy(getVisibleCapsule());
    }

    private void dumpAProxy(String name) {
        // The proxy is kept when the newly visible name is this capsule or one of its nested
        // sub-simulators, as reported by contains.
        if (name != null && contains(name)) {
            return;
        }
        if (proxy != null) {
            proxy.setComponent((NSComponent) null);
            proxy = null;
        }
    }

    public void findAProxy() {
        if (!capsule.isVisible() && !capsule.containsVisibleCapsule()) {
            return;
        }
        // At most one proxy is linked. The lookup uses this capsule's moniker, the container's
        // scenario and the project, and a null result leaves the capsule without a proxy.
        if (proxy != null) {
            return;
        }
        proxy = (ClockChip) ComponentProxy.findProxy(getMoniker(), container.getScenario(), ClockChip.class, getConsole().getProject());
        if (proxy == null) {
            return;
        }
        proxy.setComponent(this);
    }

    public Object getMostRecent(int pin) {
        // In-pins come first, then out-pins. Example with 2 in-pins and 3 out-pins: pin 1 reads
        // inPins[1] and pin 3 reads outPins[1].
        return pin < inPins.length ? inPins[pin].mostRecentValue() : outPins[pin - inPins.length].mostRecentValue();
    }

    public void setInitComps(Map comps) {
        initComps = comps;
    }

    /**
     * Recursive: true for this capsule's own name or any name held by a sub-simulator at any
     * depth.
     */
    public boolean contains(String name) {
        if (this.name.equals(name)) return true;
        for (Simulator sim : subSimulators) {
            if (sim.contains(name)) return true;
        }
        return false;
    }
    /**
     * '.' is not a delimiter, so a dotted reference such as "m.x" stays one token for dryclean.
     */
    private static final String delimiters = " \t\n!@#$%^&*()-+={}[]|\\';:\"<>/";

    /**
     * If a token is qualified by the name of a macro plugin, drop the qualifier.
     * Otherwise leave it alone.
     * @param exp
     * @return
     */
    private String dryclean(String exp) {
        // Example: with macro plugin "m", "m.x+1" splits into "m.x", "+" and "1" and becomes
        // "x+1". Only the first qualifier is dropped ("m.a.b" gives "a.b"), and tokens qualified
        // by anything else are kept as they are.
        StringBuffer result = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(exp, delimiters, true);
        while (tok.hasMoreElements()) {
            String stk = tok.nextToken();
            if (delimiters.indexOf(stk) >= 0) {
                result.append(stk);
            } else {
                int pos = stk.indexOf('.');
                if (pos < 0)
                    result.append(stk);
                else {
                    String left = stk.substring(0, pos);
                    NSComponent comp = (NSComponent) componentsByName.get(left);
                    if (comp instanceof VPlugin && ((VPlugin) comp).isMacro()) {
                        result.append(stk.substring(pos + 1));
                    } else {
                        result.append(stk);
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Return whether this capsul is unique.
     *
     * @return
     */
    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * Kind of container holding a capsul
     *
     */
    public enum ContainerType {
        NONE, // no superSim
        CHIP, // non-matrix parent
        CELLMATRIX, // superSim is a cell matrix
        NODENETWORK, // superSim is a node network
        AGENTVECTOR, // superSim is an agent vector
        NETWORLD;

    }
}
