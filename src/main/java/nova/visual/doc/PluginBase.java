/*
 * Host-side block that fronts a run-time VPlugin. It sizes its pin-type arrays, per-output value
 * buffers and a ValueTable cache from countInputs and countOutputs, draws itself through a
 * MenuNodeView, and saves size, pin counts, position and a PropertySet as XML. Pins share one
 * index space: inputs occupy 0 to countInputs()-1 and outputs follow, so output-side arrays are
 * indexed by pin minus countInputs(). Layout work goes through init (initVectors, then onRefresh,
 * then view content, then readLayout), and refreshLayout reruns it when the counts change. During
 * a run, setClock fetches which inputs are live, collectInputs pulls each requested input's
 * TimedValues from the plugin into onInput, and addValue records outputs in both the cache and the
 * buffers.
 */
package nova.visual.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.common.AggregateKind;
import nova.common.BaseBlock;
import nova.common.Channel;
import nova.common.ChannelType;
import nova.common.GridDimension;
import nova.common.TimedValue;
import nova.script.NSConsole;
import nova.script.host.Clock;
import nova.script.host.VPlugin;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.ViewCanvas;
import nova.visual.Mode;
import nova.visual.NVFrame;
import nova.visual.util.PinProvider;
import nova.visual.util.PortRef;
import nova.visual.util.PropertySet;
import nova.visual.view.BaseShape;
import nova.visual.view.BaseView;
import nova.visual.view.ChoicePanel;
import nova.visual.view.ChoiceView;
import nova.visual.view.MenuNodeView;
import nova.visual.view.ShapeView;
import nova.visual.doc.util.DocElement;
import nova.visual.doc.util.ValueTable;
import nova.xml.XmlWriter;

/**
 * host-level representation for plugins
 * 
 */
public abstract class PluginBase extends BaseBlock implements PinProvider {
	/**
	 * Index 0 is the normal colour and index 1 the highlight colour, read by getNormalColor and
	 * getHighlightColor.
	 */
	public static final Color colors[] = { Color.black,
			new Color(255, 150, 255), };
	public static final int defaultWidth = 30, defaultHeight = 30;

	/**
	 * Read by getPortName; when null or too short, a pin is named by its index instead.
	 */
	protected String[] labelNames = null;

	protected String[] outputNames = {};
	/**
	 * One flag per output; allocateState sizes it by countOutputs, setOutputNames by the number of
	 * names, and the setters ignore indices at or past its end.
	 */
	protected boolean[] enabled;
	protected DisplayMode displayMode = DisplayMode.DISPLAY;

	/**
	 * currentTime is the step set by collectInputs, setTime or advanceTime and is reset to 0 by
	 * onDataReset; delta is copied from the clock in setClock.
	 */
	protected double currentTime = 0, delta = 0;
	/**
	 * Recorded output values addressed by output number (pin minus countInputs()), time and
	 * channel; initVectors and resetCache replace it, dropping earlier values.
	 */
	protected ValueTable dataCache;

	/**
	 * Starts true; syncBounds sets it false once the pin counts are seen to differ, and from then
	 * on every syncBounds call redoes the layout.
	 */
	protected Boolean initialized = true;
	protected VPlugin plugin;
	/**
	 * Read by getViewForIndex with an int key, which autoboxes to Integer.
	 */
	protected Hashtable viewsByIndex = new Hashtable();
	public final static String labelsKey = "Labels";
	protected NSConsole console;
	/**
	 * Channel passed to plugin.getInputAt by getInputs on the collectInputs path.
	 */
	protected Channel inputQuery = Channel.nullChanges();
	protected Channel dataQuery = Channel.emptyData();

	protected Clock clock;

	public void update() {
		refreshLayout(false);
	}

	/**
	 * force rebuilds even when counts are unchanged, as linkTo requires; the frame repaints in
	 * either branch.
	 */
	public void refreshLayout(boolean force) {
		if (inputCount != countInputs() || outputCount != countOutputs() || force) {
			inputCount = countInputs();
			outputCount = countOutputs();
			// reset reallocates every per-pin array for the new counts before the view refresh, so
			// the redraw sees arrays of the new sizes.
			reset();
			if (getView() != null)
				getView().refresh();
		} else
			refreshView();
		NVFrame frame;
		if ((frame = getFrame()) != null)
			frame.repaint();
	}

