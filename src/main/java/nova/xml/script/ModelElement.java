package nova.xml.script;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import nova.util.NameFormatter;

/**
 * One model of the project and its items. initialize and resolveStocks turn the items into a
 * capsule schema, in the form SimGen$CapsuleMaker reads: component names by kind, equations
 * ("dynamics", "inits") that set their expressions and links, and the chips, methods, displays,
 * plugins and controls. toScript writes the schema as a script.
 */
class ModelElement {

    final String name;
    final int seqNo;
    /** Clock of the model, in thousandths of a time unit; method is a Clock.Method name. */
    final String bot, top, delta, method;
    /** Items of this model by id. */
    Hashtable elementsById;
    /** The model's own script, written ahead of the schemas. */
    String script;

    Vector stocks = new Vector();
    Vector discreteStocks = new Vector();
    Vector localVars = new Vector();
    Vector terms = new Vector();
    Vector batchedTerms = new Vector();
    Vector commands = new Vector();
    Vector postCommands = new Vector();
    Vector tables = new Vector();
    Vector graphs = new Vector();
    Vector flows = new Vector();
    Vector chips = new Vector();
    Vector codeChips = new Vector();
    Vector spinners = new Vector();
    Vector sliders = new Vector();
    Vector plugins = new Vector();
    Vector cellMatrices = new Vector();
    Vector nodeNetworks = new Vector();
    Vector agentVectors = new Vector();
    Vector simWorlds = new Vector();
    Vector netWorlds = new Vector();
    /** Pin terms by pin number: inputs first, outputs numbered after them. */
    TreeMap inputs = new TreeMap();
    TreeMap outputs = new TreeMap();

    // The schema, built by initialize and resolveStocks.
    private Vector dynamics = new Vector();
    private Vector inits = new Vector();
    private Map chipSpecs = new LinkedHashMap();
    private Map methods = new LinkedHashMap();
    private Map displaySpecs = new LinkedHashMap();
    private Map pluginSpecs = new LinkedHashMap();
    private Map controlSpecs = new LinkedHashMap();
    private Map properties = new LinkedHashMap();
    private Map aux = new LinkedHashMap();
    /** Schemas of this model's aggregates, by schema name. */
    private Map aggregates = new LinkedHashMap();

    ModelElement(String projectName, String base, String seqNo, String bot, String top,
            String delta, String speed, String method) {
        this.name = base;
        this.seqNo = seqNo == null ? 0 : Integer.parseInt(seqNo);
        this.bot = bot;
        this.top = top;
        this.delta = delta;
        this.method = method;
    }

    /**
     * The model's name as the editor gives it (Model.getName): "Pond", or "Pond_2" for seqNo 2.
     * Its schema goes by this name, except the main model's, which is "main".
     */
    String getKey() {
        return seqNo == 0 ? name : name + "_" + seqNo;
    }

    /**
     * The name of the pin term at pin, or null.
     */
    String pinName(int pin) {
        TermElement term = (TermElement) (inputs.containsKey(pin) ? inputs.get(pin) : outputs.get(pin));
        return term == null ? null : term.getName();
    }

    Vector inputNames() {
        return names(inputs.values());
    }

    Vector outputNames() {
        return names(outputs.values());
    }

