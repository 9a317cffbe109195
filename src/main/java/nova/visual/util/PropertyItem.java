package nova.visual.util;

/**
 * Marks a view whose document can be a property (an input set from outside its model).
 */
public interface PropertyItem {
}
