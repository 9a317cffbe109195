package nova.xml.script;

/**
 * A code chip: an instance of a code model. Its ports are the model's arguments, then its
 * results.
 */
class CodeChipElement extends ComponentBase {

    final CodeModelElement model;

    CodeChipElement(int id, String base, String seqNo, String x, String y,
            CodeModelElement model, boolean special) {
        super(id, base, seqNo);
        this.model = model;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.CODECHIP;
    }

    @Override
    String portName(int pin) {
        return model == null ? null : model.portName(pin);
    }

    /**
     * An argument is computed in the holding model's scope: "Square.x = Pop".
     */
    @Override
    String feed(int pin, String source) {
        if (model == null || pin < 0 || pin >= model.argNames.length) {
            return null;
        }
        return getName() + "." + portName(pin) + " = " + source;
    }
}
