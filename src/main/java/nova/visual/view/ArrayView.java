/*
 * Shows a cellular array on the schematic as a block with an agent section above a cell section,
 * each tall enough for its longer pin column. updateLayout copies the pin counts from the
 * CellWorld document and derives the section heights and fill rectangles that ArrayPanel paints,
 * plus the offsets getPortLocation uses. So it must run again after the counts change. A
 * double-click opens the spotlight agent or cell as its own item. A popup click opens a properties
 * dialog for the section under the pointer, which writes dimensions, spotlight indices, motion or
 * layout, and initializers back to the document.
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
import nova.visual.doc.CellWorld;
import nova.visual.doc.DocItem;
import nova.visual.nav.dnd.ArrayTransferHandler;
import nova.visual.util.ArrayPreview;
import nova.visual.util.MouseUtil;
import nova.visual.util.LabeledView;

/**
 * An ArrayView represents the actual view of a Array design. All data representing the state
 * and behavior of this design is maintained in the underlying {@link CellWorld} model.
 */
public class ArrayView extends BaseView implements LabeledView {
	/**
	 * Index 0 is used while the view is selected and index 1 otherwise, by
	 * ArrayPanel.paintComponent.
	 */
	static final Color[] cellColors = { Color.black, Color.magenta.darker() };
	static final Color[] agentColors = { Color.black, Color.green.darker() };
	static final Color[] highlightColors = { Color.white, Color.black, Color.red };
	/**
	 * Vertical pitch between pins, so pin i of a section is drawn at pinOffset + i * cellSize.
	 */
	static final int cellSize = 10;
	
	/**
	 * The outline size. shapeWidth is also the x offset of output ports, and half of shapeHeight
	 * is each section's starting height.
	 */
	static final int shapeWidth = 60;
	static final int shapeHeight = 30;
	static final int margin = 10;
	static final int pinOffset = 5;
	
	/**
	 * Starting rectangles; updateLayout replaces them with ones sized to the view once a component
	 * exists.
	 */
	Rectangle2D agentBounds = new Rectangle2D.Float(margin, 0, 30, shapeHeight / 2);
	Rectangle2D cellBounds = new Rectangle2D.Float(margin, 0 + shapeHeight / 2, 29, shapeHeight / 2 - 1);
	Rectangle2D labelBounds = new Rectangle2D.Float(margin + 2, 2, 55, shapeHeight - 5);
	
	private Color[] textColors = highlightColors;
	private Color[] fillColors = agentColors;

	/**
	 * Pin counts copied from the document by updateLayout; ArrayPanel and its mouse handler read
	 * them directly.
	 */
	int inCellCount = 0;
	int outCellCount = 0;
	int inAgentCount = 0;
	int outAgentCount = 0;
	/**
	 * Index of the first output slot, since outputs are numbered after all agent and cell inputs.
	 */
	private int outAgentOffset = 0;
	
	/**
	 * Each section starts at 15 until updateLayout applies the 30-pixel minimum.
	 */
	int agentSectionHeight = shapeHeight / 2;
	int cellSectionHeight = shapeHeight / 2;
	
	private int totalHeight = agentSectionHeight + cellSectionHeight;
	
	/**
	 * 10-point font derived in init. ArrayPanel draws its labels with it and centers them using
	 * labelMetrics.
	 */
	Font labelFont;
	FontMetrics labelMetrics;
	
	private boolean highlighted = false;

	public ArrayView() {
		// Delegates with no name, type 0 and no frame.
		this(null, Integer.valueOf(0), null);
	}
	
	public ArrayView(CellWorld l) {
		this(l, false);
	}
	
	public ArrayView(CellWorld l, boolean highlight) {
		super(l);
		highlighted = highlight;
		init();
	}
	
	public ArrayView(String name, Integer type, NVFrame control) {
		super(name, type);
		setModel(new CellWorld(this, control));
		init();
	}
	
	/**
	 * Builds a view from saved data: the id, base name and attributes are loaded into a new
	 * CellWorld before the bounds are set.
	 */
	public ArrayView(Integer id, String name, Integer type, int x, int y, int w, int h, Attributes2 atts, NVFrame control) {
		super(name, type);
		setModel(new CellWorld(this, control));
		getDocument().setId(id);
		getDocument().setBaseName(name);
		getDocument().loadAttributes(atts);
		
		setBounds(x, y, w, h);
		initialize();
	}
	
