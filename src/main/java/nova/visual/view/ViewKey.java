package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.QuadCurve2D;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;

import nova.visual.Model;
import nova.visual.SchematicCanvas;
import nova.visual.Sheet;
import nova.visual.ViewCanvas;
import nova.visual.doc.DocItem;
import nova.visual.doc.NodeGroup;
import nova.visual.doc.util.XmlWritable;
import nova.visual.util.CanvasItem;
import nova.visual.util.MouseUtil;
import nova.xml.XmlWriter;

/**
 * The influence arrow from one view to another: a curve through a control point that the user
 * can drag, ending in an arrow head at the border of the target.
 */
public class ViewKey implements CanvasItem, XmlWritable {

	static final Color ARROW_COLOR = Color.gray.darker();
	static final Color SELECTED_COLOR = Color.black;
	static final Stroke ARROW_STROKE = new BasicStroke(1.5f);
	static final Stroke MARKED_STROKE = new BasicStroke(3.0f);
	/** Length and half width of the arrow head. */
	static final int HEAD_LENGTH = 10, HEAD_WIDTH = 4;
	/** How close to the curve a point must be to hit it. */
	static final double HIT_DISTANCE = 4.0;
	/** Room around the curve in the component, for the head and the handle. */
	static final int MARGIN = 8;

	private BaseView source;
	private BaseView target;
	/** The input pin of the target that the arrow feeds: the one it ends on, 0 elsewhere. */
	private int tPin;
	/** The control point of the curve, in canvas coordinates. */
	private Point control;
	/** Where the control point was when the drag under way started; null when none is. */
	private Point origin;
	private Point dragAnchor = new Point();
	private boolean selected = false;
	private boolean highlighted = false;
	private SchematicCanvas canvas;
	private Sheet sheet;
	private Model owner;
	private final ArrowComponent component = new ArrowComponent();

	/**
	 * A new arrow; its control point is the middle of the line between the two views.
	 */
	public ViewKey(BaseView source, BaseView target, int tPin, SchematicCanvas canvas) {
		this.source = source;
		this.target = target;
		this.tPin = tPin;
		this.canvas = canvas;
		control = midPoint();
	}

	/**
	 * An arrow read from a project, with its control point.
	 */
	public ViewKey(BaseView source, BaseView target, int tPin, int x, int y) {
		this.source = source;
		this.target = target;
		this.tPin = tPin;
		control = new Point(x, y);
	}

	public BaseView getSource() {
		return source;
	}

	public BaseView getTarget() {
		return target;
	}

	public int getTargetPin() {
		return tPin;
	}

	/**
	 * The component that draws the arrow on the canvas. It has no mouse listener, so the canvas
	 * gets the clicks on it.
	 */
	public JComponent getComponent() {
		return component;
	}

	/**
	 * An arrow has no document of its own.
	 */
	public DocItem getModel() {
		return null;
	}

	// === GEOMETRY ====================================================

