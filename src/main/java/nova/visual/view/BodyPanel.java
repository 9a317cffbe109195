/*
 * Paints an owning BaseView's body as a filled rectangle: black while the owner is selected and
 * otherwise the second entry of the owner's colors, plus a dashed outline in the highlight color
 * while the owner is highlighted. getItem hands the owner back as the canvas item.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;

import nova.visual.doc.NodeGroup;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;

public class BodyPanel extends ViewPanel
{
	final BaseView owner;
	
	public BodyPanel(BaseView owner)
	{
		super();
		this.owner = owner;
		setLayout(null);  
		setOpaque(false);
		setBorder(BorderFactory.createRaisedBevelBorder());
	}
	
	@Override
	public void paintComponent(Graphics gc)
	{
		Rectangle2D.Float r = new Rectangle2D.Float(1,1,getWidth(),getHeight());
		Graphics2D g2d = (Graphics2D)gc;
		Color save = gc.getColor();
		gc.setColor(owner.selected?Color.black:owner.getColors()[1]);
		g2d.fill(r);
		gc.setColor(owner.isHighlighted()?BaseView.HIGHLIGHT_COLOR:Color.black);
		Stroke save1 = g2d.getStroke();
		if (owner.isHighlighted()) {
			g2d.setStroke(NodeGroup.dashStroke);
			g2d.draw(r);
		}	
		// Restoring the stroke and color keeps later painting on the same Graphics unaffected.
		g2d.setStroke(save1);
		gc.setColor(save);
	}
	
	public BaseView getOwner()
	{
		return owner;
	}
	
	@Override
	public CanvasItem getItem() {
		return getOwner();
	}
	
}
