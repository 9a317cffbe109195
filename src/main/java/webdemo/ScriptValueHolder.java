/*
 * Stores one value for page script; each read prints a marker line to standard output.
 */
package webdemo;

public class ScriptValueHolder {

    private Object value;

    final WETest1 owner;

    public ScriptValueHolder(WETest1 owner) {
	this.owner = owner;
    }

    public Object getValue() {
	System.out.println("howdy");
	return value;
    }

    public void setValue(final Object value) {
	this.value = value;
    }

}
