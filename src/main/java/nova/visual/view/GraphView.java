/*
 * Shows the pages of a graph document as a row of tabs and keeps them in step with the model. Each
 * tab wraps one display panel, built from that page's info and held in the displays array at the
 * same index as its tab. rebuildTabs makes the tabs and panels match the model's page count, and
 * reload rebinds each panel to its page info. editProperties runs a modal dialog loop that writes
 * the edited page properties back to the model. Points arrive through addPoint and
 * addPointWithSize into the indexed panels. loadCsvFile, saveCsv and writeCsvData export the
 * selected tab, and csvDirectory carries the chosen folder from one call to the next.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;

import nova.Nova;
import nova.visual.Attributes2;
import nova.visual.NVFrame;
import nova.visual.doc.DisplayBlock;
import nova.visual.doc.DocItem;
import nova.visual.doc.PlotType;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.GraphInfo;
import nova.visual.util.DisplayList;
import nova.visual.util.MouseUtil;
import nova.visual.view.display.ChartDisplayPanel;
import nova.visual.view.display.Drawable3D;
import nova.visual.view.display.GraphDisplay;

import org.jfree.data.xy.XYSeriesCollection;

/** Graph view: shows the pages of a graph document as tabs, edits their properties
 *  and exports the selected page as a CSV file. */

public class GraphView extends ChartViewBase implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;
  /**
   * Index 0 is the background while highlighted and index 1 otherwise; getColors returns this
   * static array itself.
   */
  static final Color[] stateColors = {Color.black, new Color(255,150,150)};
  static final Color[] altColors = {Color.white, Color.black};
  static final ImageIcon graphIcon = new ImageIcon(TableView.class.getResource("util/resources/graph.gif"));
  static final ImageIcon pinIcon = new ImageIcon(TableView.class.getResource("util/resources/purple-pushpin.png"));
  static final ImageIcon pinPushedIcon = new ImageIcon(TableView.class.getResource("util/resources/purple-pinpushed.png"));
  static final Font labelFont = new Font("SanSerif", Font.PLAIN, 10);
  public static final Font monoFont = new Font("Courier", Font.PLAIN, 10);
  static final int minBoxWidth = 30;
  static final int minBoxHeight = 30;
  static final int defaultWidth = 330;
  static final int defaultHeight = 370;
  static final int scrollPaneHeight = 40;
  static final int defaultSpacing = 9; 
  static final int defaultPanelSize = 20;
  static final int defaultButtonSize = 20;
  public static final String untitledName = "Untitled";
  public static final String csvExtension = ".csv";
  /**
   * The filter gets the extension without its leading dot, so ".csv" becomes "csv".
   */
  public static final CsvFileFilter csvFilter = new CsvFileFilter(csvExtension.substring(1));
  /**
   * One panel per page, indexed like the tabs; rebuildTabs replaces or resizes it, so its length
   * follows the model's page count after each rebuild.
   */
  private nova.visual.view.display.DisplayPanel [] displays = new nova.visual.view.display.DisplayPanel[1];
  /**
   * Maps a tab index (Integer) to its ColorChooserPanel; entries are created on first use in
   * setSouthPanelVisible and read by seriesColor.
   */
  private HashMap colorPanels = new HashMap();
  private ColorChooserPanel southPanel = null;
  JTabbedPane tabs;
  /**
   * Reallocated on every rebuildTabs; only chart panels without a render canvas get an entry, and
   * every other slot stays null, so writers must check for null.
   */
  private JLabel[] unitLabels;
  /**
   * Starts empty and is set by loadCsvFile to the folder of the last chosen file; saveCsv resolves
   * the file name against it.
   */
  String csvDirectory = "";
  /**
   * viewHeight also serves as the preferred width of the canvas scroll strip built in rebuildTabs.
   */
  private int viewWidth = 200, viewHeight = 200;
  int leftMargin = 10;
  int topMargin = 30;
  int gap = 5;
  int selectedTab;
  int bottomMargin = 25;
  private static final String[] scaleModes = { "Auto", "Self" };
  JRadioButton normalButton;
  JRadioButton compareButton;
  
/**
 * Delegates with no name, parent 0 and no frame; copyView uses this to make a blank view.
 */
public GraphView() {
    this((String) null, Integer.valueOf(0), null);
  } 
  

/** Construct a graph view from an existing model element. */
public GraphView (nova.visual.doc.DisplayBlock model) {
	super(model);
	init(); }  

/**
 * The GraphDoc must be set before init, because init calls rebuildTabs, which reads the page count
 * and infos from the model.
 */
public GraphView (String name, Integer parentId, NVFrame frame) {
    super(name, parentId);
    setModel(new nova.visual.doc.GraphDoc(this, frame));
    init();
  } 

/**
 * Builds a view from saved attributes: the model and tabs come first through init, then the id,
 * base name and attributes are applied.
 */
public GraphView(Integer id, String type, Integer parentId, 
		int x, int y, int w, int h, 
		Attributes2 attributes, NVFrame frame) {
    super(type, parentId, x, y, w, h);
    setModel(new nova.visual.doc.GraphDoc(this, frame));
    init();
    getModel().setId(id);
    getModel().setBaseName(type);
    setBounds(x, y, w, h);
    getModel().loadAttributes(attributes);
    setSize(new Dimension(w, h));
    // altX and altY fall back to the plain x and y position when the attributes lack them.
    setAltLocation(((Integer) DocItem.attrOrDefault(attributes, "altX", Integer.valueOf(x))).intValue(),
    		((Integer) DocItem.attrOrDefault(attributes, "altY", Integer.valueOf(y))).intValue());
    setMinimumSize(minBoxWidth, minBoxHeight);
	  // Relies on init() having created the radio buttons. The click goes through the
	  // SelectionListener, so a page loaded from attributes starts in Compare mode.
	  compareButton.doClick();
  } 
  
