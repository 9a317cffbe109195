package nova.visual.doc.util;

import nova.visual.Model;

/**
 * Entity that holds items.
 */
public interface ItemCollection extends Identified {

    /**
     * Returns items attached to collection. 
     */
    public Model[] getItems();

    /**
     * Adds items.
     */
    public void addItems(Model... items);
}
