package nova.visual.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ArrayPanelMouseHandler extends MouseAdapter {
	final ArrayPanel panel;
	
	ArrayPanelMouseHandler(ArrayPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		if (this.panel.labels == null) {
			return;
		}
		
		int x = e.getX();
		int y = e.getY();
		
		// Pins are reachable only within margin pixels of the left or right edge. Anywhere else
		// clears the hover.
		boolean isInput = x < panel.getWidth() / 2;
				
		if ((isInput && x > ArrayView.margin) || (!isInput && x < panel.getWidth() - ArrayView.margin)) {
			panel.setHover(isInput, -1);
			return;
		}
		
		int count = isInput ? panel.owner.inCellCount + panel.owner.inAgentCount : panel.owner.outCellCount + panel.owner.outAgentCount;
		int agentCount = isInput ? panel.owner.inAgentCount - 1 : panel.owner.outAgentCount - 1;
				
		int offset = 0;
		int index = -1;
		
		
		for (int i = 0; i < count; ++i) {
		
			// Rows are half-open, so a y exactly on a row edge belongs to the row below. Row 0 spans 0 to 10
			// around the pin drawn at y 5.
			if (y >= offset && y < offset + ArrayView.cellSize) {
				index = i;
				break;
			}
			offset += ArrayView.cellSize;
			// cell pins start below the agent section
			if (i == agentCount) {
				// After the last agent row, scanning resumes at agentSectionHeight, the top of the
				// cell section.
				offset = panel.owner.agentSectionHeight + ArrayView.pinOffset - ArrayView.pinOffset;
			}
		}
		panel.setHover(isInput, index);
	}

}
