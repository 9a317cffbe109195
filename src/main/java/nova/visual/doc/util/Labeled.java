package nova.visual.doc.util;

import java.util.Collection;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nova.common.Layout;
import nova.common.ExpressionLayout;

public interface Labeled {
	// identifying name
    public String getName();
    
    // display label
	public String getDisplayText();
	/**
	 * In DocElement, setLabel also replaces the scale, so getDisplayText follows the new label.
	 */
	public void setLabel(String label);
	public String getLabel();
	
	public Layout getScale();

	public void attachTo(ExpressionLayout layout, HashSet newOwners);
	public void attachAll(HashSet newOwners);

	public Collection getRelated();

	// gets the icon associated with the model object
	public ImageIcon getIcon();
}
