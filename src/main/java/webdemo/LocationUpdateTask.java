/*
 * Runs on the Swing thread and writes the captured location into the browser's URL field.
 */
package webdemo;

class LocationUpdateTask implements Runnable {
	final String location;

	final LocationListener owner;

	LocationUpdateTask(final LocationListener owner, final String location) {
		this.owner = owner;
		this.location = location;
	}

	@Override
	public void run() {
		this.owner.owner.browser.urlField.setText(this.location);
	}
}
