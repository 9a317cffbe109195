/*
 * Shows an AgentVectorDocument as a fixed-width box on the schematic canvas whose height grows
 * with the document's row and column counts. attachTo calls updateLayout, which caches the counts,
 * resizes the component, rebuilds the drawing rectangles and relays out the label; getPortLocation
 * then places ports from those cached counts. A popup trigger opens a properties dialog that
 * writes rows, columns, count expression, spotlight agent, motion kind and initializer back into
 * the document, and a double click opens the spotlight agent's model as a child item in the frame.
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
import nova.visual.doc.AgentVectorDocument;
import nova.visual.doc.DocItem;
import nova.visual.nav.dnd.ArrayTransferHandler;
import nova.visual.util.ArrayPreview;
import nova.visual.util.LabeledView;
import nova.visual.util.MouseUtil;

/** a vector-like data array, converted into a canvas shape here */
public class DataView extends BaseView implements LabeledView 
{
	static final Color[] AGENT_COLORS = { Color.black, Color.green.darker() };

	static final Color[] NODE_COLORS = { Color.white, Color.black, Color.red };

	static final int ROW_SPACING = 10;

	static final int BOX_WIDTH = 60;

	static final int MIN_HEIGHT = 30;
	
	static final int MARGIN = 10;
	
	static final int PORT_INSET = 5;

	/**
	 * Both rectangles are provisional; updateLayout replaces them using the current view size.
	 */
	Rectangle2D headerRect = new Rectangle2D.Float(MARGIN, 0, BOX_WIDTH - 1,  MIN_HEIGHT-1);
	
	Rectangle2D contentRect = new Rectangle2D.Float(MARGIN + 2, 2, 55, MIN_HEIGHT - 5);
	
	/**
	 * highlightColors serves as the text colors and fillColors as the body colors returned by
	 * getColors.
	 */
	private Color[] highlightColors = NODE_COLORS;

	private Color[] fillColors = AGENT_COLORS;
	
	/**
	 * Counts cached by updateLayout; getPortLocation splits port indices with them, so they stay
	 * zero until the first layout.
	 */
	int rowCount = 0;
	
	int colCount = 0;

	private int height = MIN_HEIGHT;
	
	Font labelFont;

	FontMetrics labelMetrics;

	private boolean highlighted = false;

	public DataView() {
		this((String) null, 0, (NVFrame) null);
	}

	public DataView(AgentVectorDocument model) 
	{
		this(model, false);
	}

	public DataView(AgentVectorDocument model, boolean highlighted) 
	{
		super(model.getBaseName(),model.getSeqNo());
		setModel(model);
		this.highlighted = highlighted;
		init();
	}

	public DataView(String base, Integer seq, NVFrame owner) 
	{
		super(base, seq);
		setModel(new AgentVectorDocument(this, owner));
		init();
	}

	/**
	 * Rebuilds a view from stored attributes: the base class receives linkId, seq becomes the
	 * document's id, and the document loads its attributes before the stored bounds are applied.
	 */
	public DataView(Integer seq, String base, Integer linkId, int x, int y, int w, int h, Attributes2 atts, NVFrame owner) 
	{
		super(base, linkId);
		setModel(new AgentVectorDocument(this, owner));
		getModel().setId(seq);
		getModel().setBaseName(base);
		getModel().loadAttributes(atts);
		setBounds(x, y, w, h); 
		initialize();
	}

	@Override
	protected void init() 
	{
		super.init();
		labelFont = baseFont.deriveFont(10f);
		labelMetrics = component.getFontMetrics(labelFont);
	}

	@Override
	public int getBodyHeight() 
	{
		return height;
	}
	
	@Override
	public int getBodyWidth() 
	{
		return BOX_WIDTH + (2 * MARGIN);
	}

	@Override
	public Color[] getColors() 
	{
		return fillColors;
	}

	/**
	 * The copy keeps this view's highlight flag and is attached to this view, which also runs its
	 * updateLayout.
	 */
	public DataView copy(DocItem source) 
	{
		DataView o = new DataView((AgentVectorDocument)source, highlighted);
		o.attachTo(this);
		return o;
	}

	@Override
	public void attachTo(BaseView view) 
	{
		super.attachTo(view);
		updateLayout();
	}

	public void updateLayout() 
	{
		// first adjust counts
		rowCount  = getModel().getRowCount();
		colCount = getModel().getColumnCount();
		
		// The taller of the row and column stacks sets the height, ten pixels per extra entry and
		// never below 30: 5 rows and 2 columns give 10 + 4 * 10 = 50, while 1 row or no rows at
		// all fall back to 30.
		height = Math.max(MIN_HEIGHT,10 + (Math.max(rowCount, colCount) - 1) * ROW_SPACING);
		// The component takes the new height here; the rectangles below are then derived from
		// getViewWidth and getViewHeight.
		component.setSize(new Dimension(getBodyWidth(), getBodyHeight()));
		
		headerRect = new Rectangle2D.Float(MARGIN, 0, getViewWidth() - (2 * MARGIN),  getViewHeight()-1);
		contentRect = new Rectangle2D.Float(MARGIN + 2, 2, getViewWidth() - (2 * MARGIN) - 4, getViewHeight() - 5);
		component.setTransferHandler(new ArrayTransferHandler());
		// the name label goes below the new height, as ArrayView2 and NodeView do
		relayout();
	}

