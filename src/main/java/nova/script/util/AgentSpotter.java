/*
 * Holds a snapshot of one agent: its key plus either a continuous x/y position or a cell index,
 * together with heading and value. The constructor that is used sets hasPosition, and hasPosition
 * decides which location fields toString prints. Instances are ordered by key.
 */
package nova.script.util;

public class AgentSpotter implements Comparable {
	
	public int agentKey;
	public boolean hasPosition = true;
	
	public int cellIndex;
	public double posX;
	public double posY;
	public double heading;
	
	public double value;
	
	public AgentSpotter(int key, double x, double y, double heading, double value) {
		this.agentKey = key;
		this.posX = x;
		this.posY = y;
		this.heading = heading;
		this.value = value;
		
		hasPosition = true;
	}
	
	public AgentSpotter(int key, int cellIndex, double heading, double value) {
		this.agentKey = key;
		this.cellIndex = cellIndex;
		this.heading = heading;
		this.value = value;
		
		hasPosition = false;
	}
	
	/**
	 * Orders by the difference of agentKey values. An argument that is not an AgentSpotter counts
	 * as equal and gives 0.
	 */
	public int compareTo(java.lang.Object other) {
		if (other instanceof AgentSpotter)
			return this.agentKey - ((AgentSpotter) other).agentKey;
		return 0;
	}
	
	@Override
	public String toString() {
		return (hasPosition) ? "<" + agentKey + "," + posX + "," + posY + "," + heading + "," + value + ">" : 
							   "<" + agentKey + "," + cellIndex + "," + heading + "," + value + ">";
	}
}
