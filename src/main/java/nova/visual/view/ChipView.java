/*
 * Shows a ClockChip on the schematic as a box with input pins on the left and output pins on the
 * right, painted by ChipCanvas. updateLayout takes the pin counts from the board's input and
 * output counts and sizes the body, and attachTo runs it. The properties dialog toggles clocking
 * and edits the clock settings in a ClockPanel, whose enabled state follows the checkbox through
 * ClockToggleListener. A double left-click adds the chip's device to the design as a named
 * instance, passing the saved clock state when the chip is clocked.
 */
package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nova.common.BaseBlock;
import nova.visual.Attributes2;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.doc.ClockChip;
import nova.visual.doc.DocItem;
import nova.visual.nav.dnd.ArrayTransferHandler;
import nova.visual.util.ArrayPreview;
import nova.visual.util.MouseUtil;
import nova.visual.view.util.ClockPanel;

/**
 * a chip with input and output pins, optionally clocked
 */
public class ChipView extends BaseView {

   /**
    * getColors returns altColors and getTextColors returns defaultColors.
    */
   static final Color[] 
	   altColors = {Color.black, new Color(150, 255, 255)},
	   defaultColors = {Color.white, Color.black, Color.red};
    
   static final Stroke outlineStroke = new BasicStroke(2);
	/**
	 * Loaded from a resource beside this class; ChipCanvas draws it at the top left of the body
	 * when the chip is clocked.
	 */
	static final ImageIcon clockIcon = new ImageIcon(ChipView.class.getResource("util/resources/Clock-Small.png"));

   static final int cellSize = 10, rowHeight = 30, columnHeight = 30, cellPadding = 10, halfCell = 5;

   /**
    * Starting 30-pixel body rectangles; updateLayout replaces them.
    */
   Rectangle2D 
	   bodyBounds = new Rectangle2D.Float(10,0,29,rowHeight-1),
	   innerBounds = new Rectangle2D.Float(12,2,25,25);

   private Color[] fillColors = defaultColors, colors = altColors;
    
   /**
    * A 9-point font for the pin value text; labelMetrics is filled in by init.
    */
   Font labelFont = GraphNodeView.smallFont.deriveFont(9f);
    FontMetrics labelMetrics;
    
   /**
    * Port numbering is the inputs first, then the outputs, matching ChipCanvas's recent-value
    * indices.
    */
   int leftCount = 0, rightCount = 0;

   private int height = 30;

   /**
    * Serves as the highlight flag through setHighlighted and isHighlighted.
    */
   private boolean editable = false;
   // ==============================================================================================
   public ChipView()
   {
       this(null, 0, null);
   }

   public ChipView(BaseBlock cm)
   {
	   this(cm, false);
   }

/**
 * create a board
 * @param cm a board definition
 * @param eb editable?
 */
public ChipView(BaseBlock cm, boolean eb)
   {
       // Wraps an existing block; its layout comes later from attachTo.
       super(cm);
       editable = eb;
       init();
   }

   public ChipView(String title, Integer id, NVFrame frame)
   {
       super(title, id);

       // Creates a new ClockChip tied to this view and frame.
       setModel(new ClockChip(this, frame));
       init();
   }

    public ChipView(Integer size, String title,
                    Integer oldId, int x, int y, int width, int height, Attributes2 attr, NVFrame frame)
   {
       super(title, oldId);

       // Rebuilds a saved chip: new model, then id, name and attributes, then bounds, and finally
       // initialize().
       setModel(new ClockChip(this, frame));
	   getBoard().setId(size);
	   getBoard().setBaseName(title);
       getBoard().loadAttributes(attr);
       setBounds(x, y, width, height);
       initialize();
   }

    protected @Override void init()
    {
	 	super.init();
        // ChipCanvas measures its value text with these metrics, so init must come before
        // painting.
        labelMetrics = component.getFontMetrics(labelFont);
    }

    public @Override int getBodyHeight() {
        return height;
    }

    public @Override int getBodyWidth()
    {
	   return 50;
    }

   public @Override Color[] getColors()
   {
	   return colors;
   }

   /**
    * duplicate a view sharing the same data
    */
   public ChipView duplicate(DocItem doc)
   {
	   // The copy shares the block; attachTo(this) then lays it out.
	   ChipView dup = new ChipView((BaseBlock) doc, editable);
	   dup.attachTo(this);
	   return dup;
   }

    public @Override void attachTo(BaseView cc)
    {
		super.attachTo(cc);
		// initial refresh causes layout
		updateLayout();
    }

	public void updateLayout()
	{
        leftCount = getBoard().getInputCount();
        rightCount = getBoard().getOutputCount();
		// The height adds 10 per pin past the first on the busier side, with a minimum of 30; 4
		// inputs and 1 output give 10 + 30 = 40.
		height = Math.max(columnHeight, cellPadding + (Math.max(leftCount,rightCount)-1)*cellSize);
		component.setSize(new Dimension(getBodyWidth(),getBodyHeight()));
		// The body is inset 10 on each side so the pin lines lie outside it.
		bodyBounds = new Rectangle2D.Float(cellPadding,0,getViewWidth()-2*cellPadding,getViewHeight()-1);
        innerBounds = new Rectangle2D.Float(12,2,getViewWidth()-2*cellPadding-4,getViewHeight()-5);
		relayout();
	    component.setTransferHandler(new ArrayTransferHandler());
	}

