/*
 * nova2.js: the run time's own script library.
 *
 * Read into the shared global scope by Engine's static initializer (no console yet) and again by
 * the console at every Load (then "console" is the owning NSConsole). The host classes look up
 * the factories below in their static initializers, so every function here is declared (hoisted)
 * and every variable they need is set before the first defineClass.
 */

// ---------------------------------------------------------------------------------------------
// Registries and the primitive operations object

// Schemas by name, read by Generator (a Java Map) and getSchema.
var __classreg__ = new java.util.HashMap();

// The clock queries, random numbers and waves (nova.script.Primops); the console keeps the same
// object as console.primops.
defineClass("nova.script.Primops");
var primops = new Primops();
if (typeof console != "undefined")
    console.primops = primops;

// ---------------------------------------------------------------------------------------------
// Factories the host classes call (NativeFunctions looked up with Engine.evalGlobal)

function newNSScope(reg, tree) { return new NSScope(reg, tree); }

function newCapsule(name, components, initial, methods, displays, controls, inPins, outPins, source, gen, console) {
    return new Capsule(name, components, initial, methods, displays, controls, inPins, outPins, source, gen, console);
}

function newStock(name) { return new Stock(name); }
function newVariable(name) { return new Variable(name); }
function newSequence(name) { return new Sequence(name); }
function newFlow(name) { return new Flow(name); }
function newTerm(name) { return new Term(name); }
function newCommand(name, postProc) { return new Command(name, postProc); }
function newCodeChip(name) { return new CodeChip(name); }

// A code chip's results read as properties of the chip: chip.y is the value of output y.
function buildGetters(chip, results) {
    for (var i = 0; i < results.length; i++)
        (function (pin) {
            chip.__defineGetter__(pin, function () { return this.__value__(pin); });
        })(String(results[i]));
}

function newGraph(name) { return new Graph(name); }
function newTable(name) { return new Table(name); }

function newVPlugin(name, className, javaFlavor, flavor, container, startPin, pinCount, labels, unused, macro) {
    return new VPlugin(name, className, javaFlavor, flavor, container, startPin, pinCount, labels, unused, macro);
}

// A plugin pin reads as a property named by its label. The pin type is ValueTable's flags:
// a grid pin (4) gives a function of (row, col), an indexed pin (2) a function of the index, a
// single value (1) the value itself.
function buildVPluginGetter(plugin, pin, label, pinType) {
    label = String(label);
    if (pinType & 4)
        plugin.__defineGetter__(label, function () {
            var that = this;
            return function (row, col) { return that.__mvalue__(pin, row, col); };
        });
    else if (pinType & 2)
        plugin.__defineGetter__(label, function () {
            var that = this;
            return function (i) { return that.__vvalue__(pin, i); };
        });
    else
        plugin.__defineGetter__(label, function () { return this.__value__(pin); });
}

function newSlider(name, lo, hi, dec, step) { return new Slider(name, lo, hi, dec, step); }

function newSpinner(name, base, lo, dec, hi, ebase, elo, ehi, edec, evalue) {
    return new Spinner(name, base, lo, dec, hi, ebase, elo, ehi, edec, evalue);
}

function newClock1(low, high, dt, method, isTopClock, console) {
    return new Clock(low, high, dt, method, isTopClock, console);
}

function newRunData(data, keyGen) {
    if (keyGen === undefined && typeof console != "undefined")
        keyGen = console;
    return new RunData(data, keyGen);
}

function newR(fact, value) { return new R(fact, value); }

// ---------------------------------------------------------------------------------------------
// Aggregates

function newCellMatrix(name, cellGen, rows, cols, hex, superGen, console) {
    return new CellMatrix(name, cellGen, rows, cols, hex, superGen, console);
}

// An output pin of the cells: a function of (row, col).
function outPinValueCell(pin, matrix) {
    return function (row, col) { return matrix.CELL_VALUE(row, col, pin); };
}

function newNodeNetwork(name, nodeGen, connector, count, superGen, console) {
    return new NodeNetwork(name, nodeGen, connector, count, superGen, console);
}

