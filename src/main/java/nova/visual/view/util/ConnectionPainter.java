/*
 * Draws a dashed connector from a port on one view's panel to a port on another's. drawConnector
 * reads both port points and derives vertical limits 10 pixels outside both panels. It then asks
 * computeRouteY for a horizontal corridor and hands everything to drawRoute, which draws either a
 * three-segment elbow or a five-segment detour around the panels. drawIfActive draws only while
 * either view is selected.
 */
package nova.visual.view.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

import nova.visual.util.OffsetComponent;
import nova.visual.view.BaseView;

/**
 * Utility class to draw a connection between two Views' Ports.
 */



public class ConnectionPainter {
  /**
   * Thinnest line with round caps and joins, dashed as 5 on, 3 off, 8 on, 3 off.
   */
  private static final Stroke DASH_STROKE =
      new BasicStroke(0.0F, 1, 1, 1.0F, new float[] {5.0F, 3.0F, 8.0F, 3.0F}, 0.0F);

  BaseView sourceView;
  BaseView targetView;
  Component sourceComponent;
  Component targetComponent;

  private int sourcePort;
  private int targetPort;

  public ConnectionPainter(BaseView source, BaseView target, int sourcePort, int targetPort) {
    sourceView = source;
    targetView = target;
    this.sourcePort = sourcePort;
    this.targetPort = targetPort;
    sourceComponent = source.getPanel();
    targetComponent = target.getPanel();
  }

  public void drawIfActive(Graphics g, Color color) {
    if ((sourceView.isSelected()) || (targetView.isSelected()))
      drawConnector(g, color);
  }



  public void drawConnector(Graphics g, Color color) {
    try {
      Point sourcePnt = sourceView.getPortLocation(sourcePort);
      Point targetPnt = targetView.getPortLocation(targetPort);
      Graphics2D g2 = (Graphics2D) g;
      Color c = g2.getColor();

      g2.setColor(color);
      int x1 = sourcePnt.x;
      int y1 = sourcePnt.y;
      int x4 = targetPnt.x;
      int y4 = targetPnt.y;


      // Ten pixels below the lower bottom edge of the two panels; minHeight is ten above the
      // higher top edge, so a run at either limit clears both panels.
      int maxHeight =
          Math
              .max(sourceComponent.getY() + sourceComponent.getHeight(),
                  targetComponent.getY() + targetComponent.getHeight()) + 10;

      int minHeight = Math.min(sourceComponent.getY(), targetComponent.getY()) - 10;

      int routeheight = computeRouteY(sourceComponent, targetComponent, y1, y4, maxHeight, minHeight);

      drawRoute(x1, y1, x4, y4, routeheight, DASH_STROKE, g2);
      // Restoring the caller's colour keeps later painting on the same Graphics unaffected.
      g.setColor(c);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }


  protected void drawRoute(int x1, int y1, int x2, int y2, int routeheight, Stroke stroke,
      Graphics2D g2) {
    Stroke currentStroke = g2.getStroke();

    g2.setStroke(stroke);
    // Target at or right of the source gives an elbow bending at the midpoint x: (10,20) to
    // (50,60) draws across to x 30, down to y 60, then on to x 50.
    if (x1 <= x2) {
      int midPointX = (x1 + x2) / 2;

      g2.drawLine(x1, y1, midPointX, y1);
      g2.drawLine(midPointX, y1, midPointX, y2);
      g2.drawLine(midPointX, y2, x2, y2);
    } else {
      // target lies to the left: route around both components at routeheight
      int connectionRadius = 0;
      // Only an OffsetComponent source gets a 12 pixel lead-out before the vertical drop;
      // otherwise the drop starts at the port itself.
      if ((sourceComponent instanceof OffsetComponent)) connectionRadius = 12;
      int standoff = 12;
      int targetX = targetComponent.getX();

      g2.drawLine(x1, y1, x1 + connectionRadius, y1);
      g2.drawLine(x1 + connectionRadius, y1, x1 + connectionRadius, routeheight);
      // The run along routeheight stops 12 pixels left of the target panel, then drops to the
      // port's y and enters from the left.
      g2.drawLine(x1 + connectionRadius, routeheight, targetX - standoff, routeheight);
      g2.drawLine(targetX - standoff, routeheight, targetX - standoff, y2);
      g2.drawLine(targetX - standoff, y2, targetX, y2);
    }

    g2.setStroke(currentStroke);
  }


  /**
   * Chooses the y of the horizontal run used when the target lies left of the source.
   */
  protected int computeRouteY(Component source, Component target, int y1, int y4, int maxHeight, int minHeight) {
    int routeheight = 0;
    Rectangle source_box = source.getBounds();
    Rectangle target_box = target.getBounds();

    // Overlapping panels: run above both when the source port is higher than the target port, else
    // below both.
    if (source_box.intersects(target_box)) {
      if (y1 < y4)
        routeheight = minHeight;
      else
        routeheight = maxHeight;
    } else {
      int sourceTopBorder = source_box.y;
      int sourceBottomBorder = source_box.y + source_box.height;
      int targetTopBorder = target_box.y;
      int targetBottomBorder = target_box.y + target_box.height;

      // Panels apart vertically: run midway through the gap, so a source bottom of 100 and a
      // target top of 140 give 120.
      if (sourceBottomBorder < targetTopBorder) {
        routeheight = (sourceBottomBorder + targetTopBorder) / 2;
      } else {
        if (targetBottomBorder < sourceTopBorder)
          routeheight = (targetBottomBorder + sourceTopBorder) / 2;
        else
          routeheight = minHeight;
      }
    }
    return routeheight;
  }
}
