package nova.xml.script;

/**
 * A command: statements run each step, or after each step when it post-processes.
 */
class CommandElement extends ComponentBase {

    final String exp;

    CommandElement(int id, String base, String seqNo, String x, String y, String w, String h,
            String exp, boolean postProc) {
        super(id, base, seqNo);
        this.exp = exp;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.COMMAND;
    }
}
