/*
 * Shows a graph model as a JFreeChart XY plot drawn as a time series, a scatter (optionally
 * pairing X and Y ports) or a bar chart. refresh rebuilds datasets, renderers, range axes and the
 * fixed legend for the current plot type, and must run before any point is accepted, since
 * addPointToGroup ignores points while counts is null. Incoming points are snapped to the clock
 * step and are either kept in per-port maps in histories, which flushPairs and setBarValue turn
 * into chart data, or appended straight to the port's series. Change events are batched by a
 * per-port counter so the chart redraws only every maxPoints points or at the domain end.
 */
package nova.visual.view.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;

import externals.jfreechart.SeriesRenderer;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.PlotType;
import nova.visual.doc.display.GraphInfo;
import nova.visual.util.DisplayItem;
import nova.visual.view.DisplayMode;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ChartDisplayPanel extends DisplayPanel {
    /**
     * Default palette; indexes past its end wrap modulo COLOR_COUNT, so series 6 gets red.
     */
    public static final Color[] SERIES_COLORS = new Color[] { Color.blue, Color.red,
        Color.green, Color.cyan, Color.magenta };
    public static final int COLOR_COUNT = SERIES_COLORS.length;
    public static final Stroke SERIES_STROKE = new BasicStroke(3.0f);
    public static final Stroke POINT_STROKE = new BasicStroke(4.0f);

    private NumberAxis domainAxis;

    JFreeChart chart;
    ChartPanel chartPanel;
    XYPlot plot;
    /**
     * Range axis for each dataset index; mapRangeAxis may store the same axis at several indices
     * when their bounds match.
     */
    Vector axes;

    /**
     * Per-port number of points added since the last change event; reallocated on each refresh.
     */
    private int[] counts;
    /**
     * Change-event interval per port, replaced by the model's rate in the constructor and in
     * reload.
     */
    private int maxPoints = 100;



    public ChartDisplayPanel(GraphDoc doc, GraphInfo info) {
        super(info);
        model = info;
        document = doc;
        plot = new XYPlot();

        chart = new JFreeChart(plot);
        chart.setAntiAlias(false);

        chartPanel = new ChartPanel(chart);

        plot.setBackgroundPaint(BACKGROUND);

        axes = new Vector(); // we need this to track the axis objects
        domainAxis = new NumberAxis();
        // Fixed tick spacing of 20 over the model's x range; setupTimeSeries and setupBar may
        // later install their own domain axes.
        domainAxis.setTickUnit(new NumberTickUnit(20));
        domainAxis.setRange(info.getXlo(), info.getXhi());

        plot.setDomainGridlinesVisible(true);
        plot.setDomainGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.black);
        // Bar charts get their domain axis from setupBar, sized to the bar count.
        if (!isBar())
            plot.setDomainAxis(0, domainAxis);

        setMaxPoints(info.getRate());
    }

    @Override
    public synchronized void refresh(int dataSetCount, int lastUpdatedPlotIndex,
        boolean paired, int colorIndex, GraphInfo info) {

        int count = 0;
        if (paired && ! this.isBar())
            count = dataSetCount;
        else
            count = lastUpdatedPlotIndex;

        this.paired = paired;

        // Sized to the dataset slots before the rebuild, and at least to the ports set up below
        // (a new panel has no datasets yet), so that a grouped graph's newest series notifies too.
        counts = new int[Math.max(plot.getDatasets().size(), count)];

        // A full rebuild runs for ungrouped graphs and for a bar graph's first dataset; grouped
        // graphs otherwise keep their existing series and only add the newest. Without the
        // clearing, old histories and range axes would stay beside the new ones that the setup
        // methods append.
        if (!isGroupedSeries() || (isBar() && dataSetCount == 1)) {
            histories.clear();
            axes.clear();
            plot.clearRangeAxes();

            for (int i = 0; i < plot.getDatasets().size(); i++) {
                counts[i] = 0;
                XYSeriesCollection dataSet = (XYSeriesCollection)plot.getDataset(i);
                if (null != dataSet) {
                    dataSet.removeAllSeries();
                    plot.setDataset(i, null);
                }
            }
        }

        // Only TIMESERIES, SCATTER and BAR are set up here; other plot types get no datasets.
        switch(chartType()) {

            case TIMESERIES:
                setupTimeSeries(colorIndex, count);
                break;

            case SCATTER:
                setupScatter(count, colorIndex, info.getDotSize());
                break;

            case BAR:
                setupBar(dataSetCount, count, colorIndex);
                break;
        }

    }


    private void setupScatter(int count, int colorIndex, int dotSize) {
        // For paired scatters each dataset consumes two ports, so count halves: 4 ports make 2
        // datasets.
        if (isPairedScatter())
            count = count / 2;

        // Grouped graphs create only the newest dataset, at count - 1; ungrouped graphs create one
        // per index from 0.
        for (int c = isGroupedSeries() ? count - 1 : 0; c < count; c++)
        {
            // Auto-sorting is off, so points stay in arrival order rather than being sorted by x.
            plot.setDataset(c, new XYSeriesCollection(new XYSeries(Integer.valueOf(0),false)));
        }

        double d = dotSize;
        // Offsetting by half the diameter centres the dot on the data point; a dotSize of 6 gives
        // a circle from -3 to 3.
        Shape shape = new Ellipse2D.Double(-d / 2, -d / 2, d, d);

        rebuildLegend();

        // Two passes: pass 0 builds the horizontal axis and pass 1 the vertical one. Each pass
        // also sets the renderer for the newest dataset and appends one history map; flushPairs
        // reads maps 2 × group and 2 × group + 1 as a group's X and Y stores.
        for (int c = 0; c < 2; c++) {
            int k = isPairedScatter() ? count : 1;
            for (int i = k - 1; i < k; i++) {
                SeriesRenderer renderer = new SeriesRenderer();
                renderer.setSeriesShape(0, shape);
                renderer.setSeriesStroke(0, POINT_STROKE);
                // A connected graph draws only lines; otherwise only the dot shapes are shown.
                if (isFilled())
                    renderer.setSeriesShapesVisible(0, false);
                else
                    renderer.setSeriesLinesVisible(0, false);
                Color color = seriesColor(i);
                renderer.setSeriesPaint(0, color);
                plot.setRenderer(i, renderer);
                HashMap map = new HashMap();
                histories.add(map);
            }

            // Paired scatters past the first group skip axis setup and keep the axes already on
            // the plot.
            if (isPairedScatter() && count != 1)
                continue;

            NumberAxis rangeAxis = new NumberAxis();
            rangeAxis.setAutoRangeIncludesZero(false);
            // AUTO mode fits the data; otherwise fixed bounds come from the model, falling back to
            // an automatic range when either bound is missing.
            if (modeAt(c) == DisplayMode.AUTO)
                rangeAxis.setAutoRange(true);
            else {
                Double lo = lowBound(c);
                Double hi = highBound(c);
                if (null != lo && null != hi)
                    rangeAxis.setRange(lo, hi);
                else
                    rangeAxis.setAutoRange(true);
            }

            axes.add(c, rangeAxis);
            Color color = seriesColor(c);
            if (color == null)
                color = Color.blue;
            rangeAxis.setTickLabelPaint(color);

            if (c == 0) {
                plot.setDomainAxis(0, rangeAxis);
            } else {
                plot.setRangeAxis(0, rangeAxis);
                plot.setRangeAxisLocation(c, AxisLocation.BOTTOM_OR_LEFT);
            }
        }
    }

    /**
     * Turns matching X and Y samples of paired group y into scatter points. A key present in both
     * maps is added as one (x, y) point to dataset y and dropped from both maps; an unmatched key
     * stays until its partner arrives. Example: X map {1.0: 3, 2.0: 4} and Y map {1.0: 7} add the
     * point (3, 7) and leave 2.0 waiting in X.
     */
    private void flushPairs(boolean notify, int y) {
        HashMap mapX = (HashMap) histories.elementAt(y * 2);
        HashMap mapY = (HashMap) histories.elementAt(y * 2 + 1);
        Object[] keySetX = mapX.keySet().toArray(),
            keySetY = mapY.keySet().toArray();

        // find common keys
        Set pairedKeys = new HashSet();
        for (Object o : keySetX) {
            for (Object o2 : keySetY) {
                if (o.equals(o2)) {
                    pairedKeys.add(o);
                    break;
                }
            }
        }

        // we manually flush the map queue to handle the case where one of the X
        // or Y updates more often than the other.
        for (Object key : keySetX) {
            Double xValue = (Double) mapX.get(key);
            Double yValue = (Double) mapY.get(key);
            if (null != xValue && null != yValue) {
                XYSeriesCollection xyValues = (XYSeriesCollection) plot.getDataset(y);
                xyValues.getSeries(0).add(xValue, yValue, notify);
                mapX.remove(key);
                mapY.remove(key);
            }
        }
    }

    /**
     * Replaces bar c's only point with one at c + 0.5, so bar 2 is centred at 2.5, inside the
     * domain set by setupBar.
     */
    private void setBarValue(boolean notify, int c, double v) {
        XYSeriesCollection dataset = (XYSeriesCollection)plot.getDataset(c);
        dataset.getSeries(0).clear();
        dataset.getSeries(0).add(c + 0.5, v, notify);
    }

    /**
     * Builds one dataset, bar renderer, history map and range axis per bar; the domain axis is
     * labelled with the document's label for colorIndex.
     */
    private void setupBar(int dataCount, int count, int colorIndex) {
        rebuildLegend();

        domainAxis = new NumberAxis(document.getLabel(colorIndex));
        Font f = new Font("Lucida Grande",Font.PLAIN,11);
        domainAxis.setLabelFont(f);
        // Domain spans every unit slot with a small margin: 3 bars give -0.1 to 3.1.
        domainAxis.setRange(-0.1, count + 0.1);
        domainAxis.setAutoRangeIncludesZero(false);
        plot.setDomainAxis(0, domainAxis);


        for (int c = 0; c < count; c++)
        {
            histories.add(new HashMap());
            plot.setDataset(c, new XYSeriesCollection(new XYSeries(Integer.valueOf(0))));

            XYBarRenderer renderer = new XYBarRenderer();
            renderer.setShadowVisible(false);

            // set the bar color
            renderer.setSeriesPaint(0, seriesColor(c));

            plot.setRenderer(c, renderer);

            mapRangeAxis(c, lowBound(c), highBound(c));
        }
    }

    private void setupTimeSeries(int colorIndex, int count) {
        // Series are created on every ungrouped refresh, and for grouped graphs only when count
        // differs from the number of histories. Example: 2 histories and count 3 create series 2
        // alone, since startIndex is 2 and endIndex 3.
        boolean create = !isGroupedSeries() || (count != 0 && histories.size() != count);

        // The domain axis is replaced only for ungrouped graphs or a group's first series, so
        // later grouped series keep the existing axis.
        if ( !isGroupedSeries() || count <= 1) {
            domainAxis = new NumberAxis(document.getLabel(colorIndex));
            Font f = new Font("Lucida Grande",Font.PLAIN,11);
            domainAxis.setLabelFont(f);
            domainAxis.setRange(domainLow(), domainHigh());
            domainAxis.setAutoRangeIncludesZero(false);
            plot.setDomainAxis(0, domainAxis);
        }

        rebuildLegend();

        int startIndex = 0;
        // Grouped graphs configure only the newest index, count - 1; an endIndex of at least 1
        // still builds one series when count is 0.
        startIndex = isGroupedSeries() ? Math.max(0, count - 1) : 0;
        int endIndex = Math.max(count, 1);
        for (int c = startIndex; c < endIndex; c++) {
            if (create) {
                histories.add(new HashMap());
                plot.setDataset(c, new XYSeriesCollection(new XYSeries(Integer.valueOf(0))));
            }

            SeriesRenderer renderer = new SeriesRenderer();
            renderer.setSeriesShapesVisible(0, false);
            renderer.setSeriesStroke(0, SERIES_STROKE);
            Color color = seriesColor(c);
            renderer.setSeriesPaint(0, color);
            plot.setRenderer(c, renderer);

            mapRangeAxis(c, lowBound(c), highBound(c));
        }
    }

    /**
     * A paired scatter lists only two entries, and when every item's name matches the first
     * ignoring case only the first is listed. Each entry uses the alias when it is non-empty, else
     * the item's toString, coloured by seriesColor.
     */
    private void rebuildLegend() {
        LegendItemCollection items = new LegendItemCollection();
        boolean uniformNames = hasUniformNames(model.getItemCount());
        int c = isPairedScatter() ? 2 : model.getItemCount();
        for (int i = 0; i < c; i++) {
            if (uniformNames && i > 0)
                break;
            GraphDisplay display = (GraphDisplay) model.getItem(i);
            if (display != null) {
                String name = display.getAlias();
                LegendItem item = new LegendItem(name != null && name.length() != 0
                        ? name : display.toString(), seriesColor(i));
                items.add(item);
            }
        }
        plot.setFixedLegendItems(items);
    }

    /**
     * Maps dataset plot_index to a range axis, only when both bounds are known. An earlier axis
     * whose current range equals lo and hi exactly is shared, so series 0 and 2 both bounded 0 to
     * 10 use one axis; otherwise a new axis tinted with the series colour is made. Vector.add at
     * an index past the vector's size throws, so calls must come in increasing index order with
     * every earlier index filled.
     */
    private void mapRangeAxis(int plot_index, Double lo, Double hi) {
        if (lo != null && hi != null)
        {
            boolean found = false;
            for (int j = 0; j < plot_index; j++) {
                NumberAxis prevAxis = (NumberAxis) axes.get(j);
                Range r = prevAxis.getRange();
                if (lo.doubleValue() == r.getLowerBound()
                        && hi.doubleValue() == r.getUpperBound()) {
                    found = true;
                    axes.add(plot_index, prevAxis);
                    plot.mapDatasetToRangeAxis(plot_index, j);
                    break;
                }
            }
            if (!found) {
                NumberAxis rangeAxis = new NumberAxis();
                rangeAxis.setAutoRangeIncludesZero(false);
                rangeAxis.setTickLabelPaint(seriesColor(plot_index));
                if (modeAt(plot_index) == DisplayMode.AUTO)
                    rangeAxis.setAutoRange(true);
                else
                    rangeAxis.setRange(lo, hi);
                plot.setRangeAxis(plot_index, rangeAxis);
                plot.mapDatasetToRangeAxis(plot_index, plot_index);
                axes.add(plot_index, rangeAxis);
            }
            plot.setRangeAxisLocation(plot_index, AxisLocation.BOTTOM_OR_LEFT);            
        }
    }

    @Override
    public JPanel getPanel() {
        return chartPanel;
    }

    @Override
    public synchronized void addPoint(int plot_index, Double x, Double y, boolean notify) {
        addPointToGroup(plot_index, x, y, 0, notify);
    }

    /**
     * Manual colours use the view's colour for the whole model, falling back to the palette;
     * grouped scatters and time series cycle the palette by index; other graphs take each point's
     * colour from the model.
     */
    public Color seriesColor(int i) {
        if (model.getManualColors()) {
            Color c = document.getGraphView().seriesColor(model);
            if (c == null)
                return SERIES_COLORS[i%COLOR_COUNT];
            else return c;
        } else if (isGrouped() && (isScatter() || isTimeSeries()))
            return SERIES_COLORS[i % COLOR_COUNT];
        else
            return colorFromModel(i);
    }

    public synchronized void addPointToGroup(int port, Double x, Double y,
        int groupNum, boolean notify) {

        // Points before the first refresh are dropped, since counts is only allocated there.
        if (counts == null )
            return;

        // Ports without a history are ignored, and a grouped time series only accepts its newest
        // port, the one owning the last history.
        if (port >= histories.size() ||
            (isGrouped() && isTimeSeries() && port < histories.size() - 1))
            return;

        // A paired scatter stores group g's port p in map 2g + p, so group 1's port 1 lands in map
        // 3.
        int storagePort = isPairedScatter() ? 2 * groupNum + port : port;
        HashMap store = (HashMap) histories.get(storagePort);

        // Snapping x to the clock step makes samples from the same step equal map keys: with step
        // 0.5, x of 1.26 gives rint(2.52) = 3, so 1.5.
        x = (Double) (Math.rint(x / getStep()) * getStep());
        
        if (isBar() || isScatter())
            store.put(x, y);

        boolean squelch = false;

        // With maxPoints 100, the first 99 notified points raise the counter to 99 silently and
        // the 100th, or any point at or past the model's xhi, sends an event and resets it to 0.
        // When notify is false squelch stays false and no event is sent.
        if (notify && (port < counts.length)) {
            if (counts[port] < maxPoints - 1 && x.doubleValue() < model.getXhi()) {
                counts[port]++;                
            }
            else {
                squelch = true;
                counts[port] = 0;
            }
        }
        
        if (isScatter()) {
            // squelch is passed as the notify flag, so listeners hear of the new data only on the
            // batching point.
            flushPairs(squelch, groupNum);
        }
        else if (isBar()) {
            setBarValue(squelch, port, y.doubleValue());
        } else
        {
            XYSeries series = ((XYSeriesCollection)plot.getDataset(port)).getSeries(0);
            // A point at or before the series end rewinds it: an x equal to the first point clears
            // the series, otherwise points after x are deleted. Example: a series over 0 to 10
            // with step 1 and x = 4 removes 5 to 10, leaving 0 to 4. The rewound point itself is
            // not appended.
            if (!series.isEmpty() && x.doubleValue() <= series.getMaxX())
            {
                if (x.doubleValue() == series.getMinX()) {
                    series.clear();
                    return;
                }
                else
                {
                    int min = series.indexOf(x) + 1;
                    int max = series.indexOf(series.getMaxX());
                    // When x is not in the series indexOf returns a negative value, so min is not
                    // positive and nothing is deleted.
                    if (0 < min && min <= max)
                        series.delete(min,max);
                }
            }
            else // just append
            {
                series.add(x, y, squelch);
                store.put(x, y);
            }
        }
        // At the domain end, items in AUTO mode receive the bounds their range axis currently
        // shows as lo and hi.
        if (x.equals(domainHigh())) {
            GraphDisplay item = (GraphDisplay) model.getItem(port);
            if (null != item && item.getMode() == DisplayMode.AUTO) {
                if (port < axes.size())
                    item.setLo(((NumberAxis) axes.get(port)).getLowerBound());
                if (port < axes.size())
                    item.setHi(((NumberAxis) axes.get(port)).getUpperBound());
            }
        }
    }

    /**
     * Low and high bounds come from the model's X and Y values per index, or per role (index mod
     * 2) for paired scatters, so index 3 reads entry 1.
     */
    private Double lowBound(int index) {
        return model.getXValue(isPairedScatter() ? index % 2 : index);
    }

    private Double highBound(int index) {
        return model.getYValue(isPairedScatter() ? index % 2 : index);
    }

    private Double domainLow() {
        return model.getXlo();
    }

    private Double domainHigh() {
        return model.getXhi();
    }

    private Color colorFromModel(int i) {
        return model.getPointColor(i);
    }

    private DisplayMode modeAt(int c) {
        return model.getPointStyle(c);
    }

    private PlotType chartType() {
        return model.getGraphType();
    }

    private boolean isFilled() {
        return model.isConnect();
    }

    private boolean isTimeSeries() {
        return chartType().equals(PlotType.TIMESERIES);
    }

    private boolean isScatter() {
        return chartType().equals(PlotType.SCATTER);
    }

    private boolean isBar() {
        return chartType().equals(PlotType.BAR);
    }

    private boolean isGrouped() {
        return model.isCompDisplay();
    }

    private boolean isGroupedSeries() {
        return isGrouped();
    }

    private boolean isPairedScatter() {
        return paired && isScatter();
    }

    /**
     * Clock delta used to snap every incoming x.
     */
    public double getStep() {
        return document.getClock().getDelta();
    }

    public XYPlot getPlot() {
        return plot;
    }

    public void setAxisLabel(String label) {
        if (domainAxis != null) {
            // A null label becomes empty text.
            if (label == null)
                label = "";
            domainAxis.setLabel(label);
        }
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    public void setMaxPoints(int n) {
        maxPoints = n;
    }

    @Override
    public ChartCanvas getRenderInfo() {
        return null;
    }

    @Override
    public void reload(boolean lock) {
        // Re-reads only the sample rate; datasets and axes are left as they are.
        setMaxPoints(model.getRate());    	
    }

    /**
     * True for zero items or a missing first item; otherwise true only when each of the first
     * graph items prints the same name as item 0, ignoring case.
     */
    private boolean hasUniformNames(int graph) {
        if (graph == 0)
            return true;
        DisplayItem item = model.getItem(0);
        if (item == null)
            return true;
        final String name = item.toString();
        for (int i = 1; i < graph; i++) {
            if (!model.getItem(i).toString().equalsIgnoreCase(name))
                return false;
        }
        return true;
    }
}
