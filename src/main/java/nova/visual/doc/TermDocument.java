/*
 * Models a term block on the schematic, drawn as a GraphNodeView plus any number of phantom views
 * of the same term. It listens to the console's interactMode property and turns simulating on or
 * off: interactive terms reset their views while simulating, and all others finish them. Values
 * pushed through acceptValue reach every view, and expressions go to the attached Term component.
 * setBatched keeps registration with the batcher in step with the batched flag. writeXml saves the
 * settings, comment and phantom views, and loadAttributes reads the settings back.
 */
package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import nova.common.Layout;
import nova.common.ExpressionLayout;
import nova.exception.ModelException;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.host.NSComponent;
import nova.script.host.Term;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.doc.util.ConsoleBound;
import nova.visual.doc.util.Labeled;
import nova.visual.view.BaseView;
import nova.visual.view.GraphNodeView;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;

public class TermDocument extends NodeGroup implements PropertyChangeListener, Labeled, ConsoleBound {
    /**
     * When set, writeXml uses a full start and end tag even with no comment or phantoms.
     */
    private boolean graphTerm;
    private boolean interactive;
    /**
     * Tracks whether the term is registered with the batcher; change it only through setBatched so
     * the two stay in step.
     */
    private boolean batched;
    private boolean property;
    /**
     * -1 until the batcher returns a position on registration.
     */
    private int batchOrder;
    /**
     * Written to XML only when above zero.
     */
    private Integer precision;

    /**
     * Stored bounds and step. Defaults differ between the constructors (0, 20000, 1000) and
     * loadAttributes (0, 12000, 100).
     */
    private Integer bot;
    private Integer top;
    private Integer delta;

    /**
     * Last state passed to setEnabled.
     */
    private boolean simulating;
    /**
     * Whether the views were last reset for a live run; updateSimulation works it out again each
     * time.
     */
    private boolean active;

    /**
     * Set only by attachConsole and cleared by detachConsole. While it is null, setExpression
     * triggers no auto-simulation and updateSimulation skips the clock step.
     */
    private NSConsole console;

    /**
     * init() runs last, after the defaults, because through setEnabled it can reach
     * updateSimulation, which reads interactive.
     */
    public TermDocument(String n, Integer uid, NVFrame container) {
        super(n, uid, container);
        interactive = false;
        batched = false;
        batchOrder = -1;
        console = null;
        precision = 0;
        bot = 0;
        top = 20000;
        delta = 1000;
        simulating = false;
        active = false;
        setView(new GraphNodeView(this));
        init();
    }

    public TermDocument(GraphNodeView v, NVFrame c) {
        super(v, c);
        interactive = false;
        batched = false;
        batchOrder = -1;
        console = null;
        precision = 0;
        bot = 0;
        top = 20000;
        delta = 1000;
        simulating = false;
        active = false;
        init();
    }

    public TermDocument(GraphNodeView v, Integer uid, NVFrame c) {
        super(v, uid, c);
        interactive = false;
        batched = false;
        batchOrder = -1;
        console = null;
        precision = 0;
        bot = 0;
        top = 20000;
        delta = 1000;
        simulating = false;
        active = false;
        init();
    }

    @Override
    public void init() {
        // Registers before super.init so later interactMode changes reach propertyChange, then
        // matches the current mode at once.
        getConsole().addPropertyChangeListener(this);
        setEnabled(getConsole().getInteractMode());

        super.init();
    }

    @Override
    public BlockType getKind() {
        return BlockType.TERM;
    }

    @Override
    public void attachTo(Model m) throws ModelException {
        super.attachTo(m);
        setBatched(batched);
    }

