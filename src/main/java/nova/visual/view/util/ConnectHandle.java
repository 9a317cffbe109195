package nova.visual.view.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nova.visual.SchematicCanvas;
import nova.visual.ViewCanvas;
import nova.visual.doc.DocItem;
import nova.visual.doc.FlowDoc;
import nova.visual.doc.StockNode;
import nova.visual.util.CanvasItem;
import nova.visual.util.ViewPanel;
import nova.visual.view.ArrowHandle;
import nova.visual.view.BaseView;
import nova.visual.view.ConnectableView;
import nova.visual.view.FlowView;
import nova.visual.view.StockView;

/**
 * One end of a flow: the input end (the source side) or the output end (the target side). The
 * end is either linked to a stock through an ArrowHandle or free, drawn as a cloud at its point.
 * A free end shows a small knob while its flow is selected; dragging the knob onto a stock
 * connects the end, dropping it elsewhere moves the cloud there.
 */
public class ConnectHandle implements CanvasItem
{
	static final int KNOB = 7;
	static final int CLOUD = 7;
	static final Stroke pipeStroke = new BasicStroke (3.0f);
	static final Stroke innerStroke = new BasicStroke (1.0f);

	private FlowView flow;
	private final boolean output;
	private Point point = new Point();
	private ArrowHandle linked = null;
	private ArrowHandle oldLinked = null;
	private boolean visible = false;
	private boolean connecting = false;
	private Point dragAnchor = new Point();
	private ViewCanvas canvas = null;
	private final JComponent knob = new Knob();

	public ConnectHandle (FlowView flow, boolean output)
	{
		this.flow = flow;
		this.output = output;
		KnobListener listener = new KnobListener();
		knob.addMouseListener (listener);
		knob.addMouseMotionListener (listener);
	}

	public void attachTo (FlowView flow)
	{
		this.flow = flow;
	}

	public FlowView getFlow() { return flow; }

	public JComponent getComponent() { return knob; }

	public ArrowHandle getLinked() { return linked; }

	public ArrowHandle getOldLinked() { return oldLinked; }

	/**
	 * Links this end to a stock: the flow document gets the stock as its source or target, and
	 * the stock lists the flow among its flows.
	 */
	public void attach (ArrowHandle handle)
	{
		linked = handle;
		FlowDoc doc = flow.getNode();
		StockNode stock = handle.getEnd();
		if (output)
		{
			doc.setTarget (stock);
			stock.addChild (doc, 0);
		}
		else
		{
			doc.setSource (stock);
			stock.addAuxChild (doc, 0);
		}
		syncKnob();
	}

	/**
	 * Frees a linked end at the point it was linked at; the link is kept for reconnect. The flow
	 * document's end is cleared by its own callers (removeEnd, clearEnds).
	 */
	public void disconnect (SchematicCanvas canvas)
	{
		if (linked == null) return;
		point = linked.getPoint();
		if (output)
			linked.getEnd().removeChild (flow.getNode(), 0);
		else
			linked.getEnd().removeAuxChild (flow.getNode(), 0);
		oldLinked = linked;
		linked = null;
		if (canvas != null) this.canvas = canvas;
		syncKnob();
	}

	/**
	 * Restores the last link, but only while the flow document names that stock as this end
	 * again (restoreEnd, restoreSaved), so a view never shows a link the document lacks.
	 */
	public void reconnect()
	{
		if (linked != null || oldLinked == null) return;
		FlowDoc doc = flow.getNode();
		StockNode end = output ? doc.getTarget() : doc.getSource();
		if (end != oldLinked.getEnd()) return;
		linked = oldLinked;
		if (output)
			end.addChild (doc, 0);
		else
			end.addAuxChild (doc, 0);
		syncKnob();
	}