@Override
public void init() {
	super.init();
    setOpaque(true);
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), 
    		BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    setBackground(stateColors[1]);
    JButton saveDataBtn = new JButton("Save Data");
    normalButton = new JRadioButton("Normal");
    compareButton = new JRadioButton("Compare");
    // One shared listener serves both radio buttons, and the ButtonGroup keeps at most one of them
    // selected.
    SelectionListener selector = new SelectionListener(this);
    normalButton.addActionListener(selector);
    compareButton.addActionListener(selector);
    ButtonGroup selection = new ButtonGroup();
    selection.add(normalButton);
    selection.add(compareButton);
    Box buttonBox = Box.createHorizontalBox();
    JPanel imagePanel = new ImagePanel(this);
    imagePanel.setPreferredSize(new Dimension(32, 32));
    buttonBox.add(saveDataBtn);
    buttonBox.add(Box.createHorizontalStrut(10));
    buttonBox.add(normalButton);
    buttonBox.add(compareButton);
    JPanel topPanel = new JPanel();
    topPanel.setOpaque(false);
    topPanel.setLayout(new BorderLayout());
    topPanel.add(buttonBox, BorderLayout.CENTER);
    topPanel.add(imagePanel, BorderLayout.EAST);
    add(topPanel, BorderLayout.NORTH);
    
    setSize(defaultWidth, defaultHeight);
    // Runs after the radio buttons exist, because the last steps of rebuildTabs select one of them
    // and enable or disable both.
    rebuildTabs(true);
    // The listener is built with the Save Data button and is not kept in a field.
    new SaveCsvListener(this, saveDataBtn);
    
    
  } 
  /**
   * Finds the page index of info in the model and returns the color of the chooser stored under
   * that index; returns null when info is not a page or no chooser has been created for it yet.
   */
  public Color seriesColor(nova.visual.doc.display.GraphInfo info) {
    Integer i = getModel().indexOfDisplay(info);
    if (i != null) {
      ColorChooserPanel c = (ColorChooserPanel)colorPanels.get(i);
      if (c != null)
        return c.getSelectedColor(); 
    } 
    return null;
  } 
  
  /**
   * Removes any current south panel, then shows the selected tab's chooser (created on the first
   * request for that index and reused later) or a 10-pixel strut. For example, the first request
   * with tab 2 selected stores a new chooser under key 2, and a later request for tab 2 shows the
   * same one.
   */
  public void setSouthPanelVisible(boolean visible) {
    int i = tabs.getSelectedIndex();
    if (southPanel != null) {
      container.remove(southPanel);
      southPanel = null;
    } 
    if (visible) {
      ColorChooserPanel c = (ColorChooserPanel)colorPanels.get(Integer.valueOf(i));
      if (c == null) {
        c = new ColorChooserPanel();
        colorPanels.put(Integer.valueOf(i), c);
      } 
      southPanel = c;
      add(c, BorderLayout.SOUTH);
    } else {
      add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
    } 
    if (container != null) {
      container.validate();
      container.repaint();
    } 
  }
  
  /**
   * With false, both mode buttons are disabled, Normal is forced and comparison is switched off in
   * the model for the selected tab. With true, the buttons are enabled and their selection is left
   * as it is. Callers pass true only when the page holds at most one item.
   */
  final void setCompareEnabled(boolean flag) {
    normalButton.setEnabled(flag);
    compareButton.setEnabled(flag);
    if (!flag) {
    	normalButton.setSelected(true);
    	Integer i = tabs.getSelectedIndex();
    	getModel().setEnabledAt(i, false);
    }
  }
  
  @Override
  public void refreshTabTitles() {
    for (int i = 0; i < tabs.getTabCount(); i++) {
      DisplayInfo info = getModel().getDisplay(i);
      tabs.setTitleAt(i, info.getTitle());
    } 
  } 
  







/**
* Rebuilds the tabbed pane used to display the series.
* 
* @param rebuild Removes the existing pane and starts over.
*/