// An output pin of the nodes: a function of the node id.
function outPinValueNet(pin, net) {
    return function (id) { return net.NODE_VALUE(id, pin); };
}

function newAgentVector(name, agentGen, rows, cols, size, discrete, superGen, console) {
    return new AgentVector(name, agentGen, rows, cols, size, discrete, superGen, console);
}

// An output pin of the agents: a function of the agent id.
function outPinValueAgent(pin, vector) {
    return function (id) { return vector.AGENT_VALUE(id, pin); };
}

function newSimWorld(name, cellGen, agentGen, rows, cols, count, hex, discrete, superGen, console) {
    return new SimWorld(name, cellGen, agentGen, rows, cols, count, hex, discrete, superGen, console);
}

function newNetWorld(name, nodeGen, agentGen, nodes, count, connector, superGen, console) {
    return new NetWorld(name, nodeGen, agentGen, nodes, count, connector, superGen, console);
}

function newWrapper(core, id, birth, cells, nodes, headingGiven, floorCoords) {
    return new Agent(core, id, birth, cells, nodes, headingGiven, floorCoords);
}

function newNode(sim, id, net) { return new Node(sim, id, net); }

// An aggregate's output read by a wired element: a function is called with the element's indices.
function getMatrixValue(x, row, col) { return (typeof x == "function") ? x(row, col) : x; }
function getVectorValue(x, i) { return (typeof x == "function") ? x(i) : x; }

// The neighbourhood helpers behind the agent and cell primops. A ring holds the cells at
// distance n, a block those within n; the "W" forms wrap around the edges. Agent lists hold the
// agents (scopes) found in those cells, the asking agent left out, nearest first when sort is
// true.
function __cellsOf__(matrix, coords) {
    var cells = [];
    for (var i = 0; i < coords.length; i++)
        cells.push(matrix.CELL(coords[i].row, coords[i].col));
    return cells;
}

function __CELLRING__(n, that, row, col) { return __cellsOf__(that, that.RING(n, row, col, true)); }
function __CELLWRING__(n, that, row, col) { return __cellsOf__(that, that.RING(n, row, col, false)); }
function __CELLBLOCK__(n, that, row, col) { return __cellsOf__(that, that.BLOCK(n, row, col, true)); }
function __CELLWBLOCK__(n, that, row, col) { return __cellsOf__(that, that.BLOCK(n, row, col, false)); }

function __agentsOf__(world, coords, myId, sort) {
    var agents = [], mine = world.agent.AGENT(myId);
    for (var i = 0; i < coords.length; i++) {
        var found = world.AGENTS_AT(coords[i].row, coords[i].col);
        for (var j = 0; j < found.length; j++)
            if (found[j] != mine)
                agents.push(found[j]);
    }
    if (sort) {
        var here = world.agent.LOCATION(myId);
        var dist = function (a) {
            return Primops.DISTANCE_(here.x, here.y, a.x, a.y);
        };
        agents.sort(function (a, b) { return dist(a) - dist(b); });
    }
    return agents;
}

function __agentHood__(n, world, myId, sort, ring, bounded) {
    var at = world.agent.CELL_COORDS(myId);
    var coords = ring ? world.cell.RING(n, at.row, at.col, bounded) : world.cell.BLOCK(n, at.row, at.col, bounded);
    return __agentsOf__(world, coords, myId, sort);
}

function __AGENTRING__(n, that, myId, sort) { return __agentHood__(n, that, myId, sort, true, true); }
function __AGENTWRING__(n, that, myId, sort) { return __agentHood__(n, that, myId, sort, true, false); }
function __AGENTBLOCK__(n, that, myId, sort) { return __agentHood__(n, that, myId, sort, false, true); }
function __AGENTWBLOCK__(n, that, myId, sort) { return __agentHood__(n, that, myId, sort, false, false); }

// A location one unit away from loc in a random direction: kept on the grid (tried again until
// it is), or wrapped around its edges.
function __RANDOM_MOVE__(loc, that) {
    for (var tries = 0; tries < 100; tries++) {
        var theta = 2 * Math.PI * primops.RANDOM_();
        var x = loc.x + Math.cos(theta), y = loc.y + Math.sin(theta);
        if (that.INBOUNDS(x, y))
            return {x: x, y: y};
    }
    return {x: loc.x, y: loc.y};
}

