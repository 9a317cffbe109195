/*
 * Wraps one Model device as a chip on the schematic, copying its input and output counts and port
 * names. It also holds clock settings (bot, top, delta, integration method, clocked, soft), which
 * pass to and from ClockState objects and XML attributes. Every constructor ends in init, which
 * registers the chip with the frame's console so that interactMode changes arrive through
 * propertyChange. resize keeps the chip in step with the device: it updates the counts, remaps
 * existing connections from old port names to new ones, refreshes the view labels and resizes the
 * per-port value slots. getRecent reads from the running Capsule component rather than from those
 * slots.
 */
package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;

import nova.common.AggregateKind;
import nova.common.BaseBlock;
import nova.script.host.Capsule;
import nova.script.host.Clock;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.doc.util.ItemCollection;
import nova.visual.util.ClockState;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;
import nova.visual.view.ChipView;
import nova.visual.view.PinSide;
import nova.xml.XmlWriter;

/**
 * Chip block that wraps one Model device. Port indices run inputs first (0 to inputCount-1),
 * then outputs. It listens to the frame so that interactMode changes reach setInteractive.
 */
public class ClockChip extends BaseBlock implements PropertyChangeListener, ItemCollection
{
	/**
	 * The wrapped device. It stays null for chips built from a view until setDevice supplies one,
	 * and resize, the port names and writeXml all read it.
	 */
	private Model device;
	private Boolean clocked = false;
	private Boolean soft = false;
	private boolean interactive = false;
	private Integer bot = 0;
	/**
	 * These defaults match the ones loadAttributes falls back on when an attribute is absent: bot
	 * 0, top 12000, delta 100, RK4.
	 */
	private Integer top = 12000;
	private Integer delta = 100;
	private Clock.Method method = Clock.Method.RK4;
	/**
	 * Per-port value slots, indexed by input or output number. They stay null until resize has run
	 * with a view present.
	 */
	private Object[] inputs, outputs;
	
public ClockChip(String name, Integer id, NVFrame fm){
	super(name, id, fm);
	setView(new ChipView(this));
	init();
	}

public ClockChip(ChipView view, NVFrame fm)
{
	super(view, fm);
	init();
}

public ClockChip(ChipView view, Integer id, NVFrame fm)
{
	super(view, id, fm);
	init();
}

/**
 * The clock settings are taken from the device's ClockState before the view exists; init then
 * resizes the chip to the device's port counts.
 */
public ClockChip(String name, Integer seqNo, Model device, NVFrame frame)
{
	super(name, seqNo, frame);
	this.device = device;
	applyState(device.getClockState());
	setView(new ChipView(this));
	init();
}

@Override
public void init(){
	super.init();
	// Registers with the console so that interactMode changes reach propertyChange for as long as
	// the chip exists.
	getFrame().getConsole().addPropertyChangeListener(this);
	if(device != null)resize();
	setInteractive(getFrame().getConsole().getInteractMode());
	}

public void resize()
{
	// Compares the inherited counts with the device's counts. When both already match, resize
	// returns at once and leaves the labels and slots as they are.
	boolean changed = inputCount != device.getInputCount() || outputCount != device.getOutputCount();
	if(!changed) return;
	setInputCount(device.getInputCount());
	setOutputCount(device.getOutputCount());
	// Without a view, only the counts are updated. The connection remapping, labels and slots wait
	// for a later call.
	if(getNodeView() != null){
		if(changed){
			String[][] oldPorts = device.getOldPortNames();
			String[][] newPorts = device.getPortNames();
			if(oldPorts != null){
				if(getConnectionSet() != null){
					getConnectionSet().updatePins(this, newPorts[0],0, oldPorts[0],0, PinSide.INNIE);
					// Outputs are remapped with offsets after the inputs, each side using its own
					// input count. For example, going from 2 inputs to 3 moves the first output
					// from old index 2 to new index 3.
					getConnectionSet().updatePins(this, newPorts[1],newPorts[0].length, oldPorts[1],oldPorts[0].length, PinSide.OUTIE);
				}
				// The old names are cleared once they have been used, so a later resize does not
				// remap the same change again.
				device.clearOldPortNames();
			}
		}
		getNodeView().updateLayout();
		getNodeView().setLabels(portNames());
		// Slots are reallocated only when a length differs, and a fresh array drops every stored
		// value.
		if(inputs == null || inputs.length != getInputCount())
			inputs = new Object[getInputCount()];
		if(outputs == null || outputs.length != getOutputCount())
			outputs = new Object[getOutputCount()];
		}
	}

public void syncView()
{
    getNodeView().setLabels(portNames());
}

@Override
public void applyInteractive()
{
    // Re-applies the flag only when it is on; setInteractive here just stores the value.
    if(interactive) setInteractive(interactive);
}

public void setInteractive(Boolean bool)
{
	interactive = bool;
}

public boolean isInteractive()
{
	return interactive;
}

public Object getRecent(int port)
{
	// The running component is treated as a Capsule. The result is null while no component exists.
	return component == null ? null : ((Capsule) component).getMostRecent(port);
}

public void setInput(int port, Object val)
{
	// Indexes at or past the slot count are ignored rather than stored.
	if(inputs != null && port < inputs.length)
		inputs[port] = val;
}

public Object getInput(int port)
{
	return inputs == null ? null : inputs[port];
}

public void setOutput(int port, Object val)
{
	// port must lie within the output slots; only a null array is tolerated here.
	if(outputs != null)
		outputs[port] = val;
}

public Object getOutput(int port)
{
	return outputs == null ? null : outputs[port];
}

private String[] portNames()
{
	// Builds the labels in index order, inputs then outputs. Ports the device cannot name get
	// empty strings.
	String[] names = new String[inputCount + outputCount];
	for(int i = 0; i < names.length; ++i)
		names[i] = getPortName(i);
	return names;
}

@Override
public void createViewFor(SchematicCanvas canvas)
{
	// Resizing before super.createViewFor means the view is placed with the device's current port
	// counts.
	if(device != null) resize();
	super.createViewFor(canvas);
}

@Override
public BlockType getKind()
{
	return BlockType.CHIP;
}

@Override
public void addItems(Model... items)
{
	// The given models are not used; one more instance is added to the chip view.
	getNodeView().addInstance();
}

@Override
public Model[] getItems()
{
	// A single-element array holding the device, which may be null.
	return  new Model[]{device};
}

public Model getDevice()
{
	return device;
}

public int getOffset(){
	return 0;
	}

public int getWidth(){
	// Width follows the input count, while height and span both follow the output count.
	return inputCount;
	}

public int getHeight(){
	return outputCount;
	}

public int getSpan(){
	return outputCount;
	}

@Override
public int getInputCount(){
	return inputCount;
	}

public void setInputCount(int count){
	inputCount = count;
}

@Override
public int getOutputCount(){
	return outputCount;
	}

public void setOutputCount(int count){
	outputCount = count;
	}

public ChipView getNodeView(){
	return (ChipView) super.getView();
	}
	
public void setDevice(Model m){
    device = m;
    if(device != null) resize();
    	}

public Boolean getClocked()
{
		return clocked;
}

