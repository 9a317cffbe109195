/*
 * Base for graph panels: holds the model, the owning document, per-port histories and the paired
 * flag, and declares the refresh, point-adding and reload operations that subclasses implement.
 * createPanel picks the subclass from the plot type.
 */
package nova.visual.view.display;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JPanel;

import nova.visual.doc.GraphDoc;
import nova.visual.doc.PlotType;
import nova.visual.doc.display.GraphInfo;

public abstract class DisplayPanel extends JPanel {
    public static final Color BACKGROUND = new Color(255,255,200);

    /**
     * One map per port from snapped x to y, appended by subclasses during refresh.
     */
    protected Vector histories = new Vector();
    protected GraphInfo model;
    protected GraphDoc document;
    protected boolean initialized = false, paired = false;

    /**
     * Three-dimensional scatters get a Display3D; every other plot type gets a ChartDisplayPanel.
     */
    public static DisplayPanel createPanel(GraphDoc document, GraphInfo model) {
        if (model.getGraphType().equals(PlotType.THREE_D_SCATTER)) {
            return new Display3D(document, model);
        } else {
            return new ChartDisplayPanel(document, model);
        }
    }

    protected DisplayPanel(GraphInfo info) {
        this.model = info;
    }

    public abstract void refresh(int lastUpdatedPlotIndex,
        int numberOfPlots, boolean connected, int colorIndex, GraphInfo model);

    public void setModel(GraphInfo model) {
        this.model = model;
    }

    public GraphInfo getModel() {
        return model;
    }

    public abstract void addPoint(int plot, Double x, Double y, boolean squelch);

    public Vector getHistories() {
        return histories;
    }

    public abstract JPanel getPanel();

    public abstract void reload(boolean lock);

    public abstract ChartCanvas getRenderInfo();

}
