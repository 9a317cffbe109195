/*
 * Links a simulation component to a PluginBase display element on the canvas and feeds that
 * element its inputs. Script code builds instances through the static newVPlugin factory, which
 * calls global script functions to create the object and then to define one getter per pin.
 * findAProxy locates the display element, or duplicates it for hidden copies, and initProxy wires
 * it back to this component, replaces the labels, hands over the clock and syncs state. Input pins
 * are stored as IndexedComponent entries whose getValue reads the connected source, calling
 * CodeChip functions according to the channel type. Most value reads go to the proxy and return
 * null when there is none.
 */
package nova.script.host;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import nova.common.CellCoords;
import nova.common.Channel;
import nova.common.ChannelType;
import nova.common.Labeled;
import nova.common.NetworkNode;
import nova.script.DisplayGen;
import nova.script.Engine;
import nova.script.NSScope;
import nova.script.host.nvlink.ComponentProxy;
import nova.script.util.NSUtil;
import nova.script.util.PinnedValueProvider;
import nova.script.util.Proxified;
import nova.visual.doc.DisplayMode;
import nova.visual.doc.DocItem;
import nova.visual.doc.PluginBase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;

/**
 * Visual Plugin is a component that proxies a visible display element
 * on the canvas. Input pins of this component are connected to other
 * NSComponents and are read through IndexedComponent entries.
 *
 */
public class VPlugin extends ComponentProxy implements PropertyChangeListener, NetworkNode, Labeled, Display, PinnedValueProvider, Proxified {
    public static final int KIND_NONE = 0;
    public static final int KIND_INPUT = 1;
    public static final int KIND_OUTPUT = 2;
    public static final int KIND_FLAG = 4;
    /**
     * The mask 0x7 covers the three flag bits 1, 2 and 4.
     */
    public static final int KIND_MASK = 0x7;
    /**
     * Holds the Java flavor passed to the constructor until initProxy replaces it with the proxy's
     * version.
     */
    public Object value = 1;
    /**
     * Pins startPin through startPin + pinCount - 1 are the ones entered in pinIndex.
     */
    private Integer startPin = 0;
    private Integer pinCount = 0;
    private String[] labels;
    public PluginBase proxy = null;
    public String className;
    /**
     * Maps an Integer pin number to the IndexedComponent wired to it by setExp.
     */
    public HashMap inputs = new HashMap();
    /**
     * Maps a pin label to its pin number, built by the constructor and rebuilt by initProxy;
     * lookups are case-sensitive.
     */
    public HashMap pinIndex = new HashMap();
    /**
     * Shared by the __mvalue__ and __vvalue__ calls, each of which overwrites its value before
     * reading the proxy.
     */
    Channel options = Channel.emptyData();
    private boolean stateful = false;
    private boolean unused = false;
    private boolean macro = false;
    /**
     * Static cache from key to DisplayGen, shared by every instance until clear() empties it.
     */
    private static HashMap displayGens = new HashMap();

    private static NativeFunction newVPluginFn;
    static private NativeFunction buildVPluginGetterFn;

    static {
        // Resolved once when the class loads, so the global scope must already define newVPlugin
        // and buildVPluginGetter.
        newVPluginFn = (NativeFunction)Engine.evalGlobal("newVPlugin");
        buildVPluginGetterFn = (NativeFunction)Engine.evalGlobal("buildVPluginGetter");
    }

    public static void clear() {
        displayGens.clear();
    }

