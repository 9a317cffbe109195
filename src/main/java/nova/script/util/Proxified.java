/*
 * Contract only: implementers supply registerInteractive and findAProxy.
 */
package nova.script.util;

public interface Proxified {
	public void registerInteractive();
	public void findAProxy();
}