@Override
public void rebuildTabs(boolean rebuild) {
    // cnt1 is the page count the tabs must reach; cnt2 is the number of tabs currently shown, 0
    // before the pane exists.
    int cnt1 = getTabCount();
    int cnt2 = (tabs == null) ? 0 : tabs.getTabCount();
   
    // A full rebuild drops the old pane and every panel, so each page gets a fresh panel. An
    // incremental rebuild keeps the existing panels: copyOf truncates the array or pads it with
    // nulls.
    if (rebuild) {
    	if (tabs != null) container.remove(tabs);
    	displays = new nova.visual.view.display.DisplayPanel[cnt1];
    	tabs = new JTabbedPane();
    	tabs.addChangeListener(new PageChangeListener(this)); 
    } else {
    	displays = Arrays.copyOf(displays, cnt1);
    }
    // An incremental rebuild only builds pages past the old tab count. Example: 3 tabs and 5 pages
    // start at 3 and build pages 3 and 4. 5 tabs and 3 pages drop the last two tabs, and the loop
    // below has nothing to do.
    int start = (rebuild) ? 0 : cnt2;
    
    if (!rebuild) {
    	// Surplus tabs are removed from the end, and the titles of the kept tabs are refreshed
    	// from the model.
    	if (cnt1 < cnt2) 
    		while (tabs.getTabCount() > cnt1) tabs.remove(tabs.getTabCount() - 1);
    	int cnt = Math.min(cnt1, cnt2);
      for (int i = 0; i < cnt; i++) {
        nova.visual.doc.display.GraphInfo info = getModel().getInfo(i);
        tabs.setTitleAt(i, info.getTitle());
      } 
    } 
    cnt2 = getTabCount();
    // Unit labels from the previous build are discarded; slots for pages the loop skips stay null.
    unitLabels = new JLabel[getTabCount()];
    for (int i = start; i < getTabCount(); i++) {
      // Only an incremental rebuild can reach this, because copyOf keeps the panels of pages that
      // already existed.
      if (displays[i] != null) {
        continue;
      } 
      nova.visual.doc.display.GraphInfo info = getModel().getInfo(i);
      displays[i] = nova.visual.view.display.DisplayPanel.createPanel(getModel(), info);
      // Each panel is wrapped in a padded holder panel so that extra rows can be added around it.
      if (i < cnt2) {
        JPanel dummyPanel = new JPanel();
        dummyPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dummyPanel.setLayout(new BorderLayout());
        dummyPanel.add(displays[i].getPanel(), BorderLayout.CENTER);
        nova.visual.view.display.ChartCanvas canvas = displays[i].getRenderInfo();
        // A panel with a render canvas gets the canvas in a short scroll strip on top and its
        // legend below. Otherwise a chart panel takes its axis label from the model label, and a
        // unit line shows the model unit, or empty text when that unit is null.
        if (canvas != null) {
          canvas.setBackground(nova.visual.view.display.DisplayPanel.BACKGROUND);
          JScrollPane scroll = new JScrollPane(canvas);
          scroll.setPreferredSize(new Dimension(viewHeight, 
                scrollPaneHeight));
          scroll.setBorder(BorderFactory.createEmptyBorder());
          dummyPanel.add(scroll, BorderLayout.NORTH);
          JPanel p = new JPanel();
          p.setBackground(nova.visual.view.display.DisplayPanel.BACKGROUND);
          p.add(canvas.getLegend());
          dummyPanel.add(p, BorderLayout.SOUTH);
        } else if (displays[i] instanceof nova.visual.view.display.ChartDisplayPanel) {
          String s = getModel().getLabel(i);
          ((nova.visual.view.display.ChartDisplayPanel)displays[i]).setAxisLabel(s);
          s = getModel().getUnit(i);
          String s1 = (s == null) ? "" : s;
          JLabel unitline = new JLabel(s1);
          unitLabels[i] = unitline;
          unitline.setFont(unitline.getFont().deriveFont(11.0F));
          unitline.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
          dummyPanel.add(unitline, BorderLayout.NORTH);
        } 
        // Tabs are appended in ascending page order starting at the old tab count, so each tab
        // index matches its page and panel index.
        tabs.addTab(info.getTitle(), dummyPanel);
        setDisplayVisible(true, i);
      } 
    } 
    // Only a full rebuild has a new pane to add; an incremental one changed the pane already
    // shown.
    if (rebuild) {
      add(tabs, BorderLayout.CENTER);
      revalidateView();
    } 
    // Sets the mode buttons from the selected page's comparison flag, then disables comparison
    // when that page has more than one display item.
    if (getModel().isEnabledAt(Integer.valueOf(tabs.getSelectedIndex()))) {
    	compareButton.setSelected(true);
    } else normalButton.setSelected(true);
    setCompareEnabled((getModel().getDisplay(tabs.getSelectedIndex()).size() <= 1));
    
  } 
  public int getDisplayHeight() {
    return viewHeight;
  } 


  public int getDisplayWidth() {
    return viewWidth;
  } 

public nova.visual.doc.GraphDoc getModel () {
	return (nova.visual.doc.GraphDoc)super.getModel(); }

/**
 * Copies only the container bounds; the new view starts with a new model, and clone returns this
 * copy.
 */
public BaseView copyView() {  
  GraphView newView = new GraphView();
  newView.container.setBounds(container.getBounds());
  return newView;
} 


/**
 * Builds a view on the given block and attaches it to this view.
 */
public GraphView duplicate(DocItem baseItem) {
	GraphView newView = new GraphView((DisplayBlock)baseItem);
	newView.attachTo(this);
	return newView;
}

@Override
public void setHighlighted (boolean state) {
	super.setHighlighted(state);
	setBackground(stateColors[ (state ? 
	       0 : 1) ]);

}

protected int getDefaultWidth() { return defaultWidth; }
protected int getDefaultHeight() { return defaultHeight; }

@Override
public ImageIcon getIcon() {
	return graphIcon;
	}

@Override
public Integer getSelectedTab() {
	// Null until init has created the tab pane.
	return (tabs == null) ? null : Integer.valueOf(tabs.getSelectedIndex());
}
public String getTypeName() {
	return "Graph";
	}


/**
 * Shows a modal "Set Graph Properties" dialog for one page and writes the edits to the model on
 * OK. The loop shows it again, possibly for another page, while the TableSpinnerListener's reopen
 * flag is set; updateAfterEdit runs once, after the last round.
 */
