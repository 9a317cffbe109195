/*
 * Models a schematic block for a vector of agents built from a model. The block shows that model's
 * ports plus one extra input, Init_Count, and one extra output, AData, all in one index space with
 * inputs first. refreshView sets the port counts from the assigned model, carries existing wiring
 * over when the model's port names change, and relabels the DataView. A JavaScript initializer,
 * evaluated into initializerFunction, names the chip used for the agent at a given index, and
 * getItems asks it for the spot agent. loadAttributes and writeXml read and write the block's
 * settings as XML attributes.
 */
package nova.visual.doc;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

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
import nova.visual.view.BaseView;
import nova.visual.view.DataView;
import nova.visual.view.PinSide;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class AgentVectorDocument extends BaseBlock implements DocSource {

    public static final String INIT_COUNT = "Init_Count";
    public static final String AGENT_DATA = "AData";
    public static final String AGENT_DATA_DESCRIPTION = "AData: [x,y,theta,births,deaths]";
    /**
     * Model whose ports the block mirrors; while it is null, refreshView keeps both port counts at
     * zero.
     */
    private Model m;
    /**
     * Result of evaluating the initializer in the global script scope: either a script function
     * called once per index or a plain value cast to a chip name. Only setInitializer and setModel
     * assign it; the constructors set just the source text.
     */
    private Object initializerFunction;
    /**
     * Stored layout settings, saved and loaded as attributes; they are separate from getRowCount
     * and getColumnCount, which count ports.
     */
    private int rows;
    private int cols;
    /**
     * Index of the agent whose model getItems returns.
     */
    private int spotAgent;
    /**
     * Initializer source text, kept so writeXml can save it exactly as written.
     */
    private String initializer;
    /**
     * Length as an unevaluated expression string; this class only stores, saves and loads it.
     */
    private String lengthExpression;
    private Boolean clocked;
    private Boolean discrete;

    /**
     * Every field is set before init() so refreshView sees the defaults; m stays null here, so
     * init skips the refresh.
     */
    public AgentVectorDocument(String n, Integer uid, NVFrame container) {
        super(n, uid, container);
        rows = 8;
        cols = 8;
        spotAgent = 0;

        initializer = "\"__Bogus__\"";
        lengthExpression = "10";
        clocked = false;
        discrete = false;
        setView(new DataView(this));
        init();
    }

    /**
     * The view is passed in, so no DataView is created here.
     */
    public AgentVectorDocument(DataView v, NVFrame c) {
        super(v, c);
        rows = 8;
        cols = 8;
        spotAgent = 0;

        initializer = "\"__Bogus__\"";
        lengthExpression = "10";
        clocked = false;
        discrete = false;
        init();
    }

    public AgentVectorDocument(DataView v, Integer uid, NVFrame c) {
        super(v, uid, c);
        rows = 8;
        cols = 8;
        spotAgent = 0;

        initializer = "\"__Bogus__\"";
        lengthExpression = "10";
        clocked = false;
        discrete = false;
        init();
    }

    /**
     * m is assigned before setView and init, so init runs refreshView against the model's ports
     * straight away.
     */
    public AgentVectorDocument(String n, Integer uid, Model network, NVFrame container) {
        super(n, uid, container);
        rows = 8;
        cols = 8;
        spotAgent = 0;

        initializer = "\"__Bogus__\"";
        lengthExpression = "10";
        clocked = false;
        discrete = false;
        m = network;
        setView(new DataView(this));
        init();
    }

    @Override
    public void init() {
        super.init();

        // Without a model there are no port names to lay out, so the refresh waits until a model
        // is present and a view is created.
        if (m != null) {
            refreshView();
        }
    }

    public void refreshView() {
        // Zero counts keep the label loop below from running, since getPortName needs the model
        // for most indices.
        if (m == null) {
            outputCount = 0;
            inputCount = 0;
        }

        // The block has one port more than the model on each side. Example: a model with 2 inputs
        // and 1 output needs inputCount 3 and outputCount 2; any other pair counts as new
        // metadata.
        boolean newMetadata = m == null ? false
                : !((this.inputCount == m.getInputCount() + 1) && (outputCount == m.getOutputCount() + 1));

        if (newMetadata) {
            setRowCount(m.getInputCount() + 1);
            setColumnCount(m.getOutputCount() + 1);
        }

        if (getView() != null) {

            if (newMetadata) {
                // Both name arrays get the Init_Count and AData headers so their indices line up
                // with this block's pins.
                String[][] input = withHeaders(m.getPortNames());
                String[][] output = withHeaders(m.getOldPortNames());
                // withHeaders never gives null, so the model's own snapshot is what is tested.
                if (m.getOldPortNames() != null) {
                    // Carry existing connections over from the old port names to the current ones
                    getConnectionSet().updatePins(this, input[0], 0,
                            output[0], 0, PinSide.INNIE);
                    // Output pins are numbered after the inputs, so the new output names are
                    // offset by the new input count and the old ones by the old input count.
                    getConnectionSet().updatePins(this, input[1], input[0].length,
                            output[1], output[0].length, PinSide.OUTIE);

                    // Clearing the snapshot stops a later refresh from remapping pins against
                    // stale names.
                    m.clearOldPortNames();
                }
            }
            // The layout is updated on every refresh, even when the counts are unchanged.
            getView().updateLayout();

            if (inputCount + outputCount > 0) {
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
        return BlockType.AGENTVECTOR;
    }

    @Override
    public void addItems(Model... m) {
        getView().addChild();
    }

    public Model getAgentModel() {
        return m;
    }

    @Override
    public Model[] getItems() {
        // Only the spot agent's model is returned, as a one-element array.
        return new Model[]{getModelAt(spotAgent)};
    }

    /**
     * Resolves the chip for agent i. A script function is called with i as its single argument
     * inside an entered Rhino Context, and the finally block exits it even if the call throws. Any
     * other value is cast to String and used as the chip name directly.
     */
    public Model getModelAt(int i) {
        String agentInit;
        if (initializerFunction instanceof NativeFunction) {
            Context context = Context.enter();
            try {
                agentInit = (String) ((NativeFunction) initializerFunction).call(context, Engine.globalScope, null, new Object[]{i});
            } finally {
                Context.exit();
            }
        } else {
            agentInit = (String) initializerFunction;
        }
        return getFrame().getProject().findChip(agentInit);
    }

    /**
     * Sets the initializer to the model's name as a quoted string literal, so evaluating it yields
     * a plain string and getModelAt takes the non-function branch for every index. Example: a
     * model named Ant gives the initializer text "Ant" with its quotes.
     */
    public void setModel(Model m) {
        this.m = m;
        initializer = "\"" + this.m.getName() + "\"";
        initializerFunction = Engine.evalGlobal(initializer);
    }

    public int getStart() {
        return 0;
    }

    /**
     * Count, size and row count all report the input port count, with Init_Count included.
     */
    public int getCount() {
        return this.inputCount;
    }

    public int getSize() {
        return getCount();
    }

    /**
     * Dimension and column count report the output port count, with AData included.
     */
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
     * Narrows the inherited node view to DataView. getNodeView below delegates here, and this
     * calls the superclass version, so the two do not recurse.
     */
    public DataView getView() {
        return (DataView) super.getNodeView();
    }

    /**
     * Unlike setModel, this only replaces the model and leaves the initializer and
     * initializerFunction untouched.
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
        return (i == 0) ? INIT_COUNT : (i == this.inputCount) ? AGENT_DATA : m.getPort(i < this.inputCount + 1 ? i - 1 : i - 2).getName();
    }

    /**
     * Returns a two-row array of input and output names with Init_Count and AData put first. A
     * null argument yields just the two headers, so the result is never null.
     */
    private String[][] withHeaders(String[][] in) {
        Vector<String> hInputs = new Vector<String>();
        Vector<String> hOutputs = new Vector<String>();

        hInputs.add(INIT_COUNT);
        hOutputs.add(AGENT_DATA);

        if (in != null) {
            hInputs.addAll(Arrays.asList(in[0]));
            hOutputs.addAll(Arrays.asList(in[1]));
        }
        return new String[][]{hInputs.toArray(new String[]{}), hOutputs.toArray(new String[]{})};
    }

    public String getInitializer() {
        return initializer;
    }

    /**
     * Wrapping the source as var __f__ = ...; __f__; makes it evaluate as an expression whose
     * value is returned, so a function literal comes back as a callable function.
     */
    public void setInitializer(String i) {
        initializer = i;
        initializerFunction = Engine.evalGlobal("var __f__ = " + i + "; __f__;");
    }

    @Override
    public void loadAttributes(Attributes2 attributes) {
        clocked = (Boolean) attrOrDefault(attributes, "clocked", false);
        lengthExpression = (String) attrOrDefault(attributes, "length", "1");
        rows = (Integer) attrOrDefault(attributes, "rows", 0);
        cols = (Integer) attrOrDefault(attributes, "cols", 0);
        this.setInitializer((String) attrOrDefault(attributes, "initializer", "\"__Bogus__\""));
        spotAgent = (Integer) attrOrDefault(attributes, "spotagent", 0);
        discrete = (Boolean) attrOrDefault(attributes, "discrete", false);
        assignModel((Model) attrOrDefault(attributes, "model", null));
    }

    @Override
    public void writeXml(StringBuffer buf, int level) {
        // The attributes below are appended after what the superclass wrote, and closeEmptyTag
        // ends the element.
        super.writeXml(buf, level);

        XmlWriter.writeAttributes(buf, new String[]{
                "width", Integer.toString(view.getViewWidth()),
                "height", Integer.toString(view.getViewHeight()),
                "length", lengthExpression,
                "rows", Integer.toString(rows),
                "cols", Integer.toString(cols),
                "clocked", Boolean.toString(clocked)
        });

        // spotagent and discrete are written only when they differ from the loadAttributes
        // defaults (0 and false), so reading the file back restores the same values.
        if (spotAgent != 0) {
            XmlWriter.writeAttributes(buf, new String[]{
                    "spotagent", Integer.toString(spotAgent)
            });
        }

        if (discrete) {
            XmlWriter.writeAttributes(buf, new String[]{
                    "discrete", Boolean.toString(discrete)
            });
        }

        // The initializer and model are skipped when null, and the model is stored by its name.
        if (initializer != null) {
            XmlWriter.writeAttributes(buf, new String[]{
                    "initializer", initializer
            });
        }

        if (m != null) {
            XmlWriter.writeAttributes(buf, new String[]{
                    "model", m.getName()
            });
        }

        XmlWriter.closeEmptyTag(buf);
    }

    public void setRows(int r) {
        rows = r;
    }

    public void setCols(int c) {
        cols = c;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public String getLengthExpression() {
        return lengthExpression;
    }

    public void setLengthExpression(String se) {
        lengthExpression = se;
    }

    public int getSpotAgent() {
        return spotAgent;
    }

    public void setSpotAgent(int n) {
        spotAgent = n;
    }

    public boolean isDiscrete() {
        return discrete;
    }

    public void setDiscrete(boolean b) {
        discrete = b;
    }

    @Override
    public AggregateKind getAggregateKind() {
        return AggregateKind.AGENT;
    }

    @Override
    public BaseView getNodeView() {
        return getView();
    }
}
