package nova.visual.doc.util;

import nova.common.NetworkNode;

/**
 * Object identified by a key.
 */
public interface Identified {

	/**
	 * Returns the identifying key.
	 */
	public NetworkNode getKey();
}
