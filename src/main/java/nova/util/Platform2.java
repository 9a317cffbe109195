/*
 * Six platform constants; their declaration order fixes their ordinal values.
 */
package nova.util;

public enum Platform2 {
    WIN32, WIN64, MAC32, MAC64, LINUX32, LINUX64;
}