@Override
public void editProperties(int page) {
    TableSpinnerListener spinnerListener;
    do {
      int cnt = getTabCount();
      PlotType plotType = getModel().getPlotType(page);
      JPanel dialogPanel = new JPanel();
      dialogPanel.setLayout(new BoxLayout(dialogPanel, 1));
      // The page spinner runs from 0 to the last page index.
      SpinnerNumberModel spModel = new SpinnerNumberModel(page, 0, cnt - 1, 1);
      JSpinner spinner = new JSpinner(spModel);
      // The total-pages spinner allows 1 to 100 and starts at the current page count.
      SpinnerNumberModel numModel = new SpinnerNumberModel(1, 1, 100, 1);
      JSpinner num = new JSpinner(numModel);
      num.setValue(Integer.valueOf(getTabCount()));
      
      // Dot size is limited to 1 to 10. It is only shown for scatter pages, but its value is
      // written to the model for every type on OK.
      SpinnerModel dotSizeModel = new SpinnerNumberModel(1, 1, 10, 1);
      JSpinner dotSpinner = new JSpinner(dotSizeModel);
      num.setValue(Integer.valueOf(getTabCount()));
      
      JToggleButton pin = new JToggleButton(pinIcon);
      pin.setSelectedIcon(pinPushedIcon);
      pin.setSelected(isPinned());
      
      JCheckBox comparisonBox = new JCheckBox("Comparison?");
      // Shows the page's comparison flag; the same box goes to the DisplayList and is read back on
      // OK.
      comparisonBox.setSelected(getModel().isEnabledAt(Integer.valueOf(page)));
      
      JTextField graphName = new JTextField(10);
      JTextField displayField = new JTextField(5);
      JTextField displayMinField = new JTextField(8);
      JTextField displayMaxField = new JTextField(8);
      JCheckBox displayLogBox = new JCheckBox();
      JCheckBox displayProtectedBox = new JCheckBox();

      graphName.setText(getModel().getExpression(page));
      JCheckBox connectDots = new JCheckBox("Connect Dots?");
      Box topBox = Box.createHorizontalBox();
      topBox.add(Box.createHorizontalGlue());
      
      JPanel tmpPanel = new JPanel();
      tmpPanel.add(new JLabel("Graph Title"));
      topBox.add(tmpPanel);
      topBox.add(Box.createHorizontalStrut(5));
      
      tmpPanel = new JPanel();
      tmpPanel.add(graphName);
      topBox.add(tmpPanel);
      topBox.add(Box.createHorizontalStrut(160));
      
      tmpPanel = new JPanel();
      tmpPanel.add(new JLabel("Total Pages"));
      topBox.add(tmpPanel);
      topBox.add(Box.createHorizontalStrut(5));
      
      tmpPanel = new JPanel();
      tmpPanel.add(num);
      topBox.add(tmpPanel);
      topBox.add(Box.createHorizontalStrut(35));
      
      tmpPanel = new JPanel();
      tmpPanel.add(new JLabel("Page"));
      topBox.add(tmpPanel);
      topBox.add(Box.createHorizontalStrut(5));
      
      tmpPanel = new JPanel();
      tmpPanel.add(spinner);
      topBox.add(tmpPanel);
      topBox.add(Box.createHorizontalStrut(50));
      
      topBox.add(pin);
      
      
      
      Box sideBox = Box.createVerticalBox();
      topBox.add(Box.createHorizontalStrut(25));
      if (plotType == PlotType.TIMESERIES || plotType == PlotType.BAR) {
    	  
      } else if (plotType == PlotType.SCATTER) {
    	  
      }
      topBox.add(sideBox);
      topBox.add(Box.createHorizontalGlue());
      JPanel topPanel = new JPanel();
      topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
      topPanel.add(topBox);
      JPanel middlePanel = new JPanel();
      
      JLabel refreshLabel = new JLabel("Refresh Rate");
      middlePanel.add(refreshLabel);
      middlePanel.add(Box.createHorizontalStrut(15));
      middlePanel.add(displayField);
      
      // Time-series pages get range fields and two checkboxes. The one labelled "Full Time
      // Interval?" reads isLogScale and writes setLog. The one labelled "Manual Color Selection?"
      // reads isVisible and writes setDisplayed.
      if (plotType == PlotType.TIMESERIES) {
        middlePanel.add(Box.createHorizontalStrut(20));
        middlePanel.add(new JLabel("Display"));
        middlePanel.add(Box.createHorizontalStrut(10));
        middlePanel.add(displayMinField);
        middlePanel.add(Box.createHorizontalStrut(10));
        middlePanel.add(displayMaxField);
        middlePanel.add(Box.createHorizontalStrut(20));
        middlePanel.add(new JLabel("Full Time Interval?"));
        middlePanel.add(Box.createHorizontalStrut(10));
        middlePanel.add(displayLogBox);
        middlePanel.add(Box.createHorizontalStrut(20));
        middlePanel.add(new JLabel("Manual Color Selection?"));
        middlePanel.add(Box.createHorizontalStrut(10));
        middlePanel.add(displayProtectedBox);
        middlePanel.add(Box.createHorizontalStrut(20));
        double displayMin = getModel().getMin(page);
        double displayMax = getModel().getMax(page);
        boolean logDisplay = getModel().isLogScale(page);
        boolean protectedDisplay = getModel().isVisible(page);
        // Bounds are shown with three decimals in Nova.locale and parsed back on OK with
        // Nova.numberFormat.
        displayMinField.setText(String.format(Nova.locale, "%1.3f", new Object[] { Double.valueOf(displayMin) }));
        displayMaxField.setText(String.format(Nova.locale, "%1.3f", new Object[] { Double.valueOf(displayMax) }));
        displayLogBox.setSelected(logDisplay);
        displayProtectedBox.setSelected(protectedDisplay);
      } else if (plotType == PlotType.SCATTER) {
        middlePanel.add(Box.createHorizontalStrut(30));
    	middlePanel.add(new JLabel("Dot Size"));
    	middlePanel.add(Box.createHorizontalStrut(15));
    	dotSpinner.setValue(getModel().getDotSize(page));
        middlePanel.add(dotSpinner);
        middlePanel.add(Box.createHorizontalStrut(250));
        
      } else {
    	  middlePanel.add(Box.createHorizontalStrut(365));
      } 
      // 3D scatter pages get a disabled, empty refresh-rate field, and the OK step skips that
      // field for them.
      if (plotType == PlotType.THREE_D_SCATTER) {
        refreshLabel.setEnabled(false);
        displayField.setEnabled(false);
      } else {
        displayField.setText(Integer.toString(getModel().getDisplayIndex(page)));
      } 
      topPanel.add(middlePanel);
      dialogPanel.add(topPanel);
      // Every PlotType value needs a button here; the loop below looks up each one and would throw
      // on a missing entry.
      EnumMap<PlotType, JRadioButton> plotButtons = new EnumMap<>(nova.visual.doc.PlotType.class);
      plotButtons.put(PlotType.TIMESERIES, new JRadioButton("Time Series"));
      plotButtons.put(PlotType.BAR, new JRadioButton("Bar"));
      plotButtons.put(PlotType.SCATTER, new JRadioButton("Scatter"));
      plotButtons.put(PlotType.THREE_D_SCATTER, new JRadioButton("3D Scatter"));
      Box bottomBox = Box.createHorizontalBox();
      bottomBox.add(new JLabel("Graph Type"));
      bottomBox.add(Box.createHorizontalStrut(10));
      
      ButtonGroup plotTypes = new ButtonGroup();
      // One listener watches the page spinner, the total-pages spinner and every type button.
      // After the dialog closes, its page and reopen fields decide the next round.
      spinnerListener = new TableSpinnerListener(this, page, spinner);
      spinner.addChangeListener(spinnerListener);
      num.addChangeListener(spinnerListener);
      
      for (PlotType type : PlotType.values()) {
        JRadioButton button = plotButtons.get(type);
        button.addActionListener(spinnerListener);
        plotTypes.add(button);
        bottomBox.add(button);
      } 
      bottomBox.add(Box.createHorizontalStrut(10));
      bottomBox.add(connectDots);
      // Connect Dots is enabled from the page's stored type, scatter or 3D scatter, not from the
      // type button selected in this dialog.
      connectDots.setEnabled( 
    		  getModel().getPlotType(page).equals(PlotType.SCATTER)
    		  || getModel().getPlotType(page).equals(PlotType.THREE_D_SCATTER));
      connectDots.setSelected(getModel().isConnectDots(page));
      JTextField xUnit = new JTextField(4);
      JTextField yUnit = new JTextField(4);
      // The "x unit" field edits the model label and the "y unit" field edits the model unit;
      // empty text is stored as null.
      String x = getModel().getLabel(page);
      String y = getModel().getUnit(page);
      if (x != null) xUnit.setText(x); 
      if (y != null) yUnit.setText(y);
      bottomBox.add(Box.createHorizontalStrut(20));
      bottomBox.add(new JLabel("x unit"));
      bottomBox.add(Box.createHorizontalStrut(5));
      bottomBox.add(xUnit);
      
      bottomBox.add(Box.createHorizontalStrut(10));
      bottomBox.add(new JLabel("y unit"));
      bottomBox.add(Box.createHorizontalStrut(5));
      bottomBox.add(yUnit);
      
      JRadioButton selectedButton = plotButtons.get(getModel().getPlotType(page));
      selectedButton.setSelected(true);
      // The Low and High fields are handed to the AutoModeListener along with the scale combo box.
      JComboBox scaleComboBox = new JComboBox<>(scaleModes);
      JTextField lowField = new JTextField(8);
      JTextField highField = new JTextField(8);
      scaleComboBox.addActionListener(new AutoModeListener(this, lowField, highField));
      JTextField aliasName = new JTextField(15);
      JPanel colorPanel = new JPanel();
      colorPanel.setPreferredSize(new Dimension(20, 20));
      colorPanel.setMinimumSize(new Dimension(20, 20));
      colorPanel.setMaximumSize(new Dimension(20, 20));
      colorPanel.addMouseListener(new PanelClickListener(this, colorPanel));
      colorPanel.setBackground(Color.gray);
      JTextField precision = new JTextField(3);
      JButton updateButton = new JButton("Set");
      // The Set button starts disabled and is handed, with the axis fields, to the
      // PropertyListener.
      updateButton.setEnabled(false);
      JPanel axisPanel = new JPanel();
      axisPanel.setLayout(new BoxLayout(axisPanel, 0));
      axisPanel.add(colorPanel);
      axisPanel.add(Box.createHorizontalStrut(4));
      axisPanel.add(new JLabel("Scale"));
      axisPanel.add(scaleComboBox);
      axisPanel.add(new JLabel("Low"));
      axisPanel.add(Box.createHorizontalStrut(4));
      axisPanel.add(lowField);
      axisPanel.add(Box.createHorizontalStrut(20));
      axisPanel.add(new JLabel("High"));
      axisPanel.add(Box.createHorizontalStrut(4));
      axisPanel.add(highField);
      axisPanel.add(Box.createHorizontalStrut(10));
      axisPanel.add(new JLabel("Precision"));
      axisPanel.add(Box.createHorizontalStrut(4));
      axisPanel.add(precision);
      axisPanel.add(Box.createHorizontalStrut(6));
      axisPanel.add(new JLabel("Alias"));
      axisPanel.add(Box.createHorizontalStrut(4));
      axisPanel.add(aliasName);
      axisPanel.add(Box.createHorizontalStrut(4));
      axisPanel.add(updateButton);
      // Holds the series chosen for this page; on OK its contents replace the page's items through
      // setDisplayList.
      DisplayList displayList = new DisplayList(getModel(), plotType, page, comparisonBox);
      new PropertyListener(this, displayList, updateButton, lowField, highField, precision, aliasName, scaleComboBox, colorPanel);
      dialogPanel.add(bottomBox);
      dialogPanel.add(displayList);
      JPanel tmp = new JPanel();
      tmp.add(axisPanel);
      dialogPanel.add(tmp); 
      JOptionPane pane = null;
      try {
        // Message type -1 is PLAIN_MESSAGE and option type 2 is OK_CANCEL_OPTION. The dialog is
        // modal, so setVisible returns only after it closes.
        pane = new JOptionPane(dialogPanel, -1, 2);
        JDialog dialog = pane.createDialog(container, "Set Graph Properties");
        spinnerListener.bind(pane, dialog);
        dialog.setVisible(true);
      } catch (NumberFormatException exc) {}
      // Only value 0 (OK_OPTION) applies the edits. Cancel or closing the window skips them, and
      // the loop may still reopen.
      if (pane != null && pane.getValue() != null && pane.getValue() instanceof Integer && ((Integer)pane
        .getValue()).intValue() == 0) {
        try {
          // Keeps page inside the current count; for example, page 4 with 3 pages left becomes 2.
          page = Math.min(page, getTabCount() - 1);
          // The old type is read before setType so that onTypeChanged can compare it with the new
          // one.
          PlotType oldType = getType(page);
          PlotType newType = null;
          setDisplayList(page, displayList);
          getModel().setEnabledAt(Integer.valueOf(page), comparisonBox.isSelected());
          // The first selected type button wins; the ButtonGroup allows at most one.
          for (PlotType t : PlotType.values()) {
            if (plotButtons.get(t).isSelected()) {
              newType = t;
              setType(page, t);
              break;
            } 
          } 
          setConnectDots(page, connectDots.isSelected());
          setTitle(page, graphName.getText());
          String xUnitStr = xUnit.getText().trim();
          String yUnitStr = yUnit.getText().trim();
          getModel().setLabel(page, (xUnitStr.length() > 0) ? xUnitStr : null);
          getModel().setUnit(page, (yUnitStr.length() > 0) ? yUnitStr : null);
          getModel().setDotSize(page, ((Integer)dotSizeModel.getValue()).intValue());
          // Only pages whose panel got a unit line during rebuildTabs have a label to update.
          if (unitLabels[page] != null)
            unitLabels[page].setText((yUnitStr == null || yUnitStr.length() == 0) ? "" : yUnitStr);
          setPinned(pin.isSelected());

          // Checks the type read when this round began, not the newly chosen type, so range fields
          // are saved only for a page that was a time series when the dialog opened.
          if (plotType.equals(PlotType.TIMESERIES)) {
            try {
              // A parse failure shows an error and leaves that bound unchanged; the remaining
              // edits still run.
              getModel().setMin(page, Nova.numberFormat.parse(displayMinField.getText()).doubleValue());
            } catch (java.text.ParseException exc) {
              JOptionPane.showMessageDialog(container, "Number Format Error", "Error", 0);
            }
            try {
              getModel().setMax(page, Nova.numberFormat.parse(displayMaxField.getText()).doubleValue());
            } catch (java.text.ParseException exc) {
              JOptionPane.showMessageDialog(container, "Number Format Error", "Error", 0);
            }
            getModel().setLog(page, displayLogBox.isSelected());
            getModel().setDisplayed(page, displayProtectedBox.isSelected());
          } 
          if (!plotType.equals(PlotType.THREE_D_SCATTER))
            try {
              // The refresh rate is at least 1, so "0" or "-5" is stored as 1. Text that is not an
              // integer shows an error and keeps the old value.
              getModel().setDisplayIndex(page, Math.max(Integer.parseInt(displayField.getText()), 1));
            } catch (Exception exc) {
              JOptionPane.showMessageDialog(container, "\"Refresh Rate\" must be an integer", "Error", 0);
            }  
          // Rebuilds the tabs when needed before the panel is reloaded and the model updated, so
          // those steps use the rebuilt panels.
          onTypeChanged(oldType, newType);
          setDisplayVisible(true, page);
          setCompareEnabled((getModel().getDisplay(page).size() <= 1));
          getModel().update(true, page);
        } catch (NumberFormatException exc) {
          JOptionPane.showMessageDialog(container, "Number Format Error", "Error", 0);
          exc.printStackTrace();
        } catch (Exception f) {
          // The remaining edits are skipped. The error is shown, and the page reselect and the
          // tab selection below still run.
          JOptionPane.showMessageDialog(container, "Error: " + f, "Error", 0);
          f.printStackTrace();
        } 
      }
      // The next round, and the tab shown, use the page the listener last recorded.
      page = spinnerListener.page;
      tabs.setSelectedIndex(page);
    } while (spinnerListener.reopen);
    updateAfterEdit();
  }
  
  /**
   * Only a change into or out of 3D scatter rebuilds every tab; other type changes keep the
   * existing panels.
   */
  private void onTypeChanged(PlotType oldType, PlotType newType) {
    if (oldType == null || newType == null || oldType == newType)
      return; 
    if (oldType == PlotType.THREE_D_SCATTER || newType == PlotType.THREE_D_SCATTER)
      rebuildTabs(true); 
  }
  
  @Override
  public void setDisplayList(int index, DisplayList seriesList) {
    DisplayInfo info = getModel().getDisplay(index);
    info.clearItems();
    Enumeration e = seriesList.elements();
    Vector portVector = new Vector<>();
    while (e.hasMoreElements()) {
      GraphDisplay display = (GraphDisplay) e.nextElement();
      info.addItem(display);
      portVector.add(display);
    } 
   getModel().attach((nova.visual.util.PortRef[]) portVector.toArray(new nova.visual.util.PortRef[0]), index);
  } 
  
  @Override
  public void setTitle(int index, String title) {
    super.setTitle(index, title);
    this.tabs.setTitleAt(index, title);
  } 
  
