package nova.script.host.nvlink;

/**
 * Any data object that provides the data to perform methods agent.
 *
 *
 */
public interface AgentDataProvider {
    /**
     * Reports whether the trajectory changed since the last resetTrajChanged.
     */
    public boolean isTrajChanged();
    public void resetTrajChanged();
    /**
     * Provides x coordinate in non-spatial world
     * @return x coordinate in non-spatial world
     */
    public double getX();
    /**
     * Provides y coordinate in non-spatial world
     * @return y coordinate in non-spatial world
     */
    public double getY();
    /**
     * Provides identifier of the agent
     * @return the id of the agent
     */
    public int getId();
    /**
     * Provides node identifier of an agent in a spatial world
     * @return the node id of the agent in a spatial world
     */
    public int getNode();
    /**
     * Gets the heading angle AT THIS POSITION
     *
     * @return The heading angle at this position of the agent
     */
    public Double getHeading();
    /**
     * Get a value associated with this agent
     *
     * @return A value associated with this agent
     */
    public Double getValue();

    /**
     * Replaces the value returned by getValue.
     */
    public void setValue(Double value);
}
