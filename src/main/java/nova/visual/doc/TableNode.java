/*
 * Display block that renders sampled values as text tables, one text page per display.
 * applyDisplay builds each page's header line and the per-column format strings in expressions;
 * sampleDisplay then emits either one row for the current time or, when the page's flag is set,
 * the whole series at once. Text is published through the clock as ValueEntry objects and reaches
 * setValue, which resets, appends to or replaces the page's text area. pageTexts is per-page
 * scratch space, emptied after each publish.
 */
package nova.visual.doc;

import java.util.Arrays;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import nova.Nova;
import nova.script.reflect.RunData;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.util.DisplayItem;
import nova.visual.util.DisplayList;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;
import nova.visual.view.ChartViewBase;
import nova.visual.view.TableView;
import nova.visual.view.display.TableCell;
import nova.visual.view.display.ValueEntry;
import nova.xml.XmlWriter;

/**
 * Represents table data in a document.
 */
@SuppressWarnings("serial")
public class TableNode extends DisplayBlock {

  private static final int DEFAULT_COLUMNS = 12;
  /**
   * Caption of the time column; written to XML only when it differs from Time.
   */
  private String header = "Time";
  
  private String[] pageTexts;

  public TableNode(String name, Integer key, NVFrame frame) {
    super(name, key, frame);
    setView((BaseView)new TableView(this));
    // One scratch string per display.
    pageTexts = new String[displayCount];
  }
  
  public TableNode(ChartViewBase view, NVFrame frame) { 
    super(view, frame); 
    pageTexts = new String[displayCount];
  }

  @Override
  public void copyFrom(DocItem a) {
    super.copyFrom(a);
    // Sized like the source's array but with empty entries.
    pageTexts = new String[((TableNode)a).pageTexts.length];
  }
  
  @Override
  public BlockType getKind() { return BlockType.TABLE; }

  @Override
  public boolean resizeDisplays(int maxPages, boolean rebuild) {
    boolean resize = super.resizeDisplays(maxPages, rebuild);
    // Reallocating drops any pending page text.
    pageTexts = new String[maxPages];
    return resize;
  }
  
  @Override
  public void applyDisplay(DisplayInfo info, int page, int columns)
  {
    pageTexts[page] = "";
    expressions[page] = new String[columns];
    // The time caption is left-justified and cut to 11 characters.
    String head = String.format("  %-11.11s", getHeader());
    StringBuffer header = new StringBuffer(head);
    for(int i=0;i<columns;i++) {
      DisplayItem value = info.getItem(i);
      if(value==null) continue;
      String s = value.getAlias();
      if(s == null || s.length()==0)
        s = value.toString();
      // Labels over 10 characters keep their last 10 behind two dots, 12 characters in all:
      // population_total becomes ..tion_total.
      if(s.length() > 10)
        s = ".." + s.substring(s.length() - 12 + 2);
      header.append(String.format(" %12s   ", s));      
      Integer digits = value.getPrecision();
      // Yields a pattern such as %14.3f for precision 3; a skipped null item leaves its pattern
      // null.
      expressions[page][i] = String.format("%%%d.%df  ", Integer.valueOf(14), digits);
    }
    // The header goes out with keepOpen true, so setValue puts it in the title and clears the
    // page.
    if (getClock() != null)
      getClock().publish(new ValueEntry(this, page, header.toString(), true));
  }

  @Override
  public synchronized void sampleDisplay(double time, 
    DisplayInfo info, int page, int columns)
  {
    if (columns == 0) return;
    // Unset flag gives one row at the current time; set flag gives the whole run in one block.
    if(!flags[page])
      publishRow(time, info, page, columns);
    else 
      publishRows(time, info, page, columns);
  }
  
  public void publishRows(double time, 
    DisplayInfo info, int page, int columns) 
  {
    Map[] data = new Map[columns];
    for(int i=0;i<columns;i++)
      data[i] = getMapValue(time, i, info);
    StringBuffer buffer = new StringBuffer();
    // Row times come from the first column only; other columns are looked up at those same times.
    Double[] keys = (Double[])
      (data[0] instanceof RunData ? ((RunData)data[0]).getAllKeys() 
        : data[0].keySet().toArray(new Double[0]));
    // Sorted so rows run in ascending time.
    Arrays.sort(keys);
    for(int i=0;i<keys.length;i++) {
      buffer.append(String.format("%10.3f  ", keys[i]));
      for(int j=0;j<columns;j++) {
        Number val  = (data[j] instanceof RunData 
          ? (Number)((RunData)data[j]).valueAt(keys[i])
          : (Number)data[j].get(keys[i]));
        // A column with no value at that time gets a dashed placeholder.
        if(val==null)
          buffer.append("     --------");
        else {
          buffer.append(String.format(expressions[page][j], val.doubleValue()));
        }
      }
      buffer.append("\n");
    }
    int tab = toPage(page);
    pageTexts[tab] = buffer.toString();
    // With the flag set, setValue replaces the area text with this full table.
    getClock().publish(new ValueEntry(this, page, pageTexts[tab]));
    pageTexts[tab] = "";
  }
 
