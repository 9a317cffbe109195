/*
 * Stores one text value for page script; each read prints a marker line to standard output.
 */
package webdemo;

public class TextValueHolder {

	private String value;

	final WETest owner;

	public TextValueHolder(final WETest owner) {
		this.owner = owner;
	}

	public String getText() {
		System.out.println("howdy");
		return this.value;
	}

	public void setText(final String value) {
		this.value = value;
	}

}