    @Override
    public void loadAttributes(Attributes2 attributes) {
        this.setLabel((String) attrOrDefault(attributes, "exp", ""));
        setProperty((Boolean) attrOrDefault(attributes, "property", false));
        graphTerm = (Boolean) attrOrDefault(attributes, "graphTerm", false);
        precision = (Integer) attrOrDefault(attributes, "precision", 0);
        // Goes through setBatched, so a loaded "true" also registers the term with the batcher.
        setBatched((Boolean) attrOrDefault(attributes, "batched", false));
        interactive = (Boolean) attrOrDefault(attributes, "interactive", false);
        bot = (Integer) attrOrDefault(attributes, "bot", 0);
        // The defaults 12000 and 100 differ from the constructors' 20000 and 1000.
        top = (Integer) attrOrDefault(attributes, "top", 12000);
        delta = (Integer) attrOrDefault(attributes, "delta", 100);
    }

    @Override
    public void onInit() {
        // Refreshes only when already enabled, so a disabled term stays finished.
        if (simulating) {
            updateSimulation();
        }
    }

    private void setDefault(Double aDouble) {
    }

    @Override
    public void setEnabled(Boolean b) {
        // true refreshes the simulation state, and false finishes the main view.
        simulating = b;
        if (b) {
            updateSimulation();
        } else {
            stop();
        }
    }

    public void updateSimulation() {
        // active starts as simulating. Only an interactive, simulating term stays active and has
        // its view reset; every other case ends with finish.
        active = simulating;

        // Non-interactive terms refresh all views and then drop active, so they always end
        // finished.
        if (!isInteractive()) {
            if (getGraphNodeView() != null) {
                getGraphNodeView().refresh();
                for (BaseView k : (Collection<BaseView>) children.values()) {
                    k.refresh();
                }
            }
            active = false;
        }

        if (active) {
            getGraphNodeView().reset();
        } else {
            getGraphNodeView().finish();
        }
        // This step runs only while active and with a component, a console and a clock.
        if (component != null && console != null && console.getClock() != null && active) {
            setDefault(console.getClock().current);
        }
        // Final refresh of the main view and every phantom view.
        if (getGraphNodeView() != null) {
            getGraphNodeView().refresh();
            for (BaseView k : (Collection<BaseView>) children.values()) {
                k.refresh();
            }
        }
    }

    private void stop() {
        getGraphNodeView().finish();
    }

    public GraphNodeView getGraphNodeView() {
        return (GraphNodeView) view;
    }

