package nova.pref;

/**
 * The frame's layout style; its ordinal indexes NVFrame's pane split tables.
 */
public enum Layout
{
  WIDE,
  NARROW
}
