package nova.visual.view;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import nova.visual.util.MouseUtil;

/**
 * Mouse handling of a shape's dashboard part: a left drag moves it on the dashboard, a popup
 * click opens the shape's properties.
 */
public class ShapeMouseHandler extends MouseAdapter {

	protected final BaseShape shape;

	private Point pressPoint;

	public ShapeMouseHandler(BaseShape shape) {
		this.shape = shape;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (MouseUtil.isPopupTrigger(e))
			shape.showPropertiesDialog();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		pressPoint = MouseUtil.isLeftClick(e) ? e.getPoint() : null;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (pressPoint == null) return;
		shape.setAltLocation(shape.getAltX() + e.getX() - pressPoint.x,
				shape.getAltY() + e.getY() - pressPoint.y);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		pressPoint = null;
	}
}
