/*
 * Starts each demo frame on the Swing thread, types into its own field and clicks its button
 * there, then polls the page's WebEngine with a script until the expected text appears. The
 * helpers fx and swing wrap a Callable in a FutureTask, post it to the JavaFX or Swing thread, and
 * block on its result, so the test thread itself touches neither toolkit. Each test stores its
 * frame in frame right after showing it, and the @After method disposes that frame.
 */
package webdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Worker.State;
import javafx.scene.web.WebEngine;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Each demo is started as its main does, sent a row through its own button, and its page read back. */
public class WebDemoTest {

    /**
     * The frame the running test opened; it stays null if showing the demo threw.
     */
    private JFrame frame;

    @After
    public void close() throws Exception {
	if (frame != null) {
	    SwingUtilities.invokeAndWait(frame::dispose);
	}
    }

    /**
     * Runs the job on the JavaFX application thread and blocks until it finishes; a failure in the
     * job comes back from get() wrapped in an ExecutionException.
     */
    private static <T> T fx(final Callable<T> job) throws Exception {
	final FutureTask<T> task = new FutureTask<>(job);
	Platform.runLater(task);
	return task.get();
    }

    /** Builds a demo's frame on the Swing thread and shows it, as its launcher does. */
    private static <T extends JFrame> T show(final Callable<T> job) throws Exception {
	final T frame = swing(job);
	SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
	return frame;
    }

    private static <T> T swing(final Callable<T> job) throws Exception {
	final FutureTask<T> task = new FutureTask<>(job);
	// invokeAndWait returns only after the task has run, so the get() below just hands back its
	// result or its failure.
	SwingUtilities.invokeAndWait(task);
	return task.get();
    }

    /** Waits until the script gives the expected text on the frame's engine. */
    private static void await(final Callable<WebEngine> engine, final String script, final String expected) throws Exception {
	Object value = null;
	// Up to 150 tries, 100 ms apart, which allows about fifteen seconds.
	for (int i = 0; i < 150; i++) {
	    // The engine is fetched again on each round because it is null until the frame has created
	    // it.
	    final WebEngine e = engine.call();
	    // Scripts run only once the load worker reports SUCCEEDED, so a half-loaded page is never
	    // read.
	    if (e != null && fx(() -> e.getLoadWorker().getState()) == State.SUCCEEDED) {
		value = fx(() -> String.valueOf(e.executeScript(script)));
		if (expected.equals(value)) {
		    return;
		}
	    }
	    Thread.sleep(100);
	}
	// On timeout, the failure shows the last value read, or null if the page never finished
	// loading.
	assertEquals(expected, value);
    }

    @Test
    public void pipeTextIsWrittenFiveTimes() throws Exception {
	final WETest demo = show(WETest::new);
	frame = demo;
	await(() -> demo.engine, "document.body.innerText.trim()", "howdy");
	SwingUtilities.invokeAndWait(() -> {
	    demo.inputField.setText("hello");
	    demo.sendButton.doClick();
	});
	// Splitting on the text gives one piece more than its occurrences, so "5" means hello appears
	// five times.
	await(() -> demo.engine, "document.body.innerText.split('hello').length - 1", "5");
	// a line longer than the pipe holds at once
	final String line = "x".repeat(2000);
	SwingUtilities.invokeAndWait(() -> {
	    demo.inputField.setText(line);
	    demo.sendButton.doClick();
	});
	await(() -> demo.engine, "document.body.innerText.split('" + line + "').length - 1", "5");
    }

    @Test
    public void rowReplacesTheOldestOfSix() throws Exception {
	final WETest1 demo = show(WETest1::new);
	frame = demo;
	final String rows = "Array.prototype.map.call(document.querySelectorAll('tr'), function (r) { return r.innerText.replace(/\\s+/g, ' ').trim(); }).join('|')";
	await(() -> demo.engine, rows, "name value|Locke 4|Reyes 8|Ford 15|Jarrah 16|Shephard 23|Kwon 42");
	SwingUtilities.invokeAndWait(() -> {
	    demo.inputField.setText("Hume,99");
	    demo.sendButton.doClick();
	});
	// The first data row, Locke 4, is gone and Hume 99 is last, so the table still holds six rows.
	await(() -> demo.engine, rows, "name value|Reyes 8|Ford 15|Jarrah 16|Shephard 23|Kwon 42|Hume 99");
    }

