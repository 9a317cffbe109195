package nova.script.util;

/**
 * A component whose value is computed when it is asked for (terms, flows, code chips). Its name
 * in a capsule's scope stands for that value.
 */
public interface Special {
	public Object value(Object... args);
}
