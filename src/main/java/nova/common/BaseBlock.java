package nova.common;

import java.util.Collection;

import nova.visual.NVFrame;
import nova.visual.ViewCanvas;
import nova.visual.doc.DocItem;
import nova.visual.doc.util.DocElement;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;

/**
 * Base of the blocks with numbered ports: plugins, chips, code chips and the aggregates. Ports are
 * numbered inputs first (0 to getInputCount()-1), then outputs.
 */
public abstract class BaseBlock extends DocElement
{
	protected int inputCount = 0, outputCount = 0;
	
	public BaseBlock(String name, Integer seqNo, NVFrame frame)
	{
		super(name, seqNo, frame);
	}
	
	public BaseBlock(BaseView view, NVFrame frame)
	{
		super(view, frame);
	}
	
	public BaseBlock(BaseView view, Integer id, NVFrame frame)
	{
		super(view, id, frame);
	}
	
	public int getInputCount()
	{
		return inputCount;
	}
	
	public int getOutputCount()
	{
		return outputCount;
	}
	
	public abstract String getPortName(int port);
	
	/**
	 * The port name qualified by the block name, e.g. "chip_1.rate".
	 */
	public abstract String getQualifiedPortName(int port);
	
	/**
	 * PortRefs of the block's ports, by side.
	 */
	public abstract Collection getInputPorts();
	
	public abstract Collection getOutputPorts();
	
	public abstract AggregateKind getAggregateKind();
	
	/**
	 * The ports wired to the given port: the sources of an input port, the targets of an output
	 * port.
	 */
	public PortRef[] getSlotValues(int port)
	{
		return port < getInputCount() ? getConnectionSet().getSourcesAt(this, port)
			: getConnectionSet().getTargetsAt(this, port);
	}
	
	/**
	 * Rewires the port to the given ports; wires not listed are dropped.
	 */
	public void setSlotValues(int port, PortRef[] links)
	{
		if (port < getInputCount())
			getConnectionSet().replaceInputs(links, this, port);
		else
			getConnectionSet().setOutputs(this, port, links);
	}
	
	/**
	 * Drops every wire on the port.
	 */
	public void clearSlot(int port)
	{
		if (port < getInputCount())
			getConnectionSet().removeIncoming(this, port);
		else
			getConnectionSet().removeOutgoing(this, port);
	}
	
	/**
	 * Re-applies the interactive state after the console's mode changed; a block without one has
	 * nothing to apply.
	 */
	public void applyInteractive()
	{
	}
	
	/**
	 * Enabling a block locks its view against editing, as CodeModel.setEnabled does for the
	 * blocks that share it.
	 */
	public void setEnabled(boolean enabled)
	{
		if (getView() != null)
			getView().setLocked(enabled);
	}
	
	/**
	 * Links this block, a copy, to the block it was copied from: the copy's view follows the
	 * original's.
	 */
	public void linkTo(DocItem original)
	{
		if (getView() != null && original.getView() != null)
			getView().attachTo(original.getView());
	}
	
	/**
	 * Resets the block's state by running its set-up again.
	 */
	protected void reset()
	{
		init();
	}
	
	public void addToPanel(ViewCanvas panel)
	{
		panel.addItemChildren(getView(), false);
	}
	
	/**
	 * Another block can take this one's place when it has as many inputs and outputs, since wires
	 * are moved by port number.
	 */
	public boolean isCompatible(BaseBlock other)
	{
		return other.getInputCount() == getInputCount() && other.getOutputCount() == getOutputCount();
	}
	
	/**
	 * Moves this block's wires to the other block, port by port. Both must be on the same sheet.
	 */
	public void replaceWith(BaseBlock other)
	{
		if (getConnectionSet() == null)
			return;
		for (int port = 0; port < getInputCount() + getOutputCount(); port++)
		{
			PortRef[] links = getSlotValues(port);
			if (links.length > 0)
				other.setSlotValues(port, links);
		}
	}
}