	@Override
	protected void init() {
		super.init();
		// The metrics are read from component, so it must be set by this point.
		labelFont = baseFont.deriveFont(10F);
		labelMetrics = component.getFontMetrics(labelFont);
	}
	
	@Override
	public int getBodyHeight() {
		return totalHeight;
	}
	
	@Override
	public int getBodyWidth() {
		// Fixed body width: 10-pixel margins around the 60-pixel block, which matches the 70 to 80
		// output stubs ArrayPanel draws.
		return 80;
	}

	@Override
	public Color[] getColors() {
		return this.fillColors;
	}
	
	/**
	 * Creates a copy of this ArrayView for another document.
	 */
	public ArrayView createCopy(DocItem newModel) {
		// The copy keeps the highlight flag, and attachTo runs updateLayout so its geometry
		// matches the new document's counts.
		ArrayView newView = new ArrayView((CellWorld)newModel, this.highlighted);
		newView.attachTo(this);		
		
		return newView;
	}
	
	@Override
	public void attachTo(BaseView parent) {
		super.attachTo(parent);
		updateLayout();
	}
	
	public void updateLayout() {
		inCellCount = getDocument().getInCellCount();
		outCellCount = getDocument().getOutCellCount();
		inAgentCount = getDocument().getInAgentCount();
		outAgentCount = getDocument().getOutAgentCount();
		outAgentOffset = inCellCount + inAgentCount;
		// Each section fits its taller pin column with a 30-pixel floor: 4 pins give 10 + 3 * 10 =
		// 40, 2 pins give 20 and so 30, and 0 pins give 0 and so 30.
		agentSectionHeight = Math.max(shapeHeight, margin + (Math.max(inAgentCount, outAgentCount) - 1) * cellSize);
		cellSectionHeight = Math.max(shapeHeight, margin + (Math.max(inCellCount, outCellCount) - 1) * cellSize);
		totalHeight = agentSectionHeight + cellSectionHeight;
		// Without a component, only the counts and heights change and the rectangles are left as
		// they were.
		if (component != null) {
			component.setSize(new Dimension(getBodyWidth(), getBodyHeight()));
			agentBounds = new Rectangle2D.Float(margin, 0, getViewWidth() - 2 * margin, agentSectionHeight);
			cellBounds = new Rectangle2D.Float(margin, agentSectionHeight, getViewWidth() - 2 * margin, cellSectionHeight);
			labelBounds = new Rectangle2D.Float(margin + 2, 2, getViewWidth() - 2 * margin - 4, getViewHeight() - 5);
			component.setTransferHandler(new ArrayTransferHandler());
		}
		// the name label goes below the new height, as ArrayView2 and NodeView do
		relayout();
	}
	
	public CellWorld getDocument() {
		return (CellWorld)super.getModel();
	}
	
	@Override
	public void setHighlighted(boolean highlight) {
		highlighted = highlight;
	}
	
	@Override
	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	protected Color[] getTextColors() {
		return textColors;
	}
	
