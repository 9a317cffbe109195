package webdemo;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

class WETest1SetupTask implements Runnable, ChangeListener<State> {

    final JFXPanel panel;

    final WETest1 owner;

    WETest1SetupTask(final WETest1 owner, final JFXPanel panel) {
	this.owner = owner;
	this.panel = panel;
    }

    @Override
    public void run() {
	// Runs on the JavaFX thread. The holder was assigned before this was queued.
	final WebView view = new WebView();
	this.panel.setScene(new Scene(view));
	this.owner.engine = view.getEngine();

	// show the first rows once the page is there
	this.owner.engine.getLoadWorker().stateProperty().addListener(this);

	this.owner.engine.loadContent("<meta charset='utf-8'><style>body {font: 18px sans-serif;} td {padding: 2px 12px;}</style>"
		+ "<script>function render() {"
		+ " var rows = String(ds.getValue()).split('\\n'), html = '<table>';"
		+ " for (var i = 0; i < rows.length; i++) { if (rows[i].length == 0) continue;"
		+ "  var tag = (i == 0) ? 'th' : 'td', cells = rows[i].split(','); html += '<tr>';"
		+ "  for (var j = 0; j < cells.length; j++) html += '<' + tag + '>' + cells[j] + '</' + tag + '>';"
		+ "  html += '</tr>'; }"
		+ " document.getElementById('table').innerHTML = html + '</table>'; }</script>"
		+ "<div id='table'></div>");
    }

    @Override
    public void changed(final ObservableValue<? extends State> value, final State oldState, final State newState) {
	// A loaded page has a new window: ds is set there, and an empty row renders the table without
	// dropping one.
	if (newState == State.SUCCEEDED) {
	    final JSObject w = (JSObject) this.owner.engine.executeScript("window");
	    w.setMember("ds", this.owner.holder);
	    this.owner.updateTable("");
	}
    }

}
