package nova.visual.view;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JLabel;

import nova.visual.SchematicCanvas;
import nova.visual.ViewCanvas;
import nova.visual.doc.DocItem;

/**
 * A view with a second part, its content, shown on the dashboard (the owner of the schematic
 * canvas) at the alternate location, with the title below it. A pinned shape keeps its content on
 * the dashboard when another model is shown.
 */
public abstract class BaseShape extends BaseView {

	/** The dashboard part. */
	public ShapeView content;

	/** The name shown below the content. */
	protected JLabel titleLabel;

	private boolean pinned = false;

	/** Dashboard location and size, kept until the content exists. */
	private Point altLocation;
	private Dimension altSize;

	public BaseShape(DocItem model) {
		super(model);
	}

	public BaseShape(String baseName, Integer seqNo) {
		super(baseName, seqNo);
	}

	public BaseShape(String baseName, Integer seqNo, int x, int y, int w, int h) {
		super(baseName, seqNo, x, y, w, h);
	}

	/**
	 * Sets the dashboard part; it goes to the dashboard of the canvas the shape is on.
	 */
	public void setContent(ShapeView content) {
		Container parent = (this.content == null) ? null : this.content.getParent();
		if (parent != null) {
			parent.remove(this.content);
			parent.remove(titleLabel);
		}
		this.content = content;
		if (titleLabel == null)
			titleLabel = new JLabel(DocItem.unescapeUnderscores(getTitle()));
		titleLabel.setFont(baseFont.deriveFont(10f));
		if (altLocation == null)
			altLocation = new Point(getX(), getY());
		content.setLocation(altLocation);
		if (altSize != null)
			content.setSize(altSize);
		else
			content.setSize(content.getPreferredSize());
		placeTitle();
		if (parent != null)
			addContentTo(parent);
		else if (canvas != null && canvas.getOwner() != null)
			addContentTo(canvas.getOwner());
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
		refresh();
	}

	public int getAltX() {
		return (content == null) ? altLocation().x : content.getX();
	}

	public int getAltY() {
		return (content == null) ? altLocation().y : content.getY();
	}

	private Point altLocation() {
		return (altLocation == null) ? new Point(getX(), getY()) : altLocation;
	}

	/**
	 * Moves the dashboard part.
	 */
	public void setAltLocation(Integer x, Integer y) {
		altLocation = new Point(x, y);
		if (content == null) return;
		content.setLocation(altLocation);
		placeTitle();
		if (content.getParent() != null) content.getParent().repaint();
	}

	/**
	 * A copy takes the dashboard place of the shape it is made from.
	 */
	@Override
	public void attachTo(BaseView source) {
		super.attachTo(source);
		if (source instanceof BaseShape)
			setAltLocation(((BaseShape) source).getAltX(), ((BaseShape) source).getAltY());
	}

	/**
	 * The item moves as a whole: the dashboard part goes the same way (a pasted copy lands beside
	 * its source on both canvases).
	 */
	@Override
	public void moveBy(Point delta) {
		super.moveBy(delta);
		setAltLocation(getAltX() + delta.x, getAltY() + delta.y);
	}

	/**
	 * Sets the size of the dashboard part.
	 */
	public void setSize(Dimension size) {
		altSize = new Dimension(size);
		if (content == null) return;
		content.setSize(altSize);
		content.validate();
		placeTitle();
	}

	public void setBackground(Color color) {
		if (content != null) content.setBackground(color);
	}

	@Override
	public void setLabelText(String text) {
		super.setLabelText(text);
		if (titleLabel == null) return;
		titleLabel.setText(text);
		placeTitle();
	}

	/**
	 * Moves the dashboard part to the given dashboard.
	 */
	public void attachTo(ViewCanvas dashboard) {
		if (content == null) return;
		Container parent = content.getParent();
		if (parent == dashboard) return;
		if (parent != null) {
			parent.remove(content);
			parent.remove(titleLabel);
			parent.repaint();
		}
		addContentTo(dashboard);
	}

	@Override
	public void reparent(SchematicCanvas newOwner, Point location) {
		super.reparent(newOwner, location);
		if (newOwner != null && newOwner.getOwner() != null)
			attachTo(newOwner.getOwner());
	}

	@Override
	public void detach(SchematicCanvas canvas) {
		super.detach(canvas);
		Container parent = (content == null) ? null : content.getParent();
		if (parent != null) {
			parent.remove(content);
			parent.remove(titleLabel);
			parent.repaint();
		}
	}

	@Override
	public void setAttached(boolean attached, ViewCanvas canvas) {
		super.setAttached(attached, canvas);
		if (!attached && content != null && content.getParent() == canvas) {
			canvas.remove(content);
			canvas.remove(titleLabel);
		}
	}

	private void addContentTo(Container dashboard) {
		dashboard.add(content);
		dashboard.add(titleLabel);
		placeTitle();
		dashboard.validate();
		dashboard.repaint();
	}

	private void placeTitle() {
		if (content == null || titleLabel == null) return;
		titleLabel.setSize(titleLabel.getPreferredSize());
		titleLabel.setLocation(content.getX(), content.getY() + content.getHeight() + 5);
	}
}