    public static VPlugin newVPlugin(String name, String className, Object flavor, Object container, Object startPinJS, Object pinCountJS, 
                                     Object labelsJS, Object unusedJS, Object macroJS) {
        Integer startPin = (Integer) Context.jsToJava(startPinJS, Integer.class);
        Integer pinCount = (Integer) Context.jsToJava(pinCountJS, Integer.class);
        Boolean unused = (Boolean) Context.jsToJava(unusedJS, Boolean.class);
        Boolean macro = (Boolean) Context.jsToJava(macroJS, Boolean.class);
        // labelsJS is expected to be a script array or null; when it is null, the labels come from
        // the plugin class.
        NativeArray na = (NativeArray) labelsJS;
        String[] labels = new String[0];
        
        // Stays 1 if the class, its LABELS method or its FLAVOR field cannot be read, because the
        // catch below swallows every exception; in that case labels may also stay empty.
        Object javaFlavor = 1;
        try {
            Class cls = Class.forName(className);
            if (na != null) {
                labels = (String[]) na.toArray(new String[0]);
            } else {
                // LABELS must be a static method taking (Integer, Integer); it receives the start
                // pin and pin count.
                Method methodLabels = cls.getMethod("LABELS", new Class[]{Integer.class, Integer.class});
                labels = (String[]) methodLabels.invoke(null, new Object[]{startPin, pinCount});
            }
            // FLAVOR is read as a static field holding either one Integer pin type for all pins or
            // an Integer[] with one type per pin.
            Field fieldFlavor = cls.getField("FLAVOR");
            javaFlavor = fieldFlavor.get(null);
        } catch (Exception e) {
        }
                
        // Passes both the Java flavor and the script flavor to the script constructor, which
        // returns the VPlugin instance.
        VPlugin plugin = (VPlugin) newVPluginFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {
            name, className, javaFlavor, flavor, container, startPin, pinCount, labels, unused, macro
        });
        