public void chooseBackground(JPanel colorPanel) {
    // Cancelling the chooser returns null and keeps the old color.
    Color newColor = JColorChooser.showDialog(container, "Select Background Color", colorPanel.getBackground());
    if (newColor != null)
      colorPanel.setBackground(newColor); 
  } 
  
  public void setType(int index, PlotType type) {
	  getModel().setType(index, type);
  } 
  
  public PlotType getType(int index) {
    return getModel().getPlotType(index);
  } 
  
  public void setConnectDots(int index, boolean flag) {
  getModel().setConnectDots(index, flag);
  } 

/**
 * Synchronized on the view, so concurrent callers add points one at a time; index must address a
 * built panel.
 */
public synchronized void addPoint(int index, int seriesIndex, Double x, Double y, boolean digitized) {
  this.displays[index].addPoint(seriesIndex, x, y, digitized);
} 

/**
 * Only chart panels take the size index, through addPointToGroup; other panels get a plain point
 * with the size dropped.
 */
public synchronized void addPointWithSize(int index, int seriesIndex, Double x, Double y, int sizeIndex, boolean digitized) {
  if (this.displays[index] instanceof ChartDisplayPanel) {
    ((ChartDisplayPanel)this.displays[index]).addPointToGroup(seriesIndex, x, y, sizeIndex, digitized);
  } else {
	  displays[index].addPoint(seriesIndex, x, y, digitized);
  } 
} 

