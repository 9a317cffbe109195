/*
 * Empty marker interface with no members of its own.
 */
package nova.script.host;

public interface SimManagers$NodeManager {
}
