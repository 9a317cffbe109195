/*
 * NativePointer subtype with only a private constructor, creatable only from its own code.
 */
package nova.util;

class NativeHandle extends NativePointer {
    private NativeHandle() { super(); }
}
