/*
 * Builds an in-memory project from a SAX stream by mapping each tag name, case-insensitively, to
 * an ElementKind and turning its attributes into element objects. startElement adds each element
 * to a list on loader.currentModel and to that model's id table. endElement files each finished
 * model under its lowercased name, and at the project's end tag initializes every model and
 * resolves its stocks. Handler fields carry the parent for nested tags: the last table or graph,
 * display, plugin, property table and world element. References by id or model name resolve only
 * to elements or models already seen.
 */
package nova.xml.script;

import java.util.Hashtable;
import java.util.Vector;

import nova.util.Pair;
import nova.visual.doc.TermDocument;
import nova.visual.view.LabelView;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a project description and builds its models
 * and their elements on the owning ModelLoader.
 */
class ModelXmlHandler extends DefaultHandler {

    // Parent reference
    final ModelLoader loader;

    // State fields
    ElementKind elementKind = null;
    /**
     * Set to the flow built by the most recent FLOW tag and replaced by the next one.
     */
    FlowElement flowElement = null;
    /**
     * Holds the latest TABLE or GRAPH. DISPLAYINFO casts it to TableElement and GRAPHINFO casts it
     * to GraphElement, so each info tag must follow a component of the matching type or the cast
     * throws.
     */
    ComponentBase currentComponent = null;
    /**
     * Holds the latest DISPLAYINFO or GRAPHINFO; TABLEDISPLAY and GRAPHDISPLAY items are appended
     * to it through the matching cast.
     */
    ComponentBase currentDisplay = null;
    /**
     * Holds the latest PLUGIN. A PROPERTIES start tag takes its property table and the PROPERTIES
     * end tag calls applyProperties on it.
     */
    PluginElement currentPlugin = null;
    TermDocument doc = null;
    LabelView view = null;
    Vector pending = null;

    // Shared mutable state
    ComponentBase lastElement = null;
    int scratchIntA;
    int scratchIntB;
    /**
     * Points at the current plugin's own table, so each ENTRY put lands directly in the plugin.
     */
    Hashtable properties;
    int duplicateCount = 0;
    /**
     * Created anew for every MODEL tag, so ids are scoped to one model. Flows, connections, arrows
     * and display items find their endpoints here, which works only for elements declared earlier
     * in the same model.
     */
    Hashtable idToElement;
    /**
     * Created by the PROJECT tag and keyed by the exact base string, so CODECHIP lookups are
     * case-sensitive, unlike the lowercased model table.
     */
    Hashtable codeModelsByName;
    /**
     * True between the start and end tags of a CODEMODELPALLET.
     */
    boolean inCodePallet = false;

    /**
     * Only the loader link is set here; every table and current-element field is filled later, as
     * tags arrive.
     */
    ModelXmlHandler(ModelLoader loader) {
        this.loader = loader;
    }

