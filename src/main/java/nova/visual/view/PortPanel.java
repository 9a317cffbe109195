package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import nova.exception.CircularDefinitionException;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.doc.NodeGroup;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

/**
 * Paints a DataView: the filled box, its inner frame, the port stubs on both edges (rows on the
 * left, columns on the right, 10px apart) and the "rows x cols" text. Hovering a stub shows its
 * tooltip, and a model name dropped on the panel binds the agent vector to that model.
 */
public class PortPanel extends ViewPanel {
	/** Inputs first, then outputs; null until the document sets the labels. */
	public String[] tooltips = null;
	public boolean onRightSide = false;
	public int hoverIndex = -1;

	final DataView view;

	public PortPanel(DataView shape) {
		super();
		this.view = shape;
		this.setLayout(null);
		this.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				hover(e.getX(), e.getY());
			}
		});
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Color textColor = g.getColor();
		g.setColor(view.getColors()[view.selected ? 0 : 1]);
		g2.fill(view.headerRect);
		g.setColor(Color.black);
		g2.draw(view.headerRect);
		g2.draw(view.contentRect);
		// An alias view gets the dashed highlight outline.
		if (view.isHighlighted()) {
			Stroke save = g2.getStroke();
			g.setColor(BaseView.HIGHLIGHT_COLOR);
			g2.setStroke(NodeGroup.dashStroke);
			g2.draw(view.headerRect);
			g2.setStroke(save);
		}
		g.setColor(textColor);
		for (int i = 0; i < view.rowCount; i++) {
			int y = DataView.PORT_INSET + i * DataView.ROW_SPACING;
			g.drawLine(0, y, DataView.MARGIN, y);
		}
		for (int i = 0; i < view.colCount; i++) {
			int y = DataView.PORT_INSET + i * DataView.ROW_SPACING;
			g.drawLine(getWidth() - DataView.MARGIN, y, getWidth(), y);
		}
		String text = String.format("%d x %d", view.getModel().getRows(), view.getModel().getCols());
		int width = view.labelMetrics.stringWidth(text);
		Font saveFont = g.getFont();
		g.setFont(view.labelFont);
		g2.drawString(text, (getWidth() - width) / 2, getHeight() / 2 + 3);
		g.setFont(saveFont);
	}

	/**
	 * Only the outer margin strip on each side selects a stub; row i spans 10px around its stub.
	 */
	void hover(int x, int y) {
		if (tooltips == null) return;
		boolean right = x >= getWidth() / 2;
		if ((!right && x > DataView.MARGIN) || (right && x < getWidth() - DataView.MARGIN)) {
			setHighlight(right, -1);
			return;
		}
		int count = right ? view.colCount : view.rowCount;
		int index = -1;
		for (int i = 0; i < count; i++) {
			int pin = DataView.PORT_INSET + i * DataView.ROW_SPACING;
			if (y > pin - 5 && y < pin + 5) {
				index = i;
				break;
			}
		}
		setHighlight(right, index);
	}

	/**
	 * Right-side indexes are offset by the row count, and clamped to the last tooltip.
	 */
	public void setHighlight(boolean right, int index) {
		if (this.onRightSide == right && this.hoverIndex == index) return;
		this.onRightSide = right;
		this.hoverIndex = index;
		if (index == -1) { this.setToolTipText(""); return; }
		int n = right ? index + view.rowCount : index;
		this.setToolTipText(tooltips[Math.min(tooltips.length - 1, n)]);
	}

	/**
	 * Binds the agent vector to the dropped model and refreshes its ports. A circular definition
	 * is shown in a dialog.
	 */
	public void placeNamed(String label, Point point) {
		NVFrame frame = view.getModel().getFrame();
		try {
			Model model = frame.getProject().findChip(label);
			frame.getProject().addModel(model);
			view.getModel().setModel(model);
			view.getModel().refreshView();
			repaint();
		} catch (CircularDefinitionException e) {
			JOptionPane.showMessageDialog(frame,
					"Circular Definition Error: " + e.getMessage(),
					"Circuit Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public BaseView getView() { return this.view; }

	public CanvasItem getItem() { return getView(); }

	@Override
	public int hoveredInput() { return !onRightSide && hoverIndex > 0 ? hoverIndex : 0; }
}
