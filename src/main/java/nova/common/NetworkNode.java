/*
 * Contract for network elements exposing a pin type per index, an id, a super id and a name.
 */
package nova.common;

public interface NetworkNode
{
	int getPinType(int index);
	Integer getId();
	Integer getSuperId();
    String getName();
}
