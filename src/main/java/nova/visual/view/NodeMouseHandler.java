/*
 * Maps pointer motion over a NodePanel to a hovered slot row and passes it to setHighlight. Motion
 * is ignored until labels are set.
 */
package nova.visual.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class NodeMouseHandler extends MouseAdapter {
	
	final NodePanel panel;

	NodeMouseHandler(NodePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		if (this.panel.items == null) return;
		int x = e.getX();
		int y = e.getY();
		boolean right = x < panel.getWidth()/2;
		// right is set on the left half, where a hit needs x ≤ 10. On the right half a hit needs x
		// ≥ width−10. Anywhere in between, the hover clears.
		if ((!right && x < panel.getWidth()-10) || 
			(right && x > 10)) {
			panel.setHighlight(right, -1);
			return;
		}
		int numVertices = right ? panel.view.leftCount : panel.view.rightCount;
		int selectedArc = -1;
		for (int i=0; i < numVertices; i++) {
			// Row i covers y from i*10 to i*10+9; for example, y=7 selects row 0 and y=15 selects
			// row 1.
			if (y >= 5+i*10-5 && y < 5+i*10+5) {
				selectedArc = i;
				break;
			}
		}
		panel.setHighlight(right, selectedArc);
	}
}
