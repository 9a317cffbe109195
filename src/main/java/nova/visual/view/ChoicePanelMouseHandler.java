/*
 * Maps pointer motion over a ChoicePanel to a hovered stub row and passes it to the panel's
 * setHighlight.
 */
package nova.visual.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ChoicePanelMouseHandler extends MouseAdapter {
	
	final ChoicePanel panel;

	ChoicePanelMouseHandler(ChoicePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		if (this.panel.items == null) return;
		int x = e.getX();
		int y = e.getY();
		boolean right = x < panel.getWidth()/2;
		// The flag right is set on the left half, where a hit needs x ≤ 10. On the right half a
		// hit needs x ≥ width−10. Anywhere else the hover clears.
		if ((!right && x < panel.getWidth()-10) || 
			(right && x > 10)) {
			panel.setHighlight(right, -1);
			return;
		}
		int numArcs = right ? panel.view.leftCount : panel.view.rightCount;
		int selectedArc = -1;
		for (int i=0; i < numArcs; i++) {
			// Row i covers y from i*10 to i*10+9, so y=23 selects row 2.
			if (y >= 5+i*10-5 && y < 5+i*10+5) {
				selectedArc = i;
				break;
			}
		}
		panel.setHighlight(right, selectedArc);
	}
}
