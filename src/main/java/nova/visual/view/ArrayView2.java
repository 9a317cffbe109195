/*
 * Shows a CellMatrixDocument grid as a box on the schematic, with left pins counted from the
 * board's rows and right pins from its columns. ArrayCanvas, built by createPanel, does the
 * painting. updateLayout recomputes the pin counts, the height and the body rectangles that
 * painting, hover testing and getPortLocation read, and attachTo calls it. A double left-click
 * adds the model of the spotlight cell to the design as a named instance. The popup trigger opens
 * a dialog that edits rows, columns, spotlight, hex layout and the initializer text. duplicate and
 * copyFor make further views on the same document.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import nova.common.component.TextAreaPanel;
import nova.visual.Attributes2;
import nova.visual.Mode;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.doc.CellMatrixDocument;
import nova.visual.doc.DocItem;
import nova.visual.nav.dnd.ArrayTransferHandler;
import nova.visual.util.LabeledView;
import nova.visual.util.ArrayPreview;
import nova.visual.util.MouseUtil;

/**
 * a matrix of uninterpreted Model items
 */
public class ArrayView2 extends BaseView implements LabeledView {

   /**
    * getColors returns altColors and getTextColors returns defaultColors, through the colors and
    * fillColors fields.
    */
   static final Color[] 
	   altColors = {Color.black, Color.magenta.darker()},
	   defaultColors = {Color.white, Color.black, Color.red};
    
   static final int cellSize = 10, secondColumnX = 60, rowHeight = 30, cellPadding = 10, halfCell = 5;

   /**
    * Starting rectangles for the default 30-pixel body; updateLayout replaces them.
    */
   Rectangle2D 
	   bodyBounds = new Rectangle2D.Float(10,0,59,rowHeight-1),
	   innerBounds = new Rectangle2D.Float(12,2,55,25);

   private Color[] fillColors = defaultColors, colors = altColors;

   /**
    * Ports 0 to leftCount-1 are the left pins and the next rightCount are the right pins;
    * ArrayCanvas and its mouse handler use the same counts.
    */
   int leftCount = 0, rightCount = 0;

   private int height = 30;

   /**
    * Serves as the highlight flag through setHighlighted and isHighlighted.
    */
   private boolean editable = false;
   /**
    * Set by init from baseFont at 10 points; ArrayCanvas measures and draws its caption with
    * these.
    */
   Font labelFont;
   FontMetrics labelMetrics;
   // ==============================================================================================
   public ArrayView2()
   {
       // No title, id 0 and no frame.
       this(null, 0, null);
   }

   public ArrayView2(CellMatrixDocument cm)
   {
	   this(cm, false);
   }

   /**
    * create a board
    * @param cm a board definition
    * @param eb editable?
    */
   public ArrayView2(CellMatrixDocument cm, boolean eb)
   {
       // Wraps an existing document and initialises fonts, but does no layout; attachTo does the
       // layout.
       super(cm);
       editable = eb;
       init();
   }

   public ArrayView2(String title, Integer id, NVFrame frame)
   {
       super(title, id);

       // Creates a new, empty document tied to this view and frame.
       setModel(new CellMatrixDocument(this, frame));
       init();
   }

    public ArrayView2(Integer size, String title,
                      Integer oldId, int x, int y, int width, int height, Attributes2 attr, NVFrame frame)
   {
       // Rebuilds a saved view: new document, then id, base name and attributes, then bounds. It
       // finishes with initialize() rather than init().
       super(title, oldId);

       setModel(new CellMatrixDocument(this, frame));
	   getBoard().setId(size);
	   getBoard().setBaseName(title);
       getBoard().loadAttributes(attr);
       setBounds(x, y, width, height);
       initialize();
   }

    protected @Override void init()
    {
	 	super.init();
		// Must run before painting, because ArrayCanvas reads labelFont and labelMetrics.
		labelFont = baseFont.deriveFont(10f);
      labelMetrics = component.getFontMetrics(labelFont);
    }

    public @Override int getBodyHeight() {
        return height;
    }

    public @Override int getBodyWidth()
    {
	   return 80;
    }

   public @Override Color[] getColors()
   {
	   return colors;
   }