    private static final String POINTS = "document.querySelector('polyline') ? document.querySelector('polyline').getAttribute('points') : ''";

    @Test
    public void sentRowsBecomeTheLineChart() throws Exception {
	final WETest2 demo = show(WETest2::new);
	frame = demo;
	await(() -> demo.engine, "document.title", "Line chart");
	SwingUtilities.invokeAndWait(() -> {
	    // In the Java source "\\n" is a backslash followed by n, so the field receives those two
	    // characters between rows, not a newline.
	    demo.inputField.setText("2024-01-01,5\\n2024-01-02,9\\n2024-01-03,1");
	    demo.sendButton.doClick();
	});
	// The three x values step 50, 450, 850; y maps 1 to 450 and 9 to 50, so 5 falls halfway, at
	// 250.
	await(() -> demo.engine, POINTS, "50,250 450,50 850,450");
    }

    @Test
    public void eachLineGrowsTheChart() throws Exception {
	final WETest3 demo = show(WETest3::new);
	frame = demo;
	await(() -> demo.engine, "document.title", "Growing line chart");
	for (final String row : new String[] { "2024-01-01,2", "2024-01-02,4" }) {
	    SwingUtilities.invokeAndWait(() -> {
		demo.inputField.setText(row);
		demo.sendButton.doClick();
	    });
	}
	// Two points span x from 50 to 850; the lower value 2 maps to y 450 and the higher value 4
	// maps to y 50.
	await(() -> demo.engine, POINTS, "50,450 850,50");
    }

    @Test
    public void browserLoadsAnAddressAndFollowsThePage() throws Exception {
	// Port 0 lets the system pick a free port, which is read back for the address below.
	final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
	server.createContext("/", exchange -> {
	    final byte[] page = "<html><head><title>Served here</title></head><body>hi</body></html>".getBytes(StandardCharsets.UTF_8);
	    exchange.getResponseHeaders().add("Content-Type", "text/html");
	    exchange.sendResponseHeaders(200, page.length);
	    try (OutputStream out = exchange.getResponseBody()) {
		out.write(page);
	    }
	});
	server.start();
	try {
	    final SimpleSwingBrowser browser = show(SimpleSwingBrowser::new);
	    frame = browser;
	    final String address = "localhost:" + server.getAddress().getPort() + "/page";
	    SwingUtilities.invokeAndWait(() -> {
		browser.urlField.setText(address);
		browser.urlField.postActionEvent();
	    });
	    await(() -> browser.engine, "document.body.innerText", "hi");
	    // The frame's title follows the page asynchronously, so it is polled through the Swing
	    // thread.
	    for (int i = 0; i < 50 && !"Served here".equals(swing(browser::getTitle)); i++) {
		Thread.sleep(100);
	    }
	    assertEquals("Served here", swing(browser::getTitle));
	    assertEquals("http://" + address, swing(browser.urlField::getText));
	    assertEquals(100, (int) swing(browser.progressBar::getValue));
	} finally {
	    // Stopping in finally shuts the server down even when an assertion fails.
	    server.stop(0);
	}
    }

    @Test
    public void addressThatCannotLoadShowsTheErrorDialog() throws Exception {
	final SimpleSwingBrowser browser = show(SimpleSwingBrowser::new);
	frame = browser;
	// The file URI points under a directory that does not exist, so the load must fail.
	browser.navigate(new File(System.getProperty("java.io.tmpdir"), "no-such-dir/page.html").toURI().toString());
	JDialog dialog = null;
	for (int i = 0; i < 150 && dialog == null; i++) {
	    Thread.sleep(100);
	    // Each round scans every window for a visible JDialog titled "Loading error...".
	    for (final Window w : Window.getWindows()) {
		if (w instanceof JDialog && w.isVisible() && "Loading error...".equals(((JDialog) w).getTitle())) {
		    dialog = (JDialog) w;
		}
	    }
	}
	assertTrue("no error dialog", dialog != null);
	final JDialog shown = dialog;
	// The dialog is disposed on the Swing thread without waiting for it.
	SwingUtilities.invokeLater(shown::dispose);
    }
}
