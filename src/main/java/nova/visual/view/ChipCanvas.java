/*
 * Draws a ChipView: a filled body, a clock icon when the chip is clocked, input pins on the left
 * and output pins on the right. When the board is interactive, it also shows each pin's most
 * recent numeric or boolean value beside that pin. Inputs take recent-value and label indices 0 to
 * leftCount-1 and outputs follow them. ChipMouseHandler tracks motion and calls setHover to pick a
 * tooltip from labels, as in ArrayCanvas. placeNamed renames the chip through the schematic
 * canvas.
 */
package nova.visual.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;

import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;
import nova.visual.SchematicCanvas;

public class ChipCanvas extends ViewPanel {

   public String[] labels = null;
   public boolean hovering = false;
   public int hoverIndex = -1;
   public MouseAdapter mouseHandler = new ChipMouseHandler(this);

   final ChipView owner;

   public ChipCanvas(ChipView owner)
   {
	   super();
	   this.owner = owner;
	   setLayout(null);
       addMouseMotionListener(mouseHandler);
   }
   
   /**
    * draw the body, pins and the most recent pin values
    */
   public @Override void paintComponent(Graphics g)
   {
       Graphics2D g2 = (Graphics2D)g;
       // paint background
       Color oldColor = g2.getColor();
       g.setColor(getBackground());
	   g2.fill(owner.bodyBounds);
       // The icon is drawn after the fill but before the outlines, so the outlines stay on top of
       // it.
       if(owner.getBoard().getClocked()) {
           g.drawImage(ChipView.clockIcon.getImage(), 10, 0, null);
       }
       g2.setColor(Color.black);
       g2.draw(owner.bodyBounds);
       g2.draw(owner.innerBounds);
       g.setColor(oldColor);

       Font of = g.getFont();
       g.setFont(owner.labelFont);

       for(int i = 0; i < owner.leftCount; i++)
       {
    	   // Input pins run from x 0 to 10, at y = 5 + 10i.
    	   int startX = 0, startY = 5+i*10, endX = 10;

    	   g.drawLine(startX, startY, endX, startY); // pins are every 10 pixels...

           // have incoming number?
           if(owner.getBoard().isInteractive()) {
               // The recent value for input i is at index i.
               Object qval = owner.getBoard().getRecent(i);

               // Booleans print as true or false, Integers in decimal, and other Numbers with six
               // decimals, so 0.5 shows as 0.500000.
               if(qval != null && (qval instanceof Number || qval instanceof Boolean)) {
                   // use truncated string representation
                   String vc = qval instanceof Boolean ? ((Boolean) qval).toString() : (qval instanceof Integer ? String.format("%d", qval) : String.format("%1.6f", ((Number) qval).doubleValue()));
                   Shape prevClip = g2.getClip();
                   int tw = owner.labelMetrics.stringWidth(vc);

                   // clip and draw
                   g2.setClip(startX + 5 - tw, startY - 20, tw + 5, startY + 20);
                   // The value is right-aligned to end at x 5, starting at 5 - tw, one pixel above
                   // the pin; the clip limits it to a box tw + 5 wide from there. The old clip is
                   // restored afterwards.
                   g2.drawString(vc, startX + 5 - tw, startY - 1);

                   g2.setClip(prevClip);
               }
           }
       }

       for(int i = 0; i < owner.rightCount; i++)
       {
    	   // Output pins run from x 40 to 80, since endX is twice startX.
    	   int startX = 40, startY = 5+i*10, endX = 2*startX;

           g.drawLine(startX, startY, endX, startY); // pins are every 10 pixels... 

           if(owner.getBoard().isInteractive()) {
               // Output values are offset by leftCount, so with 2 inputs, output 0 reads recent
               // index 2.
               Object qval = owner.getBoard().getRecent(i + owner.leftCount);

               if(qval != null && (qval instanceof Number || qval instanceof Boolean)) {
                   // use truncated string representation
                   String vc = qval instanceof Boolean ? ((Boolean) qval).toString() : (qval instanceof Integer ? String.format("%d", qval) : String.format("%1.6f", ((Number) qval).doubleValue()));
                   Shape prevClip = g2.getClip();

                   // clip and draw
                   g2.setClip(startX, startY - 20, owner.labelMetrics.stringWidth(vc) + 5, startY + 20);
                   // Output values start at x 45 and are clipped to their measured width plus 5.
                   g2.drawString(vc, startX + 5, startY - 1);

                   g2.setClip(prevClip);
               }
           }
       }

       // Restores the font that was replaced for the value labels.
       g2.setFont(of);
   }

   /**
    * The owner's view canvas must be a SchematicCanvas for this cast.
    */
   public void placeNamed(String cname, Point loc)
   {
      ((SchematicCanvas)owner.getViewCanvas()).renameChip(owner.getBoard(), cname);
   }

   public void setHover(boolean left, int index)
   {
	   // Does nothing when side and index are unchanged, so the tooltip is not reset on every
	   // move.
	   if(hovering == left && hoverIndex == index)
		   return;
		   
	   hovering = left;
	   hoverIndex = index;
	   
	   if(index == -1)
		   setToolTipText("");
	   else {
		   // Output labels follow the inputs, so with leftCount 2, output 1 uses labels[3]; too
		   // large an index uses the last label, and labels must not be empty.
		   int domIndex = index;
		   if(!left)
			   domIndex += owner.leftCount;
		   
		   setToolTipText(labels[Math.min(labels.length-1, domIndex)]);
	   }
   }
   public nova.visual.view.BaseView getOwner()
	{
		return owner;
	}

   public @Override CanvasItem getItem()
	{
		return getOwner();
	}   

   public @Override int hoveredInput()
	{
		// Gives the index only for a left-side (input) pin above 0; in every other case it gives
		// 0.
		return hovering && hoverIndex > 0 ? hoverIndex : 0;
	}
}
