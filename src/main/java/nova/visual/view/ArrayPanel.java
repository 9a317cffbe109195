/*
 * Draws an array's body in two sections, agents on top and cells below, and keeps a tooltip for
 * the pin under the pointer. Every size and count it uses comes from the owning ArrayView, so that
 * view's updateLayout sets what is painted here. Section colors follow the owner's selection
 * state. Pin stubs are drawn on both edges, the length expression is centered in the agent section
 * and "rows x cols" in the cell section. The mouse handler turns pointer positions into pin
 * indices for setHover, which reads the labels array that ArrayView.setLabels fills. placeNamed
 * puts a dropped model into the section under the drop point.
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

/**
 * ArrayPanel draws an ArrayView and shows tooltips for its pins.
 */
public class ArrayPanel extends ViewPanel {
	
	/**
	 * Tooltip texts, with all inputs first and then all outputs; while this is null the mouse
	 * handler ignores motion.
	 */
	public String[] labels = null;
	/**
	 * Holds the handler's input-side flag (pointer in the left half), not whether a pin is under
	 * the pointer.
	 */
	public boolean hovering = false;
	public int hoverIndex = -1;
	public MouseAdapter mouseHandler;
	
	final ArrayView owner;
	
	public ArrayPanel(ArrayView owner) {
		this.owner = owner;
		mouseHandler = new ArrayPanelMouseHandler(this);
		setLayout(null);
		this.addMouseMotionListener(mouseHandler);
	}
	
	@Override
	public void paintComponent(Graphics g) {
		
		Graphics2D g2 = (Graphics2D)g;

		Color oldColor = g.getColor();
		g.setColor(ArrayView.agentColors[owner.selected ? 0 : 1]);
		g2.fill(owner.agentBounds);
		g.setColor(ArrayView.cellColors[owner.selected ? 0 : 1]);
		g2.fill(owner.cellBounds);
		g.setColor(Color.black);
		g2.drawRect(ArrayView.margin, 0, getWidth() - 2 * ArrayView.margin, getHeight() - 1);
		g2.draw(owner.labelBounds);
		
		g.setColor(oldColor);
		for (int i = 0; i < owner.inAgentCount; ++i) {
			// Pin i sits at pinOffset + i * cellSize, so three agent inputs land at y 5, 15 and
			// 25; cell pins restart below agentSectionHeight.
			int yPos = ArrayView.pinOffset + i * ArrayView.cellSize;
			g.drawLine(0, yPos , ArrayView.margin, yPos);
		}
		
		for (int i = 0; i < owner.inCellCount; ++i) {
			int yPos = owner.agentSectionHeight + ArrayView.pinOffset + i * ArrayView.cellSize;
			g.drawLine(0, yPos , ArrayView.margin, yPos);
		}
		
		for (int i = 0; i < owner.outAgentCount; ++i) {
			int yPos = ArrayView.pinOffset + i * ArrayView.cellSize;
			// Output stubs run from x 70 to 80, the right margin of the 80-pixel body.
			g.drawLine(70, yPos , 80, yPos);
		}
		
		for (int i = 0; i < owner.outCellCount; ++i) {
			int yPos = owner.agentSectionHeight + ArrayView.pinOffset + i * ArrayView.cellSize;
			g.drawLine(70, yPos , 80, yPos);
		}
		
		
		
		String a = owner.getDocument().getLength();
		int wid = owner.labelMetrics.stringWidth(a);
		Font f = g.getFont();
		g.setFont(owner.labelFont);
		g2.drawString(a, (getWidth() - wid) / 2, owner.agentSectionHeight / 2 + 3);
		
		a = String.format("%d x %d", owner.getDocument().getRows(), owner.getDocument().getCols());
		wid = owner.labelMetrics.stringWidth(a);				
		g2.drawString(a, (getWidth() - wid) / 2, owner.agentSectionHeight + owner.cellSectionHeight / 2 + 3);
		g.setFont(f);
	}
	
	public void placeNamed(String defName, Point p) {
		
		try {
			
			// The found model is added to the project before the self-check below.
			Model _def = owner.getViewCanvas().getFrame().getProject().findChip(defName);
			owner.getViewCanvas().getFrame().getProject().addModel(_def);

			// A model equal to the array's parent is put in neither section.
			if(_def.equals(owner.getDocument().getParent())) {
				return;
			}	
			
			// A drop above agentSectionHeight sets the agent model; one at or below it sets the
			// cell model.
			if (p.y < owner.agentSectionHeight) {
				owner.getDocument().setAgentModel(_def);
			} else {
				owner.getDocument().setCellModel(_def);
			}
			owner.getDocument().syncDimensions();
			repaint();
			
			return;
		} catch (CircularDefinitionException cde) {

			JOptionPane.showMessageDialog(owner.getViewCanvas().getDesign(), "Circular Definition Error: " + cde.getMessage(), "Circuit Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void setHover(boolean hover, int index) {
		if (this.hovering == hover && this.hoverIndex == index) {
			return;
		}
		this.hovering = hover;
		this.hoverIndex = index;
		if (hoverIndex == -1) {
			this.setToolTipText("");
		} else {
			int offset = hoverIndex;
			if (!hovering) {
				// Output labels follow all inputs: with 2 agent inputs and 1 cell input, output 0
				// reads labels[3]. The min maps any index past the end to the last label.
				offset += owner.inCellCount + owner.inAgentCount; 
			}
			this.setToolTipText(labels[Math.min(labels.length - 1, offset)]);
		}
	}
		
	public BaseView getOwner() {
		return this.owner;
	}

	@Override
	public CanvasItem getItem() {
		return getOwner();
	}

	@Override
	public int hoveredInput() {
		// Returns the index only on the input side and when it is positive; input 0, no hover and
		// every output give 0.
		return hovering && hoverIndex > 0 ? hoverIndex : 0;
	}
}
