/*
 * Holds one value with the source and index it came from and an enabled flag; both shorter
 * constructors leave the entry disabled.
 */
package nova.visual.view.display;

import nova.visual.util.ValueSource;

public class ValueEntry {
	public int index;
	public Object value;
        public ValueSource source;
	public boolean enabled;

    public ValueEntry(ValueSource source, int index, Object value) {
        this(source, index, value, false);
    }

    // the trailing int is ignored; the entry starts disabled
    public ValueEntry(ValueSource source, int index, Object value, int ignored) {
        this(source, index, value, false);
    }
        
    public ValueEntry(ValueSource source, int index, Object value,
        boolean enabled) {
        this.source = source;
        this.index = index;
        this.value = value;
        this.enabled = enabled;
    }
}
