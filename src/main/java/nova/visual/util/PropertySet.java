package nova.visual.util;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import nova.xml.XmlWriter;

/**
 * The named string properties of a plugin, saved as a properties element with one entry per key.
 */
@SuppressWarnings("serial")
public class PropertySet extends Properties {

	public PropertySet() {
	}

	/**
	 * Takes alternating keys and values; a trailing key without a value is ignored.
	 */
	public PropertySet(String... keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			setProperty(keyValues[i], keyValues[i + 1]);
	}

	/**
	 * Entries are written sorted by key, each as an entry element with key and value.
	 */
	public void writeXml(StringBuffer sb, int indent) {
		XmlWriter.openTag(sb, indent, "properties");
		XmlWriter.closeStartTag(sb);
		for (Iterator it = new TreeSet(stringPropertyNames()).iterator(); it.hasNext();) {
			String key = (String) it.next();
			XmlWriter.writeElement(sb, indent + 3, "entry", "key", key, "value", getProperty(key));
		}
		XmlWriter.writeEndTag(sb, indent, "properties");
	}
}
