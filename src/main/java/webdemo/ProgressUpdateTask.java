/*
 * Sets the browser's progress bar on the Swing thread; intValue drops any fraction, so 42.7 shows
 * as 42.
 */
package webdemo;

class ProgressUpdateTask implements Runnable {
	final Number progress;

	final ProgressListener owner;

	ProgressUpdateTask(final ProgressListener owner, final Number progress) {
		this.owner = owner;
		this.progress = progress;
	}

	@Override
	public void run() {
		this.owner.owner.browser.progressBar.setValue(this.progress.intValue());
	}
}
