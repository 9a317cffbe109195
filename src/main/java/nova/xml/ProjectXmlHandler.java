/*
 * Builds a project in memory from a project XML file as SAX events arrive. Each opening tag is
 * mapped by findType to an ElementType and builds the matching object: the project, a model, one
 * of the views, a link, a label style or a display entry. Closing tags finish group elements, such
 * as a model, a label, a display set or a plugin's properties. State carries over from one tag to
 * the next: the loader's project, current model and connection set, the per-model id table and
 * arrow set, and the most recently built flow, graph, label, plugin, display and item. Order in
 * the file therefore matters. A view must be read before the flows, arrows, connections and
 * displays that name its id. A model must be closed before a chip names it. A font or colour
 * element must follow its label.
 */
package nova.xml;

import java.awt.Color;
import java.awt.Font;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import nova.Nova;
import nova.exception.ModelException;
import nova.pref.Layout;
import nova.util.ConnectionSet;
import nova.util.Pair;
import nova.util.Registry;
import nova.visual.Attributes2;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.Project2;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocItem;
import nova.visual.doc.NodeGroup;
import nova.visual.doc.PluginBase;
import nova.visual.doc.SliderWidget;
import nova.visual.doc.Spinner;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.display.GraphInfo;
import nova.visual.doc.util.DocElement;
import nova.visual.view.ArrayView;
import nova.visual.view.ArrayView2;
import nova.visual.view.BaseView;
import nova.visual.view.BlockView;
import nova.visual.view.ChartViewBase;
import nova.visual.view.ChipView;
import nova.visual.view.DataView;
import nova.visual.view.InputPinView;
import nova.visual.view.OutputPinView;
import nova.visual.view.FlowView;
import nova.visual.view.GraphNodeView;
import nova.visual.view.GraphView;
import nova.visual.view.LabelView;
import nova.visual.view.NodeAgentView;
import nova.visual.view.NodeView;
import nova.visual.view.SliderView;
import nova.visual.view.SpinnerView;
import nova.visual.view.StockView;
import nova.visual.view.TableView;
import nova.visual.view.UpdateModeView;
import nova.visual.view.ViewKey;
import nova.visual.view.display.GraphDisplay;
import nova.visual.view.display.TableCell;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loader for project files. This uses org.xml.sax package to process the file.
 */

class ProjectXmlHandler extends DefaultHandler {
   /**
    * Type of the element most recently closed. Only endElement assigns it; startElement uses its
    * own local variable.
    */
   ElementType       currentType = null;   //current element type
   /**
    * The flow built by the last FLOW element. SOURCECLOUD and TARGETCLOUD set its end points, so
    * they must come after a FLOW.
    */
   FlowView          flowView = null;   // a flow view for connecting stock views
   /**
    * The view built by the last TABLE or GRAPH element. DISPLAYINFO and GRAPHINFO read its model,
    * and the end of DISPLAYS reloads it.
    */
   ChartViewBase     graphView = null;  // the graph in which the display is active
   /**
    * Built by DISPLAYINFO or GRAPHINFO. The INDEXEDOBJ, TABLEDISPLAY and GRAPHDISPLAY elements add
    * items to it, and their closing tags store it in the graph's model at displayIndex.
    */
   DisplayInfo       displayInfo = null;
   /**
    * The label built by the last LABEL element. FONT, BGCOL and FGCOL style it, and the end of
    * LABEL initializes it.
    */
   LabelView         labelView = null;
   /**
    * The plugin created by the last PLUGIN or GRIDPLUGIN element. When PROPERTIES closes, it
    * receives the collected property strings.
    */
   PluginBase        pluginView = null;
   /**
    * COMMENT and PHANTOM act on this item. Elements that do not assign it leave the earlier value
    * in place: table, graph, chip, code model, world and label elements are among these.
    */
   DocItem           currentItem = null;// item whose attributes are being loaded
   /**
    * Keys and values sit side by side in one list. For example, entries (a,1) and (b,2) give [a,
    * 1, b, 2].
    */
   Vector            propertyNames = new Vector();    // key/value pairs of the current properties element
   /**
    * Slot where the next finished display is stored. The DISPLAYS start tag resets it to 0, and
    * each closing DISPLAYINFO or GRAPHINFO advances it by one.
    */
   int               displayIndex = 0;
   /**
    * A new table is made at each MODEL start, so ids only need to be unique within one model.
    * Putting an id a second time replaces the earlier view, so only the later one reaches
    * loadElements.
    */
   Hashtable         elementsById;       // hashtable of views in current model accessed by id
   /**
    * Made at the PROJECT start and filled by CODEMODEL under the base name. CODECHIP reads it, and
    * it is handed to loadChips when the project closes.
    */
   Hashtable         codeModels;         // hashtable of code models accessed by names
   /**
    * Arrows collected for the current model and renewed at each MODEL start. Because it is a set,
    * keys that ViewKey counts as equal are kept once.
    */
   HashSet           arrows = new HashSet();
   /**
    * One buffer is passed to every view constructor. setAttributes clears and refills it, so at
    * any moment it holds only the keys of the element being read.
    */
   private Attributes2 attributeBuffer = new Attributes2();
   /**
    * The reader whose fields receive the results: project, models, modelsByName, currentModel and
    * connections. It also supplies owner and viewOwner.
    */
   final ProjectReader loader;

   /**
    * Keeps the reader so every callback can store its results in it.
    */
   ProjectXmlHandler(ProjectReader reader) {
      super();
      loader = reader;
   }

   /**
    * The locator is not stored, so this handler cannot report where in the file an error occurs.
    */
   @Override
   public void setDocumentLocator(Locator locator) {
   }

   /**
    * Clears the current model and connection set so nothing from an earlier run of the reader
    * carries into this document.
    */
   @Override
   public void startDocument() {
      loader.currentModel = null;
      loader.connections = null;
   }


