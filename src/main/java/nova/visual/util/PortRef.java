package nova.visual.util;

import java.util.Collection;

import nova.common.Labeled;
import nova.common.NetworkNode;
import nova.visual.doc.DocItem;

/**
 * One port of a node: the node and its pin number. Two refs are equal when they name the same node
 * (by identity) and the same pin.
 */
public class PortRef implements Cloneable {
	protected NetworkNode element;
	protected Integer index;
	/**
	 * What the ref was made from; names a ref whose source is not a node.
	 */
	private Object source;

	public PortRef(NetworkNode element, Integer index) {
		this.element = element;
		this.index = index;
		this.source = element;
	}

	/**
	 * A value source that is also a node (a DocElement) becomes the ref's node.
	 */
	public PortRef(Labeled value, int index) {
		this(value instanceof NetworkNode ? (NetworkNode) value : null, Integer.valueOf(index));
		this.source = value;
	}

	public NetworkNode getNode() {
		return element;
	}

	public Integer getPin() {
		return index;
	}

	public String getName() {
		return element != null ? element.getName() : String.valueOf(source);
	}

	public Integer getId() {
		return element == null ? null : element.getId();
	}

	/**
	 * Rebinds the ref to another item, keeping the pin.
	 */
	public void setTarget(DocItem target) {
		element = target;
		source = target;
	}

	/**
	 * Adds the ref's node to c.
	 */
	public void collect(Collection c) {
		if (element != null)
			c.add(element);
	}

	/**
	 * A field copy of this ref, of the same class.
	 */
	public PortRef copyAsBase() {
		try {
			return (PortRef) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean equals(Object o) {
		if (!(o instanceof PortRef))
			return false;
		PortRef other = (PortRef) o;
		return element == other.element && (index == null ? other.index == null : index.equals(other.index));
	}

	public int hashCode() {
		return System.identityHashCode(element) * 31 + (index == null ? 0 : index.hashCode());
	}

	public String toString() {
		return getName();
	}
}