	public ClockChip getBoard()
	{
		// The model must be a ClockChip, or this cast throws ClassCastException.
		return (ClockChip)super.getModel();
	}

	public @Override void setHighlighted(boolean e)
	{
		editable = e;
	}

	public @Override boolean isHighlighted()
	{
		return editable;
	}

	protected @Override Color[] getTextColors() {
		return fillColors;
	}

	public @Override void showPropertiesDialog()
	{
       JPanel a = new JPanel();

       ArrayPreview preview = new ArrayPreview(getBoard());


       a.add(preview);

       javax.swing.Box cp = javax.swing.Box.createVerticalBox();
       cp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(10, 5, 25, 10)));

       // Filled from the board's current clock settings, and enabled only while the chip is
       // clocked.
       ClockPanel cu = new ClockPanel(getBoard().getBot(), getBoard().getTop(), getBoard().getDelta(), getBoard().getMethod(), getBoard().getSoft());

       // set state to enabled or not
       cu.setEnabled(getBoard().getClocked());

       JPanel cj = new JPanel();

       // Keeps the row's preferred width but fixes its height at 90.
       cj.setPreferredSize(new Dimension(cj.getPreferredSize().width, 90));

       JCheckBox clocked = new JCheckBox();

       clocked.setSelected(getBoard().getClocked());

       // Turns the clock settings on and off live as the box is ticked.
       clocked.addActionListener(new ClockToggleListener(this, cu, clocked));

       cj.add(new JLabel("Clocked?"));
       cj.add(clocked);

       cp.add(cj);

       cp.add(Box.createVerticalStrut(2));

       cp.add(cu);

       a.add(cp);

       // Cancelling leaves the board unchanged.
       if (JOptionPane.showConfirmDialog(component, a, "Set Chip Properties", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
           return;
       }

       preview.refresh();

       // The clocked flag is always stored. Clock settings are copied only while it is on, so
       // unticking keeps the previous settings on the board.
       getBoard().setClocked(clocked.isSelected());

       if (clocked.isSelected()) {
          getBoard().setMethod(cu.getMethod());
          getBoard().setTop(cu.getTop());
          getBoard().setDelta(cu.getDelta());
          getBoard().setBot(cu.getBot());

          getBoard().setSoft(cu.isSoft());
       }

       canvas.repaint();
   }

   public @Override void placeAt(SchematicCanvas canvas, Point loc)
   {
	   super.placeAt(canvas,loc);
   }

   public @Override void updateBounds(SchematicCanvas canvas)
   {
	   super.updateBounds(canvas);
   }

   public @Override PathIterator getOutline() {
        // The outline is always a 30 by 30 rectangle at the view's position.
        return (new Rectangle2D.Float(getX(),getY(),30,30)).getPathIterator(null);
    }

   public ChipCanvas createPanel()
   {
	   return new ChipCanvas(this);
   }
   
   public void setCellValue(Model item)
   {
	   getBoard().setDevice(item);
   }

   public @Override Point getPortLocation(int pnum)
   {
	   // Example with leftCount 2: pnum 3 is output 1 at (x+30, y+15); numbers past all pins map
	   // to the centre of bodyBounds.
	   if(pnum < leftCount) // left side
		   return new Point(getX(),getY()+5+pnum*10);
	   else if(pnum < leftCount + rightCount) // right side
		   return new Point(getX()+30,getY()+5+(pnum-leftCount)*10);
	   else // interior
		   return new Point(getX()+(int) bodyBounds.getCenterX(), getY()+(int) bodyBounds.getCenterY());
   }

   // place the chip's device as a named instance in the design, with its clock state if clocked
   public void addInstance()
   {
	   // Clock state is saved only for a clocked chip and is null otherwise; the instance takes
	   // the board's name.
	   getFrame().addItem(getBoard().getDevice(), getBoard().getClocked() ? getBoard().saveState() : null, getBoard().getName());
	   getFrame().getModelTree().selectName(getBoard().getName());
	   getFrame().getModelTree().addModel(getBoard().getDevice(), getBoard());
	   setEditing(false);
	   getFrame().repaint();
   }
   
   protected @Override void handleMouse(MouseEvent e)
   {
        // A popup trigger clears the selection and opens the dialog first; a trigger that is not a
        // left click stops at the check below.
        if(MouseUtil.isPopupTrigger(e)) {
		    getViewCanvas().clearSelection();
	        showPropertiesDialog();
	    }
        
        // A double left-click adds the instance and consumes the event.
        if(MouseUtil.isLeftClick(e) && e.getClickCount() == 2) {
           addInstance();
           return;
        }

        if(!MouseUtil.isLeftClick(e))
           return;

        if(canvas==null) {
       	    return;
        }

  	    // Only single left clicks reach here, and only when a canvas is set.
  	    forwardMouse(e);
   }

   /**
    * The panel must be a ChipCanvas; the labels feed its pin tooltips.
    */
   public void setLabels(String[] labels) {
	   ((ChipCanvas)component).labels = labels;
   }

   public @Override DocItem getModel() {
	   return getBoard();
   }

   /**
    * Makes a new view on the given block through duplicate.
    */
   public @Override BaseView copyFor(DocItem i) {
	   return duplicate(i);
   }

   
}
