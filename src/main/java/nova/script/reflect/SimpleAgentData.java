/*
 * Holds one agent's id, position, heading and value as a script object that provides agent data
 * through getters. Only the value can change after construction. isTrajChanged always returns true
 * and resetTrajChanged does nothing, so every check reports the trajectory as changed. getX, getY,
 * getId and getNode unbox their fields.
 */
package nova.script.reflect;

import nova.script.host.nvlink.AgentDataProvider;

import org.mozilla.javascript.ScriptableObject;

public class SimpleAgentData extends ScriptableObject implements AgentDataProvider {
    private Integer id;
    private Integer node;
    private Double x, y, heading, value;
    public SimpleAgentData() { }
    public SimpleAgentData(Integer id, Double x, Double y, Double heading, Double value) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.value = value;
    }
    public String getClassName() { return "SimpleAgentData"; }
    public boolean isTrajChanged() {
        return true;
    }
    public void resetTrajChanged() { }
    public double getX() {
        return x;
    }
    public double getY() {
        return y;
    }
    public int getId() {
        return id;
    }
    public int getNode() {
        return node;
    }
    public Double getHeading() {
        return heading;
    }
    public Double getValue() {
        return value;
    }
    public void setValue(Double value) {
        this.value = value;
    }
}
