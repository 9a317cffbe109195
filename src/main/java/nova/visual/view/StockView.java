package nova.visual.view;

import java.awt.Color;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nova.visual.Attributes2;
import nova.visual.Mode;
import nova.visual.NVFrame;
import nova.visual.doc.DocItem;
import nova.visual.doc.StockNode;
import nova.visual.util.DialogBuilder;
import nova.visual.view.util.TrendValuePanel;

/**
 * View of a StockNode: a box (BodyPanel) that flows connect to. In interactive mode the box opens
 * into a trend of the stock's value over the run (TrendValuePanel).
 */
public class StockView extends BaseView implements ConnectableView
{
	/** [selected, normal] fill. */
	static final Color[] colors = {Color.black, new Color(150, 200, 255)};
	static final int BODY_WIDTH = 40;
	static final int BODY_HEIGHT = 40;

	private TrendValuePanel trend;

	public StockView(StockNode model)
	{
		this(model, false);
	}

	/**
	 * A phantom is an extra view of the same stock, drawn with the dashed alias outline.
	 */
	public StockView(StockNode model, boolean phantom)
	{
		super(model);
		highlighted = phantom;
		init();
	}

	public StockView(Integer id, String base, Integer seq, int x, int y, int w, int h,
					 Attributes2 atts, NVFrame frame)
	{
		super(base, seq);
		setModel(new StockNode(this, id, frame));
		getModel().loadAttributes(atts);
		setBounds(x, y, w, h);
	}

	@Override
	protected void init()
	{
		super.init();
		trend = new TrendValuePanel(this, colors[1], getViewWidth(), getViewHeight());
	}

	@Override
	protected BodyPanel createPanel()
	{
		return new BodyPanel(this);
	}

	@Override
	public StockNode getModel()
	{
		return (StockNode) super.getModel();
	}

	@Override
	public BaseView copyFor(DocItem model)
	{
		StockView copy = new StockView((StockNode) model, highlighted);
		copy.attachTo(this);
		return copy;
	}

	/**
	 * The box's size: as placed or loaded, else the default. It is kept in the bounds, so the
	 * trend's opening (which grows only the panel) does not change it.
	 */
	@Override
	public int getBodyWidth() { return (bounds.width > 0) ? bounds.width : BODY_WIDTH; }

	@Override
	public int getBodyHeight() { return (bounds.height > 0) ? bounds.height : BODY_HEIGHT; }

	@Override
	public Color[] getColors() { return colors; }

	@Override
	public PathIterator getOutline()
	{
		return new Rectangle2D.Float(getX(), getY(), getViewWidth(), getViewHeight()).getPathIterator(null);
	}

	@Override
	public Object getModelValue()
	{
		return getModel().getValue();
	}

	/**
	 * Opens the trend; with travel the trend scrolls and keeps only the latest samples.
	 */
	public void startInteraction(boolean travel)
	{
		if (trend != null) trend.expand(travel);
	}

	public void stopInteraction()
	{
		if (trend != null) trend.collapse();
	}

	public void clearHistory()
	{
		if (trend != null) trend.reset();
	}

	/**
	 * One sample of the run: the stock's value at the given time.
	 */
	public void setRange(Double time, Double value)
	{
		if (trend != null) trend.addSample(time, value);
	}

	/**
	 * The flow's input or output end linked to this stock, if any.
	 */
	@Override
	public ArrowHandle getArrow(FlowView flow)
	{
		ArrowHandle a = (flow.inputHandle == null) ? null : flow.inputHandle.getLinked();
		if (a != null && a.getView() == this) return a;
		a = (flow.outputHandle == null) ? null : flow.outputHandle.getLinked();
		if (a != null && a.getView() == this) return a;
		return null;
	}

	/**
	 * The stock's initial value (its expression) and its options. The options change only when
	 * the dialog is accepted.
	 */
	@Override
	public void showPropertiesDialog()
	{
		getFrame().setMode(Mode.NORMAL);
		setEditing(true);
		StockNode stock = getModel();
		JCheckBox noNegBox = new JCheckBox("Non-negative", stock.isNoNeg());
		JCheckBox discreteBox = new JCheckBox("Discrete", stock.isDiscrete());
		JCheckBox localBox = new JCheckBox("Local", stock.isLocalVar());
		JCheckBox travelBox = new JCheckBox("Travel", stock.isTravel());
		JSpinner historySpinner = new JSpinner(new SpinnerNumberModel(Math.max(0, stock.getHistory()), 0, 100000, 1));
		JPanel panel = new JPanel();
		panel.add(noNegBox);
		panel.add(discreteBox);
		panel.add(localBox);
		panel.add(travelBox);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(historySpinner);
		panel.add(new JLabel("History"));
		if (new DialogBuilder(stock).showDialog(panel, stock.getName() + " =", null))
		{
			stock.setNoNeg(noNegBox.isSelected());
			stock.setDiscrete(discreteBox.isSelected());
			stock.setLocalVar(localBox.isSelected());
			stock.setTravel(travelBox.isSelected());
			stock.setHistory(((Integer) historySpinner.getValue()).intValue());
		}
		setEditing(false);
		component.repaint();
	}
}
