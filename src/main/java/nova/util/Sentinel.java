/*
 * An empty package-private class with no fields or methods.
 */
package nova.util;

class Sentinel { }
