package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import nova.visual.SchematicCanvas;
import nova.visual.ViewCanvas;
import nova.visual.doc.DisplayBlock;
import nova.visual.doc.DocItem;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.util.CanvasItem;
import nova.visual.util.DisplayItem;
import nova.visual.util.DisplayList;
import nova.visual.util.MouseUtil;
import nova.visual.util.PortRef;
import nova.visual.util.ViewPanel;

/**
 * View of a display block (a graph or a table). On the schematic canvas it is a small box with
 * the block's icon; the chart itself, one tab per display page, is shown on the dashboard (the
 * owner of the schematic canvas) at the alternate location.
 */
public abstract class ChartViewBase extends BaseView {

	static final Stroke outlineStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 10.0f, new float[] {3.0f, 3.0f}, 0.0f);

	/** The chart shown on the dashboard. */
	protected JPanel container = new JPanel();

	private boolean pinned = false;

	/** Dashboard location and chart size, kept until the chart exists. */
	private Point altLocation;
	private Dimension chartSize;

	public ChartViewBase(DocItem model) {
		super(model);
		initContainer();
	}

	public ChartViewBase(String baseName, Integer seqNo) {
		super(baseName, seqNo);
		initContainer();
	}

	public ChartViewBase(String baseName, Integer seqNo, int x, int y, int w, int h) {
		super(baseName, seqNo, x, y, w, h);
		initContainer();
	}

	/**
	 * The chart is dragged on the dashboard by its border; a popup click there opens the
	 * properties of the page shown.
	 */
	private void initContainer() {
		if (chartSize != null) container.setSize(chartSize);
		if (altLocation != null) container.setLocation(altLocation);
		MouseAdapter dragger = new MouseAdapter() {
			Point pressPoint;

			@Override
			public void mousePressed(MouseEvent e) {
				pressPoint = null;
				if (MouseUtil.isPopupTrigger(e))
					showPropertiesDialog();
				else if (MouseUtil.isLeftClick(e))
					pressPoint = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (pressPoint == null) return;
				setAltLocation(container.getX() + e.getX() - pressPoint.x,
						container.getY() + e.getY() - pressPoint.y);
			}
		};
		container.addMouseListener(dragger);
		container.addMouseMotionListener(dragger);
	}

	@Override
	public DisplayBlock getModel() {
		return (DisplayBlock) super.getModel();
	}

	/**
	 * The chart on the dashboard.
	 */
	public JComponent getComponent() {
		return container;
	}

	/**
	 * The box on the schematic canvas: the icon on the fill colour, dashed when highlighted.
	 */
	@Override
	protected ViewPanel createPanel() {
		return new ViewPanel() {
			@Override
			public CanvasItem getItem() {
				return ChartViewBase.this;
			}

			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				Rectangle2D box = new Rectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1);
				g2.setColor(getColors()[selected ? 0 : 1]);
				g2.fill(box);
				ImageIcon icon = getIcon();
				g2.drawImage(icon.getImage(), (getWidth() - icon.getIconWidth()) / 2,
						(getHeight() - icon.getIconHeight()) / 2, null);
				Stroke save = g2.getStroke();
				if (highlighted) {
					g2.setStroke(outlineStroke);
					g2.setColor(HIGHLIGHT_COLOR);
				} else {
					g2.setColor(Color.black);
				}
				g2.draw(box);
				g2.setStroke(save);
			}
		};
	}

	@Override
	public PathIterator getOutline() {
		return new Rectangle2D.Float(getX(), getY(), getBodyWidth(), getBodyHeight()).getPathIterator(null);
	}

	/**
	 * Opens the properties of the page shown.
	 */
	@Override
	public void showPropertiesDialog() {
		editProperties(getSelectedIndex());
	}

	// === THE CHART ===================================================

	public void add(Component comp, Object constraints) {
		container.add(comp, constraints);
	}

	public void setOpaque(boolean opaque) {
		container.setOpaque(opaque);
	}

	public void setLayout(LayoutManager layout) {
		container.setLayout(layout);
	}

	public void setBorder(Border border) {
		container.setBorder(border);
	}

	public void setBackground(Color color) {
		container.setBackground(color);
		container.repaint();
	}

	public void setSize(Dimension size) {
		setSize(size.width, size.height);
	}

	public void setSize(int width, int height) {
		if (container == null) {
			chartSize = new Dimension(width, height);
			return;
		}
		container.setSize(width, height);
		container.setPreferredSize(new Dimension(width, height));
		container.validate();
	}

	public void setMinimumSize(int width, int height) {
		container.setMinimumSize(new Dimension(width, height));
	}

	/**
	 * The position on the schematic canvas and the size of the chart.
	 */
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, getViewWidth(), getViewHeight());
		setSize(w, h);
	}

	public int getPanelWidth() {
		return container.getWidth();
	}

	public int getPanelHeight() {
		return container.getHeight();
	}

	public int getAltX() {
		return (altLocation == null) ? getX() : altLocation.x;
	}

	public int getAltY() {
		return (altLocation == null) ? getY() : altLocation.y;
	}

	/**
	 * Moves the chart on the dashboard.
	 */
	public void setAltLocation(Integer x, Integer y) {
		altLocation = new Point(x, y);
		if (container == null) return;
		container.setLocation(altLocation);
		if (container.getParent() != null) container.getParent().repaint();
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
		container.repaint();
	}

	public void revalidateView() {
		container.revalidate();
		container.repaint();
	}

	/**
	 * Shows the edited pages: their titles and the chart again.
	 */
	public void updateAfterEdit() {
		refreshTabTitles();
		revalidateView();
		refresh();
	}

	@Override
	public void reparent(SchematicCanvas newOwner, Point location) {
		super.reparent(newOwner, location);
		Container parent = container.getParent();
		if (parent != null) {
			parent.remove(container);
			parent.repaint();
		}
		if (newOwner != null && newOwner.getOwner() != null) {
			if (altLocation == null) altLocation = new Point(getX(), getY());
			container.setLocation(altLocation);
			newOwner.getOwner().add(container);
			newOwner.getOwner().validate();
			newOwner.getOwner().repaint();
		}
	}

	@Override
	public void detach(SchematicCanvas canvas) {
		super.detach(canvas);
		Container parent = container.getParent();
		if (parent != null) {
			parent.remove(container);
			parent.repaint();
		}
	}

	@Override
	public void setAttached(boolean attached, ViewCanvas canvas) {
		super.setAttached(attached, canvas);
		if (!attached && container.getParent() == canvas)
			canvas.remove(container);
	}

	// === PAGES =======================================================

	/**
	 * The number of pages (displays) of the block.
	 */
	public int getTabCount() {
		return getModel().getDisplayCountValue();
	}

	/**
	 * Gives the block the number of pages; true when the number changed.
	 */
	public boolean fitTabCount(int count) {
		return getModel().ensureDisplays(count);
	}

	public abstract void rebuildTabs(boolean rebuild);

	public abstract void refreshTabTitles();

	/**
	 * Shows the block's pages again, after the block's displays were replaced.
	 */
	public abstract void reload();

	/**
	 * The page shown, 0 when none is.
	 */
	public abstract int getSelectedIndex();

	/**
	 * The page shown, null before the pages exist.
	 */
	public abstract Integer getSelectedTab();

	public abstract ImageIcon getIcon();

	public abstract void editProperties(int page);

	public void setTitle(int index, String title) {
		getModel().setExpression(index, title);
	}

	/**
	 * Replaces the items of the page with the ones of the list, in list order.
	 */
	public void setDisplayList(int index, DisplayList list) {
		DisplayInfo info = getModel().getDisplay(index);
		info.clearItems();
		Enumeration e = list.elements();
		Vector refs = new Vector();
		while (e.hasMoreElements()) {
			DisplayItem item = (DisplayItem) e.nextElement();
			info.addItem(item);
			refs.add(item);
		}
		getModel().attach((PortRef[]) refs.toArray(new PortRef[0]), index);
	}

	/**
	 * Shows (or hides) every page's data.
	 */
	public void setAllVisible(boolean visible) {
		revalidateView();
	}

	/**
	 * Called before a run: the pages follow the block's displays.
	 */
	public void resetView() {
		if (container.getComponentCount() > 0) refreshTabTitles();
	}

	/**
	 * After a reset that drops the data, the pages are built anew.
	 */
	public void setRebuild(boolean rebuild) {
		if (rebuild && container.getComponentCount() > 0) rebuildTabs(true);
	}

	/**
	 * After the number of displays changed, the pages are fitted to it.
	 */
	public void setRedraw(boolean redraw) {
		if (redraw && container.getComponentCount() > 0) rebuildTabs(false);
	}
}
