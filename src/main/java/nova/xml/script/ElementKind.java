package nova.xml.script;

/**
 * The project file tags the capture loader reads. Tags match ignoring case, and the first kind
 * listing a tag wins. The first tag of an item kind is also its type name, which takes part in
 * the item's name (see ComponentBase.itemName).
 */
enum ElementKind {
    PROJECT("project"),
    MODEL("model"),
    CODEMODELPALLET("codeModelPallet"),
    STOCK("Stock"),
    TERM("Term"),
    DINPUT("DINPUT", "InputPin"),
    DOUTPUT("DOUTPUT", "OutputPin"),
    COMMAND("Command"),
    TABLE("Table"),
    GRAPH("Graph"),
    FLOW("Flow"),
    CHIP("CHIP", "Chip", "ClockChip"),
    CODEMODEL("CODEMODEL"),
    CODECHIP("CODECHIP"),
    CONNECTION("connection"),
    ARROW("arrow"),
    SPINNER("Spinner"),
    SLIDER("Slider"),
    PLUGIN("plugin", "gridplugin"),
    DISPLAYINFO("DisplayInfo"),
    GRAPHINFO("GraphInfo"),
    TABLEDISPLAY("TableDisplay", "TableCell", "IndexedObject"),
    GRAPHDISPLAY("GraphDisplay"),
    PROPERTIES("properties"),
    ENTRY("entry"),
    CELLMATRIX("CellMatrix"),
    NODENETWORK("NodeNetwork", "CellNetwork"),
    AGENTVECTOR("AgentVector"),
    SIMWORLD("SimWorld"),
    NETWORLD("NetWorld"),
    INITIALIZER("initializer");

    final String[] tags;

    ElementKind(String... tags) {
        this.tags = tags;
    }
}
