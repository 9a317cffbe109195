package nova.xml.script;

/**
 * One series of a graph page: an item of the model, or one port of it.
 */
class GraphDisplayElement {

    final ComponentBase element;
    final int index;

    GraphDisplayElement(ComponentBase element, int index, String scale, Double lo, Double hi,
            String alias, Integer color) {
        this.element = element;
        this.index = index;
    }

    /**
     * The name the run time resolves to the series' value, or "_" when the item was not found.
     */
    String reference() {
        return element == null ? "_" : element.reference(index);
    }
}
