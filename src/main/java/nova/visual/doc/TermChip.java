/*
 * A Term chip holds an expression, which defaults to "0". It is written as a self-closing element,
 * and the expression attribute can be suppressed.
 */
package nova.visual.doc;

import nova.exception.ModelException;
import nova.xml.XmlWriter;

public class TermChip extends Chip {

    public String expression = "0";

    public boolean omitExpression = false;
    
    final ChipGroup owner4;

    public TermChip(ChipGroup owner, String type) throws ModelException {
        // By default the expression is written.
        this(owner, type, false);
    }

    public TermChip(ChipGroup owner, String type, boolean omit) throws ModelException {
        super(owner, type);
        owner4 = owner;
        omitExpression = omit;
    }

    @Override
    public String getTypeName() {
        return "Term";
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
    		// Both fields are public and can change after construction, so the test is made at
    		// write time.
    		if (!omitExpression) {
    			XmlWriter.writeAttributes(xml, new String[] { "exp", expression });
    		}
    		XmlWriter.closeEmptyTag(xml);    		
    }
}
