/*
 * Builds the schematic view of a plugin node: a box with one port row per document input and
 * output, the plugin's icon, and a popup menu of the document's output names. Size and shapes come
 * from the input and output counts, which refresh and updateSize recompute. ChoicePanel paints
 * them, and port locations follow the same 10 px rows. A popup-trigger click on the body opens the
 * properties dialog, while ChoiceView's listener opens the choice menu, whose picks reach the
 * document through ChoiceMenuListener.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import nova.visual.Attributes2;
import nova.visual.SchematicCanvas;
import nova.visual.doc.DocItem;
import nova.visual.doc.PluginBase;
import nova.visual.util.ArrayPreview;
import nova.visual.util.MouseUtil;

public class MenuNodeView extends BaseShape {
	protected static final Color[] selectedColors = new Color[] {Color.white, Color.black, Color.red};
	
	protected static final ImageIcon pushpinIcon =
			new ImageIcon(TableView.class.getResource("util/resources/purple-pushpin.png"));
	protected static final ImageIcon pinPushedIcon =
			new ImageIcon(TableView.class.getResource("util/resources/purple-pinpushed.png"));

	/**
	 * All sizes derive from a 10 px node: rows and columns are 30, the margin is 5 and the pad is
	 * 10, so the body is 30+2*10 = 50 px wide.
	 */
	protected static final int NODE_SIZE = 10;
	protected static final int ROW_SIZE  = 3*NODE_SIZE;
	protected static final int COLUMN_SIZE  = 3*NODE_SIZE;
	protected static final int TAB_SIZE  = NODE_SIZE;
	protected static final int MARGIN = NODE_SIZE/2;
	protected static final int PAD = NODE_SIZE;
	
	/**
	 * These are defaults for an empty node; updateSize and refresh replace them from the current
	 * counts.
	 */
	Rectangle2D outline = new Rectangle2D.Float(PAD, 0, COLUMN_SIZE-1, ROW_SIZE-1);
	Rectangle2D inner = new Rectangle2D.Float(PAD+2, 2, COLUMN_SIZE-MARGIN, ROW_SIZE-MARGIN);
	
	private Color[] palette = selectedColors;
	/**
	 * Port counts. refresh reads them from the document, while setLeftCount and setRightCount set
	 * them directly.
	 */
	int leftCount=0;
	int rightCount=0;
	private int height=ROW_SIZE;
	private boolean unique=false;
	private JPopupMenu choiceMenu;
	ImageIcon icon;
	
	/**
	 * One listener is shared by every item of each rebuilt choice menu.
	 */
	ActionListener itemListener = new ChoiceMenuListener(this);

	public MenuNodeView() {
		this(null, 0);
	}
	
	public MenuNodeView(PluginBase doc) {
		this(doc, false);
	}
	
	/**
	 * The view registers with the document before init(). ChoicePanel later fetches this
	 * view through the document.
	 */
	public MenuNodeView(PluginBase doc, boolean unique) {
		super(doc);
		doc.setView((BaseView) this);
		this.unique = unique;
		init();
	}

	public MenuNodeView(String name, Integer id) {
		super(name, id);
		init();
	}
	
	/**
	 * Restores a saved node: the document takes its id, base name and attributes before the bounds
	 * are applied.
	 */
	public MenuNodeView(Integer id, String baseName, Integer modelId,
			int x, int y, int w, int h, Attributes2 attr) {
		super(baseName, modelId, x, y, w, h);
		this.getDocument().setId(id);
		this.getDocument().setBaseName(baseName);
		this.getDocument().loadAttributes(attr);
		this.setBounds(x, y, w, h);
		// altX/altY, when present, place the dashboard part; otherwise it starts at x, y.
		this.setAltLocation((Integer) DocItem.attrOrDefault(attr, "altX", x),
				(Integer) DocItem.attrOrDefault(attr, "altY", y));
	}

	@Override
	protected void init() {
		super.init();
		String iconf = "";
		try {
			// The document's class must expose a public static String field named icon, and the
			// image is loaded from resources/ beside that class. If the lookup fails, the stack
			// trace is printed and the name stays empty.
			iconf = (String) getDocument().getClass().getField("icon").get(null);
		} catch (Exception e) { e.printStackTrace();
		}
		icon = new ImageIcon(getDocument().getClass().getResource("resources/"+iconf));
	}

	@Override
	public int getBodyHeight() { return height; }	

	@Override
	public int getBodyWidth() { return COLUMN_SIZE+2*PAD; }	

	@Override
	public Color[] getColors() {
		return new Color[] {Color.black, getDocument().getDisplayColor()};
	}

	/**
	 * Sets the plugin-created content, then links the copy to this view, which runs resetLayout().
	 */
	public MenuNodeView copyFor(DocItem doc) {
		MenuNodeView view = new MenuNodeView((PluginBase) doc, unique);
		view.setContent(((PluginBase) doc).createView(view));
		view.attachTo(this);
		return view;
	}

	@Override
	public void attachTo(BaseView parent) {
		super.attachTo(parent);
		// Layout runs after attaching, so the body and shapes are sized from the current counts.
		resetLayout();
	}

	public void resetLayout() {
		updateSize(false);
	}
	
	public void updateSize(boolean loading) {
		// Height grows 10 px per row past the first and never drops below 30. Counts 5 and 2 give
		// 10+4*10 = 50; zero counts give 0, so the height becomes 30.
		this.height = Math.max(ROW_SIZE,
				NODE_SIZE+(Math.max(leftCount,rightCount)-1)*NODE_SIZE);
		component.setSize(new Dimension(getBodyWidth(),getBodyHeight()));
		// outline and inner are recomputed from the new view size, with inner 2 px inside the
		// outline.
		outline = new Rectangle2D.Float(PAD, 0, getViewWidth()-2*PAD, getViewHeight()-1);
		inner = new Rectangle2D.Float(PAD+2, 2, getViewWidth()-2*PAD-4, getViewHeight()-5);

		// The document's default size and display colour then set the overall bounds and
		// background.
		setSize(getDocument().getDefaultSize());
		setBackground(getDocument().getDisplayColor());
		// The title label is placed 5 px below the content panel.
		titleLabel.setLocation(content.getX(), content.getY()+content.getHeight()+5);
	}

	public PluginBase getDocument() {
		return (PluginBase) super.getModel();
	}
	
	public void setUnique(boolean unique) { this.unique = unique; }
	public boolean isUnique() { return unique; }
	
	@Override
	protected Color[] getTextColors() { return palette; }

	/**
	 * The pin button reflects and sets the pinned state. The checkbox edits the document's
	 * unique flag, not the view's own unique field.
	 */
	@Override
	public void showPropertiesDialog() {
		JToggleButton headPin = new JToggleButton(pushpinIcon);
		headPin.setSelectedIcon(pinPushedIcon);
		headPin.setSelected(isPinned());
		JPanel spacePanel = new JPanel();
		spacePanel.setLayout(new BorderLayout());
		// A 165 px strut gives the pin column its height beside the preview.
		spacePanel.add(Box.createVerticalStrut(165), BorderLayout.CENTER);
		spacePanel.add(headPin, BorderLayout.NORTH);
		
		JCheckBox uniqueCheckBox = new JCheckBox("Unique");
		uniqueCheckBox.setSelected(isDocumentUnique());
		JPanel body = new JPanel();
		ArrayPreview preview = new ArrayPreview(getDocument());
		body.add(preview);
		body.add(spacePanel);
		body.add(uniqueCheckBox);
		// Cancel, or closing the dialog, leaves the pin and unique settings untouched.
		if (JOptionPane.showConfirmDialog(
				this.component, body, "Properties",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		// The simulation is stopped before any setting changes.
		getFrame().getConsole().stopSim();
		preview.refresh();
		setPinned(headPin.isSelected());
		setDocumentUnique(uniqueCheckBox.isSelected());
		canvas.repaint();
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
		return new Rectangle2D.Float(this.getX(), this.getY(), ROW_SIZE, COLUMN_SIZE).getPathIterator(null);
	}

	public ChoicePanel createPanel() {return new ChoicePanel(this.getDocument());}
	
	@Override
	public Point getPortLocation(int port) {
		// Ports are numbered left side first, then right side, each row 10 px apart starting at
		// y+5. With 2 left and 3 right ports, port 3 is right row 1 at (x+30, y+15). Higher port
		// numbers map to the outline centre.
		if (port < leftCount) {
			return new Point(getX(), getY()+MARGIN+port*NODE_SIZE);
		} else if (port < leftCount+rightCount) {
			return new Point(getX()+COLUMN_SIZE, getY()+MARGIN+(port-leftCount)*NODE_SIZE);
		} else {
			return new Point(getX()+(int)outline.getCenterX(), getY()+(int)outline.getCenterY());
		}
	}

	public void setLeftCount(int size) { this.leftCount = size; }
	public void setRightCount(int size) { this.rightCount = size; }

	public boolean isDocumentUnique() {
		return getDocument().isUnique();
	}
	
	public void setDocumentUnique(boolean unique) {
		this.getDocument().setUnique(unique);
	}
	
	@Override
    protected void handleMouse(MouseEvent e) {
        // A popup trigger opens the properties dialog. The event is then forwarded only if it is
        // also a left click and the view is on a canvas.
        if (MouseUtil.isPopupTrigger(e)) {
        	getViewCanvas().clearSelection();
            showPropertiesDialog();
        }
        if (!MouseUtil.isLeftClick(e)) return;
		if (canvas == null) return;
		forwardMouse(e);
    }
	
	/**
	 * These labels feed the panel's tooltips; until they are set, the mouse handler ignores
	 * motion.
	 */
	public void setLabels(String[] items) {
		((ChoicePanel) this.component).items = items;
	}
	
	/**
	 * Counts are read first because the height, outline and label positions all depend on them.
	 * content may be null, so the ChoiceView steps are guarded.
	 */
	public void refresh() {
        leftCount = getDocument().countInputs();
        rightCount = getDocument().countOutputs();
		((ChoicePanel) this.component).refresh();
		if (content != null) ((ChoiceView) this.content).refresh();
		this.height = Math.max(ROW_SIZE, NODE_SIZE+(Math.max(leftCount,rightCount)-1)*NODE_SIZE);
		component.setSize(new Dimension(getBodyWidth(),getBodyHeight()));
		// The name label is placed 5 px below the body panel.
		nameLabel.setLocation(component.getX(), component.getY()+component.getHeight()+5);
		outline = new Rectangle2D.Float(PAD, 0, getViewWidth()-2*PAD, getViewHeight()-1);
		inner = new Rectangle2D.Float(PAD+2, 2, getViewWidth()-2*PAD-4, getViewHeight()-5);
		setSize(getDocument().getDefaultSize());
		setBackground(getDocument().getDisplayColor());
		if (content != null) {
			titleLabel.setLocation(content.getX(), content.getY()+content.getHeight()+5);
			content.validate();
			content.repaint();
		}
		component.validate();
		component.repaint();
	}
	
	protected void showChoiceMenu(MouseEvent e) {
		// No menu opens when the document has no outputs.
		if (getDocument().getOutputNames().size() == 0) return;
		// The menu is rebuilt on each opening, so item enablement follows the document's current
		// isEnabled state.
		buildChoiceMenu();
		if (canvas != null) canvas.clearSelection();
		// The menu is shown over content at the click coordinates.
		choiceMenu.show(content, e.getX(), e.getY());
	}

	private void buildChoiceMenu() {
		choiceMenu = new JPopupMenu();
		int i=0;
		// Items keep the output order, matching the index ChoiceMenuListener counts. The action
		// command is the name itself, so duplicate names all resolve to the first.
		for (String name : (List<String>) getDocument().getOutputNames()) {
			JMenuItem item = new JMenuItem(name);
			item.setActionCommand(name);
			item.addActionListener(itemListener);
			item.setEnabled(getDocument().isEnabled(i++));
			choiceMenu.add(item);
		}
	}

	@Override
	public DocItem getModel() { return getDocument(); }
}
