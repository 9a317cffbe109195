/*
 * Paints a flow view's arrow and, for interactive nodes, the node's current value just above it.
 * paintComponent fills the arrow with one of the owner's two colors depending on selection. When
 * the owner is not locked it also outlines the arrow, using a dashed line if the owner is
 * highlighted. It then draws the value in a small font inside a widened clip. paintHandles draws
 * the owner's connect handles.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import nova.visual.doc.NodeGroup;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

public class FlowOverlay extends ViewPanel
{
	Rectangle2D bounds;
	Rectangle2D labelBounds;
	Rectangle2D clipBounds;
	final FlowView owner;

	public FlowOverlay (FlowView own)
	{
		super();
		owner = own;
		setOpaque (false);
		setLayout (null);
	}
	
	public void paintHandles (Graphics g)
	{
		// Skipped for a highlighted owner, whose handles can be null because FlowView.init creates
		// none for it.
		if (!owner.isHighlighted())
		{
			owner.inputHandle.paint (g);
			owner.outputHandle.paint (g);
		}
	}

	@Override
	public void paintComponent (Graphics gr)
	{
		super.paintComponent (gr);
		Graphics2D g2d = (Graphics2D) gr;
		Color oldColor = gr.getColor();
		// Index 0 of the owner's color pair is used when selected, index 1 otherwise.
		gr.setColor (owner.getColors()[owner.selected ? 0 : 1]);
		gr.fillPolygon (FlowView.arrowShape);
		if (!owner.isLocked())
		{
			gr.fillPolygon (FlowView.arrowShape);
			gr.setColor (owner.isHighlighted() ? BaseView.HIGHLIGHT_COLOR : Color.black);
			Stroke oldStroke = g2d.getStroke();
			if (owner.isHighlighted())
				g2d.setStroke (NodeGroup.dashStroke);
			gr.drawPolygon (FlowView.arrowShape);
			gr.setColor (Color.LIGHT_GRAY);
			g2d.setStroke (oldStroke);
		}
		gr.setColor (oldColor);
		
		
		if (!owner.getNode().isInteractive())
			return;
		
		
		// Display output value
		
		Font normalFont = gr.getFont();
		Shape oldClip = g2d.getClip();
		// Moves the clip to start 20 pixels above the panel so that text at y=-2 or -3 stays
		// visible; every exit path restores the old clip.
		g2d.setClip (0, -20, getWidth()*10, getHeight()*3);
		if (!owner.getNode().isInteractive())
		{
			gr.drawString ("              ", 0, -3);	// clear area
			g2d.setClip (oldClip);
			return;
		}
		Object value = owner.getNode().getValue();
		if (value==null)
		{
			gr.drawString ("              ", 0, -3);
			g2d.setClip (oldClip);
			return;
		}

		// Integers print plainly and doubles with six decimals, for example 0.5 becomes
		// "0.500000".
		gr.setFont (FlowView.smallFont);
		if (value instanceof Boolean)
			g2d.drawString (String.format ("%s", value.toString()), 0, -2);
		else if (value instanceof Integer)
			g2d.drawString (String.format ("%d", value), 0, -2);
		else if (value instanceof Double)
			g2d.drawString (String.format ("%1.6f", value), 0, -2);
		else
			g2d.drawString (value.toString(), 0, -2);
		gr.setFont (normalFont);
		g2d.setClip (oldClip);
	}
	
	public BaseView getFlow() { return owner; }
	@Override
	public CanvasItem getItem() { return getFlow(); }
}
