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
 * Paints a NodeAgentView in two sections: agents above (their ports and the agent count) and
 * nodes below (their ports and the node count). Hovering a stub shows its label; a model name
 * dropped on a section becomes that section's model.
 */
public class NodeAgentPanel extends ViewPanel {

	/**
	 * Slot order: agent inputs, node inputs, agent outputs, node outputs. Null until set.
	 */
	public String[] labels = null;
	public boolean hovering = false;
	public int hoverIndex = -1;

	final NodeAgentView owner;

	public NodeAgentPanel(NodeAgentView owner) {
		this.owner = owner;
		setLayout(null);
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
		Color oldColor = g.getColor();
		g.setColor(NodeAgentView.AGENT_COLORS[owner.selected ? 0 : 1]);
		g2.fill(owner.headerRect);
		g.setColor(owner.getColors()[owner.selected ? 0 : 1]);
		g2.fill(owner.bodyRect);
		g.setColor(Color.black);
		g2.draw(owner.headerRect);
		g2.draw(owner.bodyRect);
		if (owner.isHighlighted()) {
			Stroke save = g2.getStroke();
			g.setColor(BaseView.HIGHLIGHT_COLOR);
			g2.setStroke(NodeGroup.dashStroke);
			g2.draw(owner.contentRect);
			g2.setStroke(save);
		}
		g.setColor(oldColor);
		int right = getWidth() - NodeAgentView.MARGIN;
		for (int i = 0; i < owner.netInCount; ++i) {
			int y = NodeAgentView.PORT_INSET + i * NodeAgentView.ROW_SPACING;
			g.drawLine(0, y, NodeAgentView.MARGIN, y);
		}
		for (int i = 0; i < owner.inputCount; ++i) {
			int y = owner.topHeight + NodeAgentView.PORT_INSET + i * NodeAgentView.ROW_SPACING;
			g.drawLine(0, y, NodeAgentView.MARGIN, y);
		}
		for (int i = 0; i < owner.netOutCount; ++i) {
			int y = NodeAgentView.PORT_INSET + i * NodeAgentView.ROW_SPACING;
			g.drawLine(right, y, getWidth(), y);
		}
		for (int i = 0; i < owner.outputCount; ++i) {
			int y = owner.topHeight + NodeAgentView.PORT_INSET + i * NodeAgentView.ROW_SPACING;
			g.drawLine(right, y, getWidth(), y);
		}
		Font f = g.getFont();
		g.setFont(owner.labelFont);
		String a = owner.getModel().getAgents() == null ? "" : owner.getModel().getAgents();
		g2.drawString(a, (getWidth() - owner.labelMetrics.stringWidth(a)) / 2, owner.topHeight / 2 + 3);
		a = Integer.toString(owner.getModel().getNodeCount());
		g2.drawString(a, (getWidth() - owner.labelMetrics.stringWidth(a)) / 2,
				owner.topHeight + owner.bottomHeight / 2 + 3);
		g.setFont(f);
	}

	/**
	 * Only the outer margin strip on each side selects a stub. Rows of the node section start at
	 * the top of that section.
	 */
	void hover(int x, int y) {
		if (labels == null) return;
		boolean isInput = x < getWidth() / 2;
		if ((isInput && x > NodeAgentView.MARGIN) || (!isInput && x < getWidth() - NodeAgentView.MARGIN)) {
			setHover(isInput, -1);
			return;
		}
		int agentRows = isInput ? owner.netInCount : owner.netOutCount;
		int nodeRows = isInput ? owner.inputCount : owner.outputCount;
		int index = -1;
		for (int i = 0; i < agentRows + nodeRows; ++i) {
			int pin = (i < agentRows) ? NodeAgentView.PORT_INSET + i * NodeAgentView.ROW_SPACING
					: owner.topHeight + NodeAgentView.PORT_INSET + (i - agentRows) * NodeAgentView.ROW_SPACING;
			if (y > pin - 5 && y < pin + 5) {
				index = i;
				break;
			}
		}
		setHover(isInput, index);
	}

	/**
	 * Output indexes are shifted past all inputs, and the result is capped at the last label.
	 */
	public void setHover(boolean isInput, int index) {
		if (this.hovering == isInput && this.hoverIndex == index) return;
		this.hovering = isInput;
		this.hoverIndex = index;
		if (index == -1) {
			this.setToolTipText("");
			return;
		}
		int offset = isInput ? index : index + owner.netInCount + owner.inputCount;
		this.setToolTipText(labels[Math.min(labels.length - 1, offset)]);
	}

	/**
	 * A drop on the upper section sets the agent model, one below sets the node model. A circular
	 * definition is shown in a dialog.
	 */
	public void placeNamed(String defName, Point p) {
		NVFrame frame = owner.getModel().getFrame();
		try {
			Model def = frame.getProject().findChip(defName);
			frame.getProject().addModel(def);
			if (p.y < owner.topHeight) {
				owner.getModel().setAgentModel(def);
			} else {
				owner.getModel().setNodeModel(def);
			}
			owner.getModel().rebuildSlots();
			repaint();
		} catch (CircularDefinitionException cde) {
			JOptionPane.showMessageDialog(frame, "Circular Definition Error: " + cde.getMessage(),
					"Circuit Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public BaseView getOwner() {
		return this.owner;
	}

	public CanvasItem getItem() {
		return getOwner();
	}

	@Override
	public int hoveredInput() {
		return hovering && hoverIndex > 0 ? hoverIndex : 0;
	}
}
