package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;

import netscape.javascript.JSObject;

class SecondLoadStateListener implements ChangeListener<State> {

    final ChartPageLoaderTwo owner;

    // The page holds the logger weakly: this reference keeps it from being collected.
    final SecondConsoleLogger logger = new SecondConsoleLogger();

    SecondLoadStateListener(final ChartPageLoaderTwo owner) {
	this.owner = owner;
    }

    @Override
    public void changed(final ObservableValue<? extends State> arg0, final State oldState, final State newState) {
	// Fires on the JavaFX thread for every state transition. Only a finished load prints the page
	// markup.
	if (newState == State.SUCCEEDED) {

	    // a loaded page has a new window: hand it the model data
	    final JSObject w = (JSObject) this.owner.owner.engine.executeScript("window");
	    w.setMember("ds", this.owner.owner.dataBuffer);
	    w.setMember("logger", this.logger);

	    final String html = (String) this.owner.owner.engine.executeScript("document.documentElement.outerHTML");
	    System.out.println(html);
	}
    }

}
