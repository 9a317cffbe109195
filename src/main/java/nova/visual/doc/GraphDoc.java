/*
 * Drives a graph display block that keeps one GraphInfo per display page and plots simulation
 * samples onto its GraphView. Samples arrive through sampleDisplay, which sends a page to
 * plotValues until one of its items yields a map; from then on the page's flag makes plotSeries
 * draw whole keyed series instead. setClock narrows each page's x range to the clock bounds, and
 * ensureDisplays resizes the page array and rebuilds the view's tabs. XML writing and attribute
 * loading save and restore page count, alternate location and pinning. Many calls need the view to
 * exist.
 */
package nova.visual.doc;

import java.awt.Color;
import java.util.Arrays;
import java.util.Map;

import nova.script.host.Clock;
import nova.script.host.Clock.SimMode;
import nova.script.host.Simulator.ResetType;
import nova.script.reflect.RunData;
import nova.script.util.NSUtil;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.GraphInfo;
import nova.visual.util.DisplayList;
import nova.visual.util.DisplayItem;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;
import nova.visual.view.ChartViewBase;
import nova.visual.view.GraphView;
import nova.visual.view.display.DisplayPanel;
import nova.visual.view.display.GraphDisplay;
import nova.xml.XmlWriter;

/**
 * Some accessors are stored on GraphInfo fields of other names: min/max map to Xlo/Xhi, setLog to
 * XRange, displayed to ManualColors.
 */
public class GraphDoc extends DisplayBlock implements Cloneable {
   public GraphDoc(String name, Integer id, NVFrame frame) {
      super(name, id, frame);
      this.setView(new GraphView(this));
   }

   public GraphDoc(ChartViewBase view, NVFrame frame) {
      super(view, frame);
   }

   public BlockType getKind() {
      return BlockType.GRAPH;
   }

   /**
    * Starts with a single page named after the block.
    */
   public void initDisplays() {
      this.setDisplays(new DisplayInfo[1]);
      this.setDisplay(0, new GraphInfo(this.getName(), this, false));
   }

   public DisplayBlock cloneBlock() {
      return super.cloneBlock();
   }

   /**
    * A scatter page needs two values per point, so a counter of 2 resolves to 2 * (2 + 1) = 6;
    * other pages defer to the parent class.
    */
   protected int resolveValue(DisplayInfo d, int disp) {
      return this.isScatter(disp, d) ? 2 * (this.getCounter(disp) + 1) : super.resolveValue(d, disp);
   }

   /**
    * Log-scale pages take the clock bounds outright, while other pages are clamped to them: with
    * bounds 0 to 100, a range of -5 to 50 becomes 0 to 50.
    */
   public void setClock(Clock clock, ResetType resetType) {
      super.setClock(clock, resetType);

      for(int i = 0; i < this.getDisplayCountValue(); ++i) {
         if (this.isLogScale(i)) {
            this.setMin(i, clock.getBot());
            this.setMax(i, clock.getTop());
         } else {
            this.setMin(i, Math.max(clock.getBot(), this.getMin(i)));
            this.setMax(i, Math.min(clock.getTop(), this.getMax(i)));
         }
      }

   }

   /**
    * The slot count is stored as the page's point count before any view work; the south panel
    * follows the page's manual-colors flag only for the page the view currently shows.
    */
   public void applyDisplay(DisplayInfo displayInfo, int disp, int slot) {
      boolean enabled = this.isEnabledAt(disp);
      ((GraphInfo)displayInfo).setPointCount(slot);
      if (this.view != null) {
         if (disp == this.getViewIndex()) {
            this.getGraphView().setSouthPanelVisible(((GraphInfo)displayInfo).getManualColors());
         }

         DisplayPanel panel = this.getGraphView().getDisplay(disp);
         if (panel != null) {
            panel.refresh(slot, displayInfo.getItemCount(), enabled, disp, (GraphInfo)displayInfo);
         }
      }

   }

   /**
    * Slot 0 plots nothing. The per-page flag, set by plotValues on its first map-valued item,
    * chooses between point-by-point and series plotting.
    */
   public void sampleDisplay(double t, DisplayInfo displayInfo, int disp, int slot) {
      if (slot != 0) {
         if (!this.flags[disp]) {
            this.plotValues(t, displayInfo, disp, slot);
         } else {
            this.plotSeries(t, displayInfo, disp, slot);
         }

      }
   }

