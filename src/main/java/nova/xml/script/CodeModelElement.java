package nova.xml.script;

import nova.visual.doc.CodeModel;

/**
 * A code model: a function of its arguments (the chip's input ports) giving its results (the
 * output ports). Static names keep their values from step to step.
 */
class CodeModelElement {

    final String base;
    final String[] argNames, resultNames, staticNames;
    final String body;
    final boolean cacheable, postProc;

    CodeModelElement(String base, String args, String results, String statics, String body,
            boolean cacheable, boolean postProc) {
        this.base = base;
        this.argNames = CodeModel.splitTokens(args == null ? "" : args);
        this.resultNames = CodeModel.splitTokens(results == null ? "" : results);
        this.staticNames = CodeModel.splitTokens(statics == null ? "" : statics);
        this.body = body == null ? "" : body;
        this.cacheable = cacheable;
        this.postProc = postProc;
    }

    /**
     * Arguments first, then results; null past the last result.
     */
    String portName(int pin) {
        if (pin < 0 || pin >= argNames.length + resultNames.length) {
            return null;
        }
        return pin < argNames.length ? argNames[pin] : resultNames[pin - argNames.length];
    }

    /**
     * The model as a method of a capsule schema, with the properties SimGen$CapsuleMaker reads
     * from it (results, staticVars, cacheable, postProc). The function declares its results,
     * runs the body and returns them: for args "x", results "y" and body "y = x*x;",
     * "function (x) {var y; y = x*x; return {y: y};}".
     */
    void writeMethod(StringBuffer sb, String var, String indent) {
        sb.append(indent).append(var).append(" = function (").append(join(argNames, ", ")).append(") {\n");
        if (resultNames.length > 0) {
            sb.append(indent).append("    var ").append(join(resultNames, ", ")).append(";\n");
        }
        sb.append(indent).append("    ").append(body.trim()).append("\n");
        sb.append(indent).append("    return {");
        for (int i = 0; i < resultNames.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(ModelElement.quote(resultNames[i])).append(": ").append(resultNames[i]);
        }
        sb.append("};\n");
        sb.append(indent).append("};\n");
        sb.append(indent).append(var).append(".results = ").append(ModelElement.array(resultNames)).append(";\n");
        // Without staticVars the run time leaves the function unwrapped, so it is set only when
        // there are statics.
        if (staticNames.length > 0) {
            sb.append(indent).append(var).append(".staticVars = ").append(ModelElement.array(staticNames)).append(";\n");
        }
        sb.append(indent).append(var).append(".cacheable = ").append(cacheable).append(";\n");
        sb.append(indent).append(var).append(".postProc = ").append(postProc).append(";\n");
    }

    private static String join(String[] names, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? "" : separator).append(names[i]);
        }
        return sb.toString();
    }
}
