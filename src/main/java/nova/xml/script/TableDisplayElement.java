package nova.xml.script;

/**
 * One value shown in a table column: an item of the model, or one port of it.
 */
class TableDisplayElement {

    final ComponentBase element;
    final int index;

    TableDisplayElement(ComponentBase element, int index, String alias) {
        this.element = element;
        this.index = index;
    }

    /**
     * The name the run time resolves to the value, or "_" when the item was not found.
     */
    String reference() {
        return element == null ? "_" : element.reference(index);
    }
}
