/*
 * Paints a network node's body and shows slot labels as tooltips. paintComponent fills and strokes
 * the outline and inner shapes owned by the NodeView, draws one stub per input and output slot,
 * and centres the document's count. NodeMouseHandler feeds hovered rows into setHighlight.
 * placeNamed binds a named chip model to the node's document.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;

import javax.swing.JOptionPane;

import nova.exception.CircularDefinitionException;
import nova.visual.Model;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

public class NodePanel extends ViewPanel {
	public String[] items = null;
	public boolean onRightSide = false;
	public int hoverIndex = -1;

	public MouseAdapter mouseListener = new NodeMouseHandler(this);
	
	final NodeView view;
	
	public NodePanel(NodeView shape) {
		super();
		this.view = shape;
		this.setLayout(null);
		this.addMouseMotionListener(mouseListener);
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
    	Color textColor = g.getColor();
    	g.setColor(getBackground());
	    
		g2.fill(this.view.outline);

		g.setColor(Color.black);
	    g2.draw(this.view.outline);
		
		g2.draw(this.view.inner);
		
		g.setColor(textColor);
		
		// Stubs are spaced 10 px apart starting at y=5, matching the port rows in
		// NodeView.getPortLocation.
		for (int i=0; i < view.leftCount; i++) {
			int y = 5+i*10;
			g.drawLine(0, y, 10, y);
		}
		for (int i=0; i < view.rightCount; i++) {
			int y = 5+i*10;
			// Right stubs span x 70–80, the outer edge of the 80 px body (60 + 2*10).
			g.drawLine(70, y, 80, y);
		}
		String drawString = String.format("%d",view.getDocument().getCount());
		int width = view.fontMetrics.stringWidth(drawString);
		Font saveFont = g.getFont();
		g.setFont(view.labelFont);
		// The count is centred horizontally, so a 12 px wide count in an 80 px panel starts at
		// x=34. The baseline sits 3 px below mid-height.
		g2.drawString(drawString, (this.getWidth()-width)/2, this.getHeight()/2+3);
		g.setFont(saveFont);
	}

	public void placeNamed(String label, Point point) {
		try {
			// The chip is looked up by label and added to the model tree before it becomes the
			// document's model, and then updateSlots runs. A CircularDefinitionException skips the
			// remaining steps and is shown in an error dialog.
			Model model = view.getViewCanvas().getFrame().getProject().findChip(label);
			view.getViewCanvas().getFrame().getModelTree().addModel(model);

			view.getDocument().setModel(model);
			view.getDocument().updateSlots();
		} catch (CircularDefinitionException e) {
			JOptionPane.showMessageDialog(view.getViewCanvas().getFrame(),
					"Circular Definition Error: " + e.getMessage(),
					"Circuit Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void setHighlight(boolean right, int hoverIndex2) {
		// Repeated moves over the same row return here, so the tooltip is reset only on a change.
		if (this.onRightSide == right && this.hoverIndex == hoverIndex2) return;
		this.onRightSide = right;
		this.hoverIndex = hoverIndex2;
		if (hoverIndex2 == -1) { this.setToolTipText(""); return; }
		// With right set, the row indexes items directly. Otherwise it is offset by leftCount and
		// clamped to the last label; for example, leftCount 3 and row 1 give items[4].
		int index = right ? hoverIndex2 : hoverIndex2+view.leftCount;
		this.setToolTipText(items[Math.min(items.length-1, index)]);
	}

	public BaseView getView() { return this.view; }

	@Override
	public CanvasItem getItem() { return getView(); }

	/**
	 * Only a hover past row 0 with right set is reported. Every other state reports 0.
	 */
	@Override
	public int hoveredInput() { return onRightSide && hoverIndex > 0 ? hoverIndex : 0; }
}
