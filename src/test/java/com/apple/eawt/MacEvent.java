package com.apple.eawt;

/**
 * An application event as the Mac sends it, with its file and handled flag (the compile-time
 * stand-in of this API keeps neither).
 */
public class MacEvent extends ApplicationEvent {

	private final String filename;
	private boolean handled;

	public MacEvent(Object source, String filename) {
		super(source, filename);
		this.filename = filename;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public boolean isHandled() {
		return handled;
	}

	@Override
	public void setHandled(boolean handled) {
		this.handled = handled;
	}
}
