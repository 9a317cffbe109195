/*
 * Shows a NetWorld2 document on the schematic canvas as a box split into an upper agent section
 * and a lower node section whose heights grow with the document's slot counts. updateLayout caches
 * those counts, derives both section heights and the index where agent outputs begin, and rebuilds
 * the drawing rectangles. getPortLocation and the mouse handling rely on the cached topHeight to
 * tell the sections apart: a popup trigger opens an agent or node properties dialog, and a double
 * click opens the spotlight agent or node as a child item.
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
import nova.visual.doc.NetWorld2;
import nova.visual.nav.dnd.ArrayTransferHandler;
import nova.visual.util.ArrayPreview;
import nova.visual.util.LabeledView;
import nova.visual.util.MouseUtil;

public class NodeAgentView extends BaseView implements LabeledView 
{
	static final Color[] AGENT_COLORS = { Color.black, Color.cyan.darker() };

	static final Color[] NODE_COLORS = { Color.black, Color.green.darker() };

	static final Color[] HIGHLIGHT_COLORS = { Color.white, Color.black, Color.red };

	static final int ROW_SPACING = 10;

	static final int BOX_WIDTH = 60;

	static final int MIN_HEIGHT = 30;
	
	static final int MARGIN = 10;
	
	static final int PORT_INSET = 5;

	Rectangle2D headerRect = new Rectangle2D.Float(MARGIN, 0, 30,  MIN_HEIGHT / 2);

	Rectangle2D bodyRect = new Rectangle2D.Float(MARGIN, MIN_HEIGHT / 2, 29, (MIN_HEIGHT / 2) - 1);
	
	Rectangle2D contentRect = new Rectangle2D.Float(MARGIN + 2, 2, 55, MIN_HEIGHT - 5);
	
	private Color[] highlightColors = HIGHLIGHT_COLORS;

	private Color[] fillColors = NODE_COLORS;
	
	/**
	 * The counts, agentOutStart and both section heights are set by updateLayout; until then each
	 * count is zero and each section is half of MIN_HEIGHT.
	 */
	int inputCount = 0;
	
	int outputCount = 0;

	int netInCount = 0;

	int netOutCount = 0;
	
	private int agentOutStart = 0;
	
	int topHeight = MIN_HEIGHT / 2;
	
	int bottomHeight = MIN_HEIGHT / 2;
	
	private int totalHeight = MIN_HEIGHT;

	Font labelFont;

	FontMetrics labelMetrics;

	private boolean highlighted = false;

	public NodeAgentView() {
		this((String) null, 0, (NVFrame) null);
	}

	public NodeAgentView(NetWorld2 model) 
	{
		this(model, false);
	}

	public NodeAgentView(NetWorld2 model, boolean highlighted) 
	{
		super(model);
		this.highlighted = highlighted;
		init();
	}

	public NodeAgentView(String base, Integer seq, NVFrame owner) 
	{
		super(base, seq);
		setModel(new NetWorld2(this, owner));
		init();
	}

	/**
	 * Rebuilds a view from stored attributes: the base class receives linkId, seq becomes the
	 * document's id, and the document loads its attributes before the stored bounds are applied.
	 */
	public NodeAgentView(Integer seq, String base, Integer linkId, int x, int y, int w, int h, Attributes2 atts, NVFrame owner) 
	{
		super(base, linkId);
		setModel(new NetWorld2(this, owner));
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
		return totalHeight;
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

	public NodeAgentView copy(DocItem source) 
	{
		NodeAgentView o = new NodeAgentView((NetWorld2)source, highlighted);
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
		inputCount = getModel().getInnetCount();
		// The model's innet and outnet counts size the lower section, and its inagent and outagent
		// counts size the upper one.
		outputCount = getModel().getOutnetCount();
		netInCount = getModel().getInagentCount();
		netOutCount = getModel().getOutagentCount();
		
		// Output slot indices start after all input slots, so OUTAGENT ports are offset from this
		// sum.
		agentOutStart = inputCount + netInCount;
		// Each section is 10 pixels plus 10 per extra row on its taller side, at least 30: 2
		// inagents and 4 outagents give 10 + 3 * 10 = 40 on top, while a single innet and outnet
		// give 30 below, for a total of 70.
		topHeight = Math.max(MIN_HEIGHT,10 + (Math.max(netInCount, netOutCount) - 1) * ROW_SPACING);
		bottomHeight = Math.max(MIN_HEIGHT,10 + (Math.max(inputCount, outputCount) - 1) * ROW_SPACING);
		totalHeight = topHeight + bottomHeight;
		component.setSize(new Dimension(getBodyWidth(), getBodyHeight()));
		
		headerRect = new Rectangle2D.Float(MARGIN, 0, getViewWidth() - (2 * MARGIN),  topHeight);
		bodyRect = new Rectangle2D.Float(MARGIN, topHeight, getViewWidth() - (2 * MARGIN), bottomHeight);
		contentRect = new Rectangle2D.Float(MARGIN + 2, 2, getViewWidth() - (2 * MARGIN) - 4, getViewHeight() - 5);
		component.setTransferHandler(new ArrayTransferHandler());
		// the name label goes below the new height, as ArrayView2 and NodeView do
		relayout();
	}

	public NetWorld2 getModel() 
	{
		return (NetWorld2) super.getModel();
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

	public void showPropertiesDialog(SlotType type) {
		getFrame().setMode(Mode.NORMAL);
		TextAreaPanel initEditor = new TextAreaPanel();
		TextAreaPanel agentEditor = new TextAreaPanel();
		JTextArea initArea = initEditor.textArea;
		JTextArea agentArea = null;
		JPanel agentTextPanel = null;
		// agentArea and agentTextPanel stay null for the node dialog, and connectorArea and
		// centerPanel stay null for the agent dialog; each is used only under the same type check.
		if (type == SlotType.AGENT) {
			agentArea = agentEditor.textArea;
			agentArea.setText(getModel().getAgents() == null ? "1" : getModel().getAgents());
			agentTextPanel = agentEditor.panel;
		}
		JPanel initPanel = initEditor.panel;
		initPanel.setPreferredSize(new Dimension(10, 200));
		String init = type == SlotType.AGENT ? getModel().getAgentInitializer() : getModel().getNodeInitializer();
		initArea.setText(init == null ? "" : init);
		JPanel initInputPanel = new JPanel();

		initInputPanel.setLayout(new BorderLayout());
		initInputPanel.add(initPanel, BorderLayout.CENTER);
		initInputPanel.add(new JLabel("Initializer"), BorderLayout.NORTH);

		Box centerPanel = null;
		JTextArea connectorArea = null;
		if (type == SlotType.NODE) {
			// create connector input panel
			TextAreaPanel connectorEditor = new TextAreaPanel();
			connectorArea = connectorEditor.textArea;
			JPanel connPanel = connectorEditor.panel;
			connPanel.setPreferredSize(new Dimension(10, 100));
			String conn = ((NetWorld2) model).getConnector();
			connectorArea.setText(conn == null ? "" : conn);
			JPanel connectorInputPanel = new JPanel();
			connectorInputPanel.setLayout(new BorderLayout());
			connectorInputPanel.add(connPanel, BorderLayout.CENTER);
			connectorInputPanel.add(new JLabel("Connector"), BorderLayout.NORTH);
			centerPanel = Box.createVerticalBox();
			centerPanel.add(initInputPanel);
			centerPanel.add(connectorInputPanel);
		}

		// Starting values are clamped into the spinner ranges, the node count to at least 1 and
		// the spotlight to 0 through 10000 for agents or 0 through 1000 for nodes, since
		// SpinnerNumberModel rejects a start value outside its bounds.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(Math.max(1, getModel().getNodeCount()), 1, 1000, 1);
		JSpinner countSpinner = new JSpinner(spinnerModel);
		JLabel countLabel = new JLabel("Count");
		JLabel spotLabel = null;
		JSpinner spotSpinner = null;

		if (type == SlotType.AGENT) {
			SpinnerNumberModel smodel2 = new SpinnerNumberModel(Math.min(10000, Math.max(0, getModel().getSpotAgent())),
					0, 10000, 1);
			spotSpinner = new JSpinner(smodel2);
			spotLabel = new JLabel("Spotlight Agent");
		} else {
			SpinnerNumberModel smodel2 = new SpinnerNumberModel(Math.min(1000, Math.max(0, getModel().getSpotNode())),
					0, 1000, 1);
			spotSpinner = new JSpinner(smodel2);
			spotLabel = new JLabel("Spotlight Node");
		}

		JPanel spinnerPanel = new JPanel();
		spinnerPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

		// The agent dialog shows only the spotlight spinner and leaves its count to the text area;
		// the node dialog shows count and spotlight in a two-column grid.
		if (type == SlotType.AGENT) {
			spinnerPanel.setPreferredSize(new Dimension(220, 90));
			JPanel gridPanel = new JPanel();
			gridPanel.setLayout(new GridLayout(0, 2, 5, 0));
			gridPanel.add(spotLabel);
			gridPanel.add(spotSpinner);
			spinnerPanel.add(gridPanel);
		} else {
			spinnerPanel.setPreferredSize(new Dimension(220, 90));
			spinnerPanel.setLayout(new GridLayout(0, 2, 5, 0));
			spinnerPanel.add(countLabel);
			spinnerPanel.add(countSpinner);
			spinnerPanel.add(spotLabel);
			spinnerPanel.add(spotSpinner);
		}

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
		topPanel.add(spinnerPanel);
		// The agent dialog adds a 20-pixel strut and the 200-pixel count text panel; the node
		// dialog fills the same 220 pixels with one strut.
		if (type == SlotType.AGENT) {
			topPanel.add(Box.createHorizontalStrut(20));
			JPanel textPanel = new JPanel();
			textPanel.setLayout(new BorderLayout());
			textPanel.setPreferredSize(new Dimension(200, 40));
			textPanel.add(new JLabel("Count"), BorderLayout.NORTH);
			textPanel.add(agentTextPanel);
			topPanel.add(textPanel);
		} else
			topPanel.add(Box.createHorizontalStrut(220));

		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout());
		dialogPanel.add(topPanel, BorderLayout.NORTH);
		ArrayPreview preview = new ArrayPreview(getModel(), type);
		dialogPanel.add(preview, BorderLayout.CENTER);
		if (type == SlotType.AGENT)
			dialogPanel.add(initInputPanel, BorderLayout.SOUTH);
		else
			dialogPanel.add(centerPanel, BorderLayout.SOUTH);

		int result = JOptionPane.showConfirmDialog(component, dialogPanel, getTitle() + " " + type.toString() + " Properties",
				JOptionPane.OK_CANCEL_OPTION);
		if (result != JOptionPane.OK_OPTION)
			return;

		// A NumberFormatException from any setter skips the remaining updates, keeps those already
		// made and shows an error dialog.
		try {
			// update values

			int nv = (Integer) countSpinner.getValue();
			// The node count is written for both dialog types; the agent dialog never shows its
			// spinner, so there the starting value, at least 1, is written back.
			getModel().setNodeCount(nv);
			if (type == SlotType.AGENT) {
				getModel().setAgents(agentArea.getText());
				int aCount = (Integer) spotSpinner.getValue();
				getModel().setSpotAgent(aCount);
			}

			else {
				int nCount = (Integer) spotSpinner.getValue();
				getModel().setSpotNode(nCount);
			}
			preview.refresh();
			component.repaint();

			// use the init text to update the edited nodes or agents
			
			if (type == SlotType.AGENT) {
					// A blank agent initializer leaves the stored one in place, whereas the node
					// initializer and the connector below are stored even when empty after
					// trimming.
					init = initArea.getText().trim();
					if (init.length() > 0)
						getModel().setAgentInitializer(init);
					String aText = agentArea.getText();
					getModel().setAgents(aText);
			} else {
				init = initArea.getText().trim();
				getModel().setNodeInitializer(init);
				String conn = connectorArea.getText().trim();
				getModel().setConnector(conn);
			}


		} catch (NumberFormatException nfe) {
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

	public NodeAgentPanel createPanel()
	{
		return new NodeAgentPanel(this);
	}

	public void connect(Model agents, Model nodes) {
		getModel().setModels(agents, nodes);
	}
	
	@Override
	public Point getPortLocation(int index) {
		// The model decides each index's slot kind. Inputs sit on the left edge and outputs on the
		// right at BOX_WIDTH, 10 pixels apart from a 5-pixel inset, with net slots shifted down by
		// topHeight; ASIZE shares INAGENT's position and ASTATUS shares OUTAGENT's. With
		// agentOutStart 3, 4 outagents and topHeight 40, an OUTNET slot at index 8 sits at top +
		// 40 + 5 + 10 * (8 - 7) = top + 55.
		switch(getModel().slotKind(index)) {
		case INAGENT:
			return new Point(getLeft(), getTop() + PORT_INSET + (ROW_SPACING * index));
		case INNET:
			return new Point(getLeft(), getTop() + topHeight + PORT_INSET + (ROW_SPACING * (index - netInCount)));
		case ASIZE:
			return new Point(getLeft(), getTop() + PORT_INSET + (ROW_SPACING * index));
		case OUTAGENT:
			return new Point(getLeft() + BOX_WIDTH, getTop() + PORT_INSET + (ROW_SPACING * (index - agentOutStart)));
		case OUTNET:
			return new Point(getLeft() + BOX_WIDTH, getTop() + topHeight + PORT_INSET + (ROW_SPACING * (index - (agentOutStart + netOutCount))));
		case ASTATUS:
			return new Point(getLeft() + BOX_WIDTH, getTop() + PORT_INSET + (ROW_SPACING * (index - agentOutStart)));	
		default:
			return new Point(getLeft() + (int)headerRect.getCenterX(), getTop() + (int)headerRect.getCenterY());
		}
	}

	public void addChild(Boolean node) 
	{
		String name = null;
		Model model = null;
		if (node) {
			// The spotlight node is capped at the last node index, so spotlight 7 with 5 nodes
			// opens node 4 as T_Node_4 for title T; the spotlight agent is used as is.
			int np = Math.min(getModel().getSpotNode(), getModel().getNodeCount() - 1);
			name = getTitle() + String.format("_Node_%d", np);
			model = getModel().findNodeModel(np);
		}
		else {
			int np = getModel().getSpotAgent();
			name = getTitle() + String.format("_Agent_%d", np);
			model = getModel().findAgentModel(np);
		}
		// The chosen model is added to the frame under that name, selected in the model tree and
		// registered under this document, then editing stops and the frame repaints.
		getFrame().addItem(model, null, name);
		getFrame().getModelTree().selectName(name);
		getFrame().getModelTree().addModel(model, getModel());
		setEditing(false);
		getFrame().repaint();
	}
	
	@Override
	protected void handleMouse(MouseEvent e) 
	{
		if (MouseUtil.isLeftClick(e)) {
			// A double left click at or below topHeight opens a node and one above it opens an
			// agent; handling then ends without forwarding.
			if (e.getClickCount() == 2) {
				// lower section opens a node, upper section an agent
				addChild(e.getY() >= topHeight);
				return;
			}

		}

		if (MouseUtil.isPopupTrigger(e)) {
			// unselect all objects on canvas
			getViewCanvas().clearSelection();
			// The popup picks the dialog type by the same split, so a click exactly at topHeight
			// counts as the node section.
			SlotType type = e.getY() < topHeight ? SlotType.AGENT : SlotType.NODE;
			showPropertiesDialog(type);
		}

		if (!MouseUtil.isLeftClick(e))
			return;
		if (canvas == null)
			return;
		forwardMouse(e);
	}
	
	public void setLabels(String[] labels) {
		// The panel's labels field gets the array before the loop fills it in place, one entry per
		// label, with AData expanded into its field list; the component must be a NodeAgentPanel
		// for the cast to succeed.
		String[] tips = new String[labels.length];
		((NodeAgentPanel)this.component).labels = tips;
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