        // Labels are indexed by absolute pin number, so the loop starts at startPin. For example,
        // with startPin 2 and five labels it defines getters for pins 2, 3 and 4, and with an
        // Integer[] flavor pin 3 takes fa[1].
        for (int i = startPin; i < labels.length; i++) {
            int pinType;
            if (javaFlavor instanceof Integer[]) {
                Integer[] fa = (Integer[]) javaFlavor;
                pinType = fa[i - startPin];
            } else {
                pinType = (Integer) javaFlavor;
            }
            // Asks the script side to define a getter for pin i, named by its label and typed by
            // pinType.
            buildVPluginGetterFn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {plugin, i, labels[i], pinType});
        }        
        return plugin;
    }

    public static VPlugin newVPlugin(String name, Object key) {
        // The first call for a key builds a DisplayGen and caches it; later calls with the same
        // key reuse it to create further instances.
        DisplayGen dg = (DisplayGen) displayGens.get(key);
        if (dg == null) {
            dg = new DisplayGen(key);
            displayGens.put(key, dg);
        }
        return (VPlugin) dg.newInstance(name);
    }

    public VPlugin() {
    }

    public VPlugin(String name, String className, Object javaFlavor, Object flavor, Object container, Object startPinJS, Object pinCountJS, 
                   Object labelsJS, Object unusedJS, Object macroJS) {
        super(name);
        // An instance named "undefined" keeps its field defaults: start pin 0, pin count 0 and
        // value 1.
        if ("undefined".equals(name)) {
            return;
        }
        this.startPin = (Integer) Context.jsToJava(startPinJS, Integer.class);
        this.pinCount = (Integer) Context.jsToJava(pinCountJS, Integer.class);
        value = javaFlavor;
        unused = (Boolean) Context.jsToJava(unusedJS, Boolean.class);
        macro = (Boolean) Context.jsToJava(macroJS, Boolean.class);
        this.className = className;
        pinIndex.clear();

        // Here labels arrive as a Java String[], as passed by the static factory; null falls back
        // to the class's LABELS method.
        labels = (String[]) labelsJS; 
        if (labels == null) {
            try {
                Class cls = Class.forName(className);
                Method methodLabels = cls.getMethod("LABELS", new Class[]{Integer.class, Integer.class});
                String[] labelsFromClass = (String[]) methodLabels.invoke(null, new Object[]{startPin, pinCount});
                labels = (String[]) labelsFromClass;
            } catch (Exception e) {}
        }
        // labels must have at least startPin + pinCount entries. For example, startPin 1 and
        // pinCount 2 map labels[1] to 1 and labels[2] to 2.
        for (int i = this.startPin; i < this.startPin + this.pinCount; i++) {
            pinIndex.put(labels[i], i);
        }
    }

    @Override
    public String getClassName() {
        return "VPlugin";
    }

    private boolean isUnique() {
        return capsule.isUnique();
    }

    private void dumpAProxy() {
        if (this.proxy == null) {
            return;
        }
        this.proxy.setComponent((NSComponent)null);
        this.proxy = null;
    }

    private void swapAProxy() {
        // Used for copies that are neither unique nor visible; it looks up the shared display
        // element when none is held yet.
        if (proxy == null) {
            proxy = (PluginBase) findProxy(getMoniker(), container.getScenario(), PluginBase.class);
        }
        if (this.proxy == null) {
            return;
        }

        // only a stateful proxy gets duplicated
        if (proxy.getDisplayMode() != DisplayMode.STATEFUL) {
            this.proxy = null;
            return;
        }

        PluginBase oldProxy = this.proxy;
        // A stateful proxy is duplicated and linked to the original, so each copy keeps its own
        // state; the original is passed to initProxy so syncState can copy from it.
        this.proxy = (PluginBase)this.proxy.duplicate(true);
        this.proxy.linkTo((DocItem)oldProxy);
        initProxy(oldProxy);
    }

    @Override
    public void findAProxy() {
        // do we have a screen proxy?
        if (isUnique() == false && capsule.isVisible() == false &&
                container.containsVisibleCapsule() == false) {
            swapAProxy();
            return;
        }

        // The previous proxy is kept so initProxy can skip rewiring when the lookup returns the
        // same element.
        PluginBase oldProxy = this.proxy;
        proxy = (PluginBase) findProxy(getMoniker(), container.getScenario(), PluginBase.class);
        if (this.proxy == null) {
            return;
        }

        // we have a proxy but it's not stateful and not visible, so drop it
        if (isUnique() == false && this.proxy.getDisplayMode() != DisplayMode.STATEFUL &&
            capsule.isVisible() == false) {
            this.proxy = null;
            return;
        }

        initProxy(oldProxy);
    }

    @Override
    public void terminate() {
        if (proxy != null) {
            proxy.onClose();
        }
    }

    private void initProxy(PluginBase oldProxy) {
        // Returning early for the same proxy avoids registering again and resyncing its state.
        if (oldProxy == this.proxy) {
            return;
        }
        proxy.setComponent(this);   // links ourselves to the proxy. 
        proxy.setPlugin(this);      // the proxy reads its inputs and clock through us
        // The proxy's labels replace the current ones, so the pin range must still fit inside
        // them.
        labels = proxy.getLabels();
        pinIndex.clear();
        for (int i = startPin; i < startPin + pinCount; i++) {
            pinIndex.put(labels[i], i);
        }
        value = proxy.getVersion();
        // Statefulness is taken from whether the proxy is resizable.
        stateful = proxy.isResizable();

        // pass the container clock and current time to proxy
        if (container.clock != null) {
            clock = container.clock;
            // An existing proxy clock is kept; the container clock is only set when the proxy has
            // none.
            if (proxy.hasClock() == false) {
                proxy.setClock(container.clock);
            }
            try {
                // Sync is skipped while the capsule is resetting. Script errors from syncState
                // propagate, while a NullPointerException is swallowed and leaves the proxy
                // unsynced.
                if (!capsule.resetting) {
                    proxy.syncState(container.clock.current, oldProxy);
                }
            } catch (EcmaError ee) {
                throw ee;
            } catch (NullPointerException e) {
                // ignored
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Without a container there is no capsule to ask, so the component counts as hidden.
        if (container == null) {
            return false;
        }
        return capsule.isVisible();
    }
    
//=============================================================================
//  Accessors 

    public Integer labelToPin(String name) {
        // Does a case-insensitive linear search over all labels and returns the array index, which
        // is the absolute pin number, or null when nothing matches.
        if (labels == null) {
            return null;
        }

        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return null;
    }
    
//==========================================================================
//	Population methods

    @Override
    public void init(SimManagers.DisplayManager dm) {
    }
    
    @Override
    public boolean reset(Clock clock, NSScope scope) {
        // Rebinds the clock through the superclass first, so the proxy below receives the new
        // clock before onDataReset runs.
        super.reset(clock);
        addVisibleCapsuleChangeListener();

        if (proxy != null) {
            proxy.setClock(this.clock);
            try {
                proxy.onDataReset();
            } catch (EcmaError ee) {
                throw ee;
            }
        }

        return true;
    }
    
    @Override
    public void reset() {
    }

//==========================================================================
//  Clock updates

    @Override
    public void strobe(Object obj) {
        // Only a Capsule strobe moves the display; a soft-clocked capsule uses global time and any
        // other uses the clock's current time.
        if (obj instanceof Capsule) {
            double time = ((Capsule) obj).isSoftClocked() ? clock.getGlobalTime() : clock.getCurrent();
            if (proxy != null && clock != null) {
                proxy.setTime(time);
            }
        }
    }

    /**
     * Gets the value of an input pin.
     * @param time
     * @param pin
     * @param options 
     */
    public Object getInputAt(double time, int pin, Channel options) {
        // Returns null for a pin with nothing wired to it.
        IndexedComponent o = (IndexedComponent) inputs.get(pin);
        if (o == null) {
            return null;
        }
        return o.getValue(time, options);
    }

    /**
     * Replaces any earlier wiring on the same pin; key becomes the label the source is asked for.
     */
    public void setExp(NSComponent component, Integer pin, String key) {
        IndexedComponent indexed = new IndexedComponent(this, component, key);
        this.inputs.put(pin, indexed);
    }

    public void setExp(NSComponent component, Integer pin) {
        setExp(component, pin, null);
    }

//=============================================================================
//

    @Override
    public void show() {
    }

    @Override
    public int getPinType(int pin) {
        return 0;
    }

    @Override
    public Integer getId() {
        return 0;
    }

//=============================================================================
//  JS interface

    public static void jsStaticFunction_clear() {
        clear();
    }

    public Object jsFunction_getValue(Object pinJS, Object indexJS) {
        Integer pin = (Integer) Context.jsToJava(pinJS, Integer.class);
        Integer index = (Integer) Context.jsToJava(indexJS, Integer.class);
        // Indexed reads go through __vvalue__, which puts the index into the shared options
        // channel.
        return jsFunction___vvalue__(pin, index);
    }
    
    @Override
    public String toString() {
        return String.format("[Object VPlugin %s]", name);
    }
    
    @Override
    public Simulator getContainer() {
        return container;
    }
    
    public Object jsFunction___value__(Object pinJS) {
        Integer pin = (Integer) Context.jsToJava(pinJS, Integer.class);
        // Reads at time 0 when no clock is set.
        return proxy == null ? null : proxy.getValue(clock == null ? 0 : clock.current, pin);
    }

    public Object jsFunction___mvalue__(Object pinJS, Object rowJS, Object colJS) {
        int pin = (Integer) Context.jsToJava(pinJS, Integer.class);
        int row = (Integer) Context.jsToJava(rowJS, Integer.class);
        int col = (Integer) Context.jsToJava(colJS, Integer.class);
        
        // The cell coordinates travel to the proxy in the shared options channel.
        options.setValue(new CellCoords(row, col));
        return proxy == null ? null : proxy.getInputValue(clock == null ? 0 : clock.current, pin, options);
    }
    
    public Object jsFunction___vvalue__(Object pinJS, Object indexJS) {
        int pin = (Integer) Context.jsToJava(pinJS, Integer.class);
        int index = (Integer) Context.jsToJava(indexJS, Integer.class);

        options.setValue(index);
        return proxy == null ? null : proxy.getInputValue(clock == null ? 0 : clock.current, pin, options);
    }

    @Override
    public Object getValue(Double time, String key, Channel options) {
        // Translates a label into a pin through pinIndex; an unknown label yields null.
        Integer pin = (Integer) pinIndex.get(key);
        return pin == null ? null : getValue(time, pin, options);
    }

    /**
     * @param time
     * @param pin
     * @param options 
     */
    @Override
    public Object getValue(Double time, Integer pin, Channel options) {
        // The options channel is not passed on; the proxy is read by time and pin only.
        return proxy == null ? null : proxy.getValue(time, pin);
    }

    @Override
    public Object getValue(double t) {
        // A single-argument read has no pin, so it always yields null.
        return null;
    }

    @Override
    public Object getValue(double t, int pin) {
        return proxy == null ? null : proxy.getValue(t, pin);
    }

    public void getLiveConnections(boolean[] isLive) {
        // Fills the array in place: an entry is true only when that pin has a wired entry whose
        // source is non-null.
        for (int pin = 0; pin < isLive.length; pin++) {
            IndexedComponent co = (IndexedComponent) inputs.get(pin);
            isLive[pin] = co != null && co.isAlive();
        }
    }

    public DisplayMode getMyMode() {
        // Defaults to DISPLAY when no proxy is attached.
        return proxy == null ? DisplayMode.DISPLAY : proxy.getMode();
    }

    public boolean isMacro() {
        return macro;
    }

//=============================================================================
//  PinnedValueProvider

    @Override
    public boolean isPinned() {
        return proxy != null && proxy.isPinned();
    }

    @Override
    public  void setPinned(boolean b){
        if (this.proxy != null) {
            this.proxy.setPinned(b);
        }
    }

    @Override
    public int compareTo(Display d) {
        if (d instanceof VPlugin) {
            // VPlugins are ordered by the difference of their display mode ordinals, so a mode
            // earlier in DisplayMode sorts first; any other Display makes this one sort before it.
            return getMyMode().ordinal() - ((VPlugin) d).getMyMode().ordinal();
        }
        return -1;
    }

    @Override
    public Double currentValue() {
        return 0.0;
    }

    @Override
    public void delete() {
        if (capsule.isVisible()) {
            dumpAProxy();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String a = (String)evt.getOldValue();
        String b = (String)evt.getNewValue();

        // Runs under the console lock, and a match on either the old or the new name triggers a
        // fresh proxy lookup.
        synchronized (capsule.getConsole()) {
            // find proxy again if name changes
            if (capsule.isMe(a) || capsule.isMe(b)) {
                findAProxy();
            } 
        }
    }

    @Override
    public Color getColor() {
        return proxy == null ? Color.black : proxy.getDisplayColor();
    }

    @Override
    public void setColor(Color color) {
        ;
    }

    @Override
    public void registerInteractive() {
    }

//==========================================================================
//  Embedded class: an object that can get its own pin's value

    public static class IndexedComponent {

        /**
         * The component read for this pin; isAlive is false while it is null.
         */
        public NSComponent source;
        /**
         * The key passed to the source, such as a CodeChip entry name or a PinnedValueProvider
         * label.
         */
        public String label;
        final VPlugin owner;

        public IndexedComponent(VPlugin owner, NSComponent source, String label) {
            this.owner = owner;
            this.source = null;
            this.source = source;
            this.label = label;
        }

        /**
         * Returns the associated component's value at the specified time
         * @param time
         * @return the value
         */
        public Object getValue(Double time) {
            return getValue(time, Channel.emptyData());
        }
        
        /**
         * Returns the associated component's value at the specified time
         * @param time
         * @param options
         * @return the value
         */
        public Object getValue(Double time, Channel options) {
            // A CodeChip entry may be a plain value or a script function; functions are run in the
            // owner container's scope.
            if (source instanceof CodeChip) {
                final NSScope sc = owner.container.scope;
                Context cx = Context.enter();
                Object result = null;
                try {
                    Object value = ((CodeChip)source).value(label);
                    if (!(value instanceof NativeFunction)) {
                        return value;		// non-function values are returned as they are
                    }

                    NativeFunction code = (NativeFunction)value;
                    
                    // NOEVAL returns the function itself; EVAL calls it with the channel value
                    // converted to script form; any other type calls it with the time and the
                    // channel as a script object.
                    if (options.getType().equals(ChannelType.NOEVAL)) {
                        result = code;
                    } else if (options.getType().equals(ChannelType.EVAL)) {
                        result = code.call(cx, sc, owner.container, new Object[]{
                            NSUtil.javaToJS(options.getValue(), sc)});
                    } else {
                        result = code.call(cx, sc, owner.container, new Object[]{time, options.toScriptable()});
                    }
                    // The raw result is converted back according to the channel type; the finally
                    // block exits the Context on every path, including the early return above.
                    return Channel.fromJS(options.getType(), result);

                } finally {
                    Context.exit();
                }
            
            } else if (source != null) {
            	// A PinnedValueProvider is asked by label and channel, while a Labeled source is
            	// read by time alone.
            	if (source instanceof PinnedValueProvider) {
                    return ((PinnedValueProvider) source).getValue(time, label, options);
                }
            	else if (source instanceof Labeled) {
                    return ((Labeled) source).getValue(time);
                }
            }
            // Reached when the source is null or is of neither supported kind.
            return null;
        }

        public boolean isAlive() {
            return source != null;
        }

        @Override
        public String toString() {
            // Relies on source being set, since it calls toString on it.
            return "[" + source.toString() + " " + label + "]";
        }
    }
}
