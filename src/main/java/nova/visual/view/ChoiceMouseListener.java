/*
 * Opens the owning MenuNodeView's choice menu on a popup-trigger click and passes other clicks to
 * the base shape handler.
 */
package nova.visual.view;

import java.awt.event.MouseEvent;

import nova.visual.util.MouseUtil;

public class ChoiceMouseListener extends ShapeMouseHandler {

	public ChoiceMouseListener(BaseShape shape) {
        super(shape);
    }

    @Override
	public void mouseClicked(MouseEvent e) {
    	if (MouseUtil.isPopupTrigger(e)) {
    		((MenuNodeView) shape).showChoiceMenu(e);
    	} else {
    		super.mouseClicked(e);
    	}
    }
}