    /**
     * Builds the schema from the items; every model of the project has been read by now.
     */
    void initialize() {
        for (Iterator i = all(stocks, discreteStocks); i.hasNext();) {
            StockElement stock = (StockElement) i.next();
            initial(stock.getName(), stock.exp);
            if (stock.noNeg) {
                dynamics.add(stock.getName() + ".nonnegative = true");
            }
            // A history of 0 (keep every value) is the run time's default.
            if (stock.history != null && stock.history.length() > 0 && !stock.history.equals("0")) {
                dynamics.add(stock.getName() + ".history = " + stock.history);
            }
        }
        for (Iterator i = localVars.iterator(); i.hasNext();) {
            StockPinElement variable = (StockPinElement) i.next();
            initial(variable.getName(), variable.exp);
        }
        for (Iterator i = terms.iterator(); i.hasNext();) {
            TermElement term = (TermElement) i.next();
            if (term.exp != null && term.exp.trim().length() > 0) {
                dynamics.add(term.getName() + " = " + term.exp);
                if (term.property) {
                    properties.put(term.getName(), quote(term.exp));
                }
            }
        }
        for (Iterator i = flows.iterator(); i.hasNext();) {
            FlowElement flow = (FlowElement) i.next();
            if (flow.exp != null && flow.exp.trim().length() > 0) {
                dynamics.add(flow.getName() + " = " + flow.exp);
            }
            if (flow.biflow) {
                dynamics.add(flow.getName() + ".uniflow = false");
            }
        }
        for (Iterator i = all(commands, postCommands); i.hasNext();) {
            CommandElement command = (CommandElement) i.next();
            if (command.exp != null && command.exp.trim().length() > 0) {
                dynamics.add(command.getName() + " = " + command.exp);
            }
        }
        for (Iterator i = chips.iterator(); i.hasNext();) {
            ChipType chip = (ChipType) i.next();
            if (chip.model != null) {
                chipSpecs.put(chip.getName(), chip.spec());
            }
        }
        for (Iterator i = all(cellMatrices, nodeNetworks, agentVectors, simWorlds, netWorlds); i.hasNext();) {
            InitializerElement aggregate = (InitializerElement) i.next();
            String spec = aggregate.spec();
            if (spec != null) {
                String schemaName = getKey() + "." + aggregate.getName();
                aggregates.put(schemaName, spec);
                chipSpecs.put(aggregate.getName(), quote(schemaName));
            }
        }
        for (Iterator i = codeChips.iterator(); i.hasNext();) {
            CodeChipElement chip = (CodeChipElement) i.next();
            if (chip.model != null) {
                methods.put(NameFormatter.toMethodName(chip.getName()), chip.model);
            }
        }
        // Wires into blocks (chips, code chips, plugins, aggregates) feed their inputs.
        for (Iterator i = all(chips, codeChips, plugins, cellMatrices, nodeNetworks, agentVectors, simWorlds, netWorlds); i.hasNext();) {
            for (Iterator j = ((ComponentBase) i.next()).inConnections.iterator(); j.hasNext();) {
                String equation = ((ConnectionElement) j.next()).equation();
                if (equation != null && !dynamics.contains(equation)) {
                    dynamics.add(equation);
                }
            }
        }
        for (Iterator i = tables.iterator(); i.hasNext();) {
            TableElement table = (TableElement) i.next();
            displaySpecs.put(table.getName(), "{specifies: \"TABLE\", className: " + quote(table.getName()) + "}");
            dynamics.add(table.getName() + ".display = " + table.displayList());
        }
        for (Iterator i = graphs.iterator(); i.hasNext();) {
            GraphElement graph = (GraphElement) i.next();
            displaySpecs.put(graph.getName(), "{specifies: \"GRAPH\", className: " + quote(graph.getName()) + "}");
            dynamics.add(graph.getName() + ".display = " + graph.displayList());
            dynamics.add(graph.getName() + ".typeNames = " + graph.typeNames());
            dynamics.add(graph.getName() + ".flagValues = " + graph.flagValues());
        }
        for (Iterator i = plugins.iterator(); i.hasNext();) {
            PluginElement plugin = (PluginElement) i.next();
            pluginSpecs.put(plugin.getName(), plugin.spec());
        }
        for (Iterator i = sliders.iterator(); i.hasNext();) {
            SliderElement slider = (SliderElement) i.next();
            controlSpecs.put(slider.getName(), slider.spec());
        }
        for (Iterator i = spinners.iterator(); i.hasNext();) {
            SpinnerElement spinner = (SpinnerElement) i.next();
            controlSpecs.put(spinner.getName(), spinner.spec());
        }
        for (Iterator i = all(stocks, discreteStocks, localVars, terms, flows, commands, postCommands, codeChips,
                tables, graphs, plugins, sliders, spinners, chips, cellMatrices, nodeNetworks, agentVectors,
                simWorlds, netWorlds); i.hasNext();) {
            ComponentBase item = (ComponentBase) i.next();
            if (item.getName() != null) {
                aux.put(item.getName(), item instanceof TermElement && ((TermElement) item).direction != null
                        ? "{id: " + item.id + ", pinNo: " + ((TermElement) item).pinNo + "}"
                        : "{id: " + item.id + "}");
            }
        }
    }

    /**
     * Adds the equations that tie the given stocks to their flows.
     */
    void resolveStocks(List stocks) {
        for (Iterator i = stocks.iterator(); i.hasNext();) {
            ((StockElement) i.next()).resolve(dynamics);
        }
    }

