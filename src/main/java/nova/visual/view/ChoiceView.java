/*
 * A shape view whose mouse handling goes through ChoiceMouseListener, so popup clicks open the
 * choice menu. It has a raised bevel border, and its refresh does nothing.
 */
package nova.visual.view;

import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;

public class ChoiceView extends ShapeView {
	
	public ChoiceView(BaseShape model) {
    	super(model, new ChoiceMouseListener(model));
		initBorder();
    }
	
    public ChoiceView(BaseShape model, boolean resizable) {
		super(model, new ChoiceMouseListener(model), resizable);
		initBorder();
	}
    
    protected void initBorder() {
		setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    }

	public void refresh() {}
}
