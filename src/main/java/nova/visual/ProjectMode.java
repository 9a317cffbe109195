/*
 * Two-valued switch, ON or OFF, with no further state or behaviour.
 */
package nova.visual;

public enum ProjectMode {
   ON, OFF
}
