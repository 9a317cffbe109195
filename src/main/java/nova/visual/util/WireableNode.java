package nova.visual.util;

import java.beans.PropertyChangeListener;

/**
 * A node told about the wires made to it. Both ends of a wire link to each other, each with its
 * own pin.
 */
public interface WireableNode extends PropertyChangeListener {

	public void link(WireableNode other, int pin);

	public void unlink(WireableNode other, int pin);
}