    /**
     * The locator is ignored, so the handler keeps no record of positions in the document.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() {
        // Only the current model is reset. The other handler fields keep their values until a
        // PROJECT, MODEL or other tag replaces them.
        loader.currentModel = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attrs) {
        // Read all attributes up front
        String id = attrs.getValue("", "id");
        // Each attribute is looked up by empty namespace URI and local name, and any attribute the
        // tag lacks is null.
        String name = attrs.getValue("", "name");
        String locked = attrs.getValue("", "locked");
        String base = attrs.getValue("", "base");
        String seqNo = attrs.getValue("", "seqNo");
        String script = attrs.getValue("", "script");
        String x = attrs.getValue("", "x");
        String y = attrs.getValue("", "y");
        String width = attrs.getValue("", "width");
        String height = attrs.getValue("", "height");
        String sourceId = attrs.getValue("", "sourceId");
        String targetId = attrs.getValue("", "targetId");
        String sPin = attrs.getValue("", "sPin");
        String tPin = attrs.getValue("", "tPin");
        String history = attrs.getValue("", "history");
        String noNeg = attrs.getValue("", "noNeg");
        String lo = attrs.getValue("", "lo");
        String hi = attrs.getValue("", "hi");
        String value = attrs.getValue("", "value");
        String dec = attrs.getValue("", "dec");
        String elo = attrs.getValue("", "elo");
        String ehi = attrs.getValue("", "ehi");
        String evalue = attrs.getValue("", "evalue");
        String edec = attrs.getValue("", "edec");
        String exponent = attrs.getValue("", "exponent");
        String pinNo = attrs.getValue("", "pinNo");
        String exp = attrs.getValue("", "exp");
        String biflow = attrs.getValue("", "biflow");
        String pagesize = attrs.getValue("", "pagesize");
        String title = attrs.getValue("", "title");
        String index = attrs.getValue("", "index");
        String type = attrs.getValue("", "type");
        String unique = attrs.getValue("", "unique");
        String compDisplay = attrs.getValue("", "compDisplay");
        String collectDisplay = attrs.getValue("", "collectDisplay");
        String cacheable = attrs.getValue("", "cacheable");
        String postProc = attrs.getValue("", "postProc");
        String xRange = attrs.getValue("", "xRange");
        String connect = attrs.getValue("", "connect");
        String scale = attrs.getValue("", "scale");
        String color = attrs.getValue("", "color");
        String xlo = attrs.getValue("", "xlo");
        String xhi = attrs.getValue("", "xhi");
        String ylo = attrs.getValue("", "ylo");
        String yhi = attrs.getValue("", "yhi");
        String macro = attrs.getValue("", "macro");
        String inputs = attrs.getValue("", "inputs");
        String outputs = attrs.getValue("", "outputs");
        String alias = attrs.getValue("", "alias");
        String abscissa = attrs.getValue("", "abscissa");
        String ordinate = attrs.getValue("", "ordinate");
        String isDp = attrs.getValue("", "isDp");
        String stepfunc = attrs.getValue("", "stepfunc");
        String datapts = attrs.getValue("", "datapts");
        String graphterm = attrs.getValue("", "graphterm");
        String rate = attrs.getValue("", "rate");
        String delta = attrs.getValue("", "delta");
        String speed = attrs.getValue("", "speed");
        String special = attrs.getValue("", "special");
        String bot = attrs.getValue("", "bot");
        String top = attrs.getValue("", "top");
        String hex = attrs.getValue("", "hex");
        String method = attrs.getValue("", "method");
        String model = attrs.getValue("", "model");
        String agentmodel = attrs.getValue("", "agentmodel");
        String cellmodel = attrs.getValue("", "cellmodel");
        String nodemodel = attrs.getValue("", "nodemodel");
        String initializer = attrs.getValue("", "initializer");
        String cellInitializer = attrs.getValue("", "cellInitializer");
        String agentInitializer = attrs.getValue("", "agentInitializer");
        String nodeInitializer = attrs.getValue("", "nodeInitializer");
        String codeModel = attrs.getValue("", "codeModel");
        String args = attrs.getValue("", "args");
        String results = attrs.getValue("", "results");
        String statics = attrs.getValue("", "statics");
        String body = attrs.getValue("", "body");
        String runs = attrs.getValue("", "runs");
        // This String local hides the TermDocument field named doc for the rest of startElement.
        String doc = attrs.getValue("", "doc");
        String size = attrs.getValue("", "size");
        String mean = attrs.getValue("", "mean");
        String std = attrs.getValue("", "std");
        String seed = attrs.getValue("", "seed");
        String key = attrs.getValue("", "key");
        String className = attrs.getValue("", "className");
        // Attribute names are matched case-sensitively, so this one must be written with capital
        // letters as shown.
        String flowControl = attrs.getValue("", "FlowControl");
        String repeaterNormal = attrs.getValue("", "repeaterNormal");
        String discrete = attrs.getValue("", "discrete");
        String localvar = attrs.getValue("", "localvar");
        String rows = attrs.getValue("", "rows");
        String cols = attrs.getValue("", "cols");
        String count = attrs.getValue("", "count");
        String nodes = attrs.getValue("", "nodes");
        String agents = attrs.getValue("", "agents");
        String connector = attrs.getValue("", "connector");
        String length = attrs.getValue("", "length");
        String dual = attrs.getValue("", "dual");
        String text = attrs.getValue("", "text");
        String family = attrs.getValue("", "family");
        String style = attrs.getValue("", "style");
        String property = attrs.getValue("", "property");
        String batched = attrs.getValue("", "batched");
        String batchOrder = attrs.getValue("", "batchOrder");
        String r = attrs.getValue("", "r");
        String g = attrs.getValue("", "g");
        String b = attrs.getValue("", "b");
        String clocked = attrs.getValue("", "clocked");
        String soft = attrs.getValue("", "soft");
        String arrowview = attrs.getValue("", "arrowview");

        // Unknown tags are skipped, but SAX still delivers their child tags, which are handled on
        // their own.
        ElementKind kind = findElementKind(qName);
        if (kind == null) {
            return;
        }

        // Normalize base attribute
        if (base == null || base.isEmpty()) {
            // A missing or empty base falls back to name. For example, a stock with name="Pop" and
            // no base gets base "Pop". If name is null too, base keeps its original null or empty
            // value.
            base = name != null ? name : base;
        }

        // Derive int/long values
        int elementId = id == null ? 0 : Integer.parseInt(id);
        // Absent numeric attributes count as 0. A present but non-numeric value throws
        // NumberFormatException, which escapes startElement and aborts the parse.
        long seqNumber = seqNo == null ? 0L : Long.parseLong(seqNo);
        int xInt = x == null ? 0 : Integer.parseInt(x);
        int yInt = y == null ? 0 : Integer.parseInt(y);
        int widthInt = width == null ? 0 : Integer.parseInt(width);
        int heightInt = height == null ? 0 : Integer.parseInt(height);

        // Handle each element kind
        switch (kind) {
            // Starting a project replaces the model list and both name tables, so anything from an
            // earlier PROJECT tag is dropped. The PROJECT tag must come first, because MODEL,
            // CODEMODEL and CHIP use these tables.
            case PROJECT: {
                loader.project = new ProjectElement(name, loader.context);
                loader.models = new Vector();
                codeModelsByName = new Hashtable();
                loader.modelsByName = new Hashtable();
                break;
            }
            // The model gets its bounds, step and method as raw strings. It is not yet added to
            // loader.models or modelsByName; that happens at its end tag.
            case MODEL: {
                idToElement = new Hashtable();
                loader.currentModel = new ModelElement(loader.project.name, base, seqNo,
                        bot, top, delta, speed, method);
                // The model shares the same table object, so elements put later are visible
                // through the model too.
                loader.currentModel.elementsById = idToElement;
                // The script attribute overrides the constructor's value only when present.
                if (script != null) {
                    loader.currentModel.script = script;
                }
                break;
            }
            case CODEMODELPALLET:
                inCodePallet = true;
                break;
            case STOCK: {
                // Boolean.parseBoolean returns false for null, so a missing noNeg gives false.
                boolean isNoNeg = Boolean.parseBoolean(noNeg);
                boolean isDiscrete = discrete == null ? false
                        : Boolean.parseBoolean(discrete);
                // This flag is boxed as a Boolean, but a missing attribute still gives false.
                Boolean isLocalVar = localvar == null ? false
                        : Boolean.parseBoolean(localvar);
                boolean isRepeaterNormal = repeaterNormal == null ? true
                        : Boolean.parseBoolean(repeaterNormal);
                // Discrete is tested first, so discrete="true" with localvar="true" yields a
                // discrete StockElement. A plain stock becomes a ContainerStock.
                if (isDiscrete) {
                    StockElement stock = new StockElement(
                            elementId, base, seqNo, x, y, width, height,
                            isNoNeg, history, repeaterNormal, exp);
                    // Discrete stocks and container stocks are kept in separate lists, and the
                    // project end tag resolves each list in its own call.
                    loader.currentModel.discreteStocks.add(stock);
                    idToElement.put(elementId, stock);
                } else if (isLocalVar) {
                    StockPinElement stockPin = new StockPinElement(
                            elementId, base, seqNo, x, y, width, height, exp);
                    loader.currentModel.localVars.add(stockPin);
                    idToElement.put(elementId, stockPin);
                } else {
                    ContainerStock container = new ContainerStock(
                            elementId, base, seqNo, x, y, width, height,
                            isNoNeg, history, repeaterNormal, exp);
                    loader.currentModel.stocks.add(container);
                    idToElement.put(elementId, container);
                }
                break;
            }
            case TERM: {
                // A missing graphterm parses as false.
                boolean isGraphTerm = Boolean.parseBoolean(graphterm);
                boolean isProperty = property == null ? false
                        : Boolean.parseBoolean(property);
                boolean isBatched = batched == null ? false
                        : Boolean.parseBoolean(batched);
                // bot, top and delta are parsed as integers even when the term is not batched, so
                // a non-integer value throws here anyway.
                int botInt = bot == null ? 0 : Integer.parseInt(bot);
                int topInt = top == null ? 0 : Integer.parseInt(top);
                int deltaInt = delta == null ? 0 : Integer.parseInt(delta);
                int batchOrderInt = batchOrder == null ? 0
                        : Integer.parseInt(batchOrder);
                TermElement term = new TermElement(elementId, base, seqNo,
                        x, y, width, height, exp, isGraphTerm);
                term.property = isProperty;
                loader.currentModel.terms.add(term);
                // A batched term is in both terms and batchedTerms. Division by 1000.0 is floating
                // point, so bot="500", top="2000", delta="250" gives 0.5, 2.0 and 0.25, not
                // integer-truncated values.
                if (isBatched) {
                    // batch bounds are stored in thousandths
                    term.batched = true;
                    term.batchBottom = botInt / 1000.0;
                    term.batchTop = topInt / 1000.0;
                    term.batchDelta = deltaInt / 1000.0;
                    term.batchOrder = batchOrderInt;
                    loader.currentModel.batchedTerms.add(term);
                }
                idToElement.put(elementId, term);
                break;
            }
            case DINPUT: {
                // pinNo is required. Integer.parseInt(null) throws NumberFormatException.
                int pinIndex = Integer.parseInt(pinNo);
                boolean isProperty = property == null ? false
                        : Boolean.parseBoolean(property);
                boolean isBatched = batched == null ? false
                        : Boolean.parseBoolean(batched);
                int botInt = bot == null ? 0 : Integer.parseInt(bot);
                int topInt = top == null ? 0 : Integer.parseInt(top);
                int deltaInt = delta == null ? 0 : Integer.parseInt(delta);
                int batchOrderInt = batchOrder == null ? 0
                        : Integer.parseInt(batchOrder);
                // Input pins are built with zero width and height, whatever the tag says.
                TermElement term = new TermElement(elementId, base, seqNo,
                        x, y, "0", "0", exp, false);
                term.direction = DataDirection.InData;
                term.pinNo = pinIndex;
                term.property = isProperty;
                // A second input with the same pin index replaces the first in the inputs map, but
                // both stay in terms.
                loader.currentModel.inputs.put(pinIndex, term);
                loader.currentModel.terms.add(term);
                if (isBatched) {
                    term.batched = true;
                    term.batchBottom = botInt / 1000.0;
                    term.batchTop = topInt / 1000.0;
                    term.batchDelta = deltaInt / 1000.0;
                    term.batchOrder = batchOrderInt;
                    loader.currentModel.batchedTerms.add(term);
                }
                idToElement.put(elementId, term);
                break;
            }
            case DOUTPUT: {
                // Output pins follow the input rules but have no batch settings. A repeated pin
                // index replaces the earlier entry in outputs.
                int pinIndex = Integer.parseInt(pinNo);
                boolean isProperty = property == null ? false
                        : Boolean.parseBoolean(property);
                TermElement term = new TermElement(elementId, base, seqNo,
                        x, y, "0", "0", exp, false);
                term.direction = DataDirection.OutData;
                term.pinNo = pinIndex;
                term.property = isProperty;
                loader.currentModel.outputs.put(pinIndex, term);
                loader.currentModel.terms.add(term);
                idToElement.put(elementId, term);
                break;
            }
            case COMMAND: {
                boolean isPostProc = postProc == null ? false
                        : Boolean.parseBoolean(postProc);
                CommandElement command = new CommandElement(
                        elementId, base, seqNo, x, y, width, height,
                        exp, isPostProc);
                // The postProc flag decides which list receives the command. A missing flag puts
                // it in the ordinary commands list.
                if (isPostProc) {
                    loader.currentModel.postCommands.add(command);
                } else {
                    loader.currentModel.commands.add(command);
                }
                idToElement.put(elementId, command);
                break;
            }
            case TABLE: {
                // The new table becomes the parent that following DISPLAYINFO tags attach to.
                currentComponent = new TableElement(elementId, base, seqNo,
                        x, y, width, height, pagesize);
                loader.currentModel.tables.add((TableElement) currentComponent);
                idToElement.put(elementId, currentComponent);
                break;
            }
            case GRAPH: {
                // The new graph becomes the parent that following GRAPHINFO tags attach to.
                currentComponent = new GraphElement(elementId, base, seqNo,
                        x, y, width, height, pagesize);
                loader.currentModel.graphs.add((GraphElement) currentComponent);
                idToElement.put(elementId, currentComponent);
                break;
            }
            case FLOW: {
                boolean isBiflow = Boolean.parseBoolean(biflow);
                flowElement = new FlowElement(elementId, base, seqNo,
                        x, y, width, height, isBiflow, exp);
                loader.currentModel.flows.add(flowElement);
                // A missing sourceId or targetId becomes -1, which skips the lookup and leaves
                // that end of the flow unset.
                int sourceKey = sourceId == null ? -1
                        : Integer.parseInt(sourceId);
                int targetKey = targetId == null ? -1
                        : Integer.parseInt(targetId);
                int sourcePinIndex = sPin == null ? 0 : Integer.parseInt(sPin);
                int targetPinIndex = tPin == null ? 0 : Integer.parseInt(tPin);
                // The lookup returns null for an id not yet declared in this model, so a flow must
                // come after the stocks it joins to get linked.
                ComponentBase source = sourceKey >= 0
                        ? (ComponentBase) idToElement.get(sourceKey)
                        : null;
                ComponentBase target = targetKey >= 0
                        ? (ComponentBase) idToElement.get(targetKey)
                        : null;
                if (source != null) {
                    flowElement.source = source;
                    // ContainerStock is tested before StockElement. A source of any other type is
                    // still set on the flow but gets no outflow entry.
                    if (source instanceof ContainerStock) {
                        ((ContainerStock) source).outflows.add(flowElement);
                    } else if (source instanceof StockElement) {
                        ((StockElement) source).outflows.add(flowElement);
                    }
                }
                if (target != null) {
                    flowElement.target = target;
                    // Same as for the source, but the flow goes into the target's inflows.
                    if (target instanceof ContainerStock) {
                        ((ContainerStock) target).inflows.add(flowElement);
                    } else if (target instanceof StockElement) {
                        ((StockElement) target).inflows.add(flowElement);
                    }
                }
                // The flow is registered after its links so later connections and arrows can refer
                // to it by id.
                idToElement.put(elementId, flowElement);
                break;
            }
            case CHIP: {
                // Missing clocked or soft flags default to false.
                boolean isClocked = clocked == null ? false
                        : Boolean.parseBoolean(clocked);
                boolean isSoft = soft == null ? false
                        : Boolean.parseBoolean(soft);
                // The model attribute is required, since toLowerCase on null throws. The key must
                // match how the MODEL end tag filed it, including any "_seqNo" suffix, and that
                // model must already be closed or the lookup yields null.
                ChipType chip = new ChipType(elementId, base, seqNo,
                        x, y, width, height,
                        (ModelElement) loader.modelsByName.get(model.toLowerCase()),
                        isClocked, isSoft,
                        bot, top, delta, method);
                loader.currentModel.chips.add(chip);
                idToElement.put(elementId, chip);
                break;
            }
            case CODEMODEL: {
                // cacheable defaults to true when absent, while postProc defaults to false.
                boolean isCacheable = cacheable == null ? true
                        : Boolean.parseBoolean(cacheable);
                boolean isPostProc = postProc == null ? false
                        : Boolean.parseBoolean(postProc);
                CodeModelElement codeModelElem = new CodeModelElement(
                        base, args, results, statics, body, isCacheable, isPostProc);
                // Code models go into a static list on ComponentBase, not into the current model.
                ComponentBase.codeModels.add(codeModelElem);
                codeModelsByName.put(base, codeModelElem);
                break;
            }
            case CODECHIP: {
                // The code model is found by this chip's own base. The result is null if no
                // CODEMODEL with that exact base has been read since the PROJECT tag.
                CodeModelElement codeModel2 = (CodeModelElement) codeModelsByName.get(base);
                boolean isSpecial = special == null ? false
                        : Boolean.parseBoolean(special);
                CodeChipElement codeChip = new CodeChipElement(
                        elementId, base, seqNo, x, y, codeModel2, isSpecial);
                loader.currentModel.codeChips.add(codeChip);
                idToElement.put(elementId, codeChip);
                break;
            }
            // sourceId, targetId, sPin and tPin are all required here. Any missing one throws
            // NumberFormatException.
            case CONNECTION: {
                int sourceKey = Integer.parseInt(sourceId);
                int targetKey = Integer.parseInt(targetId);
                int sourcePinIndex = Integer.parseInt(sPin);
                int targetPinIndex = Integer.parseInt(tPin);
                ComponentBase source = (ComponentBase) idToElement.get(sourceKey);
                ComponentBase target = (ComponentBase) idToElement.get(targetKey);
                // If either id is not yet in this model's table, the connection is dropped
                // silently. Otherwise both ends record it.
                if (source != null && target != null) {
                    ConnectionElement connection = new ConnectionElement(
                            target, targetPinIndex, source, sourcePinIndex);
                    target.inConnections.add(connection);
                    source.outConnections.add(connection);
                }
                break;
            }
            case ARROW: {
                // arrow ids are decoded into an element id and an extra part
                Pair sourceDecoded = loader.parseId(sourceId);
                int sourceKey = ((Long) sourceDecoded.first).intValue();
                Integer sourceExtra = (Integer) sourceDecoded.second;
                ComponentBase sourceProbe = (ComponentBase) idToElement.get(sourceKey);
                // If the source is unknown, the tag is abandoned before the target id is parsed at
                // all.
                if (sourceProbe == null) {
                    break;
                }
                Pair targetDecoded = loader.parseId(targetId);
                int targetKey = ((Long) targetDecoded.first).intValue();
                Integer targetExtra = (Integer) targetDecoded.second;
                int sourcePinIndex = sPin == null ? 0 : Integer.parseInt(sPin);
                int targetPinIndex = tPin == null ? 0 : Integer.parseInt(tPin);
                ComponentBase source = (ComponentBase) idToElement.get(sourceKey);
                ComponentBase target = (ComponentBase) idToElement.get(targetKey);
                // The connection is recorded on both ends only when both ids resolve; pins default
                // to 0 when absent.
                if (source != null && target != null) {
                    ConnectionElement connection = new ConnectionElement(
                            target, targetPinIndex, source, sourcePinIndex);
                    target.inConnections.add(connection);
                    source.outConnections.add(connection);
                }
                break;
            }
            case SPINNER: {
                // Every value attribute is required. Double.parseDouble(null) throws
                // NullPointerException and Integer.parseInt(null) throws NumberFormatException.
                Double loValue = Double.parseDouble(lo);
                Double hiValue = Double.parseDouble(hi);
                Double currentValue = Double.parseDouble(value);
                Integer decimals = Integer.parseInt(dec);
                double eLo = Double.parseDouble(elo);
                double eHi = Double.parseDouble(ehi);
                double eValue = Double.parseDouble(evalue);
                int eDecimals = Integer.parseInt(edec);
                double exponentValue = Double.parseDouble(exponent);
                SpinnerElement spinner = new SpinnerElement(
                        elementId, base, seqNo, x, y, width, height,
                        loValue, hiValue, currentValue, decimals,
                        eLo, eHi, eValue, eDecimals, exponentValue);
                loader.currentModel.spinners.add(spinner);
                idToElement.put(elementId, spinner);
                break;
            }
            case SLIDER: {
                // lo, hi, value and dec are all required, and the slider lacks the spinner's
                // second range and exponent.
                Double loValue = Double.parseDouble(lo);
                Double hiValue = Double.parseDouble(hi);
                Double currentValue = Double.parseDouble(value);
                Integer decimals = Integer.parseInt(dec);
                SliderElement slider = new SliderElement(
                        elementId, base, seqNo, x, y, width, height,
                        loValue, hiValue, currentValue, decimals);
                loader.currentModel.sliders.add(slider);
                idToElement.put(elementId, slider);
                break;
            }
            case PLUGIN: {
                int xValue = x == null ? 0 : Integer.parseInt(x);
                int yValue = y == null ? 0 : Integer.parseInt(y);
                // Only the presence of macro matters; its text is not passed on.
                boolean hasMacro = macro != null;
                boolean isUnique = unique == null ? false
                        : Boolean.parseBoolean(unique);
                // inputs and outputs default to 0 when absent.
                int inputsValue = inputs == null ? 0 : Integer.parseInt(inputs);
                int outputsValue = outputs == null ? 0 : Integer.parseInt(outputs);
                // The plugin becomes the target of any following PROPERTIES and ENTRY tags.
                currentPlugin = new PluginElement(elementId, base, seqNo,
                        x, y, width, height, inputsValue, outputsValue,
                        className, hasMacro, isUnique);
                idToElement.put(elementId, currentPlugin);
                loader.currentModel.plugins.add(currentPlugin);
                break;
            }
            case DISPLAYINFO: {
                // The rate defaults to 1; missing compDisplay and collectDisplay parse as false.
                int rateValue = rate == null ? 1 : Integer.parseInt(rate);
                boolean isRepeaterNormal = repeaterNormal == null ? true
                        : Boolean.parseBoolean(repeaterNormal);
                currentDisplay = new DisplayInfoElement(title,
                        Boolean.parseBoolean(compDisplay),
                        Boolean.parseBoolean(collectDisplay),
                        isRepeaterNormal, rateValue);
                ((TableElement) currentComponent).displays.add((DisplayInfoElement) currentDisplay);
                break;
            }
            case GRAPHINFO: {
                boolean isRepeaterNormal = repeaterNormal == null ? true
                        : Boolean.parseBoolean(repeaterNormal);
                // xlo and xhi are required, while connect and xRange default to false.
                Double xLoValue = Double.parseDouble(xlo);
                Double xHiValue = Double.parseDouble(xhi);
                Boolean connectFlag = connect == null ? false
                        : Boolean.parseBoolean(connect);
                int rateValue = rate == null ? 1 : Integer.parseInt(rate);
                currentDisplay = new GraphInfoElement(title,
                        Boolean.parseBoolean(compDisplay),
                        Boolean.parseBoolean(collectDisplay),
                        isRepeaterNormal, type,
                        xLoValue, xHiValue,
                        Boolean.parseBoolean(xRange),
                        connectFlag, rateValue);
                ((GraphElement) currentComponent).displays.add((GraphInfoElement) currentDisplay);
                break;
            }
            case TABLEDISPLAY: {
                // Here id names an existing element rather than a new one. A missing id looks up
                // key 0, and an unknown id passes null into the display item.
                int indexValue = Integer.parseInt(index);
                if (alias == null) {
                    alias = "";
                }
                TableDisplayElement tableDisplay = new TableDisplayElement(
                        (ComponentBase) idToElement.get(elementId), indexValue, alias);
                ((DisplayInfoElement) currentDisplay).items.add(tableDisplay);
                break;
            }
            case GRAPHDISPLAY: {
                int indexValue = Integer.parseInt(index);
                Double loValue = Double.parseDouble(lo);
                Double hiValue = Double.parseDouble(hi);
                if (alias == null) {
                    alias = "";
                }
                // A missing scale becomes the string "Self" and a missing alias becomes empty.
                if (scale == null) {
                    scale = "Self";
                }
                // A missing color stays null, meaning no color was given; a present one must be a
                // decimal integer.
                Integer colorValue = color == null ? null
                        : Integer.parseInt(color);
                GraphDisplayElement graphDisplay = new GraphDisplayElement(
                        (ComponentBase) idToElement.get(elementId),
                        indexValue, scale, loValue, hiValue, alias, colorValue);
                ((GraphInfoElement) currentDisplay).series.add(graphDisplay);
                break;
            }
            case PROPERTIES:
                // A PLUGIN must come earlier, or currentPlugin is null and this dereference
                // throws.
                properties = currentPlugin.properties;
                break;
            case ENTRY: {
                // Hashtable.put throws NullPointerException when either key or value is missing.
                properties.put(key, value);
                break;
            }
            case CELLMATRIX: {
                int rowsValue = Integer.parseInt(rows);
                int colsValue = Integer.parseInt(cols);
                boolean isHex = hex == null ? false
                        : Boolean.parseBoolean(hex);
                CellMatrixElement cellMatrix = new CellMatrixElement(
                        elementId, base, seqNo, x, y, width, height,
                        rowsValue, colsValue, isHex);
                // The model and initializer are optional. An empty initializer is treated like a
                // missing one.
                if (model != null) {
                    cellMatrix.model = (ModelElement) loader.modelsByName.get(model.toLowerCase());
                }
                if (initializer != null && initializer.length() > 0) {
                    cellMatrix.setInitializer(initializer);
                }
                idToElement.put(elementId, cellMatrix);
                loader.currentModel.cellMatrices.add(cellMatrix);
                // lastElement is the target of a following INITIALIZER tag.
                lastElement = cellMatrix;
                break;
            }
            case NODENETWORK: {
                int countValue = Integer.parseInt(count);
                if (connector == null) {
                    // A missing connector becomes the four-letter string "null", not Java null.
                    connector = "null";
                }
                NodeNetworkElement nodeNetwork = new NodeNetworkElement(
                        elementId, base, seqNo, x, y, width, height,
                        countValue, connector);
                if (model != null) {
                    // The model name is lowercased to match the keys written by the MODEL end tag.
                    nodeNetwork.model = (ModelElement) loader.modelsByName.get(model.toLowerCase());
                }
                if (initializer != null && initializer.length() > 0) {
                    nodeNetwork.setInitializer(initializer);
                }
                idToElement.put(elementId, nodeNetwork);
                loader.currentModel.nodeNetworks.add(nodeNetwork);
                lastElement = nodeNetwork;
                break;
            }
            case AGENTVECTOR: {
                int rowsValue = Integer.parseInt(rows);
                int colsValue = Integer.parseInt(cols);
                boolean isDiscrete = discrete == null ? false
                        : Boolean.parseBoolean(discrete);
                // length is a script expression (e.g. "N*2"), passed on unparsed.
                AgentVectorElement agentVector = new AgentVectorElement(
                        elementId, base, seqNo, x, y, width, height,
                        rowsValue, colsValue, length, isDiscrete);
                if (model != null) {
                    // As for the other world elements, model and initializer are optional and the
                    // element becomes lastElement.
                    agentVector.model = (ModelElement) loader.modelsByName.get(model.toLowerCase());
                }
                if (initializer != null && initializer.length() > 0) {
                    agentVector.setInitializer(initializer);
                }
                idToElement.put(elementId, agentVector);
                loader.currentModel.agentVectors.add(agentVector);
                lastElement = agentVector;
                break;
            }
            case SIMWORLD: {
                int rowsValue = Integer.parseInt(rows);
                int colsValue = Integer.parseInt(cols);
                boolean isHex = hex == null ? false
                        : Boolean.parseBoolean(hex);
                boolean isDiscrete = discrete == null ? false
                        : Boolean.parseBoolean(discrete);
                SimWorldElement simWorld = new SimWorldElement(
                        elementId, base, seqNo, x, y, width, height,
                        rowsValue, colsValue, length, isHex, isDiscrete);
                // The agent and cell models are looked up independently. The cell initializer goes
                // through setInitializer and the agent initializer through setAgentInitializer.
                if (agentmodel != null) {
                    simWorld.agentModel = (ModelElement) loader.modelsByName.get(agentmodel.toLowerCase());
                }
                if (cellmodel != null) {
                    simWorld.cellModel = (ModelElement) loader.modelsByName.get(cellmodel.toLowerCase());
                }
                if (cellInitializer != null && cellInitializer.length() > 0) {
                    simWorld.setInitializer(cellInitializer);
                }
                if (agentInitializer != null && agentInitializer.length() > 0) {
                    simWorld.setAgentInitializer(agentInitializer);
                }
                idToElement.put(elementId, simWorld);
                loader.currentModel.simWorlds.add(simWorld);
                lastElement = simWorld;
                break;
            }
            case NETWORLD: {
                // nodes and agents are required. Unlike NODENETWORK, a missing connector reaches
                // the constructor as null.
                int nodesValue = Integer.parseInt(nodes);
                int agentsValue = Integer.parseInt(agents);
                NetWorldElement netWorld = new NetWorldElement(
                        elementId, base, seqNo, x, y, width, height,
                        nodesValue, agentsValue, connector);
                if (agentmodel != null) {
                    netWorld.agentModel = (ModelElement) loader.modelsByName.get(agentmodel.toLowerCase());
                }
                if (nodemodel != null) {
                    netWorld.nodeModel = (ModelElement) loader.modelsByName.get(nodemodel.toLowerCase());
                }
                // The node initializer uses setInitializer and the agent initializer uses
                // setAgentInitializer. Empty strings are ignored.
                if (nodeInitializer != null && nodeInitializer.length() > 0) {
                    netWorld.setInitializer(nodeInitializer);
                }
                if (agentInitializer != null && agentInitializer.length() > 0) {
                    netWorld.setAgentInitializer(agentInitializer);
                }
                idToElement.put(elementId, netWorld);
                loader.currentModel.netWorlds.add(netWorld);
                lastElement = netWorld;
                break;
            }
            // The value goes to the most recent matrix, network, vector or world. lastElement is
            // never cleared, so a later INITIALIZER still applies to that element.
            case INITIALIZER:
                ((InitializerElement) lastElement).setInitializer(value);
                break;
            // Recognized kinds without a case here build nothing when their tag opens.
            default:
                break;
        }
    }

    /**
     * Runs the steps that need a whole subtree read. Unlike startElement, it stores the kind in
     * the elementKind field.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        elementKind = findElementKind(qName);
        if (elementKind == null) {
            return;
        }
        switch (elementKind) {
            // This runs after every model has closed. Models are processed in document order, and
            // each is initialized before its container and discrete stocks are resolved.
            case PROJECT:
                for (ModelElement modelElement : (Vector<ModelElement>) loader.models) {
                    modelElement.initialize();
                    modelElement.resolveStocks(modelElement.stocks);
                    modelElement.resolveStocks(modelElement.discreteStocks);
                }
                // The project receives the same list and map objects the handler filled.
                loader.project.setModels(loader.models);
                loader.project.setModelsByName(loader.modelsByName);
                break;
            // A model is filed only at its end tag, so its own children cannot find it by name.
            // Only models closed earlier are visible to CHIP and world lookups.
            case MODEL:
                try {
                    loader.models.add(loader.currentModel);
                    // The key is the lowercased name plus "_" and seqNo when seqNo is nonzero, so
                    // "Pond" with seqNo 2 becomes "pond_2" and with seqNo 0 becomes "pond". A
                    // repeated key replaces the map entry, but both models stay in the list.
                    loader.modelsByName.put(
                            loader.currentModel.name.toLowerCase()
                                    + (loader.currentModel.seqNo == 0 ? "" : "_" + Integer.toString(loader.currentModel.seqNo)),
                            loader.currentModel);
                } catch (Exception e) {
                    // Any failure, such as a missing PROJECT tag leaving the list null, is wrapped
                    // so the parser reports it as a SAXException.
                    throw new SAXException(e);
                }
                break;
            case CODEMODELPALLET:
                inCodePallet = false;
                break;
            // Properties are applied only at the end tag, after every ENTRY child has been put
            // into the table.
            case PROPERTIES:
                currentPlugin.applyProperties();
                break;
            default:
                break;
        }
    }

    /**
     * Text content is ignored; all data comes from attributes.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
    }

    /**
     * Scans every kind and every tag alias in enum order with a case-insensitive match. The first
     * match wins, and null means the tag is unknown.
     */
    private ElementKind findElementKind(String name) {
        for (ElementKind kind : ElementKind.values()) {
            for (String alias : kind.tags) {
                if (name.equalsIgnoreCase(alias)) {
                    return kind;
                }
            }
        }
        return null;
    }
}