   /**
    * A scatter page reads only the first map, since slot is forced to 1.
    */
   public void plotSeries(double t, DisplayInfo d, int disp, int slot) {
      if (((GraphInfo)d).getGraphType() == PlotType.SCATTER) {
         slot = 1;
      }

      Map[] maps = new Map[slot];

      int s;
      for(s = 0; s < slot; ++s) {
         maps[s] = this.getMapValue(t, s, d);
      }

      // The first map's keys set the x axis for every series. They must be mutually comparable,
      // for example all Doubles, for the sort to work, and an empty key set skips everything
      // below.
      Number[] keys = (Number[])(maps[0] instanceof RunData ? ((RunData)maps[0]).getAllKeys() : maps[0].keySet().toArray(new Number[0]));
      Arrays.sort(keys);
      if (keys.length != 0) {
         ((GraphInfo)d).setXlo(NSUtil.toDouble(keys[0]));
         ((GraphInfo)d).setXhi(NSUtil.toDouble(keys[keys.length - 1]));

         DisplayPanel panel = this.getGraphView().getDisplay(disp);
         if (panel != null) {
            panel.refresh(10, d.getItemCount(), this.isEnabledAt(disp), disp, (GraphInfo)d);
         }

         // Start index for slot 3: a scatter page starts at 1, an enabled page plots only item 2,
         // and a disabled page plots items 0 through 2.
         s = this.isScatter(disp, d) ? Math.max(slot - 2, 0) : (this.isEnabledAt(disp) ? slot - 1 : 0);

         for(; s < slot; ++s) {
            for(int idx = 0; idx < keys.length; ++idx) {
               // RunData maps are looked up with valueAt, which needs Double keys; plain maps use
               // get.
               Number s0 = (Number)(maps[s] instanceof RunData ? (Number)((RunData)maps[s]).valueAt((Double)keys[idx]) : (Number)maps[s].get(keys[idx]));
               if (this.view != null) {
                  // Each scatter key gives two points: series s % 2 gets (key, key) and the other
                  // series gets (key, value), both at size index 0 when s is 0. The last argument
                  // is false only in RWTW mode.
                  if (((GraphInfo)d).getGraphType() == PlotType.SCATTER) {
                     this.getGraphView().addPointWithSize(disp, s % 2, keys[idx].doubleValue(), keys[idx].doubleValue(), s / 2, this.getClock().getSimMode() != SimMode.RWTW);
                     this.getGraphView().addPointWithSize(disp, (s + 1) % 2, keys[idx].doubleValue(), s0.doubleValue(), (s + 1) / 2, this.getClock().getSimMode() != SimMode.RWTW);
                  } else {
                     this.getGraphView().addPoint(disp, s, keys[idx].doubleValue(), s0.doubleValue(), this.getClock().getSimMode() != SimMode.RWTW);
                  }
               }
            }
         }

      }
   }

   /**
    * Uses the same start index as plotSeries, so an enabled non-scatter page adds only the newest
    * item.
    */
   public void plotValues(double t, DisplayInfo d, int disp, int slot) {
      int s = this.isScatter(disp, d) ? Math.max(slot - 2, 0) : (this.isEnabledAt(disp) ? slot - 1 : 0);

      for(; s < slot; ++s) {
         DisplayItem val = d.getItem(s);
         if (val != null) {
            Object obj = val.valueAt(t);
            Double v = 0.0D;
            // a map-valued item switches this display to series plotting
            if (obj instanceof Map) {
               this.flags[disp] = true;
               // Items after the first map are not plotted for this sample.
               break;
            }

            // Doubles and Integers are plotted as their numeric value; any other result, including
            // null, is plotted as 0.0.
            if (obj instanceof Double) {
               v = (Double)obj;
            } else if (obj instanceof Integer) {
               v = ((Integer)obj).doubleValue();
            }

            if (this.view != null) {
               // For scatter, s % 2 picks the series and s / 2 the size index, so s = 3 adds to
               // series 1 at size 1.
               if (this.isScatter(disp, d)) {
                  this.getGraphView().addPointWithSize(disp, s % 2, t, v, s / 2, this.getClock().getSimMode() != SimMode.RWTW);
               } else {
                  this.getGraphView().addPoint(disp, s, t, v, this.getClock().getSimMode() != SimMode.RWTW);
               }
            }
         }
      }

   }

   public DisplayItem createEvaluator(PortRef port, int disp) {
      GraphInfo info = this.getInfo(disp);
      // Colors cycle by the page's size modulo the palette size: with eight colors, a size of 9
      // picks color 1.
      Color color = (Color)DisplayList.COLORS.get(info.size() % DisplayList.COLORS.size());
      return new GraphDisplay(port, 0.0D, 100.0D, DisplayList.DEFAULT_STYLE, DisplayList.DEFAULT_WIDTH, color);
   }

   private boolean isScatter(int disp, DisplayInfo d) {
      return this.isEnabledAt(disp) && ((GraphInfo)d).getGraphType() == PlotType.SCATTER;
   }

   public GraphInfo getInfo(int disp) {
      return (GraphInfo)this.getDisplay(disp);
   }

   /**
    * Returns -1 when the page is not in the array, as List.indexOf does; matching uses equals.
    */
   public Integer indexOfDisplay(GraphInfo d) {
      return Arrays.asList(this.displays).indexOf(d);
   }

