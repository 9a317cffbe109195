/*
 * Holds three objects, with equality by content and a hash built from whichever fields are
 * non-null.
 */
package nova.util;

import java.util.Objects;

public class Triple {
    public Object first, second, third;
    public Triple(Object first, Object second, Object third) {
        this.first=first;
        this.second=second;
        this.third=third;
    }

    public int hashCode() {
        // An all-null triple hashes by identity, matching equals, which treats it as equal only to
        // itself.
        if (first==null && second==null && third==null) {
            return super.hashCode();
        } else if (first==null && second==null) {
            return third.hashCode();
        } else if (first==null && third==null) {
            return second.hashCode();
        } else if (second==null && third==null) {
            return first.hashCode();
        } else if (first==null) {
            return second.hashCode()*65536+third.hashCode(); // ignore first
        } else if (third==null) {
            return first.hashCode()*65536+second.hashCode(); // ignore third
        } else if (second==null) {
            return first.hashCode()*65536+third.hashCode(); // ignore second
        } else {
            // Non-null hashes are weighted and summed with int overflow wrapping: hashes 1, 2, 3
            // give 65536+512+3 = 66051. Equal triples share the same null pattern, so they always
            // reach the same branch.
            return first.hashCode()*65536+second.hashCode()*256+third.hashCode();
        }
    }
    public String toString() {
        return String.format("[%s %s %s]", first, second, third);
    }
    public boolean equals(Object test) { return test == this || (test instanceof Triple && (first != null || second != null || third != null) && Objects.equals(((Triple)test).first, first) && Objects.equals(((Triple)test).second, second) && Objects.equals(((Triple)test).third, third)); }
}
