/*
 * A JNA PointerType subtype that adds no members of its own.
 */
package nova.util;

import com.sun.jna.PointerType;

class NativePointer extends PointerType {}
