/*
 * Builds the schematic view of a network node: a box with one port per input and output slot of
 * its NetworkNode document, drawn by NodePanel with the count in the centre. refreshLayout reads
 * the slot counts and resizes the body and shapes, and ports follow the same 10 px rows. A popup
 * trigger opens a dialog that edits count, spotlight node, initializer and connector. A double
 * left click creates a model for the spotlight node and adds it to the frame and the model tree.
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import nova.common.component.TextAreaPanel;
import nova.visual.Attributes2;
import nova.visual.Mode;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.doc.DocItem;
import nova.visual.doc.NetworkNode;
import nova.visual.nav.dnd.ArrayTransferHandler;
import nova.visual.util.ArrayPreview;
import nova.visual.util.MouseUtil;
import nova.visual.util.LabeledView;

public class NodeView extends BaseView implements LabeledView {
	static final Color[] outlineColors = new Color[] {Color.black, Color.cyan.darker()};
	static final Color[] fillColors = new Color[] {Color.white, Color.black, Color.red};
	
	/**
	 * Sizes derive from 10 px: the box is 60×30, so with padding on both sides the body is 80 px
	 * wide.
	 */
	static final int PADDING = 10;
	static final int WIDTH = 6*PADDING;
	static final int HEIGHT = 3*PADDING;
	static final int GAP = PADDING;
	static final int INSET = PADDING/2;

	/**
	 * These are defaults until refreshLayout recomputes them from the slot counts.
	 */
	Rectangle2D outline = new Rectangle2D.Float(PADDING, 0, WIDTH-1, HEIGHT-1);
	Rectangle2D inner = new Rectangle2D.Float(PADDING+2, 2, WIDTH-INSET, HEIGHT-INSET);
	
	private Color[] fillPalette = fillColors;
	private Color[] strokePalette = outlineColors;
	
	int leftCount=0;
	int rightCount=0;
	private int height=HEIGHT;
	/**
	 * This field also holds the highlight state through setHighlighted and isHighlighted, and
	 * copyFor passes it to the copy.
	 */
	private boolean unique=false;
	/**
	 * Both are set in init; NodePanel uses them to measure and draw the count.
	 */
	Font labelFont;
	FontMetrics fontMetrics;
	

	public NodeView() {
		this(null, 0, null);
	}
	public NodeView(NetworkNode doc) {
		this(doc, false);
	}
	
	public NodeView(NetworkNode doc, boolean unique) {
		super(doc);
		this.unique = unique;
		init();
	}

	/**
	 * This constructor and the restoring one create their own NetworkNode bound to this view and
	 * frame.
	 */
	public NodeView(String name, Integer id, NVFrame frame) {
		super(name, id);
		NetworkNode doc = new NetworkNode(this, frame);
		setModel(doc);
		init();
	}

	/**
	 * Restores a saved node: the document takes its id, base name and attributes before the bounds
	 * are applied.
	 */
	public NodeView(Integer id, String baseName, Integer modelId,
			int x, int y, int w, int h, Attributes2 attr, NVFrame frame) {
		super(baseName, modelId);
		NetworkNode doc = new NetworkNode(this, frame);
		setModel(doc);
		getDocument().setId(id);
		getDocument().setBaseName(baseName);
		getDocument().loadAttributes(attr);
		setBounds(x,y,w,h);
		initialize();
	}

	@Override
	protected void init() {
		super.init();
		this.labelFont = baseFont.deriveFont(10f);
		// Metrics are taken from the body panel for the 10 pt label font.
		fontMetrics = component.getFontMetrics(labelFont);
	}

	@Override
	public int getBodyHeight() { return height; }	

	@Override
	public int getBodyWidth() { return WIDTH+2*PADDING; }	

	@Override
	public Color[] getColors() { return strokePalette; }

	/**
	 * The copy keeps this view's unique flag. attachTo() then runs refreshLayout() on it.
	 */
	public NodeView copyFor(DocItem doc) {
		NodeView view = new NodeView(((NetworkNode) doc), unique);
		view.attachTo(this);
		return view;
	}

	@Override
	public void attachTo(BaseView parent) {
		super.attachTo(parent);
		refreshLayout();
	}

	public void refreshLayout() {
		leftCount = getDocument().getInputSlots();
		rightCount = getDocument().getOutputSlots();
		// Height is 10 px per row and at least 30. Six input slots give 10+5*10 = 60; zero slots
		// give 30.
		this.height = Math.max(HEIGHT,10+(Math.max(leftCount,rightCount)-1)*10);
		component.setSize(new Dimension(getBodyWidth(),getBodyHeight()));
		
		outline = new Rectangle2D.Float(PADDING, 0, getViewWidth()-2*PADDING, getViewHeight()-1);
		inner = new Rectangle2D.Float(PADDING+2, 2, getViewWidth()-2*PADDING-4, getViewHeight()-5);
		// A new ArrayTransferHandler is installed on each call.
		component.setTransferHandler(new ArrayTransferHandler());
		relayout();
	}

	public NetworkNode getDocument() {
		return (NetworkNode) super.getModel();
	}
	
	@Override
	public void setHighlighted(boolean unique) { this.unique = unique; }
	@Override
	public boolean isHighlighted() { return unique; }
	
	@Override
	protected Color[] getTextColors() { return fillPalette; }

	@Override
	public void showPropertiesDialog() {
		// The frame returns to normal mode before the dialog opens.
		getFrame().setMode(Mode.NORMAL);
		TextAreaPanel p1 = new TextAreaPanel();
		JTextArea initArea = p1.textArea;
		JPanel initPanel = p1.panel;
		initPanel.setPreferredSize(new Dimension(10,100));
		String init = ((NetworkNode) model).getInitializer();
		initArea.setText(init==null ? "" : init);
		
		TextAreaPanel p2 = new TextAreaPanel();
		JTextArea connArea = p2.textArea;
		JPanel connPanel = p2.panel;
		connPanel.setPreferredSize(new Dimension(10,100));
		String conn = ((NetworkNode) model).getConnector();
		connArea.setText(conn==null ? "" : conn);

		JPanel initP = new JPanel();
		initP.setLayout(new BorderLayout());
		initP.add(initPanel, BorderLayout.CENTER);
		initP.add(new JLabel("Initializer"), BorderLayout.NORTH);

		JPanel connP = new JPanel();
		connP.setLayout(new BorderLayout());
		connP.add(connPanel, BorderLayout.CENTER);
		connP.add(new JLabel("Connector"), BorderLayout.NORTH);

		SpinnerNumberModel model =
				new SpinnerNumberModel(Math.max(1, getDocument().getCount()), 1, 10000, 1); 
		JSpinner countSpinner = new JSpinner(model);
		JLabel countLabel = new JLabel("Count");

		model = new SpinnerNumberModel(Math.max(0, getDocument().getSpotNode()), 0, 1000, 1);
		JSpinner spotSpinner = new JSpinner(model);
		JLabel spotLabel = new JLabel("Spotlight Node");

		JPanel spotPanel = new JPanel();
		spotPanel.setPreferredSize(new Dimension(220, 90));
		spotPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		spotPanel.setLayout(new GridLayout(3,3,5,0));
		spotPanel.add(countLabel);
		spotPanel.add(countSpinner);
		spotPanel.add(spotLabel);
		spotPanel.add(spotSpinner);

		JPanel counterPanel = new JPanel();
		counterPanel.setLayout(new BorderLayout());
		counterPanel.setPreferredSize(new Dimension(300,40));

		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.X_AXIS));
		outerPanel.add(spotPanel);
		outerPanel.add(Box.createHorizontalStrut(20));
		outerPanel.add(counterPanel);

		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout());
		dialogPanel.add(outerPanel, BorderLayout.NORTH);

		ArrayPreview preview = new ArrayPreview(getDocument());
		dialogPanel.add(preview, BorderLayout.CENTER);

		Box box = Box.createVerticalBox();
		box.add(initP);
		box.add(connP);

		dialogPanel.add(box, BorderLayout.SOUTH);
		
		// Anything but OK, closing the window too, discards the edits.
		if (JOptionPane.showConfirmDialog(
				this.component, dialogPanel, this.getTitle()+" Properties",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		
		// Count and spotlight are applied first, then the preview and body repaint to show the new
		// count. Last, the trimmed initializer and connector text are stored.
		try {
			int count = (Integer) countSpinner.getValue();
			int spotNode = (Integer) spotSpinner.getValue();
			getDocument().setCount(count);
			getDocument().setSpotNode(spotNode);
			preview.refresh();
			component.repaint();
			getDocument().setInitializer(initArea.getText().trim());
			getDocument().setConnector(connArea.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showInternalMessageDialog(
					component, "Number Format Error", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	@Override
	public void placeAt(SchematicCanvas canvas, Point pt) {
		super.placeAt(canvas, pt);
	}
	
	@Override
	public void updateBounds(SchematicCanvas canvas) {
		super.updateBounds(canvas);
	}
	
	@Override
	public PathIterator getOutline() {
		// The outline is fixed at 60×30 from the view's position, whatever the slot counts.
		return new Rectangle2D.Float(this.getX(), this.getY(), WIDTH, HEIGHT).getPathIterator(null);
	}

	public NodePanel createPanel() { return new NodePanel(this); }
	
	public void connectLink(Model model) {
		getDocument().bindModel(model);
	}
	
	@Override
	public Point getPortLocation(int port) {
		// Ports are numbered inputs first, then outputs, 10 px apart starting at y+5. With 2
		// inputs, port 3 is right row 1 at (x+60, y+15). Higher port numbers map to the outline
		// centre.
		if (port < leftCount) {
			return new Point(getX(), getY()+PADDING/2+port*10);
		} else if (port < leftCount+rightCount) {
			return new Point(getX()+WIDTH, getY()+PADDING/2+(port-leftCount)*10);
		} else {
			return new Point(getX()+(int)outline.getCenterX(), getY()+(int)outline.getCenterY());
		}
	}

	public void createNewNode() {
		// The new model is named after the title and spotlight node; for example, title net and
		// spot 3 give net_3. The same name then selects it in the model tree.
		int spotNode = getDocument().getSpotNode();
		String name = getTitle()+String.format("_%d",spotNode);
		Model model = getDocument().lookupModel(spotNode);
		getFrame().addItem(model, null, name);
		getFrame().getModelTree().selectName(name);
		getFrame().getModelTree().addModel(model, getDocument());
		// Editing ends once the model is added, and the frame then repaints.
		this.setEditing(false);
		getFrame().repaint();
	}
	
	@Override
	protected void handleMouse(MouseEvent e) {
        // A double left click creates the node and returns. A popup trigger opens the properties
        // dialog. Only left clicks reach forwardMouse, and only while the view is on a canvas.
        if (MouseUtil.isLeftClick(e)) {
        	if (e.getClickCount()==2) {
        		createNewNode();
        		return;
        	}
        }
        if (MouseUtil.isPopupTrigger(e)) {
        	getViewCanvas().clearSelection();
            showPropertiesDialog();
        }
        if (!MouseUtil.isLeftClick(e)) return;
		if (canvas == null) return;
		forwardMouse(e);
    }
	
	/**
	 * These labels feed the panel's tooltips; NodeMouseHandler ignores motion until they are set.
	 */
	public void setLabels(String[] items) {
		((NodePanel) this.component).items = items;
	}
	
	@Override
	public DocItem getModel() { return getDocument(); }
	}
