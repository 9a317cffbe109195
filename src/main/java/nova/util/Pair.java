/*
 * Holds two values of any type in public fields that callers can change.
 */
package nova.util;

public class Pair {
    public Object first, second;
    public Pair(Object first, Object second) {
        this.first=first;
        this.second=second;
    }
}