	public AgentVectorDocument getModel() 
	{
		return (AgentVectorDocument) super.getModel();
	}

	@Override
	public void setHighlighted(boolean isHighlighted) {
		highlighted = isHighlighted;
	}
	
	@Override
	public boolean isHighlighted()
	{
		return highlighted;
	}

	@Override
	protected Color[] getTextColors() {
		return highlightColors;
	}

	
	@Override
	public void showPropertiesDialog() 
	{
		getFrame().setMode(Mode.NORMAL);
		TextAreaPanel initEditor = new TextAreaPanel();
		TextAreaPanel agentEditor = new TextAreaPanel();
		JTextArea initArea = initEditor.textArea;
		// The count area shows the document's length expression, or 1 when it has none.
		JTextArea agentArea = agentEditor.textArea;
		// set agent textfield from text field
		agentArea.setText(getModel().getLengthExpression() == null ? "1" : getModel().getLengthExpression());
		JPanel agentTextPanel = agentEditor.panel;
		JPanel initPanel = initEditor.panel;
		initPanel.setPreferredSize(new Dimension(10, 200));
		String init = ((AgentVectorDocument) model).getInitializer();
		initArea.setText(init==null? "" :init);
		JPanel initInputPanel = new JPanel();
		initInputPanel.setLayout(new BorderLayout());
		initInputPanel.add(initPanel, BorderLayout.CENTER);
		initInputPanel.add(new JLabel("Initializer"), BorderLayout.NORTH);
		
		
		// Starting values are pulled into the spinner ranges, rows and columns to at least 1 and
		// the spotlight agent to 0 through 10000, since SpinnerNumberModel rejects a start value
		// outside its bounds.
		SpinnerNumberModel smodel0 = new SpinnerNumberModel(Math.max(1, getModel().getRows()), 1, 1000, 1);
		JSpinner rowSpinner = new JSpinner(smodel0);
		
		SpinnerNumberModel smodel1 = new SpinnerNumberModel(Math.max(1, getModel().getCols()), 1, 1000, 1);
		JSpinner colSpinner = new JSpinner(smodel1);
		
		JLabel rowLabel = new JLabel("Rows");
		JLabel colLabel = new JLabel("Cols");
		SpinnerNumberModel smodel2 = new SpinnerNumberModel(Math.min(10000, Math.max(0, getModel().getSpotAgent())),0, 10000, 1);
		JSpinner spotSpinner = new JSpinner(smodel2);
		JLabel spotLabel = new JLabel("Spotlight Agent");
		
		JRadioButton motionRadioButton1 = new JRadioButton("Continuous");
		JRadioButton motionRadioButton2 = new JRadioButton("Discrete");

		ButtonGroup bgroup = new ButtonGroup();
		bgroup.add(motionRadioButton1);
		bgroup.add(motionRadioButton2);
		
		if (getModel().isDiscrete()) {
			motionRadioButton2.setSelected(true);
		} else {
			motionRadioButton1.setSelected(true);
		}
		
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.X_AXIS));
		radioPanel.add(Box.createHorizontalGlue());
		radioPanel.add(new JLabel("Motion:"));
		radioPanel.add(Box.createHorizontalStrut(13));
		radioPanel.add(motionRadioButton1);
		radioPanel.add(motionRadioButton2);
		radioPanel.add(Box.createHorizontalGlue());
		initInputPanel.add(radioPanel, BorderLayout.SOUTH);


		JPanel spinnerPanel = new JPanel();
		spinnerPanel.setPreferredSize(new Dimension(220, 90));
		spinnerPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		spinnerPanel.setLayout(new GridLayout(3, 2, 5, 0));
		spinnerPanel.add(rowLabel);
		spinnerPanel.add(rowSpinner);
		spinnerPanel.add(colLabel);
		spinnerPanel.add(colSpinner);
		spinnerPanel.add(spotLabel);
		spinnerPanel.add(spotSpinner);
		
		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BorderLayout());
		textPanel.setPreferredSize(new Dimension(200,40));
		textPanel.add(new JLabel("Count"), BorderLayout.NORTH);
		textPanel.add(agentTextPanel);

		// composite control to hold spinner panel and text entry panel
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.add(spinnerPanel);
		topPanel.add(Box.createHorizontalStrut(20));
		topPanel.add(textPanel);
			
		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout());
		dialogPanel.add(topPanel, BorderLayout.NORTH);
		final ArrayPreview preview = new ArrayPreview(getModel());
		dialogPanel.add(preview,BorderLayout.CENTER);
		dialogPanel.add(initInputPanel,BorderLayout.SOUTH);
		
		int result = JOptionPane.showConfirmDialog(component, dialogPanel, getTitle() + " Properties",
				JOptionPane.OK_CANCEL_OPTION);
		// Cancel or closing the dialog returns without touching the document.
		if (result != JOptionPane.OK_OPTION)
			return;

		try {
			// update values
			int rv = (Integer)rowSpinner.getValue();
			int cv = (Integer)colSpinner.getValue();
			int aCount = (Integer) spotSpinner.getValue();

			// Values are written in this order; if a setter throws NumberFormatException the
			// remaining updates are skipped, those already made stay applied, and an error dialog
			// is shown. The preview is refreshed and the component repainted before the trimmed
			// initializer is stored last.
			getModel().setRows(rv);
			getModel().setCols(cv);
			getModel().setLengthExpression(agentArea.getText()); 
			getModel().setSpotAgent(aCount);
			getModel().setDiscrete(motionRadioButton2.isSelected());
			preview.refresh();
			component.repaint();
			init = initArea.getText().trim();
			getModel().setInitializer(init);
			
			
		} catch (NumberFormatException nfe) 
		{
			JOptionPane.showInternalMessageDialog(component, "Number Format Error", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void placeAt(SchematicCanvas canvas, Point point) {
		super.placeAt(canvas, point);
	}
	
	@Override
	public void updateBounds(SchematicCanvas canvas) {
		super.updateBounds(canvas);
	}

	@Override
	public PathIterator getOutline() {
		// The outline is the fixed 60 by 30 box at the view's left and top, not the height
		// computed by updateLayout.
		return new Rectangle2D.Float(getLeft(),getTop(),BOX_WIDTH,MIN_HEIGHT).getPathIterator(null);
	}

	public PortPanel createPanel()
	{
		return new PortPanel(this);
	}

	/** connect support */
	public void connect(Model n) 
	{
		getModel().assignModel(n);
	}
	
	@Override
	public Point getPortLocation(int index) 
	{
		// Indices below rowCount sit down the left edge, the next colCount down the right edge at
		// BOX_WIDTH, 10 pixels apart from a 5-pixel inset; any later index maps to the header's
		// center. With 3 rows and 2 columns, index 4 lands on the right edge at top + 5 + 10 * (4
		// - 3) = top + 15.
		if (index < rowCount) 
			return new Point(getLeft(), getTop() + PORT_INSET + (ROW_SPACING * index));
		if (index < rowCount + colCount) 
			return new Point(getLeft() + BOX_WIDTH, getTop() + PORT_INSET + (ROW_SPACING * (index - rowCount)));
		return new Point(getLeft() + (int)headerRect.getCenterX(), getTop() + (int)headerRect.getCenterY());
	}

	public void addChild() 
	{
		// The spotlight agent chooses the child: with title V and spotlight 3, the model at index
		// 3 is added to the frame as V_3, selected in the model tree and registered there under
		// this document, after which editing stops and the frame repaints.
		int np = getModel().getSpotAgent(); 
		String name = getTitle() + String.format("_%d", np);
		Model model = getModel().getModelAt(np);
		getFrame().addItem(model, null, name);
		getFrame().getModelTree().selectName(name);
		getFrame().getModelTree().addModel(model, getModel());
		setEditing(false);
		getFrame().repaint();
	}
	
	@Override
	protected void handleMouse(MouseEvent e) 
	{
		// A double left click opens the child and ends handling, so it is not forwarded to the
		// canvas.
		if (MouseUtil.isLeftClick(e)) {
			if (e.getClickCount() == 2) {
				addChild();
				return;
			}

		}

		if (MouseUtil.isPopupTrigger(e)) {
			// unselect all objects on canvas
			getViewCanvas().clearSelection();
			showPropertiesDialog();
		}

		// Only left clicks continue, and only when the view sits on a canvas, so single left
		// clicks reach forwardMouse.
		if (!MouseUtil.isLeftClick(e))
			return;
		if (canvas == null)
			return;
		forwardMouse(e);
	}
	
	public void setLabels(String[] labels) {
		// The panel receives the tooltip array before it is filled; the loop then fills that same
		// array in place, one tip per label, expanding AData into its field list. The component
		// must be a PortPanel for the cast to succeed.
		String[] tips = new String[labels.length];
		((PortPanel)this.component).tooltips = tips;
		int n = 0;
		for (String l : labels) {
			if (l.equals("AData"))
				tips[n] = "AData: [x,y,theta,births,deaths]";
			else
				tips[n] = l;
			n++;
		}
	}

	@Override
	public BaseView copyFor(DocItem source) {
		return copy(source);
	}

}