	/**
	 * True when this end is free, the arrow is meant for this end and its stock is not already
	 * the other end of the flow.
	 */
	public boolean canAccept (ArrowHandle handle, BaseView target)
	{
		if (linked != null || handle.isOutput() != output || handle.getView() != target)
			return false;
		FlowDoc doc = flow.getNode();
		StockNode other = output ? doc.getSource() : doc.getTarget();
		return other != handle.getEnd();
	}

	/** A copy for a copied flow; remap then relinks it to the copied stocks. */
	public ConnectHandle copy()
	{
		ConnectHandle h = new ConnectHandle (flow, output);
		h.point = new Point (getPoint());
		h.linked = linked;
		return h;
	}

	/**
	 * Moves this end to the copied flow. A linked end follows its stock into the copy when the
	 * stock was copied too (map: original item to copy); otherwise it becomes a cloud.
	 */
	public ConnectHandle remap (HashMap map, FlowView newFlow)
	{
		flow = newFlow;
		ArrowHandle old = linked;
		linked = null;
		oldLinked = null;
		if (old == null) return this;
		Object copy = map.get (old.getEnd());
		if (copy instanceof StockNode)
			attach (new ArrowHandle (((StockNode) copy).getStockView(), newFlow, output));
		else if (output)
			newFlow.getNode().setTarget (null);
		else
			newFlow.getNode().setSource (null);
		return this;
	}

	public Point getPoint()
	{
		return (linked != null) ? linked.getPoint() : new Point (point);
	}

	public Point getPoint (int index)
	{
		return getPoint();
	}

	public void setPoint (Point p)
	{
		point = new Point (p);
		syncKnob();
	}

	public void setVisible (boolean show)
	{
		visible = show;
		syncKnob();
	}

	public void updateBounds (SchematicCanvas canvas)
	{
		this.canvas = canvas;
		syncKnob();
	}

	public void refresh (SchematicCanvas canvas)
	{
		updateBounds (canvas);
		canvas.repaint();
	}

	private ViewCanvas host()
	{
		return (flow.getViewCanvas() != null) ? flow.getViewCanvas() : canvas;
	}

	/**
	 * The knob is on the canvas only while this end is free and shown, or while it is being
	 * dragged.
	 */
	private void syncKnob()
	{
		ViewCanvas host = host();
		boolean show = connecting || (visible && linked == null);
		if (show && host != null)
		{
			if (knob.getParent() != host)
			{
				host.add (knob);
				host.setComponentZOrder (knob, 0);
			}
			knob.setBounds (point.x - KNOB / 2, point.y - KNOB / 2, KNOB, KNOB);
		}
		else if (knob.getParent() != null)
		{
			knob.getParent().remove (knob);
		}
		if (host != null) host.repaint();
	}

	/**
	 * Draws the pipe from this end to the flow's valve, on the canvas. A free end ends in a
	 * cloud; the output end carries the arrow head.
	 */
	public void paint (Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Point end = getPoint();
		int vy = flow.getY() + flow.getViewHeight() / 2;
		Point valve = output ? new Point (flow.getX() + flow.getViewWidth(), vy) : new Point (flow.getX(), vy);
		Color saveColor = g2.getColor();
		Stroke saveStroke = g2.getStroke();
		g2.setColor (Color.darkGray);
		g2.setStroke (pipeStroke);
		g2.drawLine (valve.x, valve.y, end.x, end.y);
		g2.setColor (Color.white);
		g2.setStroke (innerStroke);
		g2.drawLine (valve.x, valve.y, end.x, end.y);
		g2.setStroke (saveStroke);
		double dx = end.x - valve.x;
		double dy = end.y - valve.y;
		double len = Math.max (1.0, Math.sqrt (dx * dx + dy * dy));
		dx /= len;
		dy /= len;
		if (linked == null)
		{
			for (int i = -1; i <= 1; i++)
			{
				Ellipse2D puff = new Ellipse2D.Double (end.x - CLOUD + i * 5 * -dy, end.y - CLOUD + i * 5 * dx,
													   2 * CLOUD, 2 * CLOUD);
				g2.setColor (Color.white);
				g2.fill (puff);
				g2.setColor (Color.gray);
				g2.draw (puff);
			}
		}
		if (output)
		{
			// The tip sits on the stock's border, or just short of the cloud.
			double tx = end.x - (linked == null ? dx * CLOUD : 0);
			double ty = end.y - (linked == null ? dy * CLOUD : 0);
			int[] xs = {(int) tx, (int) (tx - 9 * dx + 5 * dy), (int) (tx - 9 * dx - 5 * dy)};
			int[] ys = {(int) ty, (int) (ty - 9 * dy - 5 * dx), (int) (ty - 9 * dy + 5 * dx)};
			g2.setColor (Color.darkGray);
			g2.fillPolygon (xs, ys, 3);
		}
		g2.setColor (saveColor);
	}

