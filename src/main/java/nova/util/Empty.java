/*
 * Declares a package-private class with no fields or methods.
 */
package nova.util;

class Empty {

}