@Override
public void setAllVisible(boolean visible) {
 
  for (int i = 0; i < displays.length; i++) 
    setDisplayVisible(visible, i);
  
} 
/**
 * Reloads the panel at index with the visibility flag.
 */
public void setDisplayVisible(boolean visible, int index) {
  displays[index].reload(visible);
} 

@Override
public int getSelectedIndex() {
  // Maps "no tab selected" (-1) to 0.
  return Math.max(this.tabs.getSelectedIndex(), 0);
} 

/**
 * Rebuilds the tabs fully or incrementally as fitTabCount decides. It then rebinds each panel to
 * its page info, refreshes the title and updates the model for every page the model counts.
 */
@Override
public void reload() {
	
  rebuildTabs(fitTabCount(getModel().getDisplayCountValue()));
  for (int i = 0; i < displays.length; i++) {
    if (i < getModel().getDisplayCountValue()) {
      DisplayInfo info = getModel().getDisplay(i);
      tabs.setTitleAt(i, info.getTitle());
      displays[i].setModel((nova.visual.doc.display.GraphInfo)info);
      getModel().update(true, i);
    } 
  }
  

}

/**
 * Returns null for an index past the panel array.
 */
public nova.visual.view.display.DisplayPanel getDisplay(int index) { return (index < this.displays.length) ? this.displays[index] : null; } 

 
/**
 * Opens a save dialog in the last used folder, prefilled with the page title plus ".csv". It
 * returns the chosen file's base name from MouseUtil.baseName, or null on cancel, and remembers
 * the folder for the next export and for saveCsv.
 */