   /**
    * Reads every attribute any element may use, then builds what the element's type calls for.
    * Missing attributes are either given defaults or parsed as they are; parsing a missing one
    * throws.
    */
   @Override
   public void startElement(String namespaceURI, String localName, 
                            String qName, Attributes atts)
                            throws SAXException {
      // Each lookup uses an empty namespace and returns null when the element lacks the attribute.
      // Boolean.parseBoolean(null) gives false. Integer.parseInt(null) throws
      // NumberFormatException, and Double.parseDouble(null) throws NullPointerException.
      String sAttrValue_id = atts.getValue("","id");
      String sAttrValue_name = atts.getValue("","name");                   // project
      String sAttrValue_locked = atts.getValue("","locked");               // project
      String sAttrValue_base = atts.getValue("","base");
      String sAttrValue_seqNo = atts.getValue("","seqNo");
      String sAttrValue_script = atts.getValue("","script");
      String sAttrValue_x = atts.getValue("","x");
      String sAttrValue_y = atts.getValue("","y");
      String sAttrValue_altX = atts.getValue("","altX");                   // 0+ ---------- table|graph, slider
      String sAttrValue_altY = atts.getValue("","altY");                   // 0+ ----------same as altX
      String sAttrValue_width = atts.getValue("","width");
      String sAttrValue_height = atts.getValue("","height");
      String sAttrValue_sourceId = atts.getValue("","sourceId");
      String sAttrValue_targetId = atts.getValue("","targetId");
      String sAttrValue_sPin = atts.getValue("","sPin");
      String sAttrValue_tPin = atts.getValue("","tPin");
      String sAttrValue_history = atts.getValue("","history");
      // The file attribute is named noNeg, and STOCK passes it on under that same key.
      String sAttrValue_nonNeg = atts.getValue("","noNeg");
      String sAttrValue_lo = atts.getValue("","lo");                       // 0+ ---------- slider
      String sAttrValue_hi = atts.getValue("","hi");
      String sAttrValue_value = atts.getValue("","value");
      String sAttrValue_initializer = atts.getValue("","initializer");     // 0+ ---------- matrix, network
      String sAttrValue_cellInitializer = atts.getValue("","cellInitializer");
      String sAttrValue_agentInitializer = atts.getValue("","agentInitializer");
      String sAttrValue_nodeInitializer = atts.getValue("","nodeInitializer");
      String sAttrValue_dec = atts.getValue("","dec");                     // 0+ ---------- slider, spinner
      String sAttrValue_elo = atts.getValue("","elo");                     // 0+ ---------- spinner
      String sAttrValue_ehi = atts.getValue("","ehi");                     // 0+ ---------- spinner
      String sAttrValue_evalue = atts.getValue("","evalue");               // 0+ ---------- spinner
      String sAttrValue_edec = atts.getValue("","edec");                   // 0+ ---------- spinner
      String sAttrValue_exponent = atts.getValue("","exponent");           // 0+ ---------- spinner
      String sAttrValue_pinNo = atts.getValue("","pinNo");                 // 0+ ---------- input, output
      String sAttrValue_exp = atts.getValue("","exp");
      String sAttrValue_biflow = atts.getValue("","biflow");               // 0+ ---------- flow
      String sAttrValue_pagesize = atts.getValue("","pagesize");           // 0+ ---------- table, graph
      String sAttrValue_title = atts.getValue("", "title");
      String sAttrValue_index = atts.getValue("", "index");                // 0+ ---------- tableDisplay, graphDisplay
      String sAttrValue_type = atts.getValue("", "type");                  // 0+ ---------- graphInfo
      String sAttrValue_unique = atts.getValue("", "unique");
      String sAttrValue_compDisplay = atts.getValue("", "compDisplay");    // 0+ ---------- displayInfo, graphInfo
      String sAttrValue_agents = atts.getValue("", "agents");
      String sAttrValue_xRange = atts.getValue("", "xRange");              // 0+ ---------- graphInfo
      String sAttrValue_manualColors = atts.getValue("", "manualColors");  // 0+ ---------- graphInfo
      String sAttrValue_connect = atts.getValue("", "connect");            // 0+ ---------- graphInfo
      String sAttrValue_dotSize = atts.getValue("", "dotsize");            // 0+ ---------- graphInfo
      String sAttrValue_postProc = atts.getValue("", "postProc");          // 0+ ---------- command, codeModel
      String sAttrValue_scale = atts.getValue("", "scale");                // 0+ ---------- graphDisplay
      String sAttrValue_color = atts.getValue("", "color");                // 0+ ---------- graphDisplay
      String sAttrValue_xlo = atts.getValue("", "xlo");                    // 0+ ---------- graphInfo
      String sAttrValue_xhi = atts.getValue("", "xhi");                    // 0+ ---------- graphInfo
      String sAttrValue_xunit = atts.getValue("", "xunit");                // 0+ ---------- graphInfo
      String sAttrValue_yunit = atts.getValue("", "yunit");                // 0+ ---------- graphInfo
      String sAttrValue_downKey = atts.getValue("", "downKey");            // 0+ ---------- slider, spinner
      String sAttrValue_upKey = atts.getValue("", "upKey");                // 0+ ---------- slider, spinner
      String sAttrValue_pinned = atts.getValue("", "pinned");              // 0+ ---------- table, graph
      String sAttrValue_alias = atts.getValue("", "alias");                // 0+ ---------- tableDisplay, graphDisplay
      String sAttrValue_cacheable = atts.getValue("", "cacheable");
      String sAttrValue_inputs = atts.getValue("", "inputs");              // 0+ ---------- plugin
      String sAttrValue_outputs = atts.getValue("", "outputs");            // 0+ ---------- plugin
      String sAttrValue_graphTerm = atts.getValue("","graphterm");         // 0+ ---------- term
      String sAttrValue_head0 = atts.getValue("","head0");                 // 0+ ---------- table
      String sAttrValue_rate = atts.getValue("","rate");
      String sAttrValue_delta = atts.getValue("","delta");
      String sAttrValue_speed = atts.getValue("","speed");
      String sAttrValue_actionPaneSplit = atts.getValue("", "actionPaneSplit");
      String sAttrValue_mainPaneSplit = atts.getValue("", "mainPaneSplit");
      String sAttrValue_bot = atts.getValue("","bot");
      String sAttrValue_top = atts.getValue("","top");
      String sAttrValue_method = atts.getValue("","method");
      String sAttrValue_model = atts.getValue("","model");
      String sAttrValue_args = atts.getValue("","args");
      String sAttrValue_results = atts.getValue("","results");
      String sAttrValue_statics = atts.getValue("","statics");
      String sAttrValue_body = atts.getValue("","body");
      String sAttrValue_cellmodel = atts.getValue("","cellmodel");
      String sAttrValue_agentmodel = atts.getValue("","agentmodel");
      String sAttrValue_nodemodel = atts.getValue("","nodemodel");
      String sAttrValue_size = atts.getValue("","size");
      String sAttrValue_key = atts.getValue("","key");
      String sAttrValue_className = atts.getValue("","className");
      String sAttrValue_discrete = atts.getValue("","discrete");
      String sAttrValue_localvar = atts.getValue("","localvar");
      String sAttrValue_length = atts.getValue("","length");
      String sAttrValue_rows = atts.getValue("","rows");
      String sAttrValue_cols = atts.getValue("","cols");
      String sAttrValue_spotrow = atts.getValue("","spotrow");
      String sAttrValue_spotcol = atts.getValue("","spotcol");
      String sAttrValue_spotagent = atts.getValue("","spotagent");
      String sAttrValue_spotnode = atts.getValue("","spotnode");
      String sAttrValue_count = atts.getValue("","count");
      String sAttrValue_nodes = atts.getValue("","nodes");
      String sAttrValue_connector = atts.getValue("","connector");
      String sAttrValue_canvastype = atts.getValue("","canvastype");
      String sAttrValue_captured = atts.getValue("","captured");
      String sAttrValue_mainmodel = atts.getValue("","mainmodel");
      String sAttrValue_text = atts.getValue("","text");
      String sAttrValue_family = atts.getValue("","family");
      String sAttrValue_style = atts.getValue("","style");
      String sAttrValue_hex = atts.getValue("","hex");
      String sAttrValue_property = atts.getValue("","property");           // 0+ ---------- term
      String sAttrValue_interactive = atts.getValue("","interactive");     // 0+ ---------- term
      String sAttrValue_clocked = atts.getValue("","clocked");             // 0+ ----------- chip, matrix, network
      String sAttrValue_soft = atts.getValue("","soft");                   // 0+ ------------ chip
      String sAttrValue_batched = atts.getValue("","batched");
      String sAttrValue_phantomId = atts.getValue("","phantomId");
      String sAttrValue_precision = atts.getValue("","precision");         // 0+ ------------ graph display, indexed object
      String sAttrValue_travel  = atts.getValue("","travel");              // 0+ ------------ stock
      // These attributes are set only on arrows that end at a phantom. Their presence decides how
      // ARROW reads sourceId and targetId.
      String sAttrSourcePhantomId = atts.getValue("","sourcePhantomId");
      String sAttrTargetPhantomId = atts.getValue("","targetPhantomId");

       // Colour components read by BGCOL and FGCOL.
       String r = atts.getValue("","r");                                   // 0+ ------------ label fgcol,bgcol
       String g = atts.getValue("","g");
       String b = atts.getValue("","b");
   
      // The name match ignores case. Elements whose names match no type are skipped entirely,
      // along with their attributes.
      ElementType type = findType(qName);
      if (type == null) return;     // ignoring elements of no known type
      
      // A missing or empty base falls back to name. If name is missing too, base keeps the value
      // it already had.
      if (sAttrValue_base == null || sAttrValue_base.isEmpty()) {   // check for omitted base attributes
         sAttrValue_base = sAttrValue_name != null? sAttrValue_name: sAttrValue_base;
      }
      // Id, sequence number and geometry default to 0 when absent. A value that is present but not
      // an integer throws NumberFormatException out of this method.
      int id = sAttrValue_id == null? 0: Integer.parseInt(sAttrValue_id);
      int seqNo = sAttrValue_seqNo == null? 0: Integer.parseInt(sAttrValue_seqNo);
      int  x = sAttrValue_x == null? 0: Integer.parseInt(sAttrValue_x);;
      int  y = sAttrValue_y == null? 0: Integer.parseInt(sAttrValue_y);;
      int  width = sAttrValue_width == null? 0: Integer.parseInt(sAttrValue_width);;
      int  height = sAttrValue_height == null? 0: Integer.parseInt(sAttrValue_height);;      

               
      switch (type) {            
         case PROJECT:
            // A missing split, or one saved in another layout (WIDE when the file names none), takes
            // the default for the current layout preference.
            String sAttrValue_layout = atts.getValue("", "layout");
            // Layout.valueOf throws IllegalArgumentException for a name that is not a Layout
            // constant.
            Layout savedLayout = sAttrValue_layout == null? Layout.WIDE: Layout.valueOf(sAttrValue_layout);
            int mainPaneSplit = sAttrValue_mainPaneSplit == null || savedLayout != Nova.preferences.layout?
               NVFrame.mainPaneSplits[Nova.preferences.layout.ordinal()]: Integer.parseInt(sAttrValue_mainPaneSplit);
            // The project is locked only when the attribute reads "true", ignoring case.
            loader.project = new Project2(sAttrValue_name, loader.owner, mainPaneSplit, false);
            if ((sAttrValue_locked != null) && Boolean.parseBoolean(sAttrValue_locked))
               loader.project.setLocked(true);
            // These tables must exist before any MODEL, CODEMODEL or CHIP element, so a PROJECT
            // element has to enclose them.
            codeModels = new Hashtable();
            loader.models = new Vector();
            loader.modelsByName = new Hashtable();
            break;
         case SCRIPT:
            loader.project.setScript(sAttrValue_value);
            break;
         case MODEL:
            // Each model gets a fresh id table and arrow set, so links cannot reach views of an
            // earlier model.
            elementsById = new Hashtable();  // new hashtable
            arrows = new HashSet();
            // bot, top, delta and speed are required on a model; a missing one throws
            // NumberFormatException.
            int bot = Integer.parseInt(sAttrValue_bot);
            int top = Integer.parseInt(sAttrValue_top);
            int delta = Integer.parseInt(sAttrValue_delta);
            int speed = Integer.parseInt(sAttrValue_speed);
            boolean captured = sAttrValue_captured == null? false: Boolean.parseBoolean(sAttrValue_captured);
            boolean mainModel = sAttrValue_mainmodel == null? false: Boolean.parseBoolean(sAttrValue_mainmodel);
            // A missing action pane split takes the default for the current layout preference.
            int actionPaneSplit = sAttrValue_actionPaneSplit == null? NVFrame.actionPaneSplits[Nova.preferences.layout.ordinal()]:
               Integer.parseInt(sAttrValue_actionPaneSplit);
            loader.currentModel = new Model(loader.project, sAttrValue_base, seqNo, bot, top, delta, speed, 
               actionPaneSplit, captured, mainModel, sAttrValue_method);
            loader.connections = new ConnectionSet(); //connection set to be filled and saved at finish of model
            if (sAttrValue_script != null) loader.currentModel.setScript(sAttrValue_script);
            break;                          
         case STOCK:
            // Stock: history is required, and the other flags default to false. initialize returns
            // the item that later COMMENT elements annotate.
            Boolean noNeg = Boolean.parseBoolean(sAttrValue_nonNeg);
            Boolean travel = sAttrValue_travel == null? false: Boolean.parseBoolean(sAttrValue_travel);
            Boolean discrete = sAttrValue_discrete == null? false: Boolean.parseBoolean(sAttrValue_discrete);
            Boolean localVar = sAttrValue_localvar == null? false: Boolean.parseBoolean(sAttrValue_localvar);
            Integer history = Integer.parseInt(sAttrValue_history);
            setAttributes(new String[] {"noNeg", "history", "exp", "discrete", "travel", "localvar"},
                   new Object[] {noNeg, history, sAttrValue_exp, discrete, travel, localVar});
            StockView stockView = new StockView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            currentItem = stockView.initialize();
            elementsById.put(id, stockView);
            break;              
         case TERM:
            // Term: unlike MODEL, bot, top and delta default to 0 here, and a missing precision is
            // also 0.
            Boolean graphTerm = Boolean.parseBoolean(sAttrValue_graphTerm);
            Boolean property = sAttrValue_property == null? false: Boolean.parseBoolean(sAttrValue_property);
            Boolean interactive = sAttrValue_interactive == null? false: Boolean.parseBoolean(sAttrValue_interactive);
            Integer precision = sAttrValue_precision == null? 0: Integer.parseInt(sAttrValue_precision);
            boolean batched = sAttrValue_batched == null? false: Boolean.parseBoolean(sAttrValue_batched);
            bot = sAttrValue_bot == null? 0: Integer.parseInt(sAttrValue_bot);
            top = sAttrValue_top == null? 0: Integer.parseInt(sAttrValue_top);
            delta = sAttrValue_delta == null? 0: Integer.parseInt(sAttrValue_delta);
            setAttributes(new String[] {"graphTerm", "property", "interactive", "exp", "precision", "batched", "top", "bot", "delta"},
               new Object[] {graphTerm, property, interactive, sAttrValue_exp, precision, batched, top, bot, delta});
            GraphNodeView graphNodeView = new GraphNodeView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            currentItem = graphNodeView.initialize();
            elementsById.put(id, graphNodeView);
            break;                  
         case COMMAND:
            // Command: its expression and a postProc flag that defaults to false.
            Boolean postProc = sAttrValue_postProc == null? false: Boolean.parseBoolean(sAttrValue_postProc);
            setAttributes(new String[] {"exp", "postProc"}, new Object[] {sAttrValue_exp, postProc});
            UpdateModeView updateModeView = new UpdateModeView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            currentItem = updateModeView.initialize();
            elementsById.put(id, updateModeView);
            break;                  
         case TABLE:
            // Table: pagesize is required. The view becomes graphView so the DISPLAYS that follow
            // attach to it, and currentItem stays unchanged.
            Integer altX = sAttrValue_altX == null? 0: Integer.parseInt(sAttrValue_altX);
            Integer altY = sAttrValue_altY == null? 0: Integer.parseInt(sAttrValue_altY);
            Integer pageSize = Integer.parseInt(sAttrValue_pagesize);
            Boolean pinned = sAttrValue_pinned == null? false: Boolean.parseBoolean(sAttrValue_pinned);
            setAttributes(new String[] {"pagesize", "altX", "altY", "pinned", "head0"},
               new Object[] {pageSize, altX, altY, pinned, sAttrValue_head0});
            graphView = new TableView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, graphView);
            break;                        
         case GRAPH:
            // Graph: the same as a table but without head0. It also becomes graphView for its
            // displays.
            altX = sAttrValue_altX == null? 0: Integer.parseInt(sAttrValue_altX);
            altY = sAttrValue_altY == null? 0: Integer.parseInt(sAttrValue_altY);
            pageSize = Integer.parseInt(sAttrValue_pagesize);
            pinned = sAttrValue_pinned == null? false: Boolean.parseBoolean(sAttrValue_pinned);
            setAttributes(new String[] {"pagesize", "altX", "altY", "pinned"},
               new Object[] {pageSize, altX, altY, pinned});
            graphView = new GraphView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, graphView);
            break;
         case SLIDER:
            // Slider: lo, hi, value and dec are required. currentItem becomes the slider widget
            // rather than the view.
            Double lo = Double.parseDouble(sAttrValue_lo);
            Double hi = Double.parseDouble(sAttrValue_hi);
            Double value = Double.parseDouble(sAttrValue_value);
            Integer dec = Integer.parseInt(sAttrValue_dec);
            // Key codes stay null when absent; loadAttributes hands them to the widget.
            Integer downKey = sAttrValue_downKey == null? null: Integer.parseInt(sAttrValue_downKey);
            Integer upKey = sAttrValue_upKey == null? null: Integer.parseInt(sAttrValue_upKey);
            altX = sAttrValue_altX == null? 0: Integer.parseInt(sAttrValue_altX);
            altY = sAttrValue_altY == null? 0: Integer.parseInt(sAttrValue_altY);
            pinned = sAttrValue_pinned == null? false: Boolean.parseBoolean(sAttrValue_pinned);
            setAttributes(new String[] {"lo", "hi", "value", "dec", "altX", "altY", "pinned", "downKey", "upKey"},
               new Object[] {lo, hi, value, dec, altX, altY, pinned, downKey, upKey});
            SliderView sliderView = new SliderView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, sliderView);
            currentItem = sliderView.getSlider();
            break;
         case SPINNER:
            // Spinner: besides the slider values, elo, ehi, evalue, edec and exponent are all
            // required.
            lo = Double.parseDouble(sAttrValue_lo);
            hi = Double.parseDouble(sAttrValue_hi);
            value = Double.parseDouble(sAttrValue_value);
            dec = Integer.parseInt(sAttrValue_dec);
            double eLo = Double.parseDouble(sAttrValue_elo);
            double ehi = Double.parseDouble(sAttrValue_ehi);
            double evalue = Double.parseDouble(sAttrValue_evalue);
            int edec = Integer.parseInt(sAttrValue_edec);
            double exponent = Double.parseDouble(sAttrValue_exponent);
            downKey = sAttrValue_downKey == null? null: Integer.parseInt(sAttrValue_downKey);
            upKey = sAttrValue_upKey == null? null: Integer.parseInt(sAttrValue_upKey);
            altX = sAttrValue_altX == null? 0: Integer.parseInt(sAttrValue_altX);
            altY = sAttrValue_altY == null? 0: Integer.parseInt(sAttrValue_altY);
            pinned = sAttrValue_pinned == null? false: Boolean.parseBoolean(sAttrValue_pinned);
            setAttributes(new String[] {"lo", "hi", "value", "dec", "elo", "ehi", "edec", "evalue", "exponent",
                  "altX", "altY", "pinned", "downKey", "upKey"},
               new Object[] {lo, hi, value, dec, eLo, ehi, edec, evalue, exponent, 
                  altX, altY, pinned, downKey, upKey});
            SpinnerView spinnerView = new SpinnerView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, spinnerView);
            currentItem = spinnerView.getSpinner();
            break;
         case DINPUT:
            // Input pin: pinNo is required. The pin view is built without width and height, and
            // the pin itself becomes currentItem.
            Integer pinNo = Integer.parseInt(sAttrValue_pinNo);
            precision = sAttrValue_precision == null? 0: Integer.parseInt(sAttrValue_precision);
            property = sAttrValue_property == null? false: Boolean.parseBoolean(sAttrValue_property);
            interactive = sAttrValue_interactive == null? false: Boolean.parseBoolean(sAttrValue_interactive);
            batched = sAttrValue_batched == null? false: Boolean.parseBoolean(sAttrValue_batched);
            bot = sAttrValue_bot == null? 0: Integer.parseInt(sAttrValue_bot);
            top = sAttrValue_top == null? 0: Integer.parseInt(sAttrValue_top);
            delta = sAttrValue_delta == null? 0: Integer.parseInt(sAttrValue_delta);
            setAttributes(new String[] {"pinNo", "property", "interactive", "exp", "precision", "batched", "bot", "top", "delta"},
               new Object[] {pinNo, property, interactive, sAttrValue_exp, precision, batched, bot, top, delta});
            InputPinView inputView = new InputPinView(id, sAttrValue_base, seqNo, x, y,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, inputView);
            currentItem = inputView.getPin();
            break;
         case DOUTPUT:
            // Output pin: pinNo is required, and property defaults to false.
            pinNo = Integer.parseInt(sAttrValue_pinNo);
            property = sAttrValue_property == null? false: Boolean.parseBoolean(sAttrValue_property);
            setAttributes(new String[] {"pinNo", "property", "exp"}, new Object[] {pinNo, property, sAttrValue_exp});
            OutputPinView outputView = new OutputPinView(id, sAttrValue_base, seqNo, x, y,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, outputView);
            currentItem = outputView.getPin();
            break;
         case CHIP:
            // Chip: clocked defaults to false here, while the matrix, network, vector and world
            // elements default it to true.
            boolean clocked = sAttrValue_clocked == null? false: Boolean.parseBoolean(sAttrValue_clocked);
            boolean soft = sAttrValue_soft == null? false: Boolean.parseBoolean(sAttrValue_soft);
            bot = sAttrValue_bot == null? 0: Integer.parseInt(sAttrValue_bot);
            top = sAttrValue_top == null? 0: Integer.parseInt(sAttrValue_top);
            delta = sAttrValue_delta == null? 0: Integer.parseInt(sAttrValue_delta);
            setAttributes(new String[] {"clocked", "soft", "bot", "top", "delta", "method"},
               new Object[] {clocked, soft, bot, top, delta, sAttrValue_method});
            ChipView chipView = new ChipView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            // modelsByName only holds models whose MODEL element has already closed. A name not
            // found there gives a null to setCellValue.
            chipView.setCellValue((Model) loader.modelsByName.get(sAttrValue_model));
            elementsById.put(id, chipView);
            break;
         case CODEMODEL:            
            // cacheable defaults to true when absent; postProc defaults to false.
            Boolean cacheable = sAttrValue_cacheable == null? true: Boolean.parseBoolean(sAttrValue_cacheable);
            postProc = sAttrValue_postProc == null? false: Boolean.parseBoolean(sAttrValue_postProc);
            setAttributes(new String[] {"args", "results", "statics", "body", "cacheable", "postProc"},
               new Object[] {sAttrValue_args, sAttrValue_results, sAttrValue_statics, sAttrValue_body,
                                cacheable, postProc});
            // A ModelException is wrapped in a SAXException, which ends the parse.
            try {
               CodeModel codeModel = CodeModel.findModel(sAttrValue_base, loader.project);
               codeModel.loadAttributes(attributeBuffer);
               // Stored by base name so CODECHIP elements that follow can find it.
               codeModels.put(sAttrValue_base, codeModel);
            }
            catch (ModelException cme) {
               throw new SAXException(cme);
            }
            break;
         case CODECHIP:
            // The code model must have been read earlier under the same base name, or this lookup
            // yields null.
            CodeModel codeModel = (CodeModel) codeModels.get(sAttrValue_base);
            setAttributes(new String[] {"codeModel"}, new Object[] {codeModel});
            BlockView blockView = new BlockView(id, sAttrValue_base , seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            // Both the code model and the block's model are added to the project's history
            // registry.
            Registry registry = loader.project.getHistory();
            registry.add(codeModel);
            registry.addChip(blockView.getBlockModel());
            elementsById.put(id, blockView);
            break;
         case CELLMATRIX:
            // Matrix: rows and cols are required. A missing model attribute gives a null model
            // without any lookup.
            int rows = Integer.parseInt(sAttrValue_rows);
            int cols = Integer.parseInt(sAttrValue_cols);
            int spotRow = sAttrValue_spotrow == null? 0: Integer.parseInt(sAttrValue_spotrow);
            int spotCol = sAttrValue_spotcol == null? 0: Integer.parseInt(sAttrValue_spotcol);
            Boolean hex = sAttrValue_hex == null? false: Boolean.parseBoolean(sAttrValue_hex);
            clocked = sAttrValue_clocked == null? true: Boolean.parseBoolean(sAttrValue_clocked);
            Model model = sAttrValue_model == null? null: (Model) loader.modelsByName.get(sAttrValue_model);
            setAttributes(new String[] {"rows", "cols", "spotrow", "spotcol", "clocked", "model", "hex", "initializer"},
               new Object[] {rows, cols, spotRow, spotCol, clocked, model, hex, sAttrValue_initializer});
            ArrayView2 arrayView2  = new ArrayView2(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, arrayView2);
            currentItem = arrayView2.getBoard();
            break;
         case CELLNETWORK:
         case NODENETWORK:
            // Both network types build a NodeView. count is required; spotnode defaults to 0 and
            // clocked to true.
            int count = Integer.parseInt(sAttrValue_count);
            int spotNode = sAttrValue_spotnode == null? 0: Integer.parseInt(sAttrValue_spotnode);
            // A missing connector is replaced by the four-letter text "null", not by a null
            // reference.
            if (sAttrValue_connector == null) sAttrValue_connector = "null";     
            clocked = sAttrValue_clocked == null? true: Boolean.parseBoolean(sAttrValue_clocked);
            model = sAttrValue_model == null? null: (Model) loader.modelsByName.get(sAttrValue_model);
            setAttributes(new String[] {"count", "spotnode", "connector", "clocked", "model", "initializer"},
               new Object[] {count, spotNode, sAttrValue_connector, clocked, model, sAttrValue_initializer});
            NodeView nodeView = new NodeView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);  
            elementsById.put(id, nodeView);
            currentItem = nodeView.getDocument();
            break;          
         case AGENTVECTOR:
            // Agent vector: length is passed on as the raw string, while rows and cols are
            // required integers.
            rows = Integer.parseInt(sAttrValue_rows);
            cols = Integer.parseInt(sAttrValue_cols);
            int spotAgent = sAttrValue_spotagent == null? 0: Integer.parseInt(sAttrValue_spotagent);
            clocked = sAttrValue_clocked == null? true: Boolean.parseBoolean(sAttrValue_clocked);
            discrete = sAttrValue_discrete == null? false: Boolean.parseBoolean(sAttrValue_discrete);
            model = sAttrValue_model == null? null: (Model) loader.modelsByName.get(sAttrValue_model);
            setAttributes(new String[] {"length", "rows", "cols", "spotagent", "clocked", "model", "initializer", "discrete"},
               new Object[] {sAttrValue_length, rows, cols, spotAgent, clocked, 
                  model, sAttrValue_initializer, discrete});
            DataView dataView = new DataView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, dataView);
            currentItem = dataView.getModel();
            break;
         case SIMWORLD:
            // World on a grid: two models are looked up by name, and each may be null. currentItem
            // stays unchanged.
            rows = Integer.parseInt(sAttrValue_rows);
            cols = Integer.parseInt(sAttrValue_cols);
            spotRow = sAttrValue_spotrow == null? 0: Integer.parseInt(sAttrValue_spotrow);
            spotCol = sAttrValue_spotcol == null? 0: Integer.parseInt(sAttrValue_spotcol);
            spotAgent = sAttrValue_spotagent == null? 0: Integer.parseInt(sAttrValue_spotagent);
            clocked = sAttrValue_clocked == null? true: Boolean.parseBoolean(sAttrValue_clocked);
            hex = sAttrValue_hex == null? false: Boolean.parseBoolean(sAttrValue_hex);
            discrete = sAttrValue_discrete == null? false: Boolean.parseBoolean(sAttrValue_discrete);
            Model cellModel = sAttrValue_cellmodel == null? null: (Model) loader.modelsByName.get(sAttrValue_cellmodel);
            Model agentModel = sAttrValue_agentmodel == null? null: (Model) loader.modelsByName.get(sAttrValue_agentmodel);
            setAttributes(new String[] {"length", "rows", "cols", "spotrow", "spotcol", "spotagent", "clocked", "agentmodel", 
               "cellmodel", "cellInitializer", "agentInitializer", "hex", "discrete"},
               new Object[] {sAttrValue_length, rows, cols, spotRow, spotCol, spotAgent, 
                  clocked, agentModel, cellModel, sAttrValue_cellInitializer, sAttrValue_agentInitializer, hex, discrete});
            ArrayView arrayView = new ArrayView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, arrayView);
            break; 
         case NETWORLD:
            // World on a network: nodes is required, and a missing connector becomes the text
            // "null", as for networks.
            int nodes = Integer.parseInt(sAttrValue_nodes);
            spotNode = sAttrValue_spotnode == null? 0: Integer.parseInt(sAttrValue_spotnode);
            spotAgent = sAttrValue_spotagent == null? 0: Integer.parseInt(sAttrValue_spotagent);
            clocked = sAttrValue_clocked == null? true: Boolean.parseBoolean(sAttrValue_clocked);
            Model nodeModel = sAttrValue_nodemodel == null? null: (Model) loader.modelsByName.get(sAttrValue_nodemodel);
            agentModel = sAttrValue_agentmodel == null? null: (Model) loader.modelsByName.get(sAttrValue_agentmodel);
            if (sAttrValue_connector == null) sAttrValue_connector = "null";  
            setAttributes(new String[] {"length", "nodes", "spotnode", "spotagent", "clocked", "agentmodel", 
               "nodemodel", "nodeInitializer", "agentInitializer", "agents", "connector"},
               new Object[] {sAttrValue_length, nodes, spotNode, spotAgent, clocked, agentModel, nodeModel, 
                  sAttrValue_nodeInitializer, sAttrValue_agentInitializer, sAttrValue_agents, sAttrValue_connector});
            NodeAgentView nodeAgentView = new NodeAgentView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);  
            elementsById.put(id, nodeAgentView);
            break;                                                            
         case FLOW:
            // Flow: a missing source or target id becomes -1, which leaves that end unattached. An
            // id with no view also leaves that end unattached.
            Boolean biflow = Boolean.parseBoolean(sAttrValue_biflow);
            setAttributes(new String[] {"biflow", "exp"}, new Object[] {biflow, sAttrValue_exp});
            flowView = new FlowView(id, sAttrValue_base, seqNo, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            Integer sourceId = sAttrValue_sourceId == null? -1: Integer.parseInt(sAttrValue_sourceId);
            Integer targetId = sAttrValue_targetId == null? -1: Integer.parseInt(sAttrValue_targetId);
            BaseView source = sourceId >= 0? (BaseView) elementsById.get(sourceId): null;
            BaseView target = targetId >= 0? (BaseView) elementsById.get(targetId): null;
            // The ends must be stocks; any other view found by the id makes this cast throw
            // ClassCastException.
            if (source != null) flowView.setSource((StockView) source);
            if (target != null) flowView.setTarget((StockView) target);
            // The flow's node becomes currentItem for COMMENT and PHANTOM elements, and the flow
            // is also kept in flowView for the cloud elements.
            currentItem = flowView.getNode();
            elementsById.put(id, flowView);
            break;
         case ARROW:
            // Without a phantom attribute, sourceId is split by loader.parseIdPair into an id and
            // a pin. With one, sourceId is a plain id and the phantom id becomes the pin.
            Integer sourcePin;
            if (sAttrSourcePhantomId == null) {
               Pair sourcePair = loader.parseIdPair(sAttrValue_sourceId);
               sourceId = (Integer) sourcePair.first;
               sourcePin = (Integer) sourcePair.second;
            }
            else {
               sourceId = Integer.parseInt(sAttrValue_sourceId);
               sourcePin = sAttrSourcePhantomId == null? null: Integer.parseInt(sAttrSourcePhantomId);
            }
            source = (BaseView) elementsById.get(sourceId);
            // An arrow whose source or target view has not been read is dropped.
            if (source == null) break;
            Integer targetPin;
            if (sAttrTargetPhantomId == null) {
               Pair targetPair = loader.parseIdPair(sAttrValue_targetId);
               targetId = (Integer) targetPair.first;
               targetPin = (Integer) targetPair.second;
            }
            else {
               targetId = Integer.parseInt(sAttrValue_targetId);
               targetPin = sAttrTargetPhantomId == null? null: Integer.parseInt(sAttrTargetPhantomId);
            }
            target = (BaseView) elementsById.get(targetId);
            if (target == null) break;
            // A non-null pin redirects the arrow end to a phantom of the view's item, so that item
            // must be a NodeGroup. If getViewById yields null, the next lines fall back to the view
            // found by id.
            source = sourcePin == null? source: ((NodeGroup) source.getModel()).getViewById(sourcePin);
            target = targetPin == null? target: ((NodeGroup) target.getModel()).getViewById(targetPin);
            if (source == null) source = (BaseView) elementsById.get(sourceId);
            if (target == null) target = (BaseView) elementsById.get(targetId);
            // A missing tPin becomes 0. x and y are stored with the arrow, and the key is only
            // collected here; the model receives the set when it closes.
            ViewKey viewKey = new ViewKey(source, target, sAttrValue_tPin == null? 0: Integer.parseInt(sAttrValue_tPin), x, y);
            arrows.add(viewKey);
            break;          
         case CONNECTION:
            // Connection: all four attributes are required. The link is recorded only when both
            // views exist, and loadElements applies the set when the model closes.
            sourceId = Integer.parseInt(sAttrValue_sourceId);
            targetId = Integer.parseInt(sAttrValue_targetId);
            int sPin = Integer.parseInt(sAttrValue_sPin);
            int tPin = Integer.parseInt(sAttrValue_tPin);
            source = (BaseView) elementsById.get(sourceId);
            target = (BaseView) elementsById.get(targetId);
            if ((source != null) && (target != null)) {
               loader.connections.connect(source.getModel(), sPin, target.getModel(), tPin);
            }
            break;
         case LABEL:
            // Label: it has no base or sequence number. FONT, BGCOL and FGCOL elements that follow
            // style it, through labelView.
            setAttributes(new String[] {"text", "canvastype"}, new Object[] {sAttrValue_text, sAttrValue_canvastype});
            labelView = new LabelView(id, x, y, width, height,
               attributeBuffer, loader.viewOwner);
            elementsById.put(id, labelView);
            break;
         case FONT:
            // style uses the java.awt.Font constants: 0 plain, 1 bold, 2 italic, and 3 for bold
            // and italic.
            int size = Integer.parseInt(sAttrValue_size);
            int style = Integer.parseInt(sAttrValue_style);
            Font font = new Font(sAttrValue_family, style, size);
            labelView.applyFont(font);
            break;
         case BGCOL:
            // Each component must lie in 0..255; otherwise Color throws IllegalArgumentException.
            int red = Integer.parseInt(r);
            int green = Integer.parseInt(g);
            int blue = Integer.parseInt(b);
            Color col = new Color(red, green, blue);
            labelView.setFillColor(col);
            break;                  
         case FGCOL:
            // Same parsing as BGCOL, but it sets the label's text colour.
            red = Integer.parseInt(r);
            green = Integer.parseInt(g);
            blue = Integer.parseInt(b);
            col = new Color(red, green, blue);
            labelView.setTextColor(col);
            break;      
         case PHANTOM:
            // currentItem must be a NodeGroup. A missing phantomId passes null to placeAt.
            Integer phantomId = sAttrValue_phantomId == null? null: Integer.parseInt(sAttrValue_phantomId);
            ((NodeGroup) currentItem).placeAt(x, y, phantomId);
            break;
         case COMMENT:
            // Goes to whichever item was last stored in currentItem.
            currentItem.setComment(sAttrValue_value);
            break;
         case SOURCECLOUD:
            // Uses the flow from the most recent FLOW element.
            flowView.setInputPoint(x, y);
            break;
         case TARGETCLOUD:
            flowView.setOutputPoint(x, y);
            break;                                                            
         case DISPLAYS: 
            // Display slots restart at 0 for each table or graph.
            displayIndex = 0; // starting again with first display
            break;
         case DISPLAYINFO: 
            // rate defaults to 1. The display is tied to the model of the table or graph read
            // last.
            int rate = sAttrValue_rate == null? 1: Integer.parseInt(sAttrValue_rate);
            boolean compDisplay = sAttrValue_compDisplay == null? false: Boolean.parseBoolean(sAttrValue_compDisplay);
            displayInfo = new DisplayInfo(sAttrValue_title, rate, graphView.getModel(), compDisplay);
            break;
         case GRAPHINFO:
            // Here xlo, xhi and rate are required (rate has no default, unlike DISPLAYINFO).
            // dotsize defaults to 1 and compDisplay to false.
            compDisplay = sAttrValue_compDisplay == null? false: Boolean.parseBoolean(sAttrValue_compDisplay);
            int dotSize = sAttrValue_dotSize == null? 1: Integer.parseInt(sAttrValue_dotSize);
            displayInfo = new GraphInfo(sAttrValue_title, sAttrValue_type, Double.parseDouble(sAttrValue_xlo),
               Double.parseDouble(sAttrValue_xhi), sAttrValue_xRange, sAttrValue_xunit, sAttrValue_yunit,
               sAttrValue_manualColors, sAttrValue_connect, graphView.getModel(),
               Integer.parseInt(sAttrValue_rate), dotSize, compDisplay);
            break;
         case INDEXEDOBJ:
            // The view for id is cast straight to a BaseView whose model is a DocElement. The
            // alias is empty and precision defaults to 2.
            Integer index = Integer.parseInt(sAttrValue_index);
            precision = sAttrValue_precision == null? 2: Integer.parseInt(sAttrValue_precision);
            // Declared here because the cases share one scope; GRAPHDISPLAY assigns it.
            GraphDisplay graphDisplay;
            TableCell tableCell = new TableCell((DocElement) ((BaseView) elementsById.get(id)).getModel(),
               index, "", precision);
            displayInfo.addItem(tableCell);
            break;            
         case TABLEDISPLAY:
            // An id with no view, a view that is not a BaseView, or a model that is not a
            // DocElement is skipped without error. A missing alias becomes "".
            index = Integer.parseInt(sAttrValue_index);
            precision = sAttrValue_precision == null? 2: Integer.parseInt(sAttrValue_precision);
            if (sAttrValue_alias == null) sAttrValue_alias = "";
            Object element = elementsById.get(id);
            if (element != null) {
               if (element instanceof BaseView) {
                  DocItem docItem = ((BaseView) element).getModel();
                  if (docItem != null) {
                     if (docItem instanceof DocElement) {
                        DocElement docElement = (DocElement) docItem;
                        tableCell = new TableCell(docElement, index, sAttrValue_alias, precision);
                        displayInfo.addItem(tableCell);
                     }
                  }
               }
            }
            break;
         case GRAPHDISPLAY:
            // Follows the same checks as TABLEDISPLAY, but it needs lo and hi as well. scale
            // defaults to "Self".
            element = elementsById.get(id);
            if (element != null) {
               if (element instanceof BaseView) {
                  DocItem docItem = ((BaseView) element).getModel();
                  if (docItem != null) {
                     if (docItem instanceof DocElement) {
                        DocElement docElement = (DocElement) docItem;
                        index = Integer.parseInt(sAttrValue_index);
                        precision = sAttrValue_precision == null? 2: Integer.parseInt(sAttrValue_precision);
                        if (sAttrValue_alias == null) sAttrValue_alias = "";
                        if (sAttrValue_scale == null) sAttrValue_scale = "Self";
                        if (sAttrValue_color == null) col = null;
                        else col = new Color(Integer.parseInt(sAttrValue_color));
                        graphDisplay = new GraphDisplay(docElement, index, sAttrValue_scale,
                           Double.parseDouble(sAttrValue_lo), Double.parseDouble(sAttrValue_hi), sAttrValue_alias,
                              col, precision);
                        displayInfo.addItem(graphDisplay);
                     }
                  }
               }
            }
            break;
         case PLUGIN:
         case GRIDPLUGIN:
            // Plugin: x, y, width and height are re-parsed here with no default, so they are
            // required. They go into the buffer because PluginBase.create takes no geometry
            // arguments.
            x = Integer.parseInt(sAttrValue_x);
            y = Integer.parseInt(sAttrValue_y);
            altX = sAttrValue_altX == null? 0: Integer.parseInt(sAttrValue_altX);
            altY = sAttrValue_altY == null? 0: Integer.parseInt(sAttrValue_altY);
            width = Integer.parseInt(sAttrValue_width);
            height = Integer.parseInt(sAttrValue_height);
            boolean unique = sAttrValue_unique == null? false: Boolean.parseBoolean(sAttrValue_unique);
            int inputs = sAttrValue_inputs == null? 0: Integer.parseInt(sAttrValue_inputs);
            int outputs = sAttrValue_outputs == null? 0: Integer.parseInt(sAttrValue_outputs);
            pinned = sAttrValue_pinned == null? false: Boolean.parseBoolean(sAttrValue_pinned);

            setAttributes(new String[] {"x", "y", "width", "height", "altX", "altY", "inputs", "outputs",
               "pinned", "unique"},
               new Object[] {x, y, width, height, altX, altY, inputs, outputs, pinned, unique});
            // className chooses the plugin class. Any failure is wrapped in a SAXException, and
            // the plugin's view is stored under the id.
            try {
               pluginView = PluginBase.create(sAttrValue_className, id, sAttrValue_base , seqNo,
                  attributeBuffer, loader.viewOwner);
               elementsById.put(id, pluginView.getView());
            }
            catch (Exception e) {
               throw new SAXException(e);
            }
            break;
         case PROPERTIES:
            // Each PROPERTIES element starts a new list for the plugin built last.
            propertyNames.clear();  // restart property name collection
            break;
         case ENTRY:
            // The key goes first and its value second, keeping the pairs aligned for
            // setPropertyArray.
            propertyNames.add(sAttrValue_key);
            propertyNames.add(sAttrValue_value);
            break;
         case INFO:
            // Sets the info text of the model still open.
            loader.currentModel.setInfo(sAttrValue_value);
            break;
         default:
            break;
         }
   }

   /**
    * Finishes elements whose parts arrive as child elements. Most types need nothing here.
    */
   @Override
   public void endElement(String namespaceURI, String localName, 
                          String qName) throws SAXException {
      currentType = findType(qName);
      if (currentType == null) return;
      
      switch (currentType) {
         case PROJECT:
            // Chips are resolved once every model and code model of the project has been read.
            loader.project.loadChips(loader.models, codeModels);
            break;
         case MODEL:
            try {
               // Hands the model every view, arrow and connection gathered since its start tag.
               // Only after that is it registered by name, so chips that follow can find it. Any
               // failure becomes a SAXException.
               loader.currentModel.loadElements(elementsById.values(), arrows, loader.connections);
               loader.models.add(loader.currentModel);
               loader.modelsByName.put(loader.currentModel.getName(), loader.currentModel);
            }
            catch (Exception ex) {
               throw new SAXException(ex);
            }
            break;
         case LABEL:
            // Called after the font and colours have been applied.
            labelView.initialize();
            break;
         case DISPLAYS:
            // Reloads the table or graph once all its displays have been stored.
            graphView.reload();
            break;   
         case DISPLAYINFO:
         case GRAPHINFO:
            // Stores the display, then advances the slot. For example, the first display goes to
            // slot 0 and the second to slot 1.
            graphView.getModel().setDisplay(displayIndex++, displayInfo);
            break;
         case PROPERTIES:
            // The array keeps the key and value order. For example, [a, 1, b, 2] holds two
            // properties; the plugin is then updated.
            pluginView.setPropertyArray((String[]) propertyNames.toArray(new String[0]));
            pluginView.update();
            break;
         default:
            break;
      }
   }

   /**
    * Text between tags is ignored; all data comes from attributes.
    */
   @Override
   public void characters(char[] ch, int start, int length) {

   }

   /**
    * Checks every type in declaration order, and each of its names, ignoring case. The first match
    * wins, and null means the element is unknown.
    */
   private ElementType findType(String typeName) {
      for (ElementType et: ElementType.values()) {
         String[] names = et.names;
         for (String name: names) {
            if (typeName.equalsIgnoreCase(name)) return et;
         }
      }
      return null;
   }

   /**
    * Clears the buffer, then pairs keys[i] with values[i]. For example, keys {"exp","postProc"}
    * and values {"x+1", false} set exp to "x+1" and postProc to false. The arrays must be the same
    * length.
    */
   private void setAttributes(String[] keys, Object[] values) {
      attributeBuffer.reset();
      for (int i = 0; i < keys.length; i++) { // put the values into the attribute buffer
         attributeBuffer.set(keys[i], values[i]);
      }
   }
}