function __WRANDOM_MOVE__(loc, that) {
    var theta = 2 * Math.PI * primops.RANDOM_();
    return that.LWRAP({x: loc.x + Math.cos(theta), y: loc.y + Math.sin(theta)});
}

// The n-th backward difference quotient of a stock's (variable's, sequence's) history at the
// current time: DERIVN(S, 1) is (S(t) - S(t-dt)) / dt.
function __DERIVN__(series, n) {
    var t = primops.TIME_(), dt = primops.DT_(), sum = 0, binomial = 1;
    for (var k = 0; k <= n; k++) {
        sum += ((k % 2 == 0) ? 1 : -1) * binomial * series.valueAt(t - k * dt);
        binomial = binomial * (n - k) / (k + 1);
    }
    return sum / Math.pow(dt, n);
}

// ---------------------------------------------------------------------------------------------
// The program's globals: schemas, the command Exec runs, the console's run controls

function getSchema(name) {
    var schema = __classreg__.get(name);
    return (schema == null) ? null : schema;
}

// The captured script defines its own; these run "main" on "clock" once.
var execCmd = "__exec__()";
function __exec__() { clock.exec(main); }

function init() { clock.init(main); }
function run() { clock.run(); }
function step() { clock.step(); }
function stepBack() { clock.stepBack(); }
function stop() { clock.stop(); }

// Hooks the top clock calls at each init: RESET before the simulation is reset, INIT after.
// A script redefines them to act then; by default there is nothing more to do.
function RESET() { return undefined; }
function INIT() { return undefined; }

function println(s) { print(s); }

// ---------------------------------------------------------------------------------------------
// Primitives (the names Primops.functionNames lists for scripts and equations)

function TIME() { return primops.TIME_(); }
function DT() { return primops.DT_(); }
function SIMSTART() { return primops.SIMSTART_(); }
function SIMEND() { return primops.SIMEND_(); }
function SIMMETHOD() { return primops.SIMMETHOD_(); }
function CLOCK() { return primops.CLOCK_(); }
function SUPERCLOCK() { return primops.SUPERCLOCK_(); }
function SUPERTIME() { return primops.SUPERTIME_(); }
function TERMINATE() { return primops.TERMINATE_(); }
function STEP(value, start) { return primops.STEP_(value, start); }
function PULSE(amplitude, start, interval) { return primops.PULSE_(amplitude, start, interval); }
function SINWAVE(amplitude, period) { return primops.SINWAVE_(amplitude, period); }
function COSWAVE(amplitude, period) { return primops.COSWAVE_(amplitude, period); }
function DELAY(state, delay, pad) { return primops.DELAY_(state, delay, pad); }
function DERIVN(series, n) { return __DERIVN__(series, n); }
function SIN(angle) { return Primops.SIN_(angle); }
function COS(angle) { return Primops.COS_(angle); }
function DISTANCE(x1, y1, x2, y2) { return Primops.DISTANCE_(x1, y1, x2, y2); }

function RANDOM() { return primops.RANDOM_(); }
function SEED(seed) { primops.SEED_(seed); }
function UNIFORM(low, high) { return primops.UNIFORM_(low, high); }
function NORMAL(mean, deviation) { return primops.NORMAL_(mean, deviation); }
function BINOMIAL(n, p) { return primops.BINOMIAL_(n, p); }
function POISSON(lambda) { return primops.POISSON_(lambda); }
function FLIP(p) { return primops.RANDOM_() < ((p === undefined) ? 0.5 : p); }

// Counts of outcomes of n trials over the given probabilities (the last takes what is left).
function MULTIBINOMIAL(n, probs) {
    var counts = [];
    for (var i = 0; i < probs.length; i++)
        counts.push(0);
    for (var trial = 0; trial < n; trial++) {
        var r = primops.RANDOM_(), i = 0;
        while (i < probs.length - 1 && r >= probs[i]) {
            r -= probs[i];
            i++;
        }
        counts[i]++;
    }
    return counts;
}

