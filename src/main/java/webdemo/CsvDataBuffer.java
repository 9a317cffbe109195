/*
 * Collects CSV lines typed on the Swing side and hands them to page script as one JavaScript
 * string. Both methods are synchronized because appendLine runs on the Swing thread and getData
 * runs on the JavaFX thread.
 */
package webdemo;

public class CsvDataBuffer {

    private StringBuffer buffer;

    final WETest3 owner;

    public CsvDataBuffer(final WETest3 owner) {
	this.owner = owner;

	this.buffer = new StringBuffer("date,close\\n");
    }

    public synchronized Object getData() {
	return this.owner.engine.executeScript("'" + this.buffer.toString() + "'");
    }

    // bit of assumptions about well formedness
    public synchronized void appendLine(final String text) {
	// Example: " x'y " is trimmed, its quote becomes \' and a two-character backslash-n is
	// appended, so the text cannot end the quoted literal early.
	this.buffer.append(text.trim().replace("\\", "\\\\").replace("'", "\\'")).append("\\n");
    }

}
