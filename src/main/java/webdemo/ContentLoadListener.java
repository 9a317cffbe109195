/*
 * Each time a page finishes loading, exposes the owner's text holder and pipe to page script as
 * the window members ds and piper, then prints the rendered HTML to standard output.
 */
package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;

import netscape.javascript.JSObject;

class ContentLoadListener implements ChangeListener<State> {

    final WebSetupTask owner;

    ContentLoadListener(final WebSetupTask owner) {
	this.owner = owner;
    }

    @Override
    public void changed(final ObservableValue<? extends State> arg0, final State oldState, final State newState) {
	// Other states, including FAILED and CANCELLED, are ignored, so after a failed load the page
	// never receives ds or piper.
	if (newState == State.SUCCEEDED) {

	    // update model data
	    final JSObject w = (JSObject) this.owner.owner.engine.executeScript("window");
	    w.setMember("ds", this.owner.owner.holder);

	    // add the other way
	    w.setMember("piper", this.owner.owner.pipe);

	    final String html = (String) this.owner.owner.engine
		    .executeScript("document.documentElement.outerHTML");
	    System.out.println(html);
	}
    }

}