function COUNT(list, test) {
    var n = 0;
    for (var i = 0; i < list.length; i++)
        if ((test === undefined) ? list[i] : test(list[i]))
            n++;
    return n;
}

function TOTAL(list, value) {
    var sum = 0;
    for (var i = 0; i < list.length; i++)
        sum += (value === undefined) ? list[i] : value(list[i]);
    return sum;
}

function RECONFIGURE(sim, config) { sim.RECONFIGURE(config); }

// Files: names are relative to the console's base directory (the project's folder).
function BASEDIR() { return String(console.frame.getDirectory()); }

function __file__(name) {
    var file = new java.io.File(name);
    return file.isAbsolute() ? file : new java.io.File(BASEDIR(), name);
}

function ALERT(text) { primops.ALERT_(String(text), console); }
function READFILE(name) { return primops.READFILE_(name, console); }
function LOAD(name) { load(String(__file__(name).getPath())); }
function OPENREAD(name) { return new java.io.BufferedReader(new java.io.FileReader(__file__(name))); }
function OPENWRITE(name) { return new java.io.PrintWriter(new java.io.FileWriter(__file__(name))); }

// Text and tables: a line split into its fields (numbers where they read as numbers), CSV text
// into a matrix of rows, rows into objects keyed by the first row, a matrix transposed.
function COLUMNSPLIT(line, separator) {
    var fields = String(line).split((separator === undefined) ? "," : separator);
    for (var i = 0; i < fields.length; i++) {
        var x = Number(fields[i]);
        fields[i] = (fields[i].trim() == "" || isNaN(x)) ? fields[i].trim() : x;
    }
    return fields;
}

function CSVTOMAT(text, separator) {
    var lines = String(text).split(/\r?\n/), rows = [];
    for (var i = 0; i < lines.length; i++)
        if (lines[i].trim() != "")
            rows.push(COLUMNSPLIT(lines[i], separator));
    return rows;
}

function ROWSTOOBJS(rows) {
    var keys = rows[0], objs = [];
    for (var i = 1; i < rows.length; i++) {
        var obj = {};
        for (var j = 0; j < keys.length; j++)
            obj[keys[j]] = rows[i][j];
        objs.push(obj);
    }
    return objs;
}

function TRANSPOSE(m) {
    var t = [];
    for (var j = 0; j < m[0].length; j++) {
        t.push([]);
        for (var i = 0; i < m.length; i++)
            t[j].push(m[i][j]);
    }
    return t;
}

// ---------------------------------------------------------------------------------------------
// Host classes (their static initializers look up the factories above)

defineClass("nova.script.NSScope");
defineClass("nova.script.Generator");
defineClass("nova.script.reflect.RunData");
defineClass("nova.script.host.Project");
defineClass("nova.script.host.Clock");
defineClass("nova.script.host.Capsule");
defineClass("nova.script.host.Stock");
defineClass("nova.script.host.Variable");
defineClass("nova.script.host.Sequence");
defineClass("nova.script.host.Command");
defineClass("nova.script.host.Flow");
defineClass("nova.script.host.Term");
defineClass("nova.script.host.CodeChip");
defineClass("nova.script.host.Graph");
defineClass("nova.script.host.Table");
defineClass("nova.script.host.VPlugin");
defineClass("nova.script.host.Slider");
defineClass("nova.script.host.Spinner");
defineClass("nova.script.host.CellMatrix");
defineClass("nova.script.host.NodeNetwork");
defineClass("nova.script.host.Node");
defineClass("nova.script.host.AgentVector");
defineClass("nova.script.util.AgentWrapper");
defineClass("nova.script.host.SimWorld");
defineClass("nova.script.host.NetWorld");
defineClass("nova.script.host.R");

// A Load starts from empty generator registries: capture reuses schema names such as "main".
Generator.clear();
Capsule.clear();
CellMatrix.clear();
NodeNetwork.clear();
SimWorld.clear();
NetWorld.clear();
VPlugin.clear();
