package nova.xml.script;

/**
 * A wire from a source pin to a target pin (an arrow reads as a wire from pin 0 to the pin it ends on).
 */
class ConnectionElement {

    final ComponentBase target, source;
    final int tPin, sPin;

    ConnectionElement(ComponentBase target, int tPin, ComponentBase source, int sPin) {
        this.target = target;
        this.tPin = tPin;
        this.source = source;
        this.sPin = sPin;
    }

    /**
     * The equation this wire makes in the model holding both ends, or null when it makes none.
     */
    String equation() {
        return target.feed(tPin, source.reference(sPin));
    }
}