	private Point midPoint() {
		Point a = source.getCenter(), b = target.getCenter();
		return new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	/**
	 * The curve from the centre of the source to where it enters the target.
	 */
	private QuadCurve2D curve() {
		Point a = source.getCenter(), b = target.getCenter();
		QuadCurve2D full = new QuadCurve2D.Double(a.x, a.y, control.x, control.y, b.x, b.y);
		Rectangle r = new Rectangle(target.getX(), target.getY(), target.getViewWidth(), target.getViewHeight());
		// Cut the curve where it enters the target's box: the largest t still outside it.
		double lo = 0.0, hi = 1.0;
		if (!r.contains(a)) {
			for (int i = 0; i < 20; i++) {
				double t = (lo + hi) / 2;
				if (r.contains(pointAt(full, t))) hi = t; else lo = t;
			}
		}
		return subCurve(full, lo);
	}

	private static Point pointAt(QuadCurve2D q, double t) {
		double u = 1 - t;
		double x = u * u * q.getX1() + 2 * u * t * q.getCtrlX() + t * t * q.getX2();
		double y = u * u * q.getY1() + 2 * u * t * q.getCtrlY() + t * t * q.getY2();
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/**
	 * The part of the curve from 0 to t.
	 */
	private static QuadCurve2D subCurve(QuadCurve2D q, double t) {
		double cx = q.getX1() + t * (q.getCtrlX() - q.getX1());
		double cy = q.getY1() + t * (q.getCtrlY() - q.getY1());
		Point end = pointAt(q, t);
		return new QuadCurve2D.Double(q.getX1(), q.getY1(), cx, cy, end.x, end.y);
	}

	private Polygon head(QuadCurve2D q) {
		double dx = q.getX2() - q.getCtrlX(), dy = q.getY2() - q.getCtrlY();
		double len = Math.hypot(dx, dy);
		if (len == 0) {
			dx = q.getX2() - q.getX1();
			dy = q.getY2() - q.getY1();
			len = Math.max(Math.hypot(dx, dy), 1);
		}
		double ux = dx / len, uy = dy / len;
		double bx = q.getX2() - ux * HEAD_LENGTH, by = q.getY2() - uy * HEAD_LENGTH;
		Polygon p = new Polygon();
		p.addPoint((int) Math.round(q.getX2()), (int) Math.round(q.getY2()));
		p.addPoint((int) Math.round(bx - uy * HEAD_WIDTH), (int) Math.round(by + ux * HEAD_WIDTH));
		p.addPoint((int) Math.round(bx + uy * HEAD_WIDTH), (int) Math.round(by - ux * HEAD_WIDTH));
		return p;
	}

	private Rectangle area() {
		QuadCurve2D q = curve();
		Rectangle r = q.getBounds();
		r.add(control);
		r.grow(MARGIN, MARGIN);
		return r;
	}

	/**
	 * True when the point (in canvas coordinates) lies on the arrow or its control point.
	 */
	public boolean contains(Point p) {
		if (p.distance(control) <= HIT_DISTANCE) return true;
		for (Line2D segment : segments())
			if (segment.ptSegDist(p) <= HIT_DISTANCE) return true;
		return false;
	}

	/**
	 * True when the arrow crosses the rectangle (in canvas coordinates).
	 */
	public boolean intersects(Rectangle r) {
		if (r.contains(control)) return true;
		for (Line2D segment : segments())
			if (segment.intersects(r)) return true;
		return false;
	}

	/**
	 * The curve as short lines.
	 */
	private Vector<Line2D> segments() {
		Vector<Line2D> lines = new Vector<Line2D>();
		PathIterator it = new FlatteningPathIterator(curve().getPathIterator(null), 1.0);
		double[] c = new double[6];
		double lastX = 0, lastY = 0;
		while (!it.isDone()) {
			if (it.currentSegment(c) == PathIterator.SEG_LINETO)
				lines.add(new Line2D.Double(lastX, lastY, c[0], c[1]));
			lastX = c[0];
			lastY = c[1];
			it.next();
		}
		return lines;
	}

	/**
	 * Fits the component to the arrow after a move of one of its ends.
	 */
	void updateBounds() {
		component.setBounds(area());
		component.repaint();
	}

	/**
	 * Puts the control point back in the middle.
	 */
	public void reset() {
		setPosition(midPoint());
	}

	// === PAINTING ====================================================

	private void paintArrow(Graphics2D g2, Color color, Stroke stroke) {
		QuadCurve2D q = curve();
		Color saveColor = g2.getColor();
		Stroke saveStroke = g2.getStroke();
		g2.setColor(color);
		g2.setStroke(stroke);
		g2.draw(q);
		g2.fill(head(q));
		if (selected || highlighted)
			g2.fillRect(control.x - 3, control.y - 3, 6, 6);
		g2.setStroke(saveStroke);
		g2.setColor(saveColor);
	}

	/**
	 * Draws the arrow marked, in canvas coordinates.
	 */
	public void paintSelected(Graphics2D g2) {
		paintArrow(g2, SchematicCanvas.HILITE_COLOR, MARKED_STROKE);
	}

	/**
	 * Draws the arrow marked when one of its ends is selected, in canvas coordinates.
	 */
	public void paintHighlighted(Graphics2D g2) {
		if (source.isSelected() || target.isSelected() || selected || highlighted)
			paintSelected(g2);
	}

	private class ArrowComponent extends JComponent {
		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(-getX(), -getY());
			paintArrow(g2, (selected || highlighted) ? SELECTED_COLOR : ARROW_COLOR, ARROW_STROKE);
			g2.dispose();
		}
	}

	// === SELECTION AND MOVES =========================================

	/**
	 * A click on the arrow (in canvas coordinates) selects it, besides the items already selected
	 * when Shift is down.
	 */
	public void handleMouse(MouseEvent e) {
		if (canvas == null) return;
		if (!MouseUtil.isLeftClick(e) && !MouseUtil.isPopupTrigger(e)) return;
		if (!e.isShiftDown()) canvas.clearSelection();
		canvas.selectItem(this);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		component.repaint();
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		component.repaint();
	}

	public Point getOrigin() {
		return (origin == null) ? new Point(control) : new Point(origin);
	}

	void markOrigin() {
		origin = new Point(control);
	}

	public void setPosition(Point p) {
		moveTo(p.x, p.y);
		origin = null;
	}

	public void moveTo(int x, int y) {
		control = new Point(x, y);
		updateBounds();
	}

	public void moveBy(Point delta) {
		setPosition(new Point(control.x + delta.x, control.y + delta.y));
	}

	public void setDragAnchor(Point p) {
		dragAnchor = new Point(p);
	}

	public Point getDragAnchor() {
		return dragAnchor;
	}

	public int getX() {
		return control.x;
	}

	public int getY() {
		return control.y;
	}

	public int getLeft() {
		return area().x;
	}

	public int getTop() {
		return area().y;
	}

	public int getRight() {
		return area().x + area().width;
	}

	public int getBottom() {
		return area().y + area().height;
	}

	// === CANVAS AND SHEET ============================================

	public void setCanvas(ViewCanvas canvas) {
		if (canvas instanceof SchematicCanvas)
			this.canvas = (SchematicCanvas) canvas;
	}

	/**
	 * Puts the arrow on the canvas; its ends know it from now on.
	 */
	public void attachTo(SchematicCanvas canvas) {
		this.canvas = canvas;
		source.addConnection(this);
		target.addConnection(this);
		updateBounds();
		canvas.addConnection(this);
		canvas.repaint();
	}

	public void removeFrom(SchematicCanvas canvas) {
		canvas.removeConnection(this);
		canvas.repaint();
	}

	public void setAttached(boolean attached, ViewCanvas canvas) {
		if (!(canvas instanceof SchematicCanvas)) return;
		if (attached)
			attachTo((SchematicCanvas) canvas);
		else
			removeFrom((SchematicCanvas) canvas);
	}

	public void reattach() {
		if (canvas != null) attachTo(canvas);
	}

	/**
	 * Takes the arrow off its sheet and its ends.
	 */
	public void detach() {
		if (sheet != null) sheet.removeViewItem(this);
		sheet = null;
		source.removeConnection(this);
		target.removeConnection(this);
	}

	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}

