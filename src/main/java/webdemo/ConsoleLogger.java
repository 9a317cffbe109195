/*
 * Prints each message with a fixed prefix, so log("x") prints "Log::: x".
 */
package webdemo;

public class ConsoleLogger {

    public void log(final String s) {
	System.out.println("Log::: " + s);
    }

}