   public void setType(int disp, PlotType ptd) {
      ((GraphInfo)this.getDisplay(disp)).setGraphType(ptd);
   }

   public void setConnectDots(int disp, boolean flag) {
      ((GraphInfo)this.getDisplay(disp)).setConnect(flag);
   }

   public PlotType getPlotType(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).getGraphType();
   }

   public Boolean isConnectDots(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).isConnect();
   }

   public int getDotSize(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).getDotSize();
   }

   public void setDotSize(int disp, int order) {
      ((GraphInfo)this.getDisplay(disp)).setDotSize(order);
   }

   /**
    * A page index at or past the array length yields null instead of throwing.
    */
   public String getLabel(int disp) {
      return disp < this.displays.length ? ((GraphInfo)this.getDisplay(disp)).getXUnit() : null;
   }

   public void setLabel(int disp, String label) {
      ((GraphInfo)this.getDisplay(disp)).setXUnit(label);
   }

   public String getUnit(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).getYUnit();
   }

   public void setUnit(int disp, String unit) {
      ((GraphInfo)this.getDisplay(disp)).setYUnit(unit);
   }

   /**
    * The old count goes to copyDisplays together with a fresh GraphInfo named after the block,
    * used for filling; the method always returns true.
    */
   public boolean ensureDisplays(int newSize) {
      int oldSize = this.displayCount;
      this.displayCount = newSize;
      GraphInfo[] temp = new GraphInfo[newSize];
      this.copyDisplays(this.getDisplays(), temp, new GraphInfo(this.getName(), this, false), oldSize);
      this.displays = temp;
      if (this.view != null) {
         this.getGraphView().rebuildTabs(true);
      }

      return true;
   }

   public double getMin(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).getXlo();
   }

   public void setMin(int disp, double xlo) {
      ((GraphInfo)this.getDisplay(disp)).setXlo(xlo);
   }

   public double getMax(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).getXhi();
   }

   public void setMax(int disp, double xhi) {
      ((GraphInfo)this.getDisplay(disp)).setXhi(xhi);
   }

   public void setLog(int disp, boolean flag) {
      ((GraphInfo)this.getDisplay(disp)).setXRange(flag);
   }

   public boolean isLogScale(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).isXRange();
   }

   public void setDisplayed(int disp, boolean flag) {
      ((GraphInfo)this.getDisplay(disp)).setManualColors(flag);
   }

   public boolean isVisible(int disp) {
      return ((GraphInfo)this.getDisplay(disp)).getManualColors();
   }

   public GraphView getGraphView() {
      return (GraphView)super.getChartView();
   }

   /**
    * pagesize records the page array's length, which loadAttributes reads back to resize before
    * pages load; pinned is written only when true.
    */
   public void writeXml(StringBuffer sb, int indent) {
      super.writeXml(sb, indent);
      XmlWriter.writeAttributes(sb, new String[]{"width", Integer.toString(this.getGraphView().getPanelWidth()), "height", Integer.toString(this.getGraphView().getPanelHeight()), "altX", Integer.toString(this.getGraphView().getAltX()), "altY", Integer.toString(this.getGraphView().getAltY()), "pagesize", Integer.toString(this.displays.length)});
      if (this.isPinned()) {
         XmlWriter.writeAttributes(sb, new String[]{"pinned", Boolean.toString(this.isPinned())});
      }

      XmlWriter.closeStartTag(sb);
      this.writeDisplays(sb, indent + 3);
      XmlWriter.writeEndTag(sb, indent, this.getKind().toString());
   }

   /**
    * Displays are resized first (graph pages, so the view can build their tabs before the file's
    * GraphInfo elements replace them). The alternate location defaults to the current view
    * position, so the view must exist.
    */
   public void loadAttributes(Attributes2 attrs) {
      this.ensureDisplays((Integer)attrOrDefault(attrs, "pagesize", 1));
      this.getGraphView().setAltLocation((Integer)attrOrDefault(attrs, "altX", this.view.getX()), (Integer)attrOrDefault(attrs, "altY", this.view.getY()));
      // A missing page size means one page, and a missing pinned flag means unpinned.
      this.setPinned((Boolean)attrOrDefault(attrs, "pinned", false));
   }

   /**
    * Graphs receive data through sampleDisplay, so this does nothing.
    */
   public void setValue(int i, Object v, boolean update) {
   }

   /**
    * Pinning is held by the graph view, which must exist.
    */
   public boolean isPinned() {
      return this.getGraphView().isPinned();
   }

   public void setPinned(boolean b) {
      this.getGraphView().setPinned(b);
   }

   public ChartViewBase getChartView() {
      return this.getGraphView();
   }

   /**
    * Both cloning paths return cloneBlock rather than calling Object.clone.
    */
   public DocItem cloneNode() {
      return this.cloneBlock();
   }

   public BaseView getView() {
      return this.getGraphView();
   }

   public Object clone() {
      return this.cloneBlock();
   }
}
