/*
 * A Flow chip holds an expression, which defaults to "0", and optional source and target chips. It
 * is written as one self-closing element whose link attributes carry the linked chips' ids.
 */
package nova.visual.doc;

import nova.exception.ModelException;
import nova.xml.XmlWriter;

public class FlowChip extends Chip {

    protected String expression = "0";

    /**
     * A null source or target means its id attribute is left out.
     */
    protected Chip source = null;

    protected Chip target = null;
    
    final ChipGroup owner2;

    public FlowChip(ChipGroup owner, String type) throws ModelException {
        super(owner, type);
        this.owner2 = owner;
    }

    @Override
    public String getTypeName() {
        return "Flow";
    }

    public void setExpression(String exp) {
        expression = exp;
    }

    public void setSource(Chip chip) {
        source = chip;
    }

    public void setTarget(Chip chip) {
        target = chip;
    }
    
    /**
     * Writes xml for this block to the supplied buffer.
     */
    @Override
    public void writeXml(StringBuffer xml, int level) {
    	super.writeXml(xml, level);
    	XmlWriter.writeAttributes(xml, new String[] { "exp", expression });
    	if (source != null) {
    		// The id is read at write time, so a source that was never registered writes 0.
    		XmlWriter.writeAttributes(xml, new String[] { "sourceId", Integer.toString(source.id) });
    	}
    	if (target != null) {
    		XmlWriter.writeAttributes(xml, new String[] { "targetId", Integer.toString(target.id) });
    	}
    	// Closes the tag opened by Chip.writeXml.
    	XmlWriter.closeEmptyTag(xml);
    }
}