    /**
     * The script defining this model's schema under schemaName, preceded by the schemas of its
     * aggregates.
     */
    String toScript(String schemaName) {
        StringBuffer sb = new StringBuffer();
        sb.append("// model ").append(getKey()).append("\n");
        for (Iterator i = aggregates.keySet().iterator(); i.hasNext();) {
            String aggregate = (String) i.next();
            sb.append("project.defineSchema(").append(quote(aggregate)).append(", ")
                    .append(aggregates.get(aggregate)).append(");\n");
        }
        // Fields sit one level deeper when the schema is built in a function (see below).
        String indent = methods.isEmpty() ? "    " : "        ";
        Vector fields = new Vector();
        fields.add("specifies: \"CAPSULE\"");
        field(fields, "stocks", array(names(stocks)));
        field(fields, "variables", array(names(localVars)));
        field(fields, "sequences", array(names(discreteStocks)));
        field(fields, "precommands", array(names(commands)));
        field(fields, "postcommands", array(names(postCommands)));
        field(fields, "flows", array(names(flows)));
        field(fields, "terms", array(names(terms)));
        field(fields, "codechips", array(names(codeChips)));
        field(fields, "inpins", array(inputNames()));
        field(fields, "outpins", array(outputNames()));
        field(fields, "chips", object(chipSpecs, indent));
        if (!methods.isEmpty()) {
            fields.add("methods: methods");
        }
        field(fields, "displays", object(displaySpecs, indent));
        field(fields, "plugins", object(pluginSpecs, indent));
        field(fields, "controls", object(controlSpecs, indent));
        field(fields, "properties", object(properties, indent));
        field(fields, "dynamics", lines(dynamics, indent));
        field(fields, "inits", lines(inits, indent));
        field(fields, "aux", object(aux, indent));
        if (methods.isEmpty()) {
            sb.append("project.defineSchema(").append(quote(schemaName)).append(", {\n");
            sb.append(join(fields, indent)).append("});\n");
        } else {
            // The methods carry properties (results, staticVars, ...), so the schema is built in
            // a function that sets them.
            sb.append("project.defineSchema(").append(quote(schemaName)).append(", (function () {\n");
            sb.append("    var methods = {};\n");
            for (Iterator i = methods.keySet().iterator(); i.hasNext();) {
                String method = (String) i.next();
                ((CodeModelElement) methods.get(method)).writeMethod(sb, "methods[" + quote(method) + "]", "    ");
            }
            sb.append("    return {\n");
            sb.append(join(fields, indent)).append("    };\n");
            sb.append("})());\n");
        }
        return sb.toString();
    }

    private void initial(String name, String exp) {
        if (exp != null && exp.trim().length() > 0) {
            inits.add(name + ".initial = " + exp);
        }
    }

    private static void field(Vector fields, String key, String value) {
        if (value != null) {
            fields.add(key + ": " + value);
        }
    }

    private static String join(Vector fields, String indent) {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            sb.append(indent).append(i.next()).append(i.hasNext() ? ",\n" : "\n");
        }
        return sb.toString();
    }

    private static Iterator all(Collection... lists) {
        Vector all = new Vector();
        for (Collection list : lists) {
            all.addAll(list);
        }
        return all.iterator();
    }

    private static Vector names(Collection items) {
        Vector names = new Vector();
        for (Iterator i = items.iterator(); i.hasNext();) {
            String name = ((ComponentBase) i.next()).getName();
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * A script array of names, or null for none.
     */
    private static String array(Collection names) {
        return names.isEmpty() ? null : array((String[]) names.toArray(new String[0]));
    }

    /**
     * A script array of string literals: ["a", "b"].
     */
    static String array(String[] names) {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(quote(names[i]));
        }
        return sb.append("]").toString();
    }

    /**
     * A script array of string literals, one a line one level below indent, or null for none.
     */
    private static String lines(Collection items, String indent) {
        if (items.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer("[\n");
        for (Iterator i = items.iterator(); i.hasNext();) {
            sb.append(indent).append("    ").append(quote((String) i.next())).append(i.hasNext() ? ",\n" : "\n");
        }
        return sb.append(indent).append("]").toString();
    }

    /**
     * A script object of the given entries (values are script text), one a line one level below
     * indent, or null for none.
     */
    private static String object(Map entries, String indent) {
        if (entries.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer("{\n");
        for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            sb.append(indent).append("    ").append(quote(key)).append(": ").append(entries.get(key))
                    .append(i.hasNext() ? ",\n" : "\n");
        }
        return sb.append(indent).append("}").toString();
    }

    /**
     * A script string literal: quotes, backslashes and control characters escaped.
     */
    static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < ' ' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append("\"").toString();
    }

    /**
     * A script number: 2 for 2.0, 0.25 for 0.25.
     */
    static String number(Double value) {
        if (value == null) {
            return "null";
        }
        double d = value.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    /**
     * A time given in thousandths (as models and chips store it) as a script number of time units,
     * e.g. "2500" gives 2.5; a missing value gives the default.
     */
    static String time(String thousandths, int missing) {
        return number((thousandths == null ? missing : Integer.parseInt(thousandths)) / 1000.0);
    }
}
