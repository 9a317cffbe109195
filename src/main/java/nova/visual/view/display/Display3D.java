package nova.visual.view.display;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JPanel;

import nova.visual.doc.GraphDoc;
import nova.visual.doc.display.GraphInfo;
import nova.visual.util.DisplayItem;

/**
 * A three-dimensional scatter of a graph page. The page's items give the coordinates: with three
 * or more items the first three values at a time make a point; with two, their values and the
 * time; with one, the time and its value. A drag turns the view.
 */
public class Display3D extends DisplayPanel implements Drawable3D {

    static final Color[] AXIS_COLORS = { Color.red, Color.green.darker(), Color.blue };
    static final int POINT_SIZE = 4;

    /** The values received for each time, by item. */
    private TreeMap pending = new TreeMap();
    /** The points, x y z of each. */
    private Vector points = new Vector();
    private int itemCount = 0;
    /** The view angles, in radians. */
    private double yaw = 0.6, pitch = 0.4;

    private final ChartCanvas renderInfo = new ChartCanvas();
    private final ScatterPanel panel = new ScatterPanel();

    public Display3D(GraphDoc document, GraphInfo model) {
        super(model);
        this.document = document;
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
        panel.setBackground(BACKGROUND);
        RotateListener rotator = new RotateListener();
        panel.addMouseListener(rotator);
        panel.addMouseMotionListener(rotator);
    }

    /**
     * Starts the page again: the points are dropped and the legend names the page's items.
     */
    @Override
    public synchronized void refresh(int lastUpdatedPlotIndex, int numberOfPlots, boolean connected,
        int colorIndex, GraphInfo model) {
        this.model = model;
        itemCount = model.getItemCount();
        pending.clear();
        points.clear();
        int names = Math.min(itemCount, 3);
        String[] labels = new String[names];
        for (int i = 0; i < names; i++) {
            DisplayItem item = model.getItem(i);
            String alias = (item == null) ? null : item.getAlias();
            labels[i] = (alias == null || alias.length() == 0) ? String.valueOf(item) : alias;
        }
        renderInfo.setNames(labels, AXIS_COLORS);
        initialized = true;
        panel.repaint();
    }

    /**
     * A value of item plot at time x; the point is made once every item has given its value.
     */
    @Override
    public synchronized void addPoint(int plot, Double x, Double y, boolean squelch) {
        if (itemCount == 0 || plot >= itemCount) return;
        double[] values = (double[]) pending.get(x);
        if (values == null) {
            values = new double[itemCount];
            java.util.Arrays.fill(values, Double.NaN);
            pending.put(x, values);
        }
        values[plot] = y.doubleValue();
        for (int i = 0; i < values.length; i++)
            if (Double.isNaN(values[i])) return;
        pending.remove(x);
        float[] p = new float[3];
        if (itemCount >= 3) {
            p[0] = (float) values[0];
            p[1] = (float) values[1];
            p[2] = (float) values[2];
        } else if (itemCount == 2) {
            p[0] = (float) values[0];
            p[1] = (float) values[1];
            p[2] = x.floatValue();
        } else {
            p[0] = x.floatValue();
            p[1] = (float) values[0];
            p[2] = 0f;
        }
        points.add(p);
        panel.repaint();
    }

    @Override
    public synchronized float[][] getVertices() {
        float[] v = new float[points.size() * 4];
        for (int i = 0; i < points.size(); i++) {
            float[] p = (float[]) points.get(i);
            v[4 * i] = p[0];
            v[4 * i + 1] = p[1];
            v[4 * i + 2] = p[2];
            v[4 * i + 3] = 1f;
        }
        return new float[][] { v };
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public void reload(boolean lock) {
        panel.repaint();
    }

    @Override
    public ChartCanvas getRenderInfo() {
        return renderInfo;
    }

    /**
     * Draws the points in the box of their ranges, seen from the view angles.
     */
    private class ScatterPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Vector shown;
            synchronized (Display3D.this) {
                shown = new Vector(points);
            }
            float[] lo = { 0f, 0f, 0f }, hi = { 1f, 1f, 1f };
            if (!shown.isEmpty()) {
                lo = ((float[]) shown.get(0)).clone();
                hi = ((float[]) shown.get(0)).clone();
                for (Object o : shown) {
                    float[] p = (float[]) o;
                    for (int k = 0; k < 3; k++) {
                        lo[k] = Math.min(lo[k], p[k]);
                        hi[k] = Math.max(hi[k], p[k]);
                    }
                }
            }
            renderInfo.setRanges(lo, hi);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double scale = 0.35 * Math.min(getWidth(), getHeight());
            // the box edges along the three axes from its low corner
            Point origin = project(new double[] { -1, -1, -1 }, scale);
            for (int k = 0; k < 3; k++) {
                double[] end = { -1, -1, -1 };
                end[k] = 1;
                Point e = project(end, scale);
                g2.setColor(AXIS_COLORS[k]);
                g2.drawLine(origin.x, origin.y, e.x, e.y);
            }
            g2.setColor(Color.black);
            Point last = null;
            boolean connect = model != null && model.isConnect();
            for (Object o : shown) {
                float[] p = (float[]) o;
                double[] n = new double[3];
                for (int k = 0; k < 3; k++)
                    n[k] = (hi[k] > lo[k]) ? 2.0 * (p[k] - lo[k]) / (hi[k] - lo[k]) - 1.0 : 0.0;
                Point s = project(n, scale);
                g2.fillOval(s.x - POINT_SIZE / 2, s.y - POINT_SIZE / 2, POINT_SIZE, POINT_SIZE);
                if (connect && last != null)
                    g2.drawLine(last.x, last.y, s.x, s.y);
                last = s;
            }
        }

        /**
         * The point of the unit box (-1..1 on each axis) on the panel: turned by yaw about the
         * vertical axis, then by pitch, then seen from the front.
         */
        private Point project(double[] p, double scale) {
            double x1 = p[0] * Math.cos(yaw) - p[1] * Math.sin(yaw);
            double y1 = p[0] * Math.sin(yaw) + p[1] * Math.cos(yaw);
            double z2 = p[2] * Math.cos(pitch) - y1 * Math.sin(pitch);
            return new Point((int) Math.round(getWidth() / 2.0 + scale * x1),
                (int) Math.round(getHeight() / 2.0 - scale * z2));
        }
    }

    /**
     * A drag turns the view: across for the yaw, up and down for the pitch.
     */
    private class RotateListener extends MouseAdapter {
        private Point last;

        @Override
        public void mousePressed(MouseEvent e) {
            last = e.getPoint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (last == null) return;
            yaw += (e.getX() - last.x) * 0.01;
            pitch += (e.getY() - last.y) * 0.01;
            last = e.getPoint();
            panel.repaint();
        }
    }
}
