package nova.visual;

/**
 * The kinds of items a model holds. The declaration order follows the icons in ComponentIcons and
 * is the order items are saved in (DocItem.compareTo); DOUTPUT follows DINPUT. toString() is the
 * XML element name of the kind.
 */
public enum BlockType {
   PLUGIN("plugin"),
   DINPUT("DINPUT"),
   DOUTPUT("DOUTPUT"),
   CHIP("CHIP"),
   STOCK("Stock"),
   TERM("Term"),
   COMMAND("Command"),
   FLOW("Flow"),
   SLIDER("Slider"),
   SPINNER("Spinner"),
   CELLMATRIX("CellMatrix"),
   NODENETWORK("NodeNetwork"),
   AGENTVECTOR("AgentVector"),
   SIMWORLD("SimWorld"),
   NETWORLD("NetWorld"),
   CODECHIP("CODECHIP"),
   CODEMODEL("CODEMODEL"),
   TABLE("Table"),
   GRAPH("Graph"),
   ARROW("arrow"),
   LABEL("Label"),
   SEQUENCE("Sequence");

   private final String tag;

   BlockType(String tag) {
      this.tag = tag;
   }

   @Override
   public String toString() {
      return tag;
   }
}
