package nova.xml;

/**
 * The elements of a project file, each with the tag names it is read under (matched ignoring
 * case; the first match in declaration order wins).
 */
enum ElementType {
   PROJECT("project"),
   SCRIPT("script"),
   MODEL("model"),
   STOCK("Stock"),
   TERM("Term"),
   COMMAND("Command"),
   TABLE("Table"),
   GRAPH("Graph"),
   SLIDER("Slider"),
   SPINNER("Spinner"),
   DINPUT("DINPUT"),
   DOUTPUT("DOUTPUT"),
   CHIP("CHIP"),
   CODEMODEL("CODEMODEL"),
   CODECHIP("CODECHIP"),
   CELLMATRIX("CellMatrix"),
   CELLNETWORK("CellNetwork"),
   NODENETWORK("NodeNetwork"),
   AGENTVECTOR("AgentVector"),
   SIMWORLD("SimWorld"),
   NETWORLD("NetWorld"),
   FLOW("Flow"),
   ARROW("arrow"),
   CONNECTION("connection"),
   LABEL("Label"),
   FONT("Font"),
   BGCOL("bgcol"),
   FGCOL("fgcol"),
   PHANTOM("phantom"),
   COMMENT("comment"),
   SOURCECLOUD("SourceCloud"),
   TARGETCLOUD("TargetCloud"),
   DISPLAYS("displays"),
   DISPLAYINFO("DisplayInfo"),
   GRAPHINFO("GraphInfo"),
   INDEXEDOBJ("IndexedObject"),
   TABLEDISPLAY("TableDisplay"),
   GRAPHDISPLAY("GraphDisplay"),
   PLUGIN("plugin"),
   GRIDPLUGIN("gridplugin"),
   PROPERTIES("properties"),
   ENTRY("entry"),
   INFO("info");

   final String[] names;

   ElementType(String... names) {
      this.names = names;
   }
}
