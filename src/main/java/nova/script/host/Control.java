package nova.script.host;

/**
 * A user control (slider, spinner) bound into a capsule's scope. Scripts read and write its
 * value; a reset puts the widget's settings back.
 */
public interface Control {
	public Object getValue();
	public void setValue(Object v);
	public void reset();
	public Object value(Object... args);
	public boolean setContainer(Simulator sim);

	/**
	 * Control kinds, named as a schema's "specifies" names them.
	 */
	public enum ControlType {
		SLIDER, SPINNER
	}
}
