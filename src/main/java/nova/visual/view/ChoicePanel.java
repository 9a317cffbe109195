/*
 * Draws a menu node's body: the outline filled with the background colour, the plugin icon, an
 * inner border, and one short stub line per input and output slot. The shapes and counts come from
 * the MenuNodeView, which is fetched through the plugin document at construction. A
 * ChoicePanelMouseHandler reports hovered stubs back through setHighlight, which sets the tooltip
 * from items.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;

import nova.visual.doc.PluginBase;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

public class ChoicePanel extends ViewPanel {
	MenuNodeView view;
	public String[] items = null;
	public boolean onRightSide = false;
	public int hoverIndex = -1;

	public MouseAdapter mouseListener = new ChoicePanelMouseHandler(this);
	
	public void clear() {}
	
	public void refresh() {}
	
	public ChoicePanel(PluginBase comp) {
		super();
		bind(comp);
	}
	
	public ChoicePanel(PluginBase comp, boolean resizable) {
		super(resizable);
		bind(comp);
	}
	
	private void bind(PluginBase comp) {
		this.view = comp.getView();
		this.setLayout(null);
		this.addMouseMotionListener(this.mouseListener);
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
    	Color textColor = g.getColor();
    	g.setColor(this.getBackground());
		if (view != null) g2.fill(this.view.outline);
		g.drawImage(view.icon.getImage(), 18, 6, null);
		g.setColor(Color.black);
		g2.draw(this.view.outline);
		g2.draw(this.view.inner);
		g.setColor(textColor);
		
		// Stubs sit 10 px apart starting at y=5. Left stubs span x 0–10, and right stubs span x
		// 40–50, the outer edge of the 50 px body.
		for (int i=0; i < view.leftCount; i++) {
			int y = 5+i*10;
			g.drawLine(0, y, 10, y);
		}
		for (int i=0; i < view.rightCount; i++) {
			int y = 5+i*10;
			g.drawLine(40, y, 50, y);
		}
	}
	
	public BaseView getView() { return this.view; }

	public void setHighlight(boolean right, int hoverIndex2) {
		// Repeated moves over the same row return here, so the tooltip changes only when the hover
		// changes.
		if (this.onRightSide == right && this.hoverIndex == hoverIndex2) return;
		this.onRightSide = right;
		this.hoverIndex = hoverIndex2;
		if (hoverIndex2 == -1) { this.setToolTipText(""); return; }
		// With right set, the row indexes items directly. Otherwise it is offset by leftCount and
		// clamped to the last label; for example, leftCount 2 and row 1 give items[3].
		int index = right ? hoverIndex2 : hoverIndex2+view.leftCount;
		if (items.length > 0)
			this.setToolTipText(items[Math.min(items.length-1, index)]);
	}
	
	@Override
	public CanvasItem getItem() { return getView(); }

	/**
	 * Only a hover past row 0 with right set is reported. Every other state reports 0.
	 */
	@Override
	public int hoveredInput() { return onRightSide && hoverIndex > 0 ? hoverIndex : 0; }
}
