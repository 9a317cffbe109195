/*
 * On the JavaFX thread, runs a script that writes a styled block into the page, reads one line
 * through the piper member, passes it to tinkle, and then prints the resulting HTML.
 */
package webdemo;

class RenderTask implements Runnable {

    final SendListener owner;

    RenderTask(final SendListener owner) {
	this.owner = owner;
    }

    @Override
    public void run() {

	// piper.readLine() blocks the JavaFX thread until the line is written into the pipe.
	this.owner.owner.engine.executeScript(
		"document.writeln('<style>body {font: 18px sans-serif;}</style>'); var stuff = piper.readLine(); document.writeln('<div>'); tinkle(stuff); document.writeln('</div>');");
	final String html = (String) this.owner.owner.engine
		.executeScript("document.documentElement.outerHTML");
	System.out.println(html);

    }
}
