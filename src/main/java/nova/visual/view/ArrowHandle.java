package nova.visual.view;

import java.awt.Point;

import nova.visual.doc.StockNode;

/**
 * One flow end connected to a stock: the stock view, the flow view and which end of the flow
 * (output = the flow fills the stock, input = the flow drains it). The flow's pipe ends at
 * getPoint, on the stock's border facing the flow.
 */
public class ArrowHandle
{
	final StockView stock;
	final FlowView flow;
	final boolean output;

	public ArrowHandle (StockView stock, FlowView flow, boolean output)
	{
		this.stock = stock;
		this.flow = flow;
		this.output = output;
	}

	public StockNode getEnd()
	{
		return stock.getModel();
	}

	public StockView getView() { return stock; }

	public FlowView getFlow() { return flow; }

	public boolean isOutput() { return output; }

	/**
	 * Where the line from the stock's centre to the flow's centre leaves the stock's rectangle.
	 */
	public Point getPoint()
	{
		double w = stock.getViewWidth() / 2.0;
		double h = stock.getViewHeight() / 2.0;
		double cx = stock.getX() + w;
		double cy = stock.getY() + h;
		Point to = flow.getCenter();
		double dx = to.x - cx;
		double dy = to.y - cy;
		if (dx == 0 && dy == 0)
			return new Point ((int) cx, (int) cy);
		double scale = Math.min (dx == 0 ? Double.MAX_VALUE : w / Math.abs (dx),
								 dy == 0 ? Double.MAX_VALUE : h / Math.abs (dy));
		return new Point ((int) Math.round (cx + dx * scale), (int) Math.round (cy + dy * scale));
	}
}
