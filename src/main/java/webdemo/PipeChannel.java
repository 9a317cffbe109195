/*
 * Connects a character pipe inside one process. Text written through writeLine can be read back
 * line by line through readLine, which lets Swing code hand input to page script.
 */
package webdemo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;

public class PipeChannel {

    private BufferedReader reader;
    private PrintWriter writer;

    final WETest owner;

    public PipeChannel(final WETest owner) {

	this.owner = owner;

	try {

	    final PipedWriter swriter = new PipedWriter();
	    this.writer = new PrintWriter(swriter);
	    // If connecting the reader throws, the writer is already set but the reader stays null.
	    this.reader = new BufferedReader(new PipedReader(swriter));
	} catch (final IOException e) {
	    e.printStackTrace();
	}

    }

    public String readLine() {
	String ret = "fooey";

	try {
	    // Blocks until a full line arrives. It returns null once the writer end is closed and the
	    // pipe is empty, and keeps the initial value if the read throws.
	    ret = this.reader.readLine();
	} catch (final IOException e) {
	    e.printStackTrace();
	}

	return ret;
    }

    public void writeLine(final String line) {
	this.writer.println(line);
	// Flushing also wakes any reader that is waiting on the pipe.
	this.writer.flush();
    }

}
