/*
 * Shows a TermDocument as a 20 by 20 circle on the canvas, with a SliderInput controller for
 * entering values and a NodeCanvas that does the painting. A properties dialog edits the model's
 * property, interactive, precision and batch range fields. Once the dialog is accepted, it pushes
 * the model's value and format back into the controller. The controller helpers forward calls only
 * when a controller exists.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nova.visual.Attributes2;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.TermDocument;
import nova.visual.util.DialogBuilder;
import nova.visual.util.PropertyItem;
import nova.visual.util.ViewPanel;
import nova.visual.view.util.RangePanel;
import nova.visual.view.util.SliderInput;

/**
 * {@link GraphNodeView} is a {@link BaseView} for a {@link TermDocument}, drawn as a small circle.
 * <p>
 * Its settings (property, interactive, precision, batch range) are edited through a {@link DialogBuilder}.
 */
public class GraphNodeView extends BaseView implements PropertyItem {

	/**
	 * Each pair is indexed by selection state: NodeCanvas fills with element 0 when the view is
	 * selected and element 1 otherwise.
	 */
	static final Color redColors[] = { Color.black, new Color(255, 150, 150) };
	static final Color blueColors[] = { Color.black, new Color(150, 150, 255) };
	static final Color orangeColors[] = { Color.black, Color.orange };

	public static final Font smallFont = baseFont.deriveFont(10.0f);

	/**
	 * An alpha of 127 makes this fill roughly half transparent; it is handed to the SliderInput in
	 * initController.
	 */
	private final static Color fillColor = new Color(255, 150, 150, 127);

	private SliderInput controller;

	static final int nodeWidth = 20, nodeHeight = 20;

	/**
	 * The ellipse starts at (1,1) and is 18 pixels across, leaving a one-pixel margin inside the
	 * 20 by 20 body; its center is at (10,10).
	 */
	public static Ellipse2D circle = new Ellipse2D.Float(1, 1, nodeWidth - 2, nodeHeight - 2);

	FontMetrics metrics;

	public GraphNodeView() {
		this((String) null, Integer.valueOf(0), null);
	}

	public GraphNodeView(TermDocument model) {
		this(model, false);
	}

	/**
	 * The property flag is stored in highlighted. When it is true, the name label turns italic and
	 * shows the model's scale instead of a name.
	 */
	public GraphNodeView(TermDocument model, boolean property) {
		super(model);
		this.highlighted = property;
		init();
		initController();

		if (property) {
			nameLabel.setFont(nameLabel.getFont().deriveFont(Font.ITALIC));
			setLabelText(this.getNodeModel().getScale().toString());
			component.repaint();
		}
	}

	/**
	 * Only highlighted (property) views take the notified text as their label; the call does
	 * nothing on other views.
	 */
	@Override
	public void notifyView(String text) {
		if (highlighted) setLabelText(text);
	}

	/**
	 * The no-argument constructor reaches here with a null label, id 0 and a null container.
	 */
	public GraphNodeView(String label, Integer Id, NVFrame container) {
		super(label, Id.intValue());
		setModel(new TermDocument(this, container));
		init();
		initController();
	}

	/**
	 * The model is created with the given ID and filled from the saved attributes before the
	 * bounds are set.
	 */
	public GraphNodeView(Integer ID, String name, int type, int x, int y, int w, int h, Attributes2 atts, NVFrame owner) {
		super(name, type);
		setModel(new TermDocument(this, ID, owner));
		this.getNodeModel().loadAttributes(atts);
		setBounds(x, y, w, h);
		initController();
	}

	@Override
	public void init() {
		super.init();
		metrics = component.getFontMetrics(GraphNodeView.smallFont);
	}

	@Override
	public int getBodyWidth() {
		return nodeWidth;
	}

	@Override
	public int getBodyHeight() {
		return nodeHeight;
	}

	@Override
	public Color[] getColors() {
		// Property nodes use the orange pair; all other nodes use the red pair.
		if (this.getNodeModel().isProperty()) {
			return orangeColors;
		}
		return redColors;
	}

	/**
	 * The copy keeps this view's property flag; the rest of its state comes from attachTo.
	 */
	public GraphNodeView copyNode(DocItem newItem) {
		GraphNodeView newitem = new GraphNodeView((TermDocument) newItem, highlighted);
		newitem.attachTo(this);
		return newitem;
	}

	public TermDocument getNodeModel() {
		return (TermDocument) super.getModel();
	}

	@Override
	public void setHighlighted(boolean p) {
		highlighted = p;
	}

