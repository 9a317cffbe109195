package nova.xml.script;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The project read by the capture loader. toScript gives the program the console loads: a
 * schema per model, the main instance, its clock and the command Exec runs.
 */
public class ProjectElement {

    final String name;
    /** The frame the project was captured from. */
    final Object context;
    /** Models in the order written: sub-models before the models using them, the main model last. */
    private Vector models = new Vector();
    private Hashtable modelsByName = new Hashtable();

    ProjectElement(String name, Object context) {
        this.name = name;
        this.context = context;
    }

    void setModels(Vector models) {
        this.models = models;
    }

    void setModelsByName(Hashtable modelsByName) {
        this.modelsByName = modelsByName;
    }

    /**
     * The program for the project. It runs on the globals of nova2.js: it builds a Project,
     * defines every model's schema (the main model's as "main"), makes the main instance and its
     * clock, and defines execCmd, the command Exec runs. A batched term of the main model makes
     * Exec run once per value (per combination of values, for several).
     */
    public String toScript() {
        StringBuffer sb = new StringBuffer();
        sb.append("// ").append(name == null ? "Untitled" : name).append(": captured model\n\n");
        sb.append("var project = new Project(").append(ModelElement.quote(name)).append(");\n");
        sb.append("project.console = console;\n\n");
        ModelElement main = models.isEmpty() ? null : (ModelElement) models.lastElement();
        for (Iterator i = models.iterator(); i.hasNext();) {
            ModelElement model = (ModelElement) i.next();
            if (model.script != null && model.script.trim().length() > 0) {
                sb.append(model.script.trim()).append("\n\n");
            }
        }
        for (Iterator i = models.iterator(); i.hasNext();) {
            ModelElement model = (ModelElement) i.next();
            sb.append(model.toScript(model == main ? "main" : model.getKey())).append("\n");
        }
        if (main == null) {
            return sb.toString();
        }
        sb.append("var main = project.newInstance();\n");
        sb.append("project.setMaster(main);\n");
        sb.append("var clock = newClock1(").append(ModelElement.time(main.bot, 0)).append(", ")
                .append(ModelElement.time(main.top, 12000)).append(", ")
                .append(ModelElement.time(main.delta, 1000)).append(", ")
                .append(ModelElement.quote(main.method == null ? "EULER" : main.method)).append(", true, console);\n\n");
        sb.append("var execCmd = \"__exec__()\";\n\n");
        if (main.batchedTerms.isEmpty()) {
            sb.append("function __exec__() {\n");
            sb.append("    clock.exec(main);\n");
            sb.append("}\n");
            return sb.toString();
        }
        // One run per combination of batch values, the term of highest batch order changing
        // fastest; each run starts from the callback of the one before.
        Vector batched = new Vector(main.batchedTerms);
        Collections.sort(batched, new Comparator() {
            public int compare(Object a, Object b) {
                return ((TermElement) a).batchOrder - ((TermElement) b).batchOrder;
            }
        });
        sb.append("var __batch__ = [");
        for (Iterator i = batched.iterator(); i.hasNext();) {
            TermElement term = (TermElement) i.next();
            double[] values = term.batchValues();
            sb.append("[").append(ModelElement.quote(term.getName())).append(", [");
            for (int j = 0; j < values.length; j++) {
                sb.append(j == 0 ? "" : ", ").append(ModelElement.number(values[j]));
            }
            sb.append("]]").append(i.hasNext() ? ", " : "");
        }
        sb.append("];\n\n");
        sb.append("function __exec__() {\n");
        sb.append("    var at = [];\n");
        sb.append("    for (var i = 0; i < __batch__.length; i++) at.push(0);\n");
        sb.append("    var next = function () {\n");
        sb.append("        for (var i = 0; i < __batch__.length; i++) main[__batch__[i][0]].exp = String(__batch__[i][1][at[i]]);\n");
        sb.append("        clock.exec(main, function () {\n");
        sb.append("            for (var i = __batch__.length - 1; i >= 0; i--) {\n");
        sb.append("                if (++at[i] < __batch__[i][1].length) return next();\n");
        sb.append("                at[i] = 0;\n");
        sb.append("            }\n");
        sb.append("        });\n");
        sb.append("    };\n");
        sb.append("    next();\n");
        sb.append("}\n");
        return sb.toString();
    }
}