	// === CanvasItem: a free end moves with a selection like an item ===================

	public DocItem getModel() { return flow.getModel(); }

	public Point getOrigin() { return new Point (getX(), getY()); }

	public void setPosition (Point p) { moveTo (p.x, p.y); }

	public void setDragAnchor (Point p) { dragAnchor = p; }

	public Point getDragAnchor() { return dragAnchor; }

	public void setSelected (boolean select) { setVisible (select); }

	public int getX() { return getPoint().x - KNOB / 2; }

	public int getY() { return getPoint().y - KNOB / 2; }

	public void moveTo (int x, int y)
	{
		if (linked != null) return;
		setPoint (new Point (x + KNOB / 2, y + KNOB / 2));
	}

	public void setCanvas (ViewCanvas canvas) { this.canvas = canvas; }

	public void reattach() { syncKnob(); }

	public int getLeft() { return getX(); }

	public int getTop() { return getY(); }

	public int getRight() { return getX() + KNOB; }

	public int getBottom() { return getY() + KNOB; }

	public void setAttached (boolean attached, ViewCanvas canvas)
	{
		this.canvas = attached ? canvas : null;
		if (!attached) visible = false;
		syncKnob();
	}

	/** The knob: a small square in the flow's highlight colour. */
	class Knob extends JComponent
	{
		@Override
		public void paintComponent (Graphics g)
		{
			g.setColor (FlowView.highlightColor);
			g.fillRect (0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Press starts the canvas's connecting state; drags go on to the canvas so its preview line
	 * follows; the release connects to the stock under the pointer or moves the cloud there.
	 */
	class KnobListener extends MouseAdapter
	{
		@Override
		public void mousePressed (MouseEvent e)
		{
			SchematicCanvas c = flow.getViewCanvas();
			if (c == null) return;
			connecting = true;
			c.startConnectingFlow (ConnectHandle.this, e.getPoint());
		}

		@Override
		public void mouseDragged (MouseEvent e)
		{
			if (!connecting) return;
			SchematicCanvas c = flow.getViewCanvas();
			c.dispatchEvent (SwingUtilities.convertMouseEvent (knob, e, c));
		}

		@Override
		public void mouseReleased (MouseEvent e)
		{
			if (!connecting) return;
			connecting = false;
			SchematicCanvas c = flow.getViewCanvas();
			Point p = SwingUtilities.convertPoint (knob, e.getPoint(), c);
			c.cancelConnectingFlow();
			BaseView target = null;
			for (Component comp : c.getComponents())
			{
				if (comp instanceof ViewPanel && comp.isVisible() && comp.getBounds().contains (p)
						&& ((ViewPanel) comp).getItem() instanceof ConnectableView)
				{
					target = (BaseView) ((ViewPanel) comp).getItem();
					break;
				}
			}
			if (target != null)
			{
				ArrowHandle arrow = new ArrowHandle ((StockView) target, flow, output);
				if (flow.canConnect (arrow, target))
				{
					attach (arrow);
					c.completeConnection (ConnectHandle.this, (ConnectableView) target);
					return;
				}
			}
			setPoint (p);
		}
	}
}