   /**
    * duplicate a view sharing the same data
    */
   public ArrayView2 duplicate(DocItem doc)
   {
	   // The copy shares the document; attachTo(this) then lays out the copy from it.
	   ArrayView2 dup = new ArrayView2((CellMatrixDocument) doc, editable);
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
        leftCount = getBoard().getRowCount();
        rightCount = getBoard().getColumnCount();
		// Height grows by 10 for each pin past the first on the taller side, with a minimum of 30.
		// Example: 5 rows and 3 columns give 10 + 4*10 = 50; 2 rows give 20, raised to 30; 0 rows
		// give 0, also 30.
		height = Math.max(rowHeight, cellPadding + (Math.max(leftCount,rightCount)-1)*cellSize);
		component.setSize(new Dimension(getBodyWidth(),getBodyHeight()));
		// The body is inset by cellPadding on both sides, leaving the pin lines outside it, and is
		// one pixel short of the view height so the outline stays visible.
		bodyBounds = new Rectangle2D.Float(cellPadding,0,getViewWidth()-2*cellPadding,getViewHeight()-1);
        innerBounds = new Rectangle2D.Float(12,2,getViewWidth()-2*cellPadding-4,getViewHeight()-5);
		// A new transfer handler is installed on every layout pass.
		component.setTransferHandler(new ArrayTransferHandler());

		relayout();
	}
	