    public boolean isProperty() {
        return property;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setProperty(boolean b) {
        property = b;
    }

    public boolean isGraphTerm() {
        return graphTerm;
    }

    public void setGraphTerm(boolean b) {
        graphTerm = b;
    }

    @Override
    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Object getMostRecentValue() {
        // null until a component is attached; otherwise the Term's latest value.
        return component == null ? null : ((Term) component).mostRecentValue();
    }

    @Override
    public void acceptValue(Object signal) {
        getGraphNodeView().setNumericValue(signal);

        getGraphNodeView().refresh();
        // Each phantom view is cast to GraphNodeView, as createView makes it, and gets the same
        // value so every copy shows it.
        for (BaseView k : (Collection<BaseView>) children.values()) {
            ((GraphNodeView) k).setNumericValue(signal);

            k.refresh();
        }
    }

    @Override
    public void setExpression(String expr) {

        // Without a component the expression is dropped and no simulation is triggered.
        if (component == null)
            return;

        ((Term) component).setExp(expr);

        // With a console attached, the change starts its automatic simulation.
        if (console != null) {
            console.doAutoSim();
        }
    }

    public boolean isBatched() {
        return batched;
    }

    public void setBatched(boolean b) {
        // Registers only on a false-to-true change and unregisters only on true-to-false, so
        // repeated calls with the same value leave the batcher alone; the batcher's return value
        // becomes batchOrder.
        if (b && !batched) {
            batchOrder = getBatcher().register(this);
        }
        if (!b && batched) {
            batchOrder = getBatcher().unregister(this);
        }
        batched = b;
    }

    public Integer getBot() {
        return bot;
    }

    public void setBot(Integer bot) {
        this.bot = bot;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public Integer getDelta() {
        return delta;
    }

    public void setDelta(Integer delta) {
        this.delta = delta;
    }

    @Override
    public void writeXml(StringBuffer buf, int level) {
        super.writeXml(buf, level);

        XmlWriter.writeAttributes(buf, new String[]{
                "width", Integer.toString(getGraphNodeView().getViewWidth()),
                "height", Integer.toString(getGraphNodeView().getViewHeight())
        });

        // The term settings are written for every term; only the children need the long form.
        XmlWriter.writeAttributes(buf, new String[]{
                "batched", Boolean.toString(batched),
                "bot", bot.toString(),
                "top", top.toString(),
                "delta", delta.toString(),
                "batchOrder", Integer.toString(getBatchOrder())
        });

        // These flags are written only when true, which matches their false defaults on load.
        if (isGraphTerm())
            XmlWriter.writeAttributes(buf, new String[]{"graphterm", "true"});

        if (isProperty())
            XmlWriter.writeAttributes(buf, new String[]{"property", "true"});

        if (isInteractive())
            XmlWriter.writeAttributes(buf, new String[]{"interactive", "true"});

        if (precision > 0) {
            XmlWriter.writeAttributes(buf, new String[]{"precision", Integer.toString(precision)});
        }

        // A full start and end tag is used when there is nested content or the term is a graph
        // term; otherwise the element closes itself.
        if (isGraphTerm() || comment != null || !children.isEmpty()) {
            XmlWriter.closeStartTag(buf);

            if (comment != null) {
                // Nested elements sit three levels deeper than the term's own tag.
                XmlWriter.writeElement(buf, level + 3, "comment", new String[]{"value", comment});
            }

            for (BaseView k : (Collection<BaseView>) children.values()) {
                // Each phantom view is saved with its position and view id.
                XmlWriter.writeElement(buf, level + 3, "phantom", new String[]{
                        "x", Integer.toString(k.getX()),
                        "y", Integer.toString(k.getY()),
                        "phantomId", Integer.toString(k.getViewId())
                });
            }

            XmlWriter.writeEndTag(buf, level, getKind().toString());
        } else XmlWriter.closeEmptyTag(buf);
    }

    @Override
    public BaseView createView(Integer n) {
        // Phantom views are GraphNodeViews built with the extra flag set and added through addView
        // with key n.
        GraphNodeView cv = new GraphNodeView(this, true);
        addView(cv, n);
        return cv;
    }

    @Override
    public Double getScaleValue() {
        // An expression layout is evaluated in the global script scope and converted to Double by
        // Rhino; any other layout is sampled at 0.0.
        Layout layout = getScale();
        if (layout instanceof ExpressionLayout) {
            return (Double) Context.jsToJava(Engine.evalGlobal(((ExpressionLayout) layout).getExpression()), Double.class);
        } else {
            return (Double) layout.valueAt(0.0);
        }
    }

    public boolean isSimulating() {
        return simulating;
    }

    @Override
    public void setBatchOrder(int order) {
        batchOrder = order;
    }

    @Override
    public int getBatchOrder() {
        return batchOrder;
    }

    @Override
    public void detachConsole() {
        console = null;
    }

    @Override
    public void attachConsole(NSConsole console) {
        // With a component present, onInit refreshes at once if the term is enabled.
        this.console = console;
        if (component != null) {
            this.onInit();
        }
    }

    @Override
    public void setComponent(NSComponent component) {
        super.setComponent(component);
        // Clearing the component also runs onDetach with a null argument.
        if (component == null) {
            this.onDetach(null);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        // Only interactMode changes matter, and their new value is read as a Boolean.
        if (name.equals("interactMode")) {
            setEnabled((Boolean) evt.getNewValue());
        }
    }

    @Override
    public BaseView getNodeView() {
        return getGraphNodeView();
    }
}
