package webdemo;

class TitleUpdateTask implements Runnable {
	final String title;

	final TitleListener owner;

	TitleUpdateTask(final TitleListener owner, final String title) {
		this.owner = owner;
		this.title = title;
	}

	@Override
	public void run() {
		// Runs on the Swing thread, where the frame title may be updated.
		this.owner.owner.browser.setTitle(this.title);
	}
}
