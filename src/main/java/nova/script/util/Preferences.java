package nova.script.util;

/**
 * Marks the components that take per-component settings (terms and the iterables).
 */
public interface Preferences {
}