	public void setClocked(Boolean newClocked)
	{
		this.clocked = newClocked;
	}

	public Boolean getSoft()
	{
		return soft;
	}

	public void setSoft(Boolean newSoft)
{
	soft = newSoft;
}

public Integer getBot(){
	return bot;
	}

public void setBot(Integer t0){
	bot = t0;
	}

public Integer getTop(){
	return top;
	}

public void setTop(Integer t1){
	top = t1;
	}

public Integer getDelta(){
	return delta;
	}

public void setDelta(Integer dt){
	delta = dt;
	}

public Clock.Method getMethod(){
	return method;
	}

public void setMethod(Clock.Method m){
	method = m;
	}

@Override
public void writeXml(StringBuffer buf, int depth)
{
	super.writeXml(buf, depth);
    // device.getName() requires a device to be set. soft is written only when clocked is true, and
    // loading it back defaults to false.
    XmlWriter.writeAttributes(buf, new String[]{"width", Integer.toString(view.getViewWidth()),
          "height", Integer.toString(view.getViewHeight()),
          "model", device.getName(),"clocked",Boolean.toString(clocked)});
    if(clocked)XmlWriter.writeAttributes(buf, new String[]{"soft",Boolean.toString(soft)});
    XmlWriter.writeAttributes(buf, new String[]{"bot", bot.toString(), "top", top.toString(),
          "delta", delta.toString(), "method", method.toString()});
    XmlWriter.closeEmptyTag(buf);
}

@Override
public Collection getInputPorts(){
	// One PortRef for each input index, from 0 to inputCount-1.
	Collection coll = new HashSet();		//for each port, add port reference
	for(int i =0; i < inputCount; ++i)
		coll.add(new PortRef(this, i));
	return coll;
	}
	
@Override
public Collection getOutputPorts(){
	Collection coll = new HashSet();		//for each port, add port reference
	// Output indexes start after the inputs; with 2 inputs and 3 outputs they are 2, 3 and 4.
	for(int i = inputCount; i < inputCount + outputCount; ++i)
		coll.add(new PortRef(this, i));
	return coll;
	}

@Override
public String getQualifiedPortName(int portNum){
	String portName = getPortName(portNum);	
	String chipName = getName();
	// For a chip named c1 and a port named x, this gives "c1.x". An unnamed port leaves a trailing
	// dot.
	return chipName + "." + portName;
	}

/**
 * Name of the device port at the given index, or an empty string when there is none.
 */
@Override
public String getPortName(int portNum)
{
	return device != null && device.getPort(portNum) != null ? device.getPort(portNum).getName() : "";
} 

/**
 * @return AggregateKind.NONE, chips have no aggregate category
 */
@Override
public AggregateKind getAggregateKind(){
	return AggregateKind.NONE;
	}
	
@Override
public void loadAttributes(Attributes2 attrs)
{
	// The casts expect attrOrDefault to return Boolean and Integer values for these keys.
	clocked = (Boolean) attrOrDefault(attrs, "clocked", false);
	soft = (Boolean) attrOrDefault(attrs,"soft",false);
	bot = (Integer) attrOrDefault(attrs, "bot", 0);
	top = (Integer) attrOrDefault(attrs, "top", 12000);
	delta = (Integer) attrOrDefault(attrs, "delta", 100);
	// The stored text must exactly match a Clock.Method constant name; otherwise Enum.valueOf
	// throws IllegalArgumentException.
	method = Enum.valueOf(Clock.Method.class, (String) attrOrDefault(attrs, "method", "RK4"));
}

public void unlink(SchematicCanvas canv)
{
	if(device != null) device.unlink(canv);
}

/**
 * Copies four of the state fields. speed is not held on the chip.
 */
public void applyState(ClockState st){
	bot = st.bot;
	top = st.top;
	delta = st.delta;
	method = st.method;
	}

public ClockState saveState(){
	// speed is read from the device's own state and is not held here, so a device must be
	// set.
	return new ClockState(bot, top, delta, device.getClockState().speed, method);
	}

@Override
public void propertyChange(PropertyChangeEvent e){
	String s = e.getPropertyName();
	// Other property names are ignored, and the new value is cast to Boolean.
	if(s.equals("interactMode"))
		setInteractive((Boolean) e.getNewValue());
	}

@Override
public BaseView getView()
{
	return getNodeView();
}
}
