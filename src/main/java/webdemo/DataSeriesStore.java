/*
 * Holds the latest submitted row and returns it to page script as a JavaScript string, placed
 * behind a fixed date,close header line.
 */
package webdemo;

public class DataSeriesStore {

	private String value;

	final WETest2 owner;

	public DataSeriesStore(final WETest2 owner) {
		this.owner = owner;
	}

	public synchronized Object getData() {
		// Before any setData call, value is null and String.valueOf turns it into "null", which
		// then becomes the only data row.
		final String escaped = String.valueOf(this.value).replace("'", "\\'");
		return this.owner.engine.executeScript("'date,close\\n" + escaped + "'");
	}

	public synchronized void setData(final String value) {
		this.value = value;
	}

}
