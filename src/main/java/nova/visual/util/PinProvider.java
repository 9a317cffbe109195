package nova.visual.util;

/**
 * The pin contract of a plugin: how many pins it wants, values pushed to a pin, and the run-time
 * reset and cleanup.
 */
public interface PinProvider {

	public int countInputs();

	public int countOutputs();

	public void setPinValue(int index, Object value, boolean force);

	public void onDataReset();

	public void cleanup();
}
