package nova.xml.script;

/**
 * A chip: an instance of another model of the project, placed in this model. Its ports are the
 * model's pins, inputs first.
 */
class ChipType extends ComponentBase {

    final ModelElement model;
    final boolean clocked, soft;
    /** Clock of a clocked chip, in thousandths of a time unit; method is a Clock.Method name. */
    final String bot, top, delta, method;

    ChipType(int id, String base, String seqNo, String x, String y, String w, String h,
            ModelElement model, boolean clocked, boolean soft, String bot, String top,
            String delta, String method) {
        super(id, base, seqNo);
        this.model = model;
        this.clocked = clocked;
        this.soft = soft;
        this.bot = bot;
        this.top = top;
        this.delta = delta;
        this.method = method;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.CHIP;
    }

    @Override
    String portName(int pin) {
        return model == null ? null : model.pinName(pin);
    }

    /**
     * The chip's input pin term reads the source in the chip's scope, where the holding model is
     * "Super": "chip.In = Super.x".
     */
    @Override
    String feed(int pin, String source) {
        if (model == null || !model.inputs.containsKey(pin)) {
            return null;
        }
        return getName() + "." + portName(pin) + " = Super." + source;
    }

    /**
     * The chip entry of the holding model's schema, as SimGen$CapsuleMaker reads it: the model's
     * schema name and, for a clocked chip, its clock (in time units).
     */
    String spec() {
        StringBuffer sb = new StringBuffer("{schema: ").append(ModelElement.quote(model.getKey()));
        sb.append(", clocked: ").append(clocked);
        if (clocked) {
            sb.append(", soft: ").append(soft);
            sb.append(", bot: ").append(ModelElement.time(bot, 0));
            sb.append(", top: ").append(ModelElement.time(top, 12000));
            sb.append(", delta: ").append(ModelElement.time(delta, 100));
            sb.append(", method: ").append(ModelElement.quote(method == null ? "RK4" : method));
        }
        return sb.append("}").toString();
    }
}
