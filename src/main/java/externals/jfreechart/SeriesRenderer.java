package externals.jfreechart;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * The line and shape renderer of the graph series; the charts set its shapes, strokes, colours
 * and line/shape visibility per series.
 */
public class SeriesRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 1L;

    public SeriesRenderer() {
        super();
    }
}
