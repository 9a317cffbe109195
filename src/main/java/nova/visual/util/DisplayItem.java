package nova.visual.util;

import java.util.Collection;

import nova.common.Labeled;
import nova.common.NetworkNode;
import nova.visual.doc.DocItem;

/**
 * One item of a display page (a graph series, a table column): which port it shows, how it is
 * labelled and how its value is read.
 */
public interface DisplayItem {

	public DisplayItem copy();

	public String getName();

	public Integer getId();

	public NetworkNode getNode();

	public void setTarget(DocItem target);

	public void writeXml(StringBuffer sb, int indent);

	public void collect(Collection c);

	public Object valueAt(double time);

	public Integer getPrecision();

	public void setPrecision(Integer precision);

	/**
	 * The title shown for the item; null or empty means its name is shown.
	 */
	public String getAlias();

	public void setAlias(String alias);

	public void setValueSource(Labeled source);

	public DisplayItem asDisplay();
}
