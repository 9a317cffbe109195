package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;

class LoadStateListener implements ChangeListener<State> {

	final ChartPageLoader owner;

	LoadStateListener(final ChartPageLoader owner) {
		this.owner = owner;
	}

	@Override
	public void changed(final ObservableValue<? extends State> arg0, final State oldState, final State newState) {
		// State listeners fire on the JavaFX thread for every transition. Only a finished load
		// dumps the markup, so failed or cancelled loads print nothing.
		if (newState == State.SUCCEEDED) {

			final String html = (String) this.owner.owner.engine.executeScript("document.documentElement.outerHTML");
			System.out.println(html);
		}
	}

}