	@Override
	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	public void showPropertiesDialog() {

		// The editing flag stays on for the whole dialog loop, including any reopened passes, and
		// is cleared only after the loop ends.
		setEditing(true);

		PropertyDialogListener listener;

		// Every pass rebuilds all widgets from the model's current values, so a reopened dialog
		// shows whatever the previous pass saved.
		do {
			Object opts = null;
			JPanel inner = new JPanel();
			JCheckBox propertyBox = new JCheckBox("Property");
			JCheckBox interactiveBox = new JCheckBox("Interactive");
			// The range is 0 to 3 in steps of 1; the starting value 0 is replaced at once by the
			// model's precision.
			SpinnerNumberModel precisionModel = new SpinnerNumberModel(0, 0, 3, 1);
			JSpinner precisionSpinner = new JSpinner(precisionModel);
			listener = new PropertyDialogListener(this);
			propertyBox.setSelected(getNodeModel().isProperty());
			interactiveBox.setSelected(getNodeModel().isInteractive());
			precisionSpinner.setValue(getNodeModel().getPrecision());
			JPanel main = new JPanel();
			main.add(propertyBox);
			main.add(Box.createHorizontalStrut(10));
			main.add(interactiveBox);
			main.add(Box.createHorizontalStrut(10));
			main.add(precisionSpinner);
			main.add(new JLabel("Precision"));
			DialogBuilder builder = new DialogBuilder(getNodeModel());
			String ans;

			if (getNodeModel().isGraphTerm()) {
				JButton reset = new JButton("Reset");
				JButton accept = new JButton("Accept");
				JButton image = new JButton("Import");
				JCheckBox step = new JCheckBox("Step Function");
				JCheckBox show = new JCheckBox("Show Data Points");
				inner.add(reset);
				inner.add(step);
				inner.add(show);
				inner.add(accept);
				inner.add(image);
				ans = getNodeModel().getName() + " = Graph of";

			} else {
				ans = getNodeModel().getName() + " =";
			}

			JPanel batchPanel = new JPanel();
			batchPanel.setLayout(new BoxLayout(batchPanel, BoxLayout.Y_AXIS));

			// The range panel and the builder start in opposite enabled states based on the
			// batched flag. BatchCheckListener then keeps them opposite as the box is toggled.
			RangePanel sliderPanel = new RangePanel(getNodeModel().getBot(), getNodeModel().getTop(), getNodeModel().getDelta());
			sliderPanel.setEnabled(getNodeModel().isBatched());
			builder.setEnabled(!getNodeModel().isBatched());

			JPanel batchinfo = new JPanel();
			// Keeps the preferred width and fixes the height at 50 pixels.
			batchinfo.setPreferredSize(new Dimension(batchinfo.getPreferredSize().width, 50));
			JCheckBox batchProcess = new JCheckBox();
			batchProcess.setSelected(getNodeModel().isBatched());
			batchProcess.addActionListener(new BatchCheckListener(this, sliderPanel, batchProcess, builder));

			batchinfo.add(new JLabel("Batch Process"));
			batchinfo.add(batchProcess);
			batchPanel.add(batchinfo);
			batchPanel.add(Box.createVerticalStrut(2));
			batchPanel.add(sliderPanel);

			JPanel maincontainer = new JPanel();
			maincontainer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory
					.createEmptyBorder(10, 5, 25, 10)));
			maincontainer.setLayout(new BorderLayout());
			maincontainer.add(batchPanel, BorderLayout.NORTH);

			// The model is written only when show returns true; otherwise this pass changes
			// nothing.
			if (builder.show(inner, ans, main, maincontainer, listener)) {
				if (getNodeModel().isGraphTerm()) {
				}
				this.getNodeModel().setProperty(propertyBox.isSelected());
				this.getNodeModel().setInteractive(interactiveBox.isSelected());

				// The cast holds because a SpinnerNumberModel built from int arguments stores
				// Integer values.
				this.getNodeModel().setPrecision((Integer) precisionSpinner.getValue());
				// Batch settings are saved before the value and controller refresh below, so the
				// refresh sees the new range and precision.
				this.getNodeModel().setBatched(batchProcess.isSelected());
				this.getNodeModel().setBot(sliderPanel.getBot());
				this.getNodeModel().setTop(sliderPanel.getTop());
				this.getNodeModel().setDelta(sliderPanel.getDelta());
				this.updateValue(null);
				this.controller.refreshFormat();
				this.refreshController();
			}

		}

		// Reopen the dialog when the listener's action fired
		while (listener.done);

		setEditing(false);
		canvas.repaint();
	}

	/**
	 * Returns a center {@link Point} for this node.
	 * 
	 * @param parameter
	 *            Unused
	 */
	@Override
	public Point getPortLocation(int parameter) {
		// The port sits at the circle's center: a node at (100,50) yields (110,60), since the
		// center offset is 10 on each axis.
		return new Point(getX() + (int) circle.getCenterX(), getY() + (int) circle.getCenterY());
	}

	/**
	 * Returns a path iterator for the node shape.
	 */
	@Override
	public PathIterator getOutline() {
		// The outline uses the full 20 by 20 ellipse at the node's position, flattened into line
		// segments with a flatness of 3.0.
		PathIterator p = new Ellipse2D.Float(getX(), getY(), nodeWidth, nodeHeight).getPathIterator(null);
		return new FlatteningPathIterator(p, 3.0);
	}

	private void initController() {
		controller = new SliderInput(this, fillColor, nodeWidth, nodeHeight);
	}

	public void refreshController() {
		if (controller != null) {
			controller.applyValue();
		}
	}

	public void updateValue(Object value) {
		if (controller != null) {
			controller.setValue(value);
		}
	}

	public void reset() {
		if (controller != null) {
			controller.reveal();
		}
	}

	public void finish() {
		if (controller != null) {
			controller.conceal();
		}
	}

	/**
	 * A value is applied only while the controller is shown, and only if it is a Double; any other
	 * value is ignored.
	 */
	public void setNumericValue(Object value) {
		if (controller == null) {
			return;
		}

		if (controller.isShown()) {
			if (value instanceof Double) {
				controller.setValue((Double) value);
			}
		}
	}

	public NodeCanvas createCanvas() {
		return new NodeCanvas(this);
	}

	@Override
	protected void handleMouse(MouseEvent e) {
		// While the slider is shown it keeps the mouse, so the base view's handling (such as
		// dragging) is skipped.
		if (controller.isShown())
			return;
		super.handleMouse(e);
	}

	@Override
	public DocItem getModel() {
		return this.getNodeModel();
	}

	@Override
	public BaseView copyFor(DocItem newItem) {
		return this.copyNode(newItem);
	}

	@Override
	protected ViewPanel createPanel() {
		return createCanvas();
	}

}