	public void showPropertiesDialog(ArrayPart section) {
		// Switches the frame to normal mode before the modal dialog opens.
		this.getFrame().setMode(Mode.NORMAL);
		// length holds the initializer text for either section; agents holds the count expression
		// and is used only for AGENT.
		TextAreaPanel length = new TextAreaPanel();
		TextAreaPanel agents = new TextAreaPanel();
		JPanel contentPanel;
		JTextArea lengthExpr = length.textArea;
		JPanel lengthWithSpinner = null;
		JTextArea agentExpr = null;
		JPanel layoutPanel = null;
		
		if (section == ArrayPart.AGENT) {
			agentExpr = agents.textArea;			
			// A null length is shown as 1.
			agentExpr.setText(getDocument().getLength() == null ? "1" : getDocument().getLength());
			lengthWithSpinner = agents.panel;
		}
				
		contentPanel = length.panel;
		contentPanel.setPreferredSize(new Dimension(10, 200));
		
		String initializeExpr = (section == ArrayPart.AGENT) ? getDocument().getAgentInitializer() : getDocument().getCellInitializer();
		
		lengthExpr.setText(initializeExpr == null ? "" : initializeExpr);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(contentPanel, BorderLayout.CENTER);
		mainPanel.add(new JLabel("Initializer"), BorderLayout.NORTH);
		
		// The row and column spinners allow 1 to 1000 and start at the document value raised to at
		// least 1.
		SpinnerNumberModel rows = new SpinnerNumberModel(Math.max(1, getDocument().getRows()), 1, 1000, 1);
		JSpinner rowSpinner = new JSpinner(rows);		
		SpinnerNumberModel cols = new SpinnerNumberModel(Math.max(1, getDocument().getCols()), 1, 1000, 1);
		JSpinner colSpinner = new JSpinner(cols);
	
		JLabel rowLabel = new JLabel("Rows");
		JLabel colLabel = new JLabel("Cols");
		
		JSpinner spotlightSpinner = null;
		JLabel spotlightAgentLabel = null;
		JSpinner spotRowSpinner = null;
		JSpinner spotColSpinner = null;
		JLabel spotRowLabel = null;
		JLabel spotColLabel = null;
		// Both radio groups are built and preset from the document for every section. Only the
		// cell dialog shows the layout buttons and only the agent dialog shows the motion buttons,
		// and only the shown group is read back.
		JRadioButton cartesianLayout = new JRadioButton("Cartesian");
		JRadioButton hexLayout = new JRadioButton("Hexagonal");		
		
		// radio buttons for the array layout
		ButtonGroup layoutGroup = new ButtonGroup();
		layoutGroup.add(cartesianLayout);
		layoutGroup.add(hexLayout);
		
		if(getDocument().isHex()) {
			hexLayout.setSelected(true);
		} else {
			cartesianLayout.setSelected(true);
		}

		JRadioButton continuousMotion = new JRadioButton("Continuous");
		JRadioButton discreteMotion = new JRadioButton("Discrete");
		
		ButtonGroup motionGroup = new ButtonGroup();
		motionGroup.add(continuousMotion);
		motionGroup.add(discreteMotion);
		
		if(getDocument().isDiscrete()) {
			discreteMotion.setSelected(true);
		} else {
			continuousMotion.setSelected(true);
		}
		
		if(section == ArrayPart.AGENT) {
			
			// The spotlight agent is clamped into 0..10000 before the spinner is built.
			SpinnerNumberModel spotlight = new SpinnerNumberModel(Math.min(10000, Math.max(0, getDocument().getSpotAgent())), 0, 10000, 1);
			spotlightSpinner = new JSpinner(spotlight);
			spotlightAgentLabel = new JLabel("Spotlight Agent");
			
			JPanel motionPanel = new JPanel();
			motionPanel.setLayout(new BoxLayout(motionPanel, BoxLayout.X_AXIS));
			motionPanel.add(Box.createHorizontalGlue());
			motionPanel.add(new JLabel("Motion:"));
			motionPanel.add(Box.createHorizontalStrut(13));
			motionPanel.add(continuousMotion);
			motionPanel.add(discreteMotion);
			motionPanel.add(Box.createHorizontalGlue());

			mainPanel.add(motionPanel, BorderLayout.SOUTH);
		} else {
			// The spotlight row and column are clamped into 0..1000.
			SpinnerNumberModel spotRow = new SpinnerNumberModel(Math.min(1000, Math.max(0, getDocument().getSpotRow())), 0, 1000, 1);
			spotRowSpinner = new JSpinner(spotRow);
			SpinnerNumberModel spotCol = new SpinnerNumberModel(Math.min(1000, Math.max(0, getDocument().getSpotCol())), 0, 1000, 1);
			spotColSpinner = new JSpinner(spotCol);
			spotRowLabel = new JLabel("Spotlight Row");
			spotColLabel = new JLabel("Spotlight Col");

			// add the radio buttons to the panel
			layoutPanel = new JPanel();
			layoutPanel.setLayout(new BoxLayout(layoutPanel, BoxLayout.X_AXIS));

			layoutPanel.add(Box.createHorizontalGlue());
			layoutPanel.add(new JLabel("Array Layout:"));
			layoutPanel.add(Box.createHorizontalStrut(13));

			layoutPanel.add(cartesianLayout);
			layoutPanel.add(hexLayout);
			layoutPanel.add(Box.createHorizontalGlue());
			
			mainPanel.add(layoutPanel, BorderLayout.SOUTH);
			
		}
		
		JPanel dimensionsPanel = new JPanel();
		dimensionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		// Agents get a 3 by 2 grid of label and spinner pairs. Cells get a two-column grid of
		// small panels, with rows beside spot row and cols beside spot col.
		if (section == ArrayPart.AGENT) {
			dimensionsPanel.setPreferredSize(new Dimension(220, 90));
			dimensionsPanel.setLayout(new GridLayout(3, 2, 5, 0));
			dimensionsPanel.add(rowLabel);
			dimensionsPanel.add(rowSpinner);
			dimensionsPanel.add(colLabel);
			dimensionsPanel.add(colSpinner);
			dimensionsPanel.add(spotlightAgentLabel);
			dimensionsPanel.add(spotlightSpinner);
		} else {
			dimensionsPanel.setLayout(new GridLayout(0, 2, 0, 0));
			JPanel r = new JPanel();
			r.add(rowLabel);
			r.add(rowSpinner);
			dimensionsPanel.add(r);
			JPanel sr = new JPanel();
			sr.add(spotRowLabel);
			sr.add(spotRowSpinner);
			dimensionsPanel.add(sr);
			JPanel c = new JPanel();
			c.add(colLabel);
			c.add(colSpinner);
			dimensionsPanel.add(c);
			JPanel sc = new JPanel();
			sc.add(spotColLabel);
			sc.add(spotColSpinner);
			dimensionsPanel.add(sc);
		}
		JPanel rowPanel = new JPanel();
		rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
		rowPanel.add(dimensionsPanel);
		if (section == ArrayPart.AGENT) {
			rowPanel.add(Box.createHorizontalStrut(20));
			JPanel countPanel = new JPanel();
			countPanel.setLayout(new BorderLayout());
			countPanel.setPreferredSize(new Dimension(200, 40));
			countPanel.add(new JLabel("Count"), BorderLayout.NORTH);
			countPanel.add(lengthWithSpinner);
			rowPanel.add(countPanel);
		}
		JPanel containerPanel = new JPanel();
		containerPanel.setLayout(new BorderLayout());
		containerPanel.add(rowPanel, BorderLayout.NORTH);
		// The preview is built from the document before the edits and refreshed once they are
		// applied.
		ArrayPreview ap = new ArrayPreview(getDocument(), section);
		containerPanel.add(ap, BorderLayout.CENTER);
		containerPanel.add(mainPanel, BorderLayout.SOUTH);
		int resultVal = JOptionPane.showConfirmDialog(
				component, 
				containerPanel, 
				getTitle() + " " + section.toString() + " Properties", 
				JOptionPane.OK_CANCEL_OPTION);
		// Anything other than OK discards the edits.
		if (resultVal != JOptionPane.OK_OPTION) {
			return;
		}

		// Rows and cols are written for both sections; the other settings are written only for the
		// section being edited.
		try {
			int rowCount  = (Integer)rowSpinner.getValue();
			int colCount  = (Integer)colSpinner.getValue();
			
			getDocument().setRows(rowCount);
			getDocument().setCols(colCount);
			
			if (section == ArrayPart.AGENT) {
				getDocument().setLength(agentExpr.getText());
				
				int spotlightVal = (Integer)spotlightSpinner.getValue();
				
				getDocument().setSpotAgent(spotlightVal);
				
				// set the motion type (discrete/continuous) for agents	
				getDocument().setDiscrete(discreteMotion.isSelected());
			} else {
				int spotRow = (Integer)spotRowSpinner.getValue();
				int spotCol = (Integer)spotColSpinner.getValue();
				
				getDocument().setSpotRow(spotRow);
				getDocument().setSpotCol(spotCol);
				getDocument().setHex(hexLayout.isSelected());
			}
			ap.refresh();
			this.component.repaint();

			if (section == ArrayPart.AGENT) {
				// An empty agent initializer leaves the stored one unchanged, while a cell
				// initializer is stored even when empty.
				String agentInitializerExpr = lengthExpr.getText().trim();
				if (agentInitializerExpr.length() > 0) {
					getDocument().setAgentInitializer(agentInitializerExpr);
				}
			} else {
				String cellExpr = lengthExpr.getText().trim();
				getDocument().setCellInitializer(cellExpr);
			}

		} catch (NumberFormatException nfe) {
			JOptionPane.showInternalMessageDialog(component, "Number Format Error", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	@Override
	public void placeAt(SchematicCanvas canvas, Point p) {
		super.placeAt(canvas, p);
	}
	
	@Override
	public void updateBounds(SchematicCanvas canvas) {
		super.updateBounds(canvas);		
	}
	
	@Override
	public PathIterator getOutline() {
		
		// The outline is always 60 by 30 at the view's position, whatever section heights
		// updateLayout computed.
		return new Rectangle2D.Float(getX(), getY(), shapeWidth, shapeHeight).getPathIterator(null); 
		
	}
	
	public ArrayPanel createPanel() {
		return new ArrayPanel(this);
	}
	
	/**
	 * Passes both models to the underlying document.
	 */
	public void connect(Model length, Model cell) {
		getDocument().setModels(length, cell);		
	}

	
	@Override
	public Point getPortLocation(int slotIndex) {
		int y;
		// Slots run agent inputs, cell inputs, agent outputs, cell outputs; ASIZE is placed like
		// an agent input and ASTATUS like an agent output. With 2 agent inputs, 1 cell input and 2
		// agent outputs, outAgentOffset is 3, slot 4 sits at y + 15 on the right edge, and slot 5
		// (cell output 0) at y + agentSectionHeight + 5.
		switch(getDocument().slotKind(slotIndex)) {
		case INAGENT:
		case ASIZE:
			y = getY() + pinOffset + slotIndex * cellSize;
			return new Point(getX(), y);
		case INCELL:
			y = getY() + agentSectionHeight + pinOffset + (slotIndex - inAgentCount) * cellSize;
			return new Point(getX(), y);
		case OUTAGENT:
		case ASTATUS:
			y = getY() + pinOffset + (slotIndex - outAgentOffset) * cellSize;
			return new Point(getX() + shapeWidth, y);
		case OUTCELL:
			y = getY() + agentSectionHeight + pinOffset + (slotIndex - (outAgentOffset + outAgentCount)) * cellSize;
			return new Point(getX() + shapeWidth, y);
		default:
			// Any other slot kind attaches at the center of the agent rectangle.
			return new Point(getX() + (int)agentBounds.getCenterX(), getY() + (int)agentBounds.getCenterY());
		}
	}
	
	public void addElement(Boolean isCell) {
		Model cr = null;
		String viewName = null;
		if (isCell) {
			// Spotlight cell indices are capped at the last row and column, so spot row 7 in a
			// 5-row array gives row 4. The agent index is used as stored.
			int r = Math.min(getDocument().getSpotRow(), getDocument().getRows() - 1); 
			int c = Math.min(getDocument().getSpotCol(), getDocument().getCols() - 1); 
			viewName = getTitle() + String.format("_Cell_%d_%d", r, c);
			cr = getDocument().evalCell(r, c);
		} else {
			int agentIndex = getDocument().getSpotAgent();
			viewName = getTitle() + String.format("_Agent_%d", agentIndex);
			cr = getDocument().agentAt(agentIndex);
		}
		
		// The element is added as a frame item, selected by name and listed under this array in
		// the model tree, and then editing ends.
		getFrame().addItem(cr, null, viewName);
		getFrame().getModelTree().selectName(viewName);
		getFrame().getModelTree().addModel(cr, getDocument());
		setEditing(false);
		getFrame().repaint();
	}
	

	@Override
	protected void handleMouse(MouseEvent e) {
		if (MouseUtil.isLeftClick(e) && e.getClickCount() == 2) {	
			// A double-click at or below agentSectionHeight adds a cell, otherwise an agent. The
			// right-click split uses agentSectionHeight as well.
			addElement(e.getY() >= agentSectionHeight);	
			return;	
		} else if (MouseUtil.isPopupTrigger(e)) {	
			// A popup trigger clears the canvas selection before its dialog. The event then goes
			// on to the checks below, so only a left click reaches forwardMouse.
			this.getViewCanvas().clearSelection();	
			showPropertiesDialog(e.getY() < agentSectionHeight ? ArrayPart.AGENT : ArrayPart.CELL);		
		} 
		
		if (!MouseUtil.isLeftClick(e)) {	
			return;

		}
		
		// Without a canvas the click is not forwarded.
		if (canvas == null) {
			return;
		}
		
		this.forwardMouse(e);
		
		return;
	}

	public void setLabels(String[] labels) {
		// Labels are dropped while no panel exists.
		if (component == null) {
			return;
		}
		// The new array is given to the panel before it is filled, so the panel ends up with the
		// final texts. Order is kept, and "AData" is expanded to name its fields.
		String[] labelVals = new String[labels.length];
		((ArrayPanel)component).labels = labelVals;
		int index = 0;
		for (String label : labels) {
			if (label.equals("AData")) {
				labelVals[index] = "AData: [x,y,theta,births,deaths]";
			} else {
				labelVals[index] = label;
			}
			index++;
		}
	}

	@Override
	public DocItem getModel() {
		return getDocument();
	}

	@Override
	public BaseView copyFor(DocItem newModel) {
		// Copies go through createCopy, which casts newModel to CellWorld.
		return createCopy(newModel);
	}

}
