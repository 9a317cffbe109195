package webdemo;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

class WebSetupTask implements Runnable {

    final JFXPanel panel;

    final WETest owner;

    WebSetupTask(final WETest owner, final JFXPanel panel) {
	this.owner = owner;
	this.panel = panel;
    }

    @Override
    public void run() {
	// Runs on the JavaFX thread. Holder and pipe were assigned before this was queued; a new page
	// starts with a new window, so ContentLoadListener sets the members once it has loaded.
	final WebView view = new WebView();
	this.panel.setScene(new Scene(view));
	this.owner.engine = view.getEngine();

	// call w/ updated model data
	this.owner.engine.getLoadWorker().stateProperty().addListener(new ContentLoadListener(this));

	// spit out page
	this.owner.engine.loadContent(
		"<meta charset='utf-8'><style>body {font: 18px sans-serif;}</style><script>function tinkle(s){for (var i = 0; i < 5; i++) document.writeln(s);}</script>"
			+ "howdy");
    }

}
