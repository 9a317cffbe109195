/*
 * Draws an ArrayView2 on screen and reports which pin the mouse is over. Painting draws a filled,
 * outlined body, one short pin line per left-side count on the left and per right-side count on
 * the right, and a centred "rows x cols" caption. All of this geometry and the fonts come from the
 * owner, so the owner's init and updateLayout must run first. ArrayMouseHandler watches mouse
 * motion and calls setHover, which turns a side and pin index into a tooltip from labels.
 * placeNamed looks up a chip by name, adds it to the project and installs it as the board's model.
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

public class ArrayCanvas extends ViewPanel {

   public String[] labels = null;
   public boolean hovering = false;
   public int hoverIndex = -1;
   public MouseAdapter mouseHandler = new ArrayMouseHandler(this);

   final ArrayView2 owner;

   public ArrayCanvas(ArrayView2 owner)
   {
	   super();
	   this.owner = owner;
	   setLayout(null);
       addMouseMotionListener(mouseHandler);
   }
   
   /**
    * draw the body, pins and size label
    */
   public @Override void paintComponent(Graphics g)
   {
       Graphics2D g2 = (Graphics2D)g;
       // paint background
       Color oldColor = g.getColor();
       g.setColor(getBackground());
	   g2.fill(owner.bodyBounds);
       g.setColor(Color.black);
       g2.draw(owner.bodyBounds);
       g2.draw(owner.innerBounds);
       g.setColor(oldColor);

       // Left pins sit 10 pixels apart starting at y = 5, so pin 2 is drawn from x 0 to 10 at y
       // 25.
       for(int i = 0; i < owner.leftCount; i++)
       {
    	   g.drawLine(0, 5+i*10, 10, 5+i*10);
       }

       for(int i = 0; i < owner.rightCount; i++)
       {
    	   // Right pins use the same spacing but span x 70 to 80.
    	   g.drawLine(70, 5+i*10, 80, 5+i*10);
       }

	   String txt = String.format("%d x %d", owner.getBoard().getRows(), owner.getBoard().getCols());
	   
	   int tw = owner.labelMetrics.stringWidth(txt); 
	   Font of = g.getFont();
		     
	   g.setFont(owner.labelFont);
	   // Centres the caption horizontally using its measured width; with a canvas 80 wide and tw =
	   // 30 it starts at x 25. The +3 moves the baseline slightly below the middle.
	   g2.drawString(txt, (getWidth() - tw) / 2, getHeight()/2 + 3);
       g.setFont(of);
   }

   public void placeNamed(String cname, Point loc)
   {
       Model item;
	   try {
		   // findChip can throw CircularDefinitionException, which skips every later step and
		   // shows the error dialog instead.
		   item = owner.getViewCanvas().getFrame().getProject().findChip(cname);

		   owner.getViewCanvas().getFrame().getProject().addModel(item);
		   owner.getBoard().setModel(item);
		   owner.getBoard().refreshView();
	   } catch (CircularDefinitionException e) {
		   JOptionPane.showMessageDialog(owner.getViewCanvas().getFrame(),
				   "Circular Definition Error: " + e.getMessage(),
				   "Circuit Error", JOptionPane.ERROR_MESSAGE);
	   }
   }

   public void setHover(boolean left, int index)
   {
	   // Returns early when side and index are unchanged, so the tooltip is not reset on every
	   // mouse move within one pin.
	   if(hovering == left && hoverIndex == index)
		   return;
		   
	   // hovering holds the side (true for left), not whether a pin is under the mouse.
	   hovering = left;
	   hoverIndex = index;
	   
	   if(index == -1)
		   setToolTipText("");
	   else {
		   // Labels list all left pins first, then the right ones; with leftCount 3, right pin 1
		   // maps to labels[4].
		   int domIndex = index;
		   if(!left) {
			   domIndex += owner.leftCount;
		   }
		   
		   // Any index past the end falls back to the last label. labels must be non-null and
		   // non-empty.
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
		// Yields the hovered index only for a left-side pin above 0; pin 0, the right side and "no
		// pin" all give 0.
		return hovering && hoverIndex > 0 ? hoverIndex : 0;
	}
}
