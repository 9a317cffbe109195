/*
 * Item collection that also defines a shared placeholder name constant.
 */
package nova.visual.doc.util;

public interface DocSource extends ItemCollection {
    
    // Placeholder name
    public static final String PLACEHOLDER = "__Bogus__";
}
