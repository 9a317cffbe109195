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
import nova.visual.util.ViewPanel;

/**
 * View of a PluginBase document. A popup click lists the document's output names as a choice menu.
 */
public class MenuNodeView extends BaseShape {
	protected static final Color[] selectedColors = new Color[] {Color.white, Color.black, Color.red};
	
	protected static final ImageIcon pushpinIcon =
			new ImageIcon(TableView.class.getResource("util/resources/purple-pushpin.png"));
	protected static final ImageIcon pinPushedIcon =
			new ImageIcon(TableView.class.getResource("util/resources/purple-pinpushed.png"));

	/**
	 * The box is 30x30 with a 10px pad on each side, giving a width of 50. ChoicePanel draws the
	 * right stubs at 40..50.
	 */
	protected static final int NODE_SIZE = 10;
	protected static final int ROW_SIZE  = 3*NODE_SIZE;
	protected static final int COLUMN_SIZE  = 3*NODE_SIZE;
	protected static final int TAB_SIZE  = NODE_SIZE;
	protected static final int MARGIN = NODE_SIZE/2;
	protected static final int PAD = NODE_SIZE;
	
	Rectangle2D outline = new Rectangle2D.Float(PAD, 0, COLUMN_SIZE-1, ROW_SIZE-1);
	Rectangle2D inner = new Rectangle2D.Float(PAD+2, 2, COLUMN_SIZE-MARGIN, ROW_SIZE-MARGIN);
	
	private Color[] palette = selectedColors;
	int leftCount=0;
	int rightCount=0;
	private int height=ROW_SIZE;
	private boolean unique=false;
	private JPopupMenu choiceMenu;
	ImageIcon icon;
	
	ActionListener itemListener = new ChoiceMenuListener(this);

	public MenuNodeView() {
		this(null, 0);
	}
	
	public MenuNodeView(PluginBase doc) {
		this(doc, false);
	}
	
	/**
	 * The view registers with the document before initialize(). ChoicePanel later fetches this
	 * view through the document.
	 */
	public MenuNodeView(PluginBase doc, boolean unique) {
		super(doc);
		doc.attachView((BaseView) this);
		this.unique = unique;
		initialize();
	}

	public MenuNodeView(String name, Integer id) {
		super(name, id);
		initialize();
	}
	
	public MenuNodeView(Integer id, String baseName, Integer modelId,
			int x, int y, int w, int h, Attributes2 attr) {
		super(baseName, modelId, x, y, w, h);
		this.getDocument().setId(id);
		this.getDocument().setBaseName(baseName);
		this.getDocument().loadAttributes(attr);
		this.setBounds(x, y, w, h);
		// altX/altY, when present, override the position given to setBounds.
		this.setLocation((Integer) DocItem.attrOrDefault(attr, "altX", x),
				(Integer) DocItem.attrOrDefault(attr, "altY", y));
	}

	/**
	 * Reads the public static "icon" field of the document's runtime class by reflection. If that
	 * fails, the stack trace is printed and the path becomes "resources/".
	 */
	@Override
	protected void initialize() {
		super.initialize();
		String iconf = "";
		try {
			iconf = (String) getDocument().getClass().getField("icon").get(null);
		} catch (Exception e) { e.printStackTrace();
		}
		icon = new ImageIcon(getDocument().getClass().getResource("resources/"+iconf));
	}

	@Override
	public int getHeight() { return height; }	

	@Override
	public int getWidth() { return COLUMN_SIZE+2*PAD; }	

	/**
	 * A new array is built on each call, so a change to the document's display colour shows up at
	 * once.
	 */
	@Override
	public Color[] getPalette() {
		return new Color[] {Color.black, getDocument().getDisplayColor()};
	}

	/**
	 * Attaches the plugin-created view and then this one. Each attach runs resetLayout().
	 */
	public MenuNodeView copyFor(DocItem doc) {
		MenuNodeView view = new MenuNodeView((PluginBase) doc, unique);
		view.attach(((PluginBase) doc).createView(view));
		view.attach(this);
		return view;
	}

	@Override
	public void attach(BaseView parent) {
		super.attach(parent);
		resetLayout();
	}

	public void resetLayout() {
		updateSize(false);
	}
	
	/**
	 * Example: 5 ports on one side give 10+4*10 = 50. After that the size is reset to the
	 * document's default size.
	 */
	public void updateSize(boolean loading) {
		this.height = Math.max(ROW_SIZE,
				NODE_SIZE+(Math.max(leftCount,rightCount)-1)*NODE_SIZE);
		panel.setSize(new Dimension(getWidth(),getHeight()));
		outline = new Rectangle2D.Float(PAD, 0, getBaseWidth()-2*PAD, getBaseHeight()-1);
		inner = new Rectangle2D.Float(PAD+2, 2, getBaseWidth()-2*PAD-4, getBaseHeight()-5);

		setSize(getDocument().getDefaultSize());
		setBackground(getDocument().getDisplayColor());
		titleLabel.setLocation(view.getX(), view.getY()+view.getHeight()+5);
	}

	public PluginBase getDocument() {
		return (PluginBase) super.getModel();
	}
	
	@Override
	public void setUnique(boolean unique) { this.unique = unique; }
	@Override
	public boolean isUnique() { return unique; }
	
	@Override
	protected Color[] getFillPalette() { return palette; }