	public CellMatrixDocument getBoard()
	{
		// The model must be a CellMatrixDocument, or this cast throws ClassCastException.
		return (CellMatrixDocument)super.getModel();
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
		getFrame().setMode(Mode.NORMAL);

       // initializer editor
       TextAreaPanel ccsp = new TextAreaPanel();
       JTextArea ta = ccsp.textArea;
       JPanel jp = ccsp.panel;

       jp.setPreferredSize(new Dimension(10, 200));

       // A null initializer is shown as empty text.
       String txt = ((CellMatrixDocument) model).getInitializer();

       ta.setText(txt != null ? txt : "");

       JPanel contentPanel = new JPanel();

       contentPanel.setLayout(new BorderLayout());
       contentPanel.add(jp, "Center");
       contentPanel.add(new JLabel("Initializer"), "North");

       JRadioButton cart = new JRadioButton("Cartesian");
       JRadioButton hex = new JRadioButton("Hexagonal");
       ButtonGroup bg = new ButtonGroup();

       bg.add(cart);
       bg.add(hex);

       if (getBoard().isHex()) {
           hex.setSelected(true);
       }
       else {
           cart.setSelected(true);
       }

       JPanel c2d = new JPanel();

       c2d.setLayout(new BoxLayout(c2d, BoxLayout.X_AXIS));

       c2d.add(Box.createHorizontalGlue());
       c2d.add(new JLabel("Array Layout:"));
       c2d.add(Box.createHorizontalStrut(13));

       c2d.add(cart);
       c2d.add(hex);
       c2d.add(Box.createHorizontalGlue());
       contentPanel.add(c2d, "South");

       // Rows and columns range from 1 to 1000; a board at 0 starts the spinner at 1, because the
       // model rejects a start value outside its range.
       SpinnerNumberModel pm2 = new SpinnerNumberModel(Math.max(1, getBoard().getRows()), 1, 1000, 1);
       JSpinner rowSpinner = new JSpinner(pm2);
       SpinnerNumberModel pm4 = new SpinnerNumberModel(Math.max(1, getBoard().getCols()), 1, 1000, 1);
       JSpinner colSpinner = new JSpinner(pm4);
       JLabel rowLabel = new JLabel("Rows");
       JLabel colLabel = new JLabel("Cols");
       // Spotlight values are clamped into 0 to 1000 for the same reason.
       SpinnerNumberModel smy = new SpinnerNumberModel(Math.min(1000, Math.max(0, getBoard().getSpotRow())), 0, 1000, 1);
       JSpinner ys = new JSpinner(smy);
       SpinnerNumberModel smx = new SpinnerNumberModel(Math.min(1000, Math.max(0, getBoard().getSpotCol())), 0, 1000, 1);
       JSpinner xs = new JSpinner(smx);
       JLabel ly = new JLabel("Spotlight Row");
       JLabel lx = new JLabel("Spotlight Col");

       JPanel sp = new JPanel();
       sp.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

       // Two columns filled in add order give the grid Rows | Spotlight Row, then Cols | Spotlight
       // Col.
       sp.setLayout(new GridLayout(0, 2, 0, 0));
       JPanel p4 = new JPanel();
       p4.add(rowLabel);
       p4.add(rowSpinner);
       sp.add(p4);

       JPanel p0 = new JPanel();
       p0.add(ly);
       p0.add(ys);
       sp.add(p0);

       JPanel p5 = new JPanel();
       p5.add(colLabel);
       p5.add(colSpinner);
       sp.add(p5);

       JPanel p1 = new JPanel();
       p1.add(lx);
       p1.add(xs);
       sp.add(p1);

       JPanel a = new JPanel();

       a.setLayout(new BorderLayout());

       a.add(sp, "North");

       ArrayPreview preview = new ArrayPreview(getBoard());

       a.add(preview, "Center");

       a.add(contentPanel, "South");

       // Cancelling or closing the dialog leaves the board untouched.
       if (JOptionPane.showConfirmDialog(component, a, getTitle() + " Properties", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
           return;
       }

       try {
           // The spinner models were built from int arguments, so their values are Integers and
           // these casts hold.
           int rows = (Integer )rowSpinner.getValue(), cols = (Integer )colSpinner.getValue(), sx = (Integer )xs.getValue(),
                   sy = (Integer )ys.getValue();

           // Shape and spotlight are stored first, then the preview and view are repainted.
           getBoard().setRows(rows);
           getBoard().setCols(cols);
           getBoard().setSpotRow(sy);
           getBoard().setSpotCol(sx);
           getBoard().setHex(hex.isSelected());
           preview.refresh();
           component.repaint();

           // The initializer is stored trimmed of surrounding whitespace.
           getBoard().setInitializer(ta.getText().trim());

       }
       catch (NumberFormatException e1) {
           JOptionPane.showInternalMessageDialog(component,
                   "Number Format Error", "Error",
                   JOptionPane.ERROR_MESSAGE);
       }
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
        // The outline is always a 60 by 30 rectangle at the view's position.
        return (new Rectangle2D.Float(getX(),getY(),60,30)).getPathIterator(null);
   }

   public ArrayCanvas createPanel()
   {
	   return new ArrayCanvas(this);
   }
   
   public void setCellValue(Model item)
   {
	   getBoard().assignModel(item);
   }

   public @Override Point getPortLocation(int pnum)
   {
	   // Example with leftCount 3 and rightCount 2: pnum 4 is right pin 1 at (x+60, y+15); pnum 5
	   // or higher maps to the centre of bodyBounds.
	   if(pnum < leftCount) // left side
		   return new Point(getX(),getY()+5+pnum*10);
	   else if(pnum < leftCount + rightCount) // right side
		   return new Point(getX()+60,getY()+5+(pnum-leftCount)*10);
	   else // interior
		   return new Point(getX()+(int) bodyBounds.getCenterX(), getY()+(int) bodyBounds.getCenterY());
   }

   // place the spotlighted cell's model as a named instance in the design
   public void addInstance()
   {
	   // The spotlight is clamped to the last row and column, so spotRow 7 on a 5-row board picks
	   // row 4.
	   int row = Math.min(getBoard().getSpotRow(), getBoard().getRows() - 1);
	   int col = Math.min(getBoard().getSpotCol(), getBoard().getCols() - 1);
	   
	   // The instance name is the title plus row and column, for example title "grid" with row 4,
	   // col 2 gives "grid_4_2".
	   String cn = getTitle() + String.format("_%d_%d", row, col);
	   
		Model item = getBoard().getModelAt(row, col);
		// Adds the cell model with a null state, then selects it in the model tree and links it to
		// the board there.
		getFrame().addItem(item, null, cn);
		getFrame().getModelTree().selectName(cn);
		getFrame().getModelTree().addModel(item, getBoard());
		
	   setEditing(false);
	   getFrame().repaint();
   }
   
   protected @Override void handleMouse(MouseEvent e)
   {	    
	    // A double left-click adds the instance and consumes the event.
	    if(MouseUtil.isLeftClick(e)) {
	    	if(e.getClickCount() == 2) {
		       addInstance();
		       return;
	    	}
	    }
        // A popup trigger clears the selection and opens the dialog, then falls through; if it is
        // not also a left click it stops at the next check.
        if(MouseUtil.isPopupTrigger(e)) {
		    getViewCanvas().clearSelection();
	        showPropertiesDialog();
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
    * The panel must be an ArrayCanvas; the labels feed its hover tooltips.
    */
   public void setLabels(String[] labels) {
	   ((ArrayCanvas)component).labels = labels;
   }

   public @Override DocItem getModel() {
	   return getBoard();
   }

   /**
    * Makes a new view on the given document through duplicate.
    */
   public @Override BaseView copyFor(DocItem i) {
	   return duplicate(i);
   }

   
}
