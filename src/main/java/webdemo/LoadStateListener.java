package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;

import netscape.javascript.JSObject;

class LoadStateListener implements ChangeListener<State> {

	final ChartPageLoader owner;

	// The page holds the logger weakly: this reference keeps it from being collected.
	final ConsoleLogger logger = new ConsoleLogger();

	LoadStateListener(final ChartPageLoader owner) {
		this.owner = owner;
	}

	@Override
	public void changed(final ObservableValue<? extends State> arg0, final State oldState, final State newState) {
		// State listeners fire on the JavaFX thread for every transition. Only a finished load
		// dumps the markup, so failed or cancelled loads print nothing.
		if (newState == State.SUCCEEDED) {

			// a loaded page has a new window: hand it the model data
			final JSObject w = (JSObject) this.owner.owner.engine.executeScript("window");
			w.setMember("ds", this.owner.owner.dataStore);
			w.setMember("logger", this.logger);

			final String html = (String) this.owner.owner.engine.executeScript("document.documentElement.outerHTML");
			System.out.println(html);
		}
	}

}