	public void setParent(Model model) {
		this.owner = model;
	}

	/**
	 * The arrow between the copies of its ends (the map takes each document to its copy), or null
	 * when an end was not copied.
	 */
	public ViewKey cloneWithMap(HashMap map) {
		BaseView from = mapView(source, map);
		BaseView to = mapView(target, map);
		if (from == null || to == null) return null;
		return new ViewKey(from, to, tPin, control.x, control.y);
	}

	private static BaseView mapView(BaseView view, HashMap map) {
		DocItem copy = (DocItem) map.get(view.getModel());
		if (copy == null) return null;
		if (view.getViewId() != null && copy instanceof NodeGroup)
			return ((NodeGroup) copy).getViewById(view.getViewId().intValue());
		return copy.getView();
	}

	/**
	 * Writes the arrow element: the ids of its ends (with the phantom numbers of phantom ends),
	 * the target's pin when it is not the first, and the control point.
	 */
	public void writeXml(StringBuffer sb, int indent) {
		String[] ends = {"sourceId", source.getModel().getId().toString(),
				"targetId", target.getModel().getId().toString()};
		XmlWriter.openTag(sb, indent, "arrow", ends);
		if (source.getViewId() != null)
			XmlWriter.writeAttributes(sb, "sourcePhantomId", source.getViewId().toString());
		if (target.getViewId() != null)
			XmlWriter.writeAttributes(sb, "targetPhantomId", target.getViewId().toString());
		if (tPin != 0)
			XmlWriter.writeAttributes(sb, "tPin", Integer.toString(tPin));
		XmlWriter.writeAttributes(sb, "x", Integer.toString(control.x), "y", Integer.toString(control.y));
		XmlWriter.closeEmptyTag(sb);
	}
}
