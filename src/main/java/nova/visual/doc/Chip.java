/*
 * A chip takes a sequence number and an id from its owning group's registry and writes them as the
 * common attributes of an XML start tag. The two-argument constructor registers at once when the
 * group has a registry. The three-argument one keeps the caller's sequence number and only draws
 * an id. Subclasses call writeXml first, then append their own attributes and close the tag.
 */
package nova.visual.doc;

import nova.exception.ModelException;
import nova.util.NameChecker;
import nova.util.NameFormatter;
import nova.xml.XmlWriter;

/** 
 * A chip is one element of a ChipGroup; it is registered with the
 * group's registry and written out as XML.
 */

public abstract class Chip {

    /**
     * Set true once an id has been drawn from the registry.
     */
    boolean registered;

    String baseName;

    int seqNo;

    int id;

    final ChipGroup owner;

    public Chip(ChipGroup owner, String type) throws ModelException {
        this.owner = owner;
        registered = false;
        baseName = type;

        // Without a registry, id and seqNo stay 0 until register() is called later, for example by
        // ChipGroup.runChips.
        if (owner.registry != null && !registered) {
            register();
        }
    }

    /**
     * The name is neither checked nor reassigned here, so the given seqNo is kept as is.
     */
    public Chip(ChipGroup owner, String type, int seqNo) throws ModelException {
        this.owner = owner;
        registered = false;
        baseName = type;
        this.seqNo = seqNo;

        if (owner.registry != null && !registered) {
            id = owner.registry.nextId();
            registered = true;
        }
    }

    public abstract String getTypeName();

    /**
     * A valid baseName is assigned as given; otherwise it is replaced by the formatted type name
     * and assigned along with that type. Each call draws a new id.
     */
    public void register() throws ModelException {
        if (NameChecker.isValid(baseName)) {
            seqNo = owner.registry.assign(baseName, baseName);
        } else {
            String type = getTypeName();
            baseName = NameFormatter.format(type);
            seqNo = owner.registry.assignWithType(baseName, baseName, type);
        }

        id = owner.registry.nextId();
        registered = true;
    }
    
    /**
     * Writes xml for this block to the supplied buffer.
     */
    public void writeXml(StringBuffer xml, int level) {
    	// The tag is left open so subclasses can add attributes before closing it.
    	XmlWriter.openTag(xml, level, getTypeName(), 
    			"id", Integer.toString(id), "base", baseName, "seqNo", Integer.toString(seqNo));
    }
}