  public void publishRow(double time, 
    DisplayInfo info, int page, int columns)
  {
    StringBuffer buffer = new StringBuffer(
      String.format(Nova.locale, "%10.3f  ", Double.valueOf(time)));
    for(int i=0;i<columns;i++) {
      // Each cell is evaluated for the given time; a formatting exception is caught and that cell
      // is left out of the row.
      Double d = evaluateDisplay(time, i, page, info, columns-1);
      try {
        if(d == null) 
          buffer.append("     --------");
        else
          buffer.append(String.format(Nova.locale, expressions[page][i], d));
      } catch(Exception e) {}
    }
    int tab = toPage(page);
    // The buffer holds one row at a time; when the page's flag is unset, setValue appends it to
    // the area.
    pageTexts[tab] += buffer.append("\n").toString();
    getClock().publish(new ValueEntry(this, page, pageTexts[tab]));
    pageTexts[tab] = "";
  }
  
  @Override
  public void setValue(int page, Object content, boolean keepOpen) {
    JTextArea area = getTextArea(page);
    if (area == null) return;
    // keepOpen marks a header: it becomes the title, and the page text and area are cleared for
    // new rows.
    if(keepOpen) {
      JLabel title = getTitleLabel(page);
      if(title!=null)
        title.setText((String)content);
      int tab = toPage(page);
      pageTexts[tab] = "";
      area.setText("");
    } else if (!flags[page])
      area.append((String)content);
    else
      area.setText((String)content);
  }
  
  @Override
  public DisplayItem createEvaluator(PortRef port, int argsize) {
    // Every column uses a TableCell in the table display list.
    return new TableCell(port, DisplayList.TABLE);
  }
  
  public TableView getTableView() {
    return (TableView) super.getChartView();
  }
  
  protected JTextArea getTextArea(int display) {
    return getTableView().getTextArea(display);
  }
  
  public String getHeader() { return header; }

  public void setHeader(String header) {  this.header = header; }
  
  protected JLabel getTitleLabel(int display) {
    return getTableView().getTitleLabel(display);
  }
    
  private int toPage(int display) {
    // Display index and page-text index are the same.
    return display;
  }
  
  @Override
  public boolean isPinned() { return getTableView().isPinned(); }
  
  @Override
  public void setPinned(boolean value) { getTableView().setPinned(value); }
  
  @Override
  public void writeXml (StringBuffer w, int depth) {
    super.writeXml(w, depth);
    XmlWriter.writeAttributes(w,
      "width", Integer.toString(getTableView().getPanelWidth()), 
      "height", Integer.toString(getTableView().getPanelHeight()), 
      "altX", Integer.toString(getTableView().getAltX()),
      "altY", Integer.toString(getTableView().getAltY()),
      "pagesize", Integer.toString(displays.length));
    if(!header.equals("Time")) 
      XmlWriter.writeAttributes(w, "head0", header);
    if(isPinned()) 
      XmlWriter.writeAttributes(w, "pinned", Boolean.toString(isPinned())); 
    // Always closed as a start tag because the displays follow as child elements.
    XmlWriter.closeStartTag(w);
    writeDisplays(w, depth+3);
    XmlWriter.writeEndTag(w, depth, getKind().toString());
  }
  
  @Override
  public void loadAttributes (Attributes2 attrs) {
      
    int maxDisplays = attrOrDefault(attrs, "pagesize", Integer.valueOf(1));
    // Displays are resized first so the page count matches pagesize, which defaults to 1.
    resizeDisplays(maxDisplays, false);
    getTableView().setAltLocation(
      attrOrDefault(attrs, "altX", Integer.valueOf(view.getX())),
      attrOrDefault(attrs, "altY", Integer.valueOf(view.getY())));
    header = attrOrDefault(attrs, "head0", "Time");
    setPinned(attrOrDefault(attrs, "pinned", Boolean.valueOf(false)));
  }

  @Override
  public ChartViewBase getChartView() { return getTableView(); }
  
  @Override
  public BaseView getView() {    return getTableView();  }
}
