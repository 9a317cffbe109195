package nova.visual.util;

/**
 * Marks a view that draws handles of its own over the canvas (a flow and its end handles).
 */
public interface Decorated {
}
