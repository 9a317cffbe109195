/*
 * Runs on the JavaFX thread. It puts a web view into the given Swing panel, publishes the view's
 * engine on the owning frame and loads a chart page from disk. The state listener is attached
 * before loading so that the SUCCEEDED transition is not missed.
 */
package webdemo;

import java.io.File;
import java.net.MalformedURLException;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

class ChartPageLoader implements Runnable {

    final JFXPanel panel;

    final WETest2 owner;

    ChartPageLoader(final WETest2 owner, final JFXPanel panel) {
	this.owner = owner;
	this.panel = panel;
    }

    @Override
    public void run() {
	final WebView view = new WebView();
	this.panel.setScene(new Scene(view));
	this.owner.engine = view.getEngine();

	// hand over the model data and print the page source after it loads
	this.owner.engine.getLoadWorker().stateProperty().addListener(new LoadStateListener(this));

	// spit out page
	try {
	    // The path is relative to the working directory; toURI and toURL turn it into a file: URL
	    // string the engine can load.
	    final String initial = new File("bin/aaa/linechart1.html").toURI().toURL().toExternalForm();
	    this.owner.engine.load(initial);
	} catch (MalformedURLException e1) {
	    e1.printStackTrace();
	}

    }

}
