/*
 * Contract for objects that append their XML at an indent and take a Model parent.
 */
package nova.visual.doc.util;

import nova.visual.Model;

public interface XmlWritable {

	public void writeXml(StringBuffer xml, int indent);

	public void setParent(Model x);
}
