/*
 * Paints a node's body and its latest simulation value. It fills the circle with the owner's
 * selected or unselected color, then outlines it. The outline is dashed in the highlight color for
 * highlighted views and solid black otherwise. While the model is simulating, it writes the most
 * recent value as text above the circle, shortening long text. When the panel holds any child
 * component, it paints nothing.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

import nova.script.util.NSUtil;
import nova.visual.doc.NodeGroup;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

import org.mozilla.javascript.ScriptableObject;

/**
 * {@link NodeCanvas} is a component of {@link GraphNodeView}.
 * 
 */
public class NodeCanvas extends ViewPanel {

	final GraphNodeView owner;

	public NodeCanvas(GraphNodeView owner) {
		super();
		this.owner = owner;
		setLayout(null);
		setOpaque(false);
	}

	@Override
	public void paintComponent(Graphics g) {

		if (getComponents().length > 0)
			return;

		Graphics2D g2 = (Graphics2D) g;
		Color oldc = g.getColor();
		// Index 0 of the color pair is used when the owner is selected and index 1 otherwise.
		g.setColor(owner.getColors()[owner.selected ? 0 : 1]);
		g2.fill(GraphNodeView.circle);

		g.setColor(owner.isHighlighted() ? BaseView.HIGHLIGHT_COLOR : Color.black);

		Stroke oldS = g2.getStroke();

		if (owner.isHighlighted()) {
			g2.setStroke(NodeGroup.dashStroke);
		}

		g2.draw(GraphNodeView.circle);
		// The stroke and color are restored so later painting on the same Graphics is unaffected.
		g2.setStroke(oldS);
		g.setColor(oldc);

		Shape clip = g2.getClip();

		// The text may extend up to ten times the panel's width; a 20-pixel-wide panel allows 200
		// pixels.
		int allowedTextWidth = this.getWidth() * 10;

		// The text baseline is at y = -2, above the panel, so the clip is widened to start at y =
		// -20 and to reach three times the panel height.
		g2.setClip(0, -20, allowedTextWidth, this.getHeight() * 3);

		// When not simulating, a blank string is drawn and the original clip is restored before
		// returning.
		if (!owner.getNodeModel().isSimulating()) {
			g2.drawString("              ", 0, -2);
			g2.setClip(clip);
			return;
		}

		Object simValue = owner.getNodeModel().getMostRecentValue();

		if (simValue == null) {
			g2.drawString("              ", 0, -2);
			g2.setClip(clip);
			return;
		}

		Font old = g.getFont();
		g.setFont(GraphNodeView.smallFont);

		if (simValue instanceof Boolean) {
			g2.drawString(String.format("%s", simValue.toString()), 0, -2);
		} else if (simValue instanceof String) {
			String val = (String) simValue;

			// Width is measured with the small font's metrics; when the text is too wide, it is
			// cut to at most 35 characters and "..." is added.
			if (owner.metrics.stringWidth(val) >= allowedTextWidth) {
				val = val.substring(0, Math.min(35, val.length())) + "...";
			}

			g2.drawString(String.format("%s", val), 0, -2);
		} else if (simValue instanceof Integer) {
			g2.drawString(String.format("%d", simValue), 0, -2);
		} else if (simValue instanceof Double) {
			// Doubles show six decimals, e.g. 2.5 prints as 2.500000.
			g2.drawString(String.format("%1.6f", simValue), 0, -2);
		} else if (simValue instanceof ScriptableObject) {
			String val = NSUtil.objToString((ScriptableObject) simValue);

			if (owner.metrics.stringWidth(val) >= allowedTextWidth) {
				val = val.substring(0, Math.min(35, val.length())) + "...";
			}

			g2.drawString(val, 0, -2);
		}

		// The font and clip are put back to the state they had before the value was drawn.
		g.setFont(old);

		g2.setClip(clip);

	}

	public BaseView getOwner() {
		return owner;
	}

	@Override
	public CanvasItem getItem() {
		return getOwner();
	}
}
