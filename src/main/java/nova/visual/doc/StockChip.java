/*
 * A Stock chip holds one expression, which defaults to "0". It is written as a self-closing
 * element after the common id, base and seqNo attributes.
 */
package nova.visual.doc;

import nova.exception.ModelException;
import nova.xml.XmlWriter;

public class StockChip extends Chip {

    protected String expression = "0";
    
    final ChipGroup owner3;

    public StockChip(ChipGroup owner, String type) throws ModelException {
        super(owner, type);
        owner3 = owner;
    }

    @Override
    public String getTypeName() {
        return "Stock";
    }

    public void setExpression(String exp) {
        expression = exp;
    }

   /**
    * Writes xml for this block to the supplied buffer.
    */
   @Override
   public void writeXml(StringBuffer xml, int level) {
       super.writeXml(xml, level);
       // Always written, even when it is still the default "0".
       XmlWriter.writeAttributes(xml, new String[] { "exp", expression });
       XmlWriter.closeEmptyTag(xml);
   }
}
