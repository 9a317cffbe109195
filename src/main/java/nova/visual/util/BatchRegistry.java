package nova.visual.util;

import java.util.Vector;

import nova.visual.doc.util.ConsoleBound;

/**
 * The batched items (input pins, terms) in batch order. An item's batch order is its place in the
 * list, counted from 0.
 */
public class BatchRegistry {
	private Vector items = new Vector();

	/**
	 * Appends the item and returns its batch order. An item already listed keeps its place.
	 */
	public synchronized int register(ConsoleBound item) {
		if (!items.contains(item))
			items.add(item);
		return items.indexOf(item);
	}

	/**
	 * Removes the item; the items after it move up one place and are told their new order. Returns
	 * -1, the order of an item that is not batched.
	 */
	public synchronized int unregister(ConsoleBound item) {
		int place = items.indexOf(item);
		if (place >= 0) {
			items.remove(place);
			for (int i = place; i < items.size(); i++)
				((ConsoleBound) items.get(i)).setBatchOrder(i);
		}
		return -1;
	}
}