protected String loadCsvFile(int tab) {
	// Ask the user where to store the exported data

	String baseName = getModel().getDisplay(tab).getTitle();
	
	String fileName = baseName + csvExtension;
	FileDialog chooser = new FileDialog(getFrame());
	chooser.setFilenameFilter(csvFilter);
	chooser.setDirectory(this.csvDirectory);
	chooser.setFile(fileName);
	chooser.setMode(FileDialog.SAVE);
	chooser.setVisible(true);
	String fileName2 = chooser.getFile();
	if (fileName2 == null)
		return null;
	File csvFile = new File(chooser.getDirectory() + File.separator + fileName2);
	String data = MouseUtil.baseName(csvFile);
	csvDirectory = csvFile.getParent();
	return data;
}

/**
 * Starts with "time," except for the scatter types. Without comparison the labels are joined with
 * commas. With comparison, scatter has pointCount/2 runs of every label; for example labels x and
 * y with 4 points give "x run 1,y run 1,x run 2,y run 2". Other types repeat only the first label,
 * once per point. The flag is read for the selected tab, which is the tab saveCsv passes.
 */
private String buildCsvHeader(int tab, GraphInfo gInfo) {
	String header = "";
	String time = "time,";
	if (gInfo.getGraphType() == PlotType.SCATTER || gInfo.getGraphType() == PlotType.THREE_D_SCATTER)
		time = "";
	header += time;
	String[] names = getModel().getDisplay(tab).getLabels();

	if (getModel().isEnabledAt(getSelectedIndex())) {
		if (gInfo.getGraphType() == PlotType.SCATTER) {
			for (int i = 0; i < (gInfo.getPointCount() / 2); i++) {
				for (int j = 0; j < names.length; j++) {
					header += names[j] + " run " + (i + 1);
					if (!(i == (gInfo.getPointCount() / 2) - 1 && j == names.length - 1))
						header += ",";
				}
			}
		} 
		else {
			for (int i = 0; i < gInfo.getPointCount(); i++) {
				header += names[0] + " run " + (i + 1);
				if (!(i == gInfo.getPointCount() - 1))
					header += ",";
			}
		}
	} else {
		for (int i = 0; i < names.length; i++) {
			header += names[i];
			if (!(i == names.length - 1))
				header += ",";
		}
	}
	header += "\n";
	return header;
}