	public void refreshView() {
		onRefresh();
		if (getView() != null)
			getView().refresh();
	}

	@Override
	public String getTypeName() {
		return typeLabel();
	}

	public String typeLabel() {
		return "Plugin";
	}

	public Object getVersion() {
		return 1;
	}

	/**
	 * Creates the MenuNodeView; pin arrays and the cache are allocated by init, which the
	 * Attributes2 constructor calls.
	 */
	public PluginBase(String name, Integer seqNo, NVFrame frame) {
		super(name, seqNo, frame);
		setView(new MenuNodeView(this));
	}

	/**
	 * Takes an existing view node and creates no MenuNodeView itself.
	 */
	public PluginBase(MenuNodeView node, NVFrame frame) {
		super(node, frame);
	}

	public PluginBase(String name, Integer seqNo, Attributes2 atts,
			NVFrame frame) {
		this(name, seqNo, frame);
		// Replaces the view made by the delegated constructor with a new MenuNodeView.
		setView(new MenuNodeView(this));
		// Builds the state and the view content, then applies the saved layout.
		init(atts);
		// Runs after init, so the view being positioned already has its content.
		loadAttributes(atts);
	}

	/**
	 * The class named must declare a public (String, Integer, Attributes2, NVFrame) constructor,
	 * or getConstructor throws NoSuchMethodException. seqNo goes to that constructor, while
	 * id is applied afterwards through setId.
	 */
	public static PluginBase create(String className, Integer id,
			String title, Integer seqNo, Attributes2 attributes,
			NVFrame frame) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// Reflective call; an exception thrown inside the constructor surfaces as
		// InvocationTargetException.
		PluginBase macro = (PluginBase) Class.forName(className)
				.getConstructor(
						new Class[] { String.class, Integer.class,
								Attributes2.class, NVFrame.class }).newInstance(
						new Object[] { title, seqNo, attributes,
								frame });
		// id.intValue() throws NullPointerException on a null id, after the instance is already
		// built.
		macro.setId(id.intValue());
		macro.showView();
		return macro;
	}

	/**
	 * Copies clock and console from the linked item, which must be a PluginBase or the cast throws
	 * ClassCastException, then forces a full rebuild.
	 */
	@Override
	public void linkTo(DocItem item) {
		super.linkTo(item);
		PluginBase node = (PluginBase) item;
		clock = node.getClock();
		this.console = node.console;
		refreshLayout(true);
	}

	/**
	 * Every pin starts with type 1, and every entry of enabled starts true. outputCounts starts at
	 * zero and is later used by pushValue as the trim count. liveConnections holds, per input, whether
	 * the run time feeds it (setClock and onDataReset ask the VPlugin).
	 */
	protected void allocateState() {
		initPinTypes();

		outputCounts = new int[countOutputs()];
		for (int i = 0; i < outputCounts.length; i++) {
			outputCounts[i] = 0;
		}
		enabled = new boolean[countOutputs()];
		for (int i = 0; i < enabled.length; i++) {
			enabled[i] = true;
		}
		// Left all false here; only setClock and onDataReset fill it from the plugin, so every
		// input reads as not live until one of them runs.
		liveConnections = new boolean[countInputs()];

	}

	/**
	 * reset state
	 */
	@Override
	protected void reset() {
		// Passing null runs init without readLayout, so the current view size and alternate
		// position are left as they are.
		init((Attributes2) null);
	}

	/**
	 * Order matters: initVectors sizes the arrays before onRefresh and createView may read them,
	 * view content is created only while still null, and readLayout runs last so saved counts
	 * reach setInputCount and setOutputCount.
	 */
	protected void init(Attributes2 attributes) {
		super.reset();

		// set counts
		initVectors();
		onRefresh();
		if (getView() != null && getView().content == null)
			getView().setContent(createView(getView()));

		if (attributes != null)
			readLayout(attributes);
	}

	/**
	 * Every output gets an empty Vector buffer and the cache is rebuilt with one slot per output,
	 * so previously recorded values are dropped.
	 */
	protected void initVectors() {
		this.allocateState();

		this.outputValues = new Vector[this.countOutputs()];
		for (int i = 0; i < outputValues.length; i++) {
			outputValues[i] = new Vector();
		}

		this.dataCache = new ValueTable(this.countOutputs(), this, false);

	}

	/**
	 * index is a pin index: below inputPinTypes.length it names an input, otherwise output index
	 * minus inputPinTypes.length; e.g. with 2 inputs, pin 3 sets outputPinTypes[1].
	 */
	protected void setPinType(int index, int type) {
		if (index < this.inputPinTypes.length) {
			inputPinTypes[index] = type;
		} else {
			outputPinTypes[index - inputPinTypes.length] = type;
		}
	}

	/**
	 * Forwards index as resetCache's first argument and type as its second, with force false.
	 */
	protected void setPinTypeDefault(int index, int type) {
		resetCache(index, type, false);
	}

	/**
	 * Replaces dataCache with a new ValueTable built over the current output pin types, discarding
	 * recorded values.
	 */
	protected void resetCache(int type, int defaultValue, boolean force) {
		this.dataCache = new ValueTable(getOutputPinTypes(), type,
				defaultValue, this, force);
	}

	public PluginBase copy() {
		PluginBase newN = (PluginBase) super.cloneNode();
		// The deep copy lets the clone's recorded values change independently of this block's.
		newN.dataCache = this.dataCache.deepCopy();
		return newN;
	}

	/**
	 * plugin must be set before this call, since it is dereferenced to refresh liveConnections;
	 * every output buffer is emptied and delta taken from the new clock before onClockSet runs.
	 */
	public void setClock(Clock clock) {
		for (int i = 0; i < outputValues.length; i++) {
			this.outputValues[i].clear();
		}

		this.clock = clock;
		console = clock.getConsole();
		delta = clock.getDelta();
		plugin.getLiveConnections(liveConnections);
		onClockSet();
	}

	/**
	 * Entry i is true when the plugin reports input i as connected; every getInputAt call in this
	 * class checks it first.
	 */
	protected boolean[] liveConnections;

	public String[] getLabels() {
		return labelNames;
	}

	public void setLabels(String... items) {
		this.labelNames = items;
		// The view is updated only once it exists.
		if (view != null)
			getView().setLabels(items);
	}

	/**
	 * Key-value settings read by the get and getOr helpers and written as nested XML by writeXml.
	 */
	protected PropertySet properties = new PropertySet();
	/**
	 * One Vector of TimedValue per output, filled by addEntry and emptied by collectInputs and
	 * setClock.
	 */
	protected Vector[] outputValues;
	protected int[] outputCounts;

	/**
	 * properties
	 */
	public void setPropertyArray(String... xs) {
		setProperties(new PropertySet(xs));
	}

	public void setProperties(Properties properties) {
		// A non-null argument must be a PropertySet or the cast throws ClassCastException; null
		// resets to an empty set.
		this.properties = properties == null ? new PropertySet()
				: (PropertySet) properties;
	}

	/**
	 * Takes over the recorded values of the proxy this one replaces and moves to the given time.
	 */
	public void syncState(Double time, PluginBase previous) {
		// With no previous proxy only the time moves.
		if (previous != null)
			dataCache.copyFrom(previous.dataCache);
		setTime(time);
	}

	public List getOutputNames() {
		return Arrays.asList(outputNames);
	}

	public void setOutputNames(String... furOutputNames) {
		this.outputNames = furOutputNames;
		// Resizes enabled to the number of names and turns every output back on.
		this.enabled = new boolean[furOutputNames.length];
		for (int i = 0; i < enabled.length; i++) {
			enabled[i] = true;
		}

	}

	public void notifyChanged(int input) {
		NVFrame frame;
		// Any input change returns the frame to Mode.NORMAL before the onChanged hook runs.
		if ((frame = getFrame()) != null)
			frame.setMode(Mode.NORMAL);
		onChanged(input);
	}

	public void onChanged(int input) {

	}

	public boolean isEnabled(int output) {
		// No range check here: output must be below enabled.length or
		// ArrayIndexOutOfBoundsException is thrown.
		return this.enabled[output];
	}

	public void setEnabled(int output, boolean value) {
		// Indices at or beyond enabled.length are ignored.
		if (output < enabled.length)
			this.enabled[output] = value;
	}

	public void enable(int output) {
		if (output < enabled.length)
			this.enabled[output] = true;
	}

	public void disable(int output) {
		if (output < enabled.length)
			this.enabled[output] = false;
	}

	public void showView() {
		getView().resetLayout();
	}

	public void syncBounds() {
		// Relayouts the view with the current pin counts when they differ from the stored ones or
		// initialized is already false; otherwise returns without work.
		boolean countsChanged = inputCount != countInputs() || outputCount != countOutputs();
		if (!initialized || countsChanged) {
			initialized = false;
			this.inputCount = this.countInputs();
			this.outputCount = countOutputs();
			if (getView() != null) {
				getView().setLeftCount(countInputs());
				getView().setRightCount(countOutputs());
				getView().resetLayout();
			}
		} else
			return;

	}

	public void setTime(double currentTime) {
		double oldCurrent = this.currentTime;
		this.currentTime = currentTime;
		// setMinTime runs when time moves forward or is set to 0; e.g. going from 5 to 3 changes
		// only currentTime, while 5 to 7 also calls setMinTime(7).
		if (this.currentTime == 0 || oldCurrent < this.currentTime)
			setMinTime(currentTime);
	}

	public void setMinTime(double currentTime) {

	}

	@Override
	public void addToPanel(ViewCanvas panel) {
		// Pin counts and view layout are synced before the base class adds the view to the panel.
		syncBounds();
		super.addToPanel(panel);
	}

	@Override
	public BlockType getKind() {
		return BlockType.PLUGIN;
	}

	public int getExtraInputs() {
		return 0;
	}

	public int getCurrentInputs() {
		return inputCount;
	}

	public int getInputCount() {
		return getCurrentInputs();
	}

	public int getOutputCount() {
		return outputCount;
	}

	public MenuNodeView getView() {
		return (MenuNodeView) super.getNodeView();
	}

	@Override
	public void writeXml(StringBuffer out, int indent) {
		super.writeXml(out, indent);
		// className holds the runtime class name, the form Class.forName in create expects.
		String sizeAtts[] = new String[] { "width",
				Integer.toString(view.getViewWidth()), "height",
				Integer.toString(view.getViewHeight()), "className", this.getClass().getName() };
		// These attributes follow the base class output and precede closeStartTag, then the
		// properties and an end tag named after getKind() are written.
		XmlWriter.writeAttributes(out, sizeAtts);
		// save inputs
		String[] countAttributes = new String[] { "inputs",
				Integer.toString(countInputs()), "outputs",
				Integer.toString(countOutputs()) };
		XmlWriter.writeAttributes(out, countAttributes);

		String[] posAtts = new String[] {
				"altX",
				Integer.toString(getView().getAltX()),
				"altY",
				Integer.toString(getView().getAltY()) };
		XmlWriter.writeAttributes(out, posAtts);
		String[] otherAtts = new String[]{"unique",Boolean.toString(unique)};
		XmlWriter.writeAttributes(out,otherAtts);
		// pinned is written only when true.
		if(this.isPinned())XmlWriter.writeAttributes(out,new String[]{"pinned",Boolean.toString(true)});

		XmlWriter.closeStartTag(out);
		properties.writeXml(out, indent + 3);
		XmlWriter.writeEndTag(out, indent, getKind().toString());

	}
	
	@Override
	public void loadAttributes(Attributes2 attributes){
		// The results are cast straight to Boolean and Integer, so attrOrDefault must return those
		// types for these keys.
		this.setPinned((Boolean)attrOrDefault(attributes, "pinned", false));
		setUnique((Boolean)attrOrDefault(attributes,"unique",false));
		getView().setPosition(new Point((Integer) attrOrDefault(attributes,"x",view.getX()),
				(Integer)attrOrDefault(attributes,"y",view.getY())));
	}

	public void readLayout(Attributes2 attributes) {

		// Size is applied before the counts, so overriding setInputCount and setOutputCount see
		// the saved size already set.
		int nominalWidth = (Integer)attrOrDefault(attributes,
				"width", view.getViewWidth());
		int nominalHeight = (Integer)attrOrDefault(attributes,
				"height", view.getViewHeight());
		this.getView().setSize(new Dimension(nominalWidth, nominalHeight));
		this.getView().setAltLocation((Integer) attrOrDefault(attributes,"altX",view.getX()),
				(Integer)attrOrDefault(attributes, "altY", view.getY()));
		// The base setInputCount and setOutputCount do nothing, so saved counts only take effect
		// in subclasses that override them.
		setInputCount((Integer)attrOrDefault(attributes,"inputs",countInputs()));
		setOutputCount((Integer)attrOrDefault(attributes,"outputs",countOutputs()));
	}

	/**
	 * Should be overridden to control the number of inputs of the block.
	 * 
	 * @param numberOfInputs
	 */
	protected void setInputCount(Integer numberOfInputs) {

	}

	/**
	 * By default the number of outputs is assumed fixed; to allow variable
	 * outputs this should be overridden
	 * 
	 * @param numberOfOutputs
	 */
	protected void setOutputCount(Integer numberOfOutputs) {

	}

	@Override
	public Collection getInputPorts() {
		HashSet ports = new HashSet();
		// Uses the stored inputCount rather than countInputs(), so ports follow the last synced
		// layout.
		for (int i = 0; i < this.inputCount; i++) {
			ports.add(new PortRef(this, i));
		}

		return ports;
	}

	@Override
	public Collection getOutputPorts() {
		HashSet ports = new HashSet();
		// Output pins follow the inputs: with 2 inputs and 3 outputs they are pins 2, 3 and 4.
		for (int i = this.inputCount; i < this.inputCount + this.outputCount; i++) {
			ports.add(new PortRef(this, i));
		}

		return ports;
	}

	@Override
	public String getQualifiedPortName(int index) {
		// e.g. a block named P with label x at this index gives P.x, otherwise P followed by the
		// index.
		String label = this.getPortName(index);
		String pluginName = this.getName();
		return pluginName + "." + label;
	}

	// input pins
	protected int[] inputPinTypes;

	// out pins
	protected int[] outputPinTypes;

	protected void initPinTypes() {
		inputPinTypes = new int[this.countInputs()];
		for (int i = 0; i < inputPinTypes.length; i++) {
			inputPinTypes[i] = ValueTable.TYPE_SINGLE;
		}

		outputPinTypes = new int[this.countOutputs()];
		for (int i = 0; i < outputPinTypes.length; i++) {
			outputPinTypes[i] = ValueTable.TYPE_SINGLE;
		}
	}

	protected int[] getInputPinTypes() {
		return inputPinTypes;
	}

	protected int[] getOutputPinTypes() {
		return outputPinTypes;
	}

	public DisplayMode getDisplayMode() {
		return this.displayMode;
	}

	@Override
	public int getPinType(int pin) {
		// Negative pins and pins past the last output give 0; e.g. with 2 inputs and 1 output, pin
		// 2 reads outputPinTypes[0] and pin 3 gives 0.
		if (pin < 0)
			return 0;
		int[] inputPinTypes = this.getInputPinTypes();
		if (pin < inputPinTypes.length)
			return inputPinTypes[pin];
		int[] outputPinTypes = this.getOutputPinTypes();
		pin = pin - inputPinTypes.length;
		if (pin < outputPinTypes.length)
			return outputPinTypes[pin];
		else
			return 0;
	}

	protected void addValue(int index, double time, Object value) {
		// index is a pin index, so an output is addressed as countInputs() plus its output number.
		addValueWith(index, time, Channel.emptyData(), value);
	}

	protected void addValueWith(int index, double time, Channel conditions,
			Object value) {
		int output = index - countInputs();
		// With no run manager enabled, a positive time that is a multiple of 100 first trims this
		// output's cache via pushValue; e.g. time 200 trims, 250 does not.
		if ((console == null || !console.isRunManagerEnabled())
				&& time > 0 && time % 100 == 0) {
			pushValue(output);
		}
		this.dataCache.setValue(output, time, conditions, value);
		// The buffered entry is stamped with currentTime, whereas the cache uses the time
		// argument.
		addEntry(currentTime, conditions, value,index);
	}

	public void addEntry(double time, Channel conditions, Object value, int index) {
		// index - countInputs() turns the pin into an output buffer index.
		outputValues[index - countInputs()].add(TimedValue.create(time, conditions,
				value));

	}

	protected void advanceTime(double newTime) {
		// Only forward moves are applied; equal or earlier times are ignored.
		if (newTime > currentTime)
			setTime(newTime);
	}

	@Override
	public Object getValue(double time, int index) {
		// Reads recorded values from the cache, not from the plugin, under an empty data channel.
		return getInputValue(time, index, Channel.emptyData());
	}

	public Object getInputValue(double timeStep, int pin, Channel conditions) {
		// pin - countInputs() maps an output pin to its cache slot.
		return dataCache.getValue(pin - countInputs(), timeStep, conditions);
	}

	public Collection getInputs(double timeStep, int index) {
		// null when no plugin is attached or the input is not live, which collectInputs treats as
		// no data.
		return plugin != null && liveConnections[index] ? (Collection) plugin
				.getInputAt(timeStep, index, inputQuery) : null;
	}

	public synchronized void collectInputs(double timeStep, int... inputs) {
		// Setting currentTime first means addValue calls made from onInput stamp their buffer
		// entries with this step.
		currentTime = timeStep;
		// Buffers are emptied at each step, so afterwards they hold only values added during it.
		for (int i = 0; i < this.countOutputs(); i++) {
			outputValues[i].clear();
		}
		for (int i = 0; i < inputs.length; i++) {
			int input = inputs[i];

			Collection inputValues = getInputs(timeStep, input);

			if (inputValues != null)
				for (Iterator j = inputValues.iterator(); j.hasNext();) {
					TimedValue value = (TimedValue) j.next();
					// Values reach the onInput hook in the order the returned collection iterates.
					onInput(value, input);
				}

		}

	}

	public void onInput(TimedValue value, int index) {

	}

	public Collection getInputValues(int pin) {
		// Returns the output buffer for pin, indexed by pin - countInputs().
		return (Collection) outputValues[pin - countInputs()];
	}

	protected Object getInput(double timeStep, int pin) {
		return plugin != null && liveConnections[pin] ? plugin.getInputAt(
				timeStep, pin, Channel.emptyData()) : null;
	}

	protected Object getInputWith(double timeStep, int pin, Channel conditions) {
		return plugin != null && liveConnections[pin] ? plugin.getInputAt(
				timeStep, pin, conditions) : null;
	}

	public Integer getNodeCount(int input) {
		Channel nodeCountChannel = Channel.emptyOf(ChannelType.NODECOUNT);
		// Sends a NODECOUNT channel to the plugin; no reply, no plugin or a dead input counts as
		// 0.
		Integer value = (Integer) getInputWith(currentTime, input, nodeCountChannel);
		if (value == null)
			value = 0;
		return value;
	}

	public Vector getNodeList(int index) {
		Channel conditions = Channel.emptyOf(ChannelType.NODELIST);

		// A missing reply yields a fresh empty Vector rather than null.
		Vector list = (Vector) (getInputWith(currentTime, index, conditions));

		if (list == null)
			return new Vector();
		else
			return list;
	}

	/**
	 * One query object shared by the agent and grid queries, each overwriting its type; those
	 * methods are synchronized on this block so one call's type is not changed by another.
	 */
	protected Channel countQuery = Channel.nullData();

	protected synchronized Integer getAgentCount(int index) {

		countQuery.setType(ChannelType.AGENTCOUNT);

		if (plugin != null && liveConnections[index]) {
			Integer value = (Integer) plugin.getInputAt(currentTime, index,
					countQuery);

			if (value == null)
				value = 0;
			return value;
		}

		return 0;

	}

	public void onClockSet() {
	}

	protected synchronized Collection getAgentIds(int index) {

		countQuery.setType(ChannelType.AGENTIDS);
		return plugin != null && liveConnections[index] ? (Collection) plugin
				.getInputAt(currentTime, index, countQuery) : null;
	}

	protected synchronized GridDimension getGridDimension(int index) {

		countQuery.setType(ChannelType.GRIDDIMENSION);
		return plugin != null && liveConnections[index] ? (GridDimension) plugin
				.getInputAt(currentTime, index, countQuery) : null;
	}

	protected Channel aggregateQuery = Channel.emptyData();
	public void onStart() {
		
	}
	public AggregateKind getAggregateType(int index) {

		aggregateQuery.setType(ChannelType.AGGTYPE);
		// Returns null when no plugin is attached or the input is not live.
		return (AggregateKind) getInputWith(currentTime, index, aggregateQuery);
	}

	public PortRef getViewForIndex(int index) {
		// Looks up by boxed Integer key; null when nothing is stored for that index.
		return (PortRef) this.viewsByIndex.get(index);
	}

	PortRef findViews(int i) {
		// Takes only the first source connected to pin i, or null when there is none.
		PortRef[] links = getModel().getConnections().getSourcesAt(this, i);
		PortRef view = links.length == 0 ? null : links[0];
		return view;
	}

	protected void pushValue(int index) {
		// outputCounts[index] is the count given to trimStore; allocateState sets it to 0.
		dataCache.trimStore(index, currentTime, outputCounts[index]);
	}

	public VPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(VPlugin plugin) {
		this.plugin = plugin;
	}

	public void onPinChanged(int pin, int type) {

	}

	/**
	 * e.g. {1, 2, 3} becomes 1,2,3; a null element throws NullPointerException.
	 */
	public String join(Object[] objects) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < objects.length; i++) {
			buffer.append(objects[i].toString());
			if (i < objects.length - 1)
				buffer.append(",");
		}
		return buffer.toString().trim();
	}

	/**
	 * Tokens that fail to parse become 0.0 instead of aborting, and StringTokenizer skips empty
	 * tokens; e.g. "1, x,,2.5" yields 1.0, 0.0, 2.5.
	 */
	public Double[] parseDoubles(String string) {
		Vector doubles = new Vector();

		StringTokenizer tokenizer = new StringTokenizer(string, ",");
		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			try {
				doubles.add(Double.parseDouble(token.trim()));
			} catch (Exception exception) {
				doubles.add(0.0);
			}
		}
		return (Double[]) doubles.toArray(new Double[0]);
	}

	public String getProperty(String key) {

		return properties.getProperty(key);
	}

	public Integer getInteger(String key) {
		// A missing key gives null, while a present value that does not parse throws
		// NumberFormatException.
		return getProperty(key) == null ? null : Integer
				.parseInt(getProperty(key));
	}

	public Long getLong(String key) {
		return getProperty(key) == null ? null : Long
				.parseLong(getProperty(key));
	}

	public Float getFloat(String key) {
		return getProperty(key) == null ? null : Float
				.parseFloat(getProperty(key));
	}

	public Double getDouble(String key) {
		return getProperty(key) == null ? null : Double
				.parseDouble(getProperty(key));
	}

	public Boolean getBoolean(String key) {
		return getProperty(key) == null ? null : Boolean
				.parseBoolean(getProperty(key));
	}

	public String getPropertyOr(String key, String defaultValue) {
		String value = properties.getProperty(key);
		if (value == null)
			return defaultValue;
		else
			return value;
	}

	/**
	 * Missing and unparsable values both fall back to defaultValue, since parsing null throws as
	 * well.
	 */
	public Integer getIntegerOr(String key, Integer defaultValue) {

		try {
			return Integer.parseInt(this.getProperty(key));
		} catch (Exception exception) {
			return defaultValue;
		}
	}

	public Long getLongOr(String key, Long defaultValue) {

		try {
			return Long.parseLong(this.getProperty(key));
		} catch (Exception exception) {
			return defaultValue;
		}
	}

	public Float getFloatOr(String key, Float defaultValue) {

		try {
			return Float.parseFloat(this.getProperty(key));
		} catch (Exception exception) {
			return defaultValue;
		}
	}

	public Double getDoubleOr(String key, Double defaultValue) {

		try {
			return Double.parseDouble(this.getProperty(key));
		} catch (Exception exception) {
			return defaultValue;
		}
	}

	public Boolean getBooleanOr(String key, Boolean defaultValue) {

		try {
			// parseBoolean yields true only for true in any case; any other present text gives
			// false, not the default.
			String value = this.getProperty(key);
			// a missing property falls back to the default value
			return value == null ? defaultValue : Boolean.parseBoolean(value);
		} catch (Exception exception) {
			return defaultValue;
		}
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);

	}

	public void setIntegerProperty(String key, Integer value) {
		// value must not be null, since it is unboxed for toString.
		setProperty(key, Integer.toString(value));
	}

	public void setLongProperty(String key, Long value) {
		setProperty(key, Long.toString(value));
	}

	public void setFloatProperty(String key, Float value) {
		setProperty(key, Float.toString(value));
	}

	public void setDoubleProperty(String key, Double value) {
		setProperty(key, Double.toString(value));
	}

	public void setBooleanProperty(String key, Boolean value) {
		setProperty(key, Boolean.toString(value));
	}

	@Override
	public String getPortName(int index) {
		// Labels are indexed by full pin index, inputs first and then outputs.
		return (this.labelNames != null && (index >= 0 && index < this.labelNames.length)) ? labelNames[index]
				: Integer.toString(index);
	}

	@Override
	public abstract int countInputs();

	@Override
	public abstract int countOutputs();

	public Object getExtra(int index) {
		return 0;
	}

	public ChoicePanel getViewPanel() {
		return this.getView().createPanel();
	}

	public Dimension getViewSize() {
		// Requires view content to exist; init creates it.
		return this.getView().content.getSize();
	}

	@Override
	public void setPinValue(int index, Object value, boolean force) {
	}

	protected double computeValue(double time, int index) {
		return 0.0;
	}

	public void onValue(Double time, PluginBase source) {
	}

	@Override
	public void cleanup() {

	}

	@Override
	public AggregateKind getAggregateKind() {
		return AggregateKind.NONE;
	}

	public ChoiceView getViewObject() {
		return (ChoiceView) this.getView().content;
	}

	public ChoiceView createView(BaseShape shape) {
		return new ChoiceView(shape);
	}

	public Dimension getDefaultSize() {
		return new Dimension(defaultWidth, defaultHeight);
	}

	public Color getDisplayColor() {
		return this.getHighlightColor();
	}

	public boolean isResizable() {
		return false;
	}

	public boolean isPinned() {
		return this.getView().isPinned();
	}

	public void setPinned(boolean value) {
		this.getView().setPinned(value);
	}
	protected boolean unique = false;

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean value) {
		this.unique = value;
	}

	@Override
	public void onDataReset() {
		// Requires plugin to be set; time restarts at 0 by direct assignment, so setMinTime is not
		// called.
		this.plugin.getLiveConnections(liveConnections);
		currentTime = 0;

	}

	@Override
	public Object clone() {
		// Both clone paths return copy(), so dataCache is deep-copied either way.
		return this.copy();
	}

	@Override
	public DocElement cloneNode() {
		return this.copy();
	}

	@Override
	public ShapeView createViewFor(BaseShape shape) {
		return createView(shape);
	}

	@Override
	public BaseView getNodeView() {
		return getView();
	}

	protected String[] loadLabels() {
		// Reads the comma-separated Labels property, trimming each name; returns null when the
		// property is unset.
		String string = this.getProperty(labelsKey);
		if (string != null) {
			StringTokenizer tokenizer = new StringTokenizer(string, ",");
			Vector vector = new Vector();
			while (tokenizer.hasMoreElements()) {
				vector.add(tokenizer.nextToken().trim());
			}
			String[] items = (String[]) vector.toArray(new String[0]);
			return items;
		}
		return null;
	}

	protected void saveLabels(String[] labels) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < labels.length; i++) {
			buffer.append(labels[i]);
			if (i < labels.length - 1)
				buffer.append(",");
		}

		// e.g. {a, b} is stored as a,b under Labels, the form loadLabels splits again.
		this.setProperty(labelsKey, buffer.toString());
	}

	public boolean hasParent() {
		return getView().getPanel().getParent() != null;
	}

	public Clock getClock() {
		return clock;
	}

	public boolean hasClock() {
		return clock != null;
	}

	public void onRefresh() {

	}

	public void onClose() {
	}

	public Color getNormalColor() {
		return colors[0];
	}

	public Color getHighlightColor() {
		return colors[1];
	}

	public DisplayMode getMode() {
		// Returns the same field as getDisplayMode.
		return displayMode;
	}
}
