/*
 * Enumerates the plot styles available to a graph page.
 */
package nova.visual.doc;

public enum PlotType {
   TIMESERIES,
   SCATTER,
   BAR,
   THREE_D_SCATTER;

   private PlotType() {
   }
}
