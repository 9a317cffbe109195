/*
 * Runs a rows-by-cols grid of cell simulators as one aggregate component, laid out either
 * cartesian or hexagonal; a hex grid keeps only the positions whose row+col is even. The
 * constructor sizes the grid, has a SimGen build each cell, reads the pin counts from the
 * reference cell, binds one script function per output pin, and publishes rows, cols and the CELL
 * primitives to script. Each step, iterate and postProcess fan out to every cell. collectOut then
 * compares each cell's output pins with the values last reported and queues MatrixDatum records of
 * the differences, one list per pin; a reset queues every stored value instead. Script-facing
 * jsFunction_ methods return square rings and blocks or, through HexTools, hex rings, paths and
 * neighbours, and reach into cell scopes, while getValue answers by channel type.
 */
package nova.script.host;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.common.AggregateKind;
import nova.common.CellCoords;
import nova.common.Channel;
import nova.common.GridDimension;
import nova.common.MatrixDatum;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.NSScope;
import nova.script.SimGen;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.script.util.ViewUpdater;
import nova.visual.Model;
import nova.visual.doc.CellMatrixDocument;
import nova.visual.doc.util.DocElement;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class CellMatrix extends Simulator implements PropertyChangeListener, Simulator.Aggregate {
    /**
     * Indexed [row][col]; null at the positions a hex layout leaves out.
     */
    public Simulator[][] cells;
    /**
     * One script array per row, each also stored as indexed property i on this object, so script
     * can write matrix[i][j]; slot j holds the cell or null.
     */
    public NativeArray[] rowArrays;
    public Scriptable cellsArray;
    /**
     * Script matrix of the cell scopes, bound as the global "matrix" and returned by CELLS.
     */
    public Scriptable scopeMatrix;
    public NSScope[][] scopes;
    /**
     * inPinSize and outPinSize are copied from the reference cell in populate, and stay 0 if that
     * cell could not be built.
     */
    public int inPinSize, outPinSize, rows, cols;
    /**
     * Reference cell whose pin layout all cells are assumed to share; (0,0) is always a hex
     * position because 0+0 is even.
     */
    public int refRow = 0, refCol = 0;
    /**
     * Indexed [outPin][row][col]; each entry is the matching cell's output pin term.
     */
    public Term[][][] pinTerms;
    /**
     * Same shape as pinTerms: the value last reported for each pin and cell, which collectOut
     * diffs against.
     */
    public Object[][][] pinValues;
    /**
     * One list of MatrixDatum per output pin, refilled by collectOut and blast and read through
     * getChanges.
     */
    public Vector[] outputChangeLists;
    private boolean hex;
    DocElement proxy;

    /**
     * Maps an output pin name to its outer pin number, which counts after the input pins; the
     * value is the output pin's index plus inPinSize.
     */
    public HashMap pinIndexes = new java.util.HashMap();
    /**
     * Centre coordinates mapped to a map from distance to the computed ring, so each distinct
     * query runs HexTools only once.
     */
    private HashMap hexRingCache = new HashMap();
    private HashMap hexNeighborCache = new HashMap();
    /**
     * Shared by every matrix and keyed by the scale object passed to newCellMatrix; clear()
     * empties it.
     */
    private static HashMap simGenCache = new HashMap();
    public static NativeFunction newCellMatrixFn = (NativeFunction) Engine.evalGlobal("newCellMatrix");
    public static NativeFunction outPinValueCellFn = (NativeFunction) Engine.evalGlobal("outPinValueCell");

    public CellMatrix(){}

    public static void clear() {
        simGenCache.clear();
    }

    /**
     * Reuses one SimGen per scale key, so repeated creation with the same key builds it only once.
     */
    public static Simulator newCellMatrix(String name, Object scale) {
        SimGen simgen = (SimGen) simGenCache.get(scale);
        if (simgen == null) {
            simgen = new SimGen(scale, null);
            simGenCache.put(scale, simgen);
        }
        return simgen.newInstance(name);
    }

    /**
     * A null console falls back to NSConsole.current. The four setup calls depend on their order:
     * populate needs the arrays from init, initPins needs the pin names populate records, and the
     * properties need the built grid.
     */
    public CellMatrix(String name, SimGen simgen, Object vrows, Object vcols, Object hex, SimGen superSimgen, NSConsole console){
        super(name, superSimgen, NSUtil.nullValue(console)?NSConsole.current:console);
        // A name of "undefined" skips all setup, leaving the grid arrays null.
        if("undefined".equals(name))
            return;
        init((Integer)Context.jsToJava(vrows, Integer.class), (Integer)Context.jsToJava(vcols, Integer.class), (Boolean)Context.jsToJava(hex, Boolean.class));
		populate(simgen);
        initPins(scope);
        setCellMatrixProperties();
    }
    public String getClassName() { return "CellMatrix"; }

    /**
     * Only allocates the arrays and the matrix scope; the cells themselves are created later by
     * populate.
     */
    public void init(Integer r, Integer c, Boolean h) {
        this.rows = r;
        this.cols = c;
        this.hex = h;
        cells = new Simulator[r][c];
        scopes = new NSScope[rows][cols];
        rowArrays = new NativeArray[r];
        for (int i = 0; i < r; i++) {
            rowArrays[i] = (NativeArray)Context.getCurrentContext().
                                newArray(engine, c);
            // Exposing each row array as property i lets script index the matrix directly.
            put(i, this, rowArrays[i]);
        }

        // Created after the arrays, because populate later builds the "matrix" global in this
        // scope.
        scope = NSScope.newNSScope(engine);
    }

    /**
     * The scope is rebuilt before the cells are reset, because each cell reset receives this scope
     * as its parent. findAProxy runs last, once the clock it reads has been set.
     */
    public boolean reset(Clock clock, NSScope parentScope) {
        resetScope(clock, parentScope);
        if (capsule != null)
            addVisibleCapsuleChangeListener();
        resetContents();
        this.findAProxy();
        return true;
    }

    // reset before subcomponent resets
    public void resetScope(Clock c, NSScope parentScope) {
        // The clear wipes every global, so rows, cols and Super are put back afterwards; Super is
        // only set when a parent scope is given.
        clock = c;
        scope.setClock(c);
        engine.put("c$$$$", clock);
        scope.clear();
        scope.putGlobal("rows", rows);
        scope.putGlobal("cols", cols);
        if (parentScope != null) {
            scope.putGlobal("Super", parentScope);
            secondaryScope = parentScope;
        }
        for(int i = 0; i < outPinSize; i++) {
            outputChangeLists[i].clear();
        }
    }

	public void resetContents() {
        resetContents(ResetType.HARD);
    }

	/**
	 * Resets each existing cell with this matrix's scope as its parent, then records every output
	 * pin value into pinValues. The next collectOut therefore reports only changes after the
	 * reset, and blast first queues the full snapshot.
	 */
	public void resetContents(ResetType rt) {
        if(!hex) {
            for(int i = 0; i < rows; i++) {
                for(int j = 0; j < cols; j++) {
                    if(cells[i][j] != null) {
                        cells[i][j].reset(clock, scope, rt);
                        for(int pinIndex = 0; pinIndex < outPinSize; pinIndex++) {
                            pinValues[pinIndex][i][j] = pinTerms[pinIndex][i][j].value();
                        }
                    }
                }
            }
        }
        else {
            for(int i = 0; i < rows; i++) {
                for(int j = 0; j < cols; j++) {
                    if(hexCheck(i, j)) {
                        if(cells[i][j] != null) {
                            cells[i][j].reset(clock, scope, rt);
                            for(int pinIndex = 0; pinIndex < outPinSize; pinIndex++) {
                                pinValues[pinIndex][i][j] = pinTerms[pinIndex][i][j].value();
                            }
                        }
                    }
                }
            }
        }
        // Consumers receive a record for every cell after a reset, not just the changed ones.
        blast();
	}

    /**
     * Enter and exit must pair, because the JS call needs an active Context on this thread.
     */
    void initPins(NSScope scope) {
        Context cx = Context.enter();

        for(Iterator i = pinIndexes.keySet().iterator(); i.hasNext(); ) {
            String pinName = (String) i.next();
            // The script function outPinValueCell builds a reader for the named pin; it is bound
            // both as a scope global and as a property of this object.
            Object pinValueFunction = outPinValueCellFn.call(cx, scope, this, new Object[]{pinName, this});
            scope.putGlobal(pinName, pinValueFunction);
            ScriptableObject.putProperty(this, pinName, pinValueFunction);
        }
        Context.exit();
    }

    public void iterate(){
        for(int i = 0; i < rows; i++)
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j))
                    cells[i][j].iterate();
            }
    }

    /**
     * collectOut runs only after every cell has post-processed, so the change lists reflect the
     * finished step.
     */
    public void postProcess(){
        for(int i = 0; i < rows; i++)
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j))
                    cells[i][j].postProcess();
            }
        collectOut();
    }

    /**
     * A value counts as changed when equals fails, so a Double 1.0 and an Integer 1 differ. For
     * example, if pin 0 of cell (2,3) was 0.0 and is now 1.5, one datum (now, (2,3), 1.5) is
     * queued and 1.5 is stored.
     */
    public void collectOut(){
        for(int pinIndex = 0; pinIndex < outPinSize; pinIndex++) {
            outputChangeLists[pinIndex].clear();
            for(int i = 0; i < rows; i++) {
                for(int j = 0; j < cols; j++) {
                    if(hexCheck(i, j, false)) {
                        Object thisVal = pinTerms[pinIndex][i][j].value();
                        Object prevVal = pinValues[pinIndex][i][j];
                        if(!prevVal.equals(thisVal)) {
                            MatrixDatum md = new MatrixDatum(clock.current.doubleValue(),
                                new CellCoords(i, j), thisVal);
                            outputChangeLists[pinIndex].add(md);
                            pinValues[pinIndex][i][j] = thisVal;
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike collectOut, queues the stored value of every cell whether it changed or not, all
     * stamped with the current clock time.
     */
    public void blast() {
        for(int pinIndex = 0; pinIndex < outPinSize; pinIndex++) {
            outputChangeLists[pinIndex].clear();
            for(int i = 0; i < rows; i++) {
                for(int j = 0; j < cols; j++) {
                    if(hexCheck(i, j, false)) {
                        Object val = pinValues[pinIndex][i][j];
                        MatrixDatum md = new MatrixDatum(clock.current.doubleValue(),
                                new CellCoords(i,j), val);
                        outputChangeLists[pinIndex].add(md);
                    }
                }
            }
        }
    }

    /**
     * Takes the outer pin number, so with 2 input pins, outer pin 2 reads list 0.
     */
    public Collection getOutputChanges(int outPinIndex) {
        return outputChangeLists[outPinIndex-inPinSize];
    }

    private boolean hexCheck(int i, int j) {
        return hexCheck(i, j, true);
    }

    /**
     * In a hex layout only positions with an even row+col hold cells: (1,3) does and (1,2) does
     * not. The answer is the same whatever the flag.
     */
    private boolean hexCheck(int i, int j, boolean check_bounds) {
        if(!this.hex)
            return true;
        if((i+j)%2 != 0)
            return false;
        return true;
    }

    /**
     * Cells in gaps get null in every array. Cell names follow name_row_col, so cell (2,5) of
     * "grid" is "grid_2_5".
     */
    public void populate(SimGen simgen) {
        // Call each of the creators to make a cell
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j)) {
                    String cellName = String.format("%s_%d_%d", name, i, j);
                    cells[i][j] = simgen.newInstance(cellName, i, j);
                    if(cells[i][j]!=null) {
                        cells[i][j].setContainer(this);
                        scopes[i][j] = cells[i][j].scope;
                        rowArrays[i].put(j, rowArrays[i], cells[i][j]);
                    }
                }
                else {
                    cells[i][j] = null;
                    scopes[i][j] = null;
                    rowArrays[i].put(j, rowArrays[i], null);
                }
            }
        }

        // Without a reference cell the pin arrays are never allocated.
        if(cells[refRow][refCol]==null)
            return;

        // Only the reference cell's pin counts are read; every cell is cast to Capsule and indexed
        // with the same pin positions.
        outPinSize = cells[refRow][refCol].getOutPinSize();
        inPinSize = cells[refRow][refCol].getInPinSize();
        pinTerms = new Term[outPinSize][rows][cols];
        pinValues = new Object[outPinSize][rows][cols];
        
        outputChangeLists = new Vector[outPinSize];
        for(int pinIndex= 0; pinIndex < outPinSize; pinIndex++) {
            outputChangeLists[pinIndex] = new Vector();
            for(int i = 0; i < rows; i++) {
                for(int j = 0; j < cols; j++) {
                    if(hexCheck(i, j, false)){
                        Term pinTerm = ((Capsule)cells[i][j]).outPins[pinIndex];
                        pinTerms[pinIndex][i][j] = pinTerm;
                    }
                    // Every position starts at 0.0, including gaps, so the first diff compares
                    // against 0.0 unless a reset has stored real values.
                    pinValues[pinIndex][i][j] = 0.0;
                }
            }
            // For example, with one input pin and output pins "a" and "b", "a" maps to 1 and "b"
            // maps to 2.
            pinIndexes.put(pinTerms[pinIndex][refRow][refCol].name, new Integer(pinIndex)+inPinSize);
        }

        // Built only after every cell scope is in scopes.
        scopeMatrix = NSUtil.javaToJSMatrix(scope, scopes);
        scope.putGlobal("matrix", scopeMatrix);

        // now that we have a matrix, we can set the matrix properties for each cell
        for(int i = 0; i < rows; i++) {
            // setMatrixProperties needs the finished matrix, so this loop runs after scopeMatrix
            // exists.
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j)) {
                    ScriptableObject obj = (new CellCoords(i, j)).toScriptable(Engine.globalScope);
                    cells[i][j].setMatrixProperties(this, obj, rows, cols, i, j);
                }
            }
        }

        cellsArray = NSUtil.javaToJSMatrix(scope, cells);
    }

    public Object supermatrix(Integer row, Integer col, String method, Integer args) { // args is ignored
        return matscope(row, col).get(method);
    }

    /**
     * The reference cell stands in for all cells; it receives a copy of the ancestry, so the
     * caller's vector is left as it was.
     */
    public NSComponent getComponent(Vector ancestry) {
        return cells[refRow][refCol].getComponent((Vector)ancestry.clone());
    }

    /**
     * Adds two Super levels, so that from inside a cell the name is reached through the matrix
     * scope to the matrix's parent.
     */
    public void pushDynamics(Vector ancestry, String name, String superName) {
        String newName = "Super.Super."+superName;
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j))
                    cells[i][j].pushDynamics(ancestry, name, newName);
            }
        }
    }

    /**
     * Records the world here and passes it on to every existing cell.
     */
    public void setWorldCellProperties(SimWorld worldContainer) {
        this.world = worldContainer;
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j) && cells[i][j]!=null)
                    cells[i][j].setWorldCellProperties(worldContainer);
            }
        }
    }

    public void initialize(Map options) {
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j))
                    cells[i][j].initialize(options);
            }
        }
    }

    // Now some aggregator routines...

    Set[][] getCellAgents() {
        // These three agent lookups work only inside a SimWorld; in any other container they
        // return null.
        if (container != null && container instanceof SimWorld) {
            return ((SimWorld) container).agent.cellAgents;
        }
        return null;
    }

    Object myAgentScope(int row, int col) {
        if (container != null && container instanceof SimWorld) {
            return ((SimWorld) container).myagentscope(row, col);
        }
        return null;
    }

    Object myAgent(int row, int col) {
        if (container != null && container instanceof SimWorld) {
            return ((SimWorld) container).myagent(row, col);
        }
        return null;
    }

    /** *********************
     MATSCOPE, reaches into a given cell's scope.
     ***************** */

    public NSScope matscope(Integer row, Integer col) {
        // Both indexes are wrapped against the grid size before lookup; a hex gap yields a null
        // scope.
        row = NSUtil.wrap(row, rows);
        col = NSUtil.wrap(col, cols);
        return scopes[row][col];
    }

    public Object matscope(Integer row, Integer col, String method) {
        return matscope(row, col).get(method);
    }

    /**
     * Each string key of opts must map to a script array of rows rows, each holding cols entries,
     * giving one value per cell. Non-string keys and values that are not arrays are skipped, and a
     * wrong row or column count throws a RuntimeException.
     */
    void reConfigureCells(Map opts) {
        final HashMap allInits = new HashMap();
        for(Iterator ki = opts.keySet().iterator(); ki.hasNext(); ) {
            Object key = ki.next();
            if(!(key instanceof String))
                continue;
            String str = (String)key;
            Object thing = opts.get(key);
            Object[][] thisArr = new Object[rows][];
            for(int i = 0; i < rows; i++)
                thisArr[i] = new Object[cols];

            if(!(thing instanceof NativeArray))
                continue;
            Object[] rowArr = ((NativeArray)thing).toArray(new Object[0]);
            if(rowArr.length != rows)
                throw new RuntimeException("Bad dimension to reconfigure: "+rowArr.length);
            for(int i = 0; i < rows; i++) {
                Object rowthing = rowArr[i];
                if(!(rowthing instanceof NativeArray))
                    throw new RuntimeException("Bad argument to reconfigure");
                Object[] colarr = ((NativeArray)rowthing).toArray(new Object[0]);
                if(colarr.length != cols)
                    throw new RuntimeException("Bad dimension to reconfigure: "+colarr.length);

                for(int j = 0; j < cols; j++) {
                    thisArr[i][j] = colarr[j];
                }
            }
            allInits.put(str, thisArr);
        }

        // Each cell gets its own map holding, for every key, the entry at that cell's row and
        // column; the entries of the cells a hex layout leaves out are not used.
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                if(!hexCheck(i, j))
                    continue;
                HashMap startupOptions = new HashMap();
                for(Iterator ki = allInits.keySet().iterator(); ki.hasNext(); ) {
                    String key = (String)ki.next();
                    Object[][] vals = (Object[][]) allInits.get(key);
                    startupOptions.put(key, vals[i][j]);
                }
                // Each cell receives only its own slice, for example key "speed" holding
                // [[1,2],[3,4]] gives cell (1,0) the map {speed: 3}.
                cells[i][j].initialize(startupOptions);
                ((Capsule)cells[i][j]).setInitComps(startupOptions);
            }
        }
    }

    /**
     * Walks the square ring at Chebyshev distance n clockwise: the top row left to right, then
     * down the right column, the bottom row right to left, and up the left column. Unbounded, this
     * gives 8n cells; n=1 at (5,5) gives (4,4),(4,5),(4,6),(5,6),(6,6),(6,5),(6,4),(5,4), and n=0
     * gives only the centre.
     */
    public Object[][] ring(int n, int r0, int c0, boolean bounded) {
        Vector r = new Vector();
        // In bounded mode a whole side is dropped when its edge row or column lies outside the
        // grid, and the other sides drop single cells that fall outside.
        if(!bounded || r0-n >= 0) {
            for(int cc = -n; cc <= n; cc++) {
                int c = c0+cc;
                if(!bounded || (c >= 0 && c < cols))
                    r.add(new Object[]{NSUtil.wrap(r0-n, rows), NSUtil.wrap(c, cols)});
            }
        }

        if(!bounded || c0+n < cols) {
            // c only counts steps here; the row advances with it, from r0-n+1 to r0+n, along
            // column c0+n.
            for(int c = c0+(-n+1); c <= n+c0; c++) {
                int rr = r0+(c-c0);
                if(!bounded || (rr >= 0 && rr < rows))
                    r.add(new Object[]{NSUtil.wrap(rr, rows), NSUtil.wrap(c0+n, cols)});
            }
        }

        if(!bounded || r0+n < rows) {
            for(int c = c0+(n-1); c >= c0-n; c--) {
                if(!bounded || (c >= 0 && c < cols))
                    r.add(new Object[]{NSUtil.wrap(r0+n, rows), NSUtil.wrap(c, cols)});
            }
        }

        if(!bounded || c0-n >= 0) {
            // Stops above r0-n, because the top row's first cell already covers that corner.
            for(int rr = r0+(n-1); rr > r0-n; rr--) {
                if(!bounded || (rr >= 0 && rr < rows))
                    r.add(new Object[]{NSUtil.wrap(rr, rows), NSUtil.wrap(c0-n, cols)});
            }
        }

        return (Object[][]) r.toArray(new Object[0][]);
    }

    /**
     * Builds a square of side 2*dist+1 centred on (i,j), centre included; dist=1 gives 9 entries.
     * Bounded drops the cells outside the grid; unbounded wraps every coordinate, as ring does.
     */
    public Object[][] block(int dist, int i, int j, boolean bounded) {
        Vector r = new Vector();
        // Entries come row by row from the top-left corner, centre included.
        for(int ii = -dist; ii <= dist; ii++) {
            for(int jj = -dist; jj <= dist; jj++) {
                int x = i+ii;
                int y = j+jj;
                if(!bounded || (x >= 0 && x < rows && y >= 0 && y < cols))
                    r.add(new Object[]{NSUtil.wrap(x, rows), NSUtil.wrap(y, cols)});
            }
        }

        return (Object[][]) r.toArray(new Object[0][]);
    }

    /**
     * Each primitive factory from primops is called once with this matrix as its scope, and the
     * function it returns is stored in the engine under the same name.
     */
    public void setCellMatrixProperties() {
        // Set size info
        ScriptableObject.putProperty(this, "rows", rows);
        ScriptableObject.putProperty(this, "cols", cols);

        // Set prototype functions
        NativeFunction f = (NativeFunction) primops.get("CELL");
        engine.put("CELL", f.call(Context.getCurrentContext(), this, this, new Object[]{}));
        f = (NativeFunction) primops.get("CELLS");
        engine.put("CELLS", f.call(Context.getCurrentContext(), this, this, new Object[]{}));

        f = (NativeFunction) primops.get("CELL_VALUE");
        engine.put("CELL_VALUE", f.call(Context.getCurrentContext(), this, this, new Object[]{}));

        engine.put("myId", 0);
    }

    public static void jsStaticFunction_clear() {
        clear();
    }

    /**
     * Coordinates come from NSUtil.coordsOrInts, which receives the primitive's name for its
     * messages; outside a SimWorld the result is null.
     */
    public Object jsFunction_MYAGENTS(Object xd, Object yd) {
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, "MYAGENTS");
        return myAgentScope(coords[0], coords[1]);
    }

    public Object jsFunction_MyAgents(Object xd, Object yd) {
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, "MyAgents");
        return myAgent(coords[0], coords[1]);
    }

    // Matrix Cell prototype functions
    public Object jsFunction_CELLS() {
        // Returns the same object as the "matrix" global.
        return scopeMatrix;
    }

    public Object jsFunction_CELL(Object xd, Object yd) {
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, "CELL");
        return matscope(coords[0], coords[1]);
    }

    /**
     * Reads a named variable from the scope of the wrapped cell.
     */
    public Object jsFunction_CELL_VALUE(Object xd, Object yd, Object varName) {
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, "CELL_VALUE");
        String name = (String) Context.jsToJava(varName, String.class);
        return matscope((Integer)coords[0], (Integer)coords[1], name);
    }

    /**
     * Returns the hex cells within dist rings of the centre, centre excluded, as script values.
     * Neither the centre nor the results are wrapped or bounded to the grid, and the results are
     * cached per centre and distance.
     */
    public Object jsFunction_HEXNEIGHBORS(Object xd, Object yd, Object dist) {
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, "HEXNEIGHBORS");
        Integer dd = (Integer) Context.jsToJava(dist, Integer.class);
        CellCoords cc = new CellCoords((int) coords[0], (int) coords[1]);
        // The cache uses CellCoords as a key, so hits depend on how it compares.
        HashMap x = (HashMap) hexNeighborCache.get(cc);
        if(x == null) {
            x = new HashMap();
            hexNeighborCache.put(cc, x);
        }
        CellCoords[] retCoords = (CellCoords[]) x.get(dd);
        if(retCoords == null) {
            retCoords = CellMatrix.HexTools.hexNeighbors(coords[0], coords[1], dd);
            x.put(dd, retCoords);
        }
        Object[] ret = new Object[retCoords.length];
        for(int i = 0; i < retCoords.length; i++) {
            ret[i] = retCoords[i].toJSValue();
        }
        return Context.getCurrentContext().newArray(Engine.globalScope, ret);
    }

    /**
     * Same caching as HEXNEIGHBORS, but returns only ring dist, which has 6*dist cells.
     */
    public Object jsFunction_HEXRING(Object xd, Object yd, Object dist) {
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, "HEXRING");
        Integer dd = (Integer) Context.jsToJava(dist, Integer.class);
        CellCoords cc = new CellCoords((int) coords[0], (int) coords[1]);
        HashMap x = (HashMap) hexRingCache.get(cc);
        if(x == null) {
            x = new HashMap();
            hexRingCache.put(cc, x);
        }
        CellCoords[] retCoords = (CellCoords[]) x.get(dd);
        if(retCoords == null) {
            retCoords = CellMatrix.HexTools.hexRing(coords[0], coords[1], dd);
            x.put(dd, retCoords);
        }
        Object[] ret = new Object[retCoords.length];
        for(int i = 0; i < retCoords.length; i++) {
            ret[i] = retCoords[i].toJSValue();
        }
        return Context.getCurrentContext().newArray(Engine.globalScope, ret);
    }

    /**
     * Returns the corner cell in one direction at distances 1 to dist; a dist of 0 or less gives
     * an empty array.
     */
    public Object jsFunction_HEXPATH(Object xd, Object yd, Object javaDir, Object dist) {
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, "HEXRING");
        Integer dd = (Integer) Context.jsToJava(dist, Integer.class);
        // The direction text must exactly match an enum name: N, NW, SW, S, SE or NE.
        CellMatrix.HexDir dir = Enum.valueOf(CellMatrix.HexDir.class, (String)Context.jsToJava(javaDir, String.class));
        CellCoords[] retCoords = new CellCoords[0];
        if(dir != null) {
            retCoords = CellMatrix.HexTools.hexPath(coords[0], coords[1], dir, dd);
        }
        Object[] ret = new Object[retCoords.length];
        for(int i = 0; i < retCoords.length; i++) {
            ret[i] = retCoords[i].toJSValue();
        }
        return Context.getCurrentContext().newArray(Engine.globalScope, ret);
    }

    /**
     * A coordinate object comes back as an object with row and col, and any other input comes back
     * as a two-element array.
     */
    public Object jsFunction_WRAP(Object x, Object y) {
        Integer[] coords = NSUtil.coordsOrInts(x, y, "WRAP");
        Integer row = NSUtil.wrap(coords[0], rows);
        Integer col = NSUtil.wrap(coords[1], cols);
        if(x instanceof ScriptableObject) {
            ScriptableObject sobj = (ScriptableObject) Context.getCurrentContext().newObject(scope);
            sobj.put("row", sobj, row);
            sobj.put("col", sobj, col);
            return sobj;
        }
        return Context.getCurrentContext().newArray(Engine.globalScope, new Object[]{row, col});
    }

    public void jsFunction_RECONFIGURE(Object args) {
        // check args is a map-like object
        if(!(args instanceof Map))
            return;
        // Input that is not a Map returns without any effect.
        reConfigureCells((Map)args);
    }

    /**
     * The name in error messages is WBLOCK when unbounded. The centre is wrapped first, and each
     * result is an object with row and col.
     */
    public Object jsFunction_BLOCK(Object dist, Object xd, Object yd, boolean bounded) {
        String errStr = "BLOCK";
        if(!bounded)
            errStr = "WBLOCK";
        Integer[] coords = NSUtil.coordsOrInts(xd, yd, errStr);
        Integer d = (Integer) Context.jsToJava(dist, Integer.class);
        Integer row = NSUtil.wrap(coords[0], rows);
        Integer col = NSUtil.wrap(coords[1], cols);
        Object[][] hood = block(d, row, col, bounded);
        Vector r = new Vector();
        ScriptableObject item;
        for(int i = 0; i < hood.length; i++) {
            item = (ScriptableObject) Context.getCurrentContext().newObject(scope);
            item.put("row", item, hood[i][0]);
            item.put("col", item, hood[i][1]);
            r.add(item);
        }
        return Context.getCurrentContext().newArray(Engine.globalScope, r.toArray(new Object[0]));
    }

    /**
     * Like BLOCK, but returns the ring at distance dist from ring(), with WRING in messages when
     * unbounded.
     */
    public Object jsFunction_RING(Object dist, Object row, Object col, boolean bounded) {
        String errStr = "RING";
        if(!bounded)
            errStr = "WRING";
        Integer[] coords = NSUtil.coordsOrInts(row, col, errStr);
        Integer d = (Integer) Context.jsToJava(dist, Integer.class);
        Integer x = NSUtil.wrap(coords[0], rows);
        Integer y = NSUtil.wrap(coords[1], cols);
        Object[][] ring = ring(d, x, y, bounded);
        Vector r = new Vector();
        ScriptableObject item;
        for(int i = 0; i < ring.length; i++) {
            item = (ScriptableObject) Context.getCurrentContext().newObject(scope);
            item.put("row", item, ring[i][0]);
            item.put("col", item, ring[i][1]);
            r.add(item);
        }
        return Context.getCurrentContext().newArray(Engine.globalScope, r.toArray(new Object[0]));
    }

    /**
     * Self is the matrix scope and Super the parent scope, while self is this object and super its
     * container.
     */
    public Object jsGet_Self() { return scope; }
    public Object jsGet_Super() { return secondaryScope; }
    public Object jsGet_self() { return this; }
    public Object jsGet_super() { return container; }

    public Object jsGet_matrix() { return scopeMatrix; }
    public Object jsGet_rows() { return rows; }
    public Object jsGet_cols() { return cols; }

    /**
     * Any failure prints its stack trace and returns null to script, instead of throwing into it.
     */
    public static Simulator jsStaticFunction_newCellMatrix(Object simGenName, Object rows_cols) {
        String simgenName = (String) Context.jsToJava(simGenName, String.class);
        try {
            return newCellMatrix(simgenName, rows_cols);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts the script arguments, asks the string-keyed getValue, and converts the answer back
     * to a script value.
     */
    public Object jsFunction_getValue(Object time, Object cellName, Object channelName, Object channel) {
        Double t = (Double) Context.jsToJava(time, Double.class);
        String n = (String) Context.jsToJava(cellName, String.class);
        String c = (String) Context.jsToJava(channelName, String.class);
        Channel ch = Channel.ofNamed(c, channel);
        return Channel.toJS(c, getValue(t, n, ch), scope);
    }

    /**
     * Both counts are read live from the reference cell rather than from the cached fields.
     */
    public int getInPinSize() { return cells[refRow][refCol].getInPinSize(); }

    public int getOutPinSize() { return cells[refRow][refCol].getOutPinSize(); }

    /**
     * pin is the outer pin number, with input pins counted first.
     */
    public Object getValue(Double time, Integer pin, Channel channel) {
        switch(channel.getType()){
            case AGGTYPE:
                return AggregateKind.CELL;
            case GRIDDIMENSION:
                return new GridDimension(rows, cols);
            case CHANGES:
                return getChanges(pin);
            case DATA:
            case MATRIXDATA:
                // The channel's value must be a CellCoords for these two types.
                CellCoords cc = (CellCoords)channel.getValue();
                // Hex gaps and coordinates outside the grid both yield 0, the latter through the
                // caught index exception.
                if(hexCheck(cc.getRow(), cc.getCol(), false)) {
                    try {
                        return pinTerms[pin-inPinSize][cc.getRow()][cc.getCol()].value(time);
                    }
                    catch(ArrayIndexOutOfBoundsException e) { }
                }
                return 0;
            case VIEWUPDATER:
                // Does nothing until findAProxy has bound a CellMatrixDocument.
                return new ViewUpdater() {
                    public void updateView(Object ... args) {
                        if (proxy == null)
                            return;
                        ((CellMatrixDocument) proxy).setSpot(((Integer)args[0]).intValue(),
                                            ((Integer)args[1]).intValue());
                        ((CellMatrixDocument) proxy).addItems(new Model[0]);
                    }
                };
            // Tells viewers which layout to draw.
            case LAYOUT:
                return hex ? "hexagonal" : "cartesian";
        }
        return null;

    }
    /**
     * An unknown pin name gives null instead of an exception.
     */
    public Object getValue(Double time, String pinName, Channel channel) {
        Integer pin = (Integer) pinIndexes.get(pinName);
        if(pin == null)
            return null;
        return getValue(time, pin, channel);
    }

    public boolean isHex() {
        return hex;
    }

    public void setHex(boolean h) {
        this.hex = h;
    }

    /**
     * Same as getOutputChanges, but subtracts the live input count from the reference cell.
     */
    public Collection getChanges(int outPinIndex) {
        return outputChangeLists[outPinIndex-getInPinSize()];
    }

    /**
     * The matrix has no scalar value of its own, so it reports 0.
     */
    public Double currentValue() {
        return 0D;
    }

    public void doAllInteractive() {
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                if(hexCheck(i, j))
                    cells[i][j].doAllInteractive();
            }
        }
    }

    /**
     * Only a capsule that is visible, or that holds a visible capsule, gets a document. The lookup
     * runs while no proxy is bound, and a miss leaves proxy null so a later call can try again.
     */
    private void findAProxy() {
        if (capsule == null)
            return;
        if (capsule.isVisible() || capsule.containsVisibleCapsule()) {
            if (proxy == null) {
                String moniker = getMoniker();
                proxy = (DocElement) ComponentProxy.findProxy(moniker, container.getScenario(), CellMatrixDocument.class,
                    clock.getConsole().getProject());
                if (proxy == null)
                    return;
                proxy.setComponent(this);
            }
        }
    }
    /**
     * keep is the capsule's new name for this component; if the capsule still contains it, the
     * proxy stays bound.
     */
    private void dumpAProxy(String keep) {
        if (keep != null && capsule.contains(keep))
            // we are still around somewhere
            return;
        if (proxy != null) proxy.setComponent((NSComponent) null);
        proxy = null;
    }

    public void delete() {
        if(capsule.isVisible())
            dumpAProxy(null);
    }

    /**
     * A rename away from this component drops the proxy unless the new name is still inside the
     * capsule; a rename onto it looks one up.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String oldName = (String) evt.getOldValue();
        String newName = (String) evt.getNewValue();
        if (capsule.isMe(oldName)) {
            // track dis/appearance in the capsule, and wrap with ComponentProxies
            // as needed
            dumpAProxy(newName);
        } else if (capsule.isMe(newName)) {
            findAProxy();
        }
    }

    /**
     * True for this matrix's own name or for a name found in any existing cell, searched depth
     * first.
     */
    public boolean contains(String s) {
        if (name.equals(s))
            return true;
        // recursively search the Capsules for members
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if(hexCheck(i, j) && cells[i][j].contains(s))
                    return true;
            }
        }
        return false;
    }

    /**
     * Offsets use a doubled-row hex grid: straight up and down moves two rows, and the diagonals
     * move one row and one column. This keeps row+col even, matching hexCheck.
     */
    public static enum HexDir {
        /**
         * The constant order matches HexTools.cornerOffsets, and hexPath depends on it.
         */
        N(-2, 0), NW(-1, -1), SW(1, -1), S(2, 0), SE(1, 1), NE(-1, 1);

        public CellCoords offset;
        HexDir(int dRow, int dCol) {
            this.offset = new CellCoords(dRow, dCol);
        }

        /**
         * Three steps round the cycle reverse the direction, so N (0) gives S (3) and NW (1) gives
         * SE (4).
         */
        public HexDir opposite() {
            return HexDir.values()[(this.ordinal() + 3) % 6];
        }
    }

    /**
     * Builds hex coordinates around a centre in one fixed spiral order. The centre is index 0, and
     * ring r starts at the N corner at (-2r,0) and visits the corners N, NW, SW, S, SE, NE. From
     * each corner it takes r-1 steps toward the next corner, so ring r has 6r cells.
     */
    public static class HexTools {
        /**
         * The corner of ring r lies at r times these offsets, in HexDir order.
         */
        private static int[][] cornerOffsets = {
            {-2, 0},
            {-1, -1},
            {1, -1},
            {2, 0},
            {1, 1},
            {-1, 1}
        };

        /**
         * Row k takes one step from corner k toward corner k+1; for example, r steps of (1,-1)
         * from (-2r,0) reach the NW corner (-r,-r).
         */
        private static int[][] stepOffsets = {
            {1, -1},
            {2, 0},
            {1, 1},
            {-1, 1},
            {-2, 0},
            {-1, -1}
        };

        /**
         * Gives the spiral index of a target, counting through the rings until it is found. The
         * target must have the same row+col parity as the reference, since every offset keeps that
         * parity; the loop has no other exit. For example, with reference (4,4), index 1 is (2,4)
         * and (3,3) gives 2.
         */
        public static int coordsToIndex(int refRow, int refCol, int nRow, int nCol) {
            if(refRow==nRow && refCol==nCol) {
                return 0;
            }
            int idx = 1;
            for(int r = 1; ; r++) {
                int row = refRow;
                int col = refCol;
                // travel to corner at distance r
                for(int corner = 0; corner < 6; corner++) {
                    row = refRow+r*cornerOffsets[corner][0];
                    col = refCol+r*cornerOffsets[corner][1];
                    // do we have it?
                    if(row==nRow && col==nCol) {
                        return idx;
                    }
                    idx++;
                    for(int step = 0; step < r-1; step++) {
                        row += stepOffsets[corner][0];
                        col += stepOffsets[corner][1];
                        if(row==nRow && col==nCol) {
                            return idx;
                        }
                        idx++;
                    }
                }
            }
        }

        /**
         * On ring i the corner in direction dir sits at index i*ordinal, because each corner
         * starts a run of i entries. For S at i=2 that is ring[6], at (row+4, col).
         */
        public static CellCoords[] hexPath(Integer row, Integer col, HexDir dir, Integer len) {
            Vector v = new Vector();
            for(int i = 1; i <= len; i++) {
                // i is the distance we want
                CellCoords[] ring = hexRing(row, col, i);
                CellCoords thisTarget = ring[i*dir.ordinal()];
                v.add(thisTarget);
            }
            return (CellCoords[]) v.toArray(new CellCoords[0]);
        }

        /**
         * Adds the centre without counting it, then maxCnt more cells in spiral order, so maxCnt+1
         * entries come back. maxCnt must be at least 1, because the countdown only stops at
         * exactly 0.
         */
        public static CellCoords[] indexToCoords(int refRow, int refCol, int maxCnt) {
            Vector v = new Vector();
            v.add(new CellCoords(refRow, refCol));
            for(int r = 1; ; r++) {
                int row = refRow;
                int col = refCol;
                // travel to corner at distance r
                for(int corner = 0; corner < 6; corner++) {
                    row = refRow+r*cornerOffsets[corner][0];
                    col = refCol+r*cornerOffsets[corner][1];
                    v.add(new CellCoords(row, col));
                    if(--maxCnt==0)
                        return (CellCoords[]) v.toArray(new CellCoords[0]);
                    for(int step = 0; step < r-1; step++) {
                        row += stepOffsets[corner][0];
                        col += stepOffsets[corner][1];
                        v.add(new CellCoords(row, col));
                        if(--maxCnt==0)
                            return (CellCoords[]) v.toArray(new CellCoords[0]);
                    }
                }
            }
        }

        // distance r > 0
        public static CellCoords[] hexRing(int refRow, int refCol, int r) {
            // r must be positive. For example, r=1 at (4,4) gives
            // (2,4),(3,3),(5,3),(6,4),(5,5),(3,5).
            Vector v = new Vector();
            int row = refRow;
            int col = refCol;
            for(int corner = 0; corner < 6; corner++) {
                row = refRow+r*cornerOffsets[corner][0];
                col = refCol+r*cornerOffsets[corner][1];
                v.add(new CellCoords(row, col));
                for(int step = 0; step < r-1; step++) {
                    row += stepOffsets[corner][0];
                    col += stepOffsets[corner][1];
                    v.add(new CellCoords(row, col));
                }
            }
            return (CellCoords[]) v.toArray(new CellCoords[0]);
        }

        /**
         * Counts the cells in rings 1 to dist, 6+12+...+6*dist; dist 2 gives 18.
         */
        public static int distToIndex(int dist) {
            return 3*dist*(dist+1);
        }


        /**
         * dist must be at least 1, or indexToCoords never returns. For dist 1, indexToCoords
         * yields the centre plus 6 cells, and the copy drops the centre.
         */
        public static CellCoords[] hexNeighbors(int refRow, int refCol, int dist) {
            int maxCnt = distToIndex(dist);
            CellCoords[] x = indexToCoords(refRow, refCol, maxCnt);
            return Arrays.copyOfRange(x, 1, x.length);
        }
    }

    /**
     * One cell's scope with its row and column, handed to a display's strobe.
     */
    static class ScopeIJ {
        int row;
        int col;
        NSScope scope;

        public ScopeIJ(int i, int j, NSScope s) {
            row = i;
            col = j;
            scope = s;
        }
    }
}
