/*
 * Models a schematic block for a matrix of cells built from a model. Its pins are exactly the
 * model's ports, inputs first and outputs after, in one index space. refreshView matches the port
 * counts to the assigned model, carries wiring over when the model's port names change, and
 * relabels the ArrayView2. A JavaScript initializer, evaluated into initializerFunction, names the
 * chip for the cell at a given row and column, and getItems asks it for the spot cell.
 * loadAttributes and writeXml read and write the settings as XML attributes.
 */
package nova.visual.doc;

import java.util.Collection;
import java.util.HashSet;

import nova.common.AggregateKind;
import nova.common.BaseBlock;
import nova.script.Engine;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.doc.util.DocSource;
import nova.visual.util.PortRef;
import nova.visual.view.ArrayView2;
import nova.visual.view.BaseView;
import nova.visual.view.PinSide;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class CellMatrixDocument extends BaseBlock implements DocSource {

    /**
     * Model whose ports the block mirrors; while it is null, refreshView keeps both port counts at
     * zero.
     */
    private Model m;
    /**
     * Evaluated initializer: a script function called with a row and a column, or a plain value
     * cast to a chip name. Only setInitializer and setModel assign it.
     */
    private Object initializerFunction;
    /**
     * Stored layout settings, saved and loaded; they are separate from getRowCount and
     * getColumnCount, which count ports.
     */
    private int rows;
    private int cols;
    /**
     * Row and column of the cell whose model getItems returns.
     */
    private int spotRow;
    private int spotCol;
    private String initializerExpression;
    private Boolean clocked;
    /**
     * Display flag that is only stored, saved and loaded here.
     */
    private Boolean hex;

    /**
     * m stays null here, so init skips the refresh until a model is present.
     */
    public CellMatrixDocument(String n, Integer uid, NVFrame container) {
        super(n, uid, container);
        rows = 3;
        cols = 3;
        spotRow = 0;
        spotCol = 0;

        initializerExpression = "\"__Bogus__\"";
        clocked = false;
        hex = false;
        setView(new ArrayView2(this));
        init();
    }

    /**
     * The view is passed in, so no ArrayView2 is created here.
     */
    public CellMatrixDocument(ArrayView2 v, NVFrame c) {
        super(v, c);
        rows = 3;
        cols = 3;
        spotRow = 0;
        spotCol = 0;

        initializerExpression = "\"__Bogus__\"";
        clocked = false;
        hex = false;
        init();
    }

    public CellMatrixDocument(ArrayView2 v, Integer uid, NVFrame c) {
        super(v, uid, c);
        rows = 3;
        cols = 3;
        spotRow = 0;
        spotCol = 0;

        initializerExpression = "\"__Bogus__\"";
        clocked = false;
        hex = false;
        init();
    }

    /**
     * m is assigned before init, so the constructor's init call lays out the model's ports at
     * once.
     */
    public CellMatrixDocument(String n, Integer uid, Model network, NVFrame container) {
        super(n, uid, container);
        rows = 3;
        cols = 3;
        spotRow = 0;
        spotCol = 0;

        initializerExpression = "\"__Bogus__\"";
        clocked = false;
        hex = false;
        m = network;
        setView(new ArrayView2(this));
        init();
    }

    @Override
    public void init() {
        super.init();

        if (m != null) {
            refreshView();
        }
    }

    public void refreshView() {
        // Zero counts keep the label loop from asking a missing model for port names.
        if (m == null) {
            outputCount = 0;
            inputCount = 0;
        }

        // Unlike the agent vector, the block's counts equal the model's exactly, and a mismatch on
        // either side means new metadata.
        boolean newMetadata = m == null ? false
                : !(this.inputCount == m.getInputCount() && outputCount == m.getOutputCount());

        if (newMetadata) {
            setRowCount(m.getInputCount());
            setColumnCount(m.getOutputCount());
        }

        if (getView() != null) {

            if (newMetadata) {

                // The names come straight from the model with no headers, so pin indices equal the
                // model's port indices.
                String[][] input = m.getPortNames();
                String[][] output = m.getOldPortNames();
                if (output != null) {
                    // Carry existing connections over from the old port names to the current ones
                    getConnectionSet().updatePins(this, input[0], 0,
                            output[0], 0, PinSide.INNIE);
                    // Output pins follow the inputs, so the new and old output names are offset by
                    // their own input counts.
                    getConnectionSet().updatePins(this, input[1], input[0].length,
                            output[1], output[0].length, PinSide.OUTIE);

                    // Clearing the snapshot stops a later refresh from remapping pins against
                    // stale names.
                    m.clearOldPortNames();
                }
            }
            getView().updateLayout();

            // The m check is needed because setRowCount and setColumnCount can make the counts
            // non-zero without a model, and getPortName reads the model.
            if (inputCount + outputCount > 0 && m != null) {
                String[] tags = new String[this.inputCount + outputCount];

                for (int i = 0; i < tags.length; i++) {
                    tags[i] = getPortName(i);
                }
                getView().setLabels(tags);
            }
        }
    }

    @Override
    public void createViewFor(SchematicCanvas schematic) {
        refreshView();
        super.createViewFor(schematic);
    }

    @Override
    public BlockType getKind() {
        return BlockType.CELLMATRIX;
    }

    @Override
    public void addItems(Model... m) {
        getView().addInstance();
    }

    public Model getCellModel() {
        return m;
    }

    @Override
    public Model[] getItems() {
        // Only the spot cell's model is returned, as a one-element array.
        return new Model[]{getModelAt(spotRow, spotCol)};
    }

    /**
     * Resolves the chip for cell (i, j). A script function is called with both indices inside an
     * entered Rhino Context, and the finally block exits it even if the call throws. Any other
     * value is cast to String and used as the chip name.
     */
    public Model getModelAt(int i, int j) {
        String agentInit;
        if (initializerFunction instanceof NativeFunction) {
            Context context = Context.enter();
            try {
                agentInit = (String) ((NativeFunction) initializerFunction).call(context, Engine.globalScope, null, new Object[]{i, j});
            } finally {
                Context.exit();
            }
        } else {
            agentInit = (String) initializerFunction;
        }

        return getFrame().getProject().findChip(agentInit);
    }

    /**
     * Quotes the model name, so the initializer evaluates to a plain string and every cell
     * resolves to that one chip.
     */
    public void setModel(Model m) {
        this.m = m;
        initializerExpression = "\"" + this.m.getName() + "\"";
        initializerFunction = Engine.evalGlobal(initializerExpression);
    }

    public int getStart() {
        return 0;
    }

    /**
     * Count, size and row count report the input port count; dimension and column count report the
     * output port count.
     */
    public int getCount() {
        return this.inputCount;
    }

    public int getSize() {
        return getCount();
    }

    public int getDimension() {
        return outputCount;
    }

    public int getRowCount() {
        return this.inputCount;
    }

    public void setRowCount(int n) {
        this.inputCount = n;
    }

    public int getColumnCount() {
        return outputCount;
    }

    public void setColumnCount(int n) {
        this.outputCount = n;
    }

    /**
     * Narrows the inherited node view to ArrayView2; getNodeView delegates here and this calls the
     * superclass version, so they do not recurse.
     */
    public ArrayView2 getView() {
        return (ArrayView2) super.getNodeView();
    }

    /**
     * Replaces only the model, leaving the initializer as it is.
     */
    public void assignModel(Model model) {
        this.m = model;
    }

    public Boolean isClocked() {
        return clocked;
    }

    public void setClocked(Boolean b) {
        clocked = b;
    }

    @Override
    public Collection getOutputPorts() {
        Collection pp = new HashSet<PortRef>();
        for (int i = this.inputCount; i < this.inputCount + outputCount; i++) {
            pp.add(new PortRef(this, i));
        }
        return pp;
    }

    @Override
    public Collection getInputPorts() {
        Collection pp = new HashSet<PortRef>();
        for (int i = 0; i < this.inputCount; i++) {
            pp.add(new PortRef(this, i));
        }
        return pp;
    }

    @Override
    public String getQualifiedPortName(int i) {
        String tag = getPortName(i);
        String vn = getName();
        return vn + "." + tag;
    }

    @Override
    public int getInputCount() {
        return inputCount;
    }

    @Override
    public int getOutputCount() {
        return outputCount;
    }

    @Override
    public String getPortName(int i) {
        return m.getPort(i).getName();
    }

    public String getInitializer() {
        return initializerExpression;
    }

    /**
     * The var __f__ wrapper evaluates the source as an expression, so a function literal comes
     * back as a callable function.
     */
    public void setInitializer(String i) {
        initializerExpression = i;
        initializerFunction = Engine.evalGlobal("var __f__ = " + i + "; __f__;");
    }

    @Override
    public void loadAttributes(Attributes2 attributes) {
        clocked = (Boolean) attrOrDefault(attributes, "clocked", false);
        rows = (Integer) attrOrDefault(attributes, "rows", 0);
        cols = (Integer) attrOrDefault(attributes, "cols", 0);
        this.setInitializer((String) attrOrDefault(attributes, "initializer", "\"__Bogus__\""));
        spotRow = (Integer) attrOrDefault(attributes, "spotrow", 0);
        spotCol = (Integer) attrOrDefault(attributes, "spotcol", 0);
        hex = (Boolean) attrOrDefault(attributes, "hex", false);
        assignModel((Model) attrOrDefault(attributes, "model", null));
    }

    @Override
    public void writeXml(StringBuffer buf, int level) {
        super.writeXml(buf, level);

        // The initializer and model are always written; with no model, the model attribute is the
        // literal __Bogus__.
        XmlWriter.writeAttributes(buf, new String[]{
                "width", Integer.toString(view.getViewWidth()),
                "height", Integer.toString(view.getViewHeight()),
                "rows", Integer.toString(rows),
                "cols", Integer.toString(cols),
                "initializer", initializerExpression,
                "model", (m == null) ? "__Bogus__" : m.getName(),
                "clocked", Boolean.toString(clocked)
        });

        // hex, spotrow and spotcol are written only when they differ from the load defaults
        // (false, 0, 0).
        if (hex) {
            XmlWriter.writeAttributes(buf, new String[]{
                    "hex", Boolean.toString(hex)
            });
        }
        if (spotRow != 0) {
            XmlWriter.writeAttributes(buf, new String[]{
                    "spotrow", Integer.toString(spotRow)
            });
        }

        if (spotCol != 0) {
            XmlWriter.writeAttributes(buf, new String[]{
                    "spotcol", Integer.toString(spotCol)
            });
        }

        XmlWriter.closeEmptyTag(buf);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public void setRows(int r) {
        rows = r;
    }

    public void setCols(int c) {
        cols = c;
    }

    public int getSpotRow() {
        return spotRow;
    }

    public void setSpotRow(int r) {
        spotRow = r;
    }

    public int getSpotCol() {
        return spotCol;
    }

    public void setSpotCol(int c) {
        spotCol = c;
    }

    public void setSpot(int r, int c) {
        spotRow = r;
        spotCol = c;
    }

    @Override
    public AggregateKind getAggregateKind() {
        return AggregateKind.CELL;
    }

    public Boolean isHex() {
        return hex;
    }

    public void setHex(Boolean b) {
        hex = b;
    }

    @Override
    public BaseView getNodeView() {
        return getView();
    }
}