/**
 * Writes the header and then one line per point. Scatter without comparison prints series 0 of
 * dataset 0, whose array rows become columns. Scatter with comparison takes its run count from the
 * first series of dataset 0 and joins every dataset's values for each run on one line, so each
 * dataset needs at least that many points.
 */
private void writeCsvData(PrintWriter csvWriter, int tab) {
	ChartDisplayPanel chart;
	GraphInfo gInfo = displays[tab].getModel();
	csvWriter.print(buildCsvHeader(tab,gInfo));
	// Every value has two decimals, so 3.14159 becomes "3.14"; the pattern uses the default
	// locale's symbols.
	DecimalFormat df = new DecimalFormat( "#0.00" );
	if (gInfo.getGraphType() == PlotType.SCATTER
			|| gInfo.getGraphType() == PlotType.THREE_D_SCATTER) {

		if (gInfo.getGraphType() == PlotType.SCATTER) {
			chart = (ChartDisplayPanel)displays[tab];
			XYSeriesCollection xyCollection = (XYSeriesCollection)chart.getPlot().getDataset(0);
			if (xyCollection != null) {
				if (!getModel().isEnabledAt(getSelectedIndex())) { 
					double[][] data = xyCollection.getSeries(0).toArray();	
					for (int i = 0; i < data[0].length; i++) {
						for (int j = 0; j < data.length; j++) {
							String end = j == data.length - 1 ? "\n" : ",";
							double d = data[j][i];
							String cell = df.format(d)
							+ end;
							csvWriter.print(cell);
						}
					}
				} else { 
					int datasetCount = chart.getPlot().getDatasetCount();
					int numberOfRuns = ((XYSeriesCollection)chart.getPlot().getDataset(0)).getSeries(0).toArray()[0].length;
					for (int run = 0; run < numberOfRuns; run++) {
						for (int i = 0; i < datasetCount; i++) {
							double[][] data = ((XYSeriesCollection)chart.getPlot().getDataset(i)).getSeries(0).toArray();
							for (int j = 0; j < data.length; j++) {
								String end = j == data.length - 1
										&& i == datasetCount - 1 ? "\n"
												: ",";
								double d = data[j][run];
								String cell = df.format(d) + end;
								csvWriter.print(cell);
							}
						}
					}
				}
			}
		} else {
			// Each pass prints three floats as one line, and the loop's own increment skips one
			// more, so reads start at 0, 4, 8 and so on. With connect set, two more are skipped
			// after every pass but the first, giving starts at 0, 4 and 10.
			Drawable3D drawable = (Drawable3D)displays[tab];
			float[] vertices = drawable.getVertices()[0];
			for (int i = 0; i < vertices.length - 3; i++) {
				String cell = df.format(vertices[i++]) + ",";
				csvWriter.print(cell);
				cell = df.format(vertices[i++]) + ",";
				csvWriter.print(cell);
				cell = df.format(vertices[i++]) + "\n";
				csvWriter.print(cell);
				if (gInfo.isConnect() && i > 3)
					i += 2;
			}
		}

	} else {
		// Rows are the sorted times of the first trace only; times found only in other traces are
		// not written.
		Vector traceHistories = displays[tab].getHistories();
		Set xValueSet = ((HashMap)traceHistories.get(0)).keySet();
		Vector xValues = new Vector(xValueSet);
		Collections.sort(xValues);
		Iterator itr = xValues.iterator();
		while (itr.hasNext()) {
			Double timeValue = (Double)itr.next();
			String cell = df.format(timeValue) + ",";
			csvWriter.print(cell);
			for (int i = 0; i < traceHistories.size(); i++) {
				Double dataValue = (Double)((HashMap)traceHistories.get(i))
						.get(timeValue);
				String end = i == traceHistories.size() - 1 ? "\n" : ",";
				// A trace with no value at that time writes an empty cell.
				cell = (dataValue != null ? df.format(dataValue) : "") + end;
				csvWriter.print(cell);
			}
		}
	}
}


/** Save comma separated var (CSV) file. */
String saveCsv(String fileName) {
	// A null name from a cancelled dialog passes straight through.
	if (fileName == null) return fileName;
	File csvFile = new File(csvDirectory, fileName);

	try {
		PrintWriter csvWriter = null;
		// The extension is appended here, so the stored name stays without it.
		csvWriter = new PrintWriter(new BufferedWriter(new FileWriter(csvFile.getPath() + csvExtension)));
		try {
			int tab = tabs.getSelectedIndex();
			writeCsvData(csvWriter, tab);
		} finally {
			// PrintWriter hides write errors, so checkError after close is what reports them,
			// turned into an IOException for the error dialog.
			csvWriter.close();
		}
		if (csvWriter.checkError())
			throw new IOException("Cannot write to file " + csvFile.getPath() + csvExtension);
	} 
	catch (IOException exc) {
		JOptionPane.showMessageDialog(container, "I/O Error:  " + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		return null;
	}
	// Returns the name on success, or null after an I/O error has been shown.
	return fileName;
}

/** Minimum width for screen representation of this BaseView. */
@Override
public int getBodyWidth() { return minBoxWidth; }

/** Minimum height for screen representation of this BaseView. */
@Override
public int getBodyHeight() { return minBoxHeight; }
 
@Override
public Color [] getColors() { return stateColors; }

@Override
public BaseView copyFor (DocItem baseItem) { return duplicate(baseItem); }

/**
 * Returns the blank copy from copyView rather than a field-by-field clone, so pages and panels are
 * not carried over.
 */
@Override
public Object clone() { return copyView(); }

}
