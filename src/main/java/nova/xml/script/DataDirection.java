package nova.xml.script;

/**
 * The side of a model a pin term belongs to: an input pin (DINPUT) or an output pin (DOUTPUT).
 */
enum DataDirection {
    InData,
    OutData
}