	/**
	 * The pin button reflects and sets the highlight state. The checkbox edits the document's
	 * unique flag, not the view's own unique field.
	 */
	@Override
	public void showPropertiesDialog() {
		JToggleButton headPin = new JToggleButton(pushpinIcon);
		headPin.setSelectedIcon(pinPushedIcon);
		headPin.setSelected(isHighlighted());
		JPanel spacePanel = new JPanel();
		spacePanel.setLayout(new BorderLayout());
		spacePanel.add(Box.createVerticalStrut(165), BorderLayout.CENTER);
		spacePanel.add(headPin, BorderLayout.NORTH);
		
		JCheckBox uniqueCheckBox = new JCheckBox("Unique");
		uniqueCheckBox.setSelected(getUnique());
		JPanel body = new JPanel();
		ArrayPreview preview = new ArrayPreview(getDocument());
		body.add(preview);
		body.add(spacePanel);
		if (JOptionPane.showConfirmDialog(
				this.panel, body, "Properties",
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) return;
		// The simulation is stopped before the preview refresh and the new settings.
		getSimulation().stopSim();
		preview.refresh();
		setHighlighted(headPin.isSelected());
		setUnique2(uniqueCheckBox.isSelected());
		canvas.repaint();
	}
	
	@Override
	public void onElementAdded(SchematicCanvas canvas, Point pt) {
		super.onElementAdded(canvas, pt);
	}
	
	@Override
	public void onElementSelected(SchematicCanvas canvas) {
		super.onElementSelected(canvas);
	}
	
	@Override
	public PathIterator getShape() {
		// Fixed 30x30 at the view origin. ROW_SIZE and COLUMN_SIZE are equal, so their order has
		// no effect.
		return new Rectangle2D.Float(this.getX(), this.getY(), ROW_SIZE, COLUMN_SIZE).getPathIterator(null);
	}

	public ChoicePanel createHandle() {return new ChoicePanel(this.getDocument());}
	
	@Override
	public Point getPortLocation(int port) {
		if (port < leftCount) {
			return new Point(getX(), getY()+MARGIN+port*NODE_SIZE);
		} else if (port < leftCount+rightCount) {
			return new Point(getX()+COLUMN_SIZE, getY()+MARGIN+(port-leftCount)*NODE_SIZE);
		} else {
			return new Point(getX()+(int)outline.getCenterX(), getY()+(int)outline.getCenterY());
		}
	}

	/**
	 * refresh() overwrites these counts from the document.
	 */
	public void setLeftCount(int size) { this.leftCount = size; }
	public void setRightCount(int size) { this.rightCount = size; }

	/**
	 * This reads the document's flag, separate from the field behind isUnique().
	 */
	public boolean getUnique() {
		return getDocument().isUnique();
	}
	
	public void setUnique2(boolean unique) {
		this.getDocument().setUnique(unique);
	}
	
	@Override
    protected void handleMouse(MouseEvent e) {
        if (MouseUtil.isPopupTrigger(e)) {
        	getViewCanvas().clearSelection();
            showPropertiesDialog();
        }
        if (!MouseUtil.isLeftClick(e)) return;
		if (canvas == null) return;
		handleCanvasClick(e);
    }
	
	public void setItems(String[] items) {
		((ChoicePanel) this.panel).items = items;
	}
	
	/**
	 * Counts are read first because the height, outline and label positions all depend on them.
	 * view may be null, so the ChoiceView steps are guarded.
	 */
	public void refresh() {
        leftCount = getDocument().countInputs();
        rightCount = getDocument().countOutputs();
		((ChoicePanel) this.panel).refresh();
		if (view != null) ((ChoiceView) this.view).refresh();
		this.height = Math.max(ROW_SIZE, NODE_SIZE+(Math.max(leftCount,rightCount)-1)*NODE_SIZE);
		panel.setSize(new Dimension(getWidth(),getHeight()));
		nameLabel.setLocation(panel.getX(), panel.getY()+panel.getHeight()+5);
		outline = new Rectangle2D.Float(PAD, 0, getBaseWidth()-2*PAD, getBaseHeight()-1);
		inner = new Rectangle2D.Float(PAD+2, 2, getBaseWidth()-2*PAD-4, getBaseHeight()-5);
		setSize(getDocument().getDefaultSize());
		setBackground(getDocument().getDisplayColor());
		if (view != null) {
			titleLabel.setLocation(view.getX(), view.getY()+view.getHeight()+5);
			view.validate();
			view.repaint();
		}
		panel.validate();
		panel.repaint();
	}
	
	/**
	 * No menu appears when there are no outputs. It is rebuilt each time so enabled states are
	 * current.
	 */
	protected void showChoiceMenu(MouseEvent e) {
		if (getDocument().getOutputNames().size() == 0) return;
		buildChoiceMenu();
		if (canvas != null) canvas.clearSelection();
		choiceMenu.show(view, e.getX(), e.getY());
	}

	/**
	 * Item i is enabled by isEnabled(i), in output-name order. The name doubles as the action
	 * command.
	 */
	private void buildChoiceMenu() {
		choiceMenu = new JPopupMenu();
		int i=0;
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
	
	@Override
	public BaseView copyForModel(DocItem model) { return copyFor(model); }
	
	@Override
	public ViewPanel getPanel() { return createHandle(); }
}
