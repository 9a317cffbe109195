/*
 * Passes a submitted row through updateTable on the JavaFX thread, where executeScript must run,
 * and then prints the page HTML.
 */
package webdemo;

class ScriptSendTask implements Runnable {

    final String text;

    final SubmitAction owner;

    ScriptSendTask(final SubmitAction owner, final String text) {
	this.owner = owner;
	this.text = text;
    }

    @Override
    public void run() {

	this.owner.owner.updateTable(this.text);

	final String html = (String) this.owner.owner.engine
		.executeScript("document.documentElement.outerHTML");
	System.out.println(html);
    }
}
