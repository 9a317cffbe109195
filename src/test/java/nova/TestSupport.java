package nova;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import nova.pref.Preferences2;
import nova.visual.NVFrame;

/**
 * Helpers shared by the tests: modal dialogs answered from the test, frames cleaned up.
 */
public class TestSupport {

	/**
	 * Runs the job on its own thread (a modal dialog blocks its caller), waits for a visible dialog
	 * with the given title, closes it and returns it; fails when none shows within five seconds.
	 */
	public static Dialog closeDialog(String title, Runnable job) throws InterruptedException {
		Thread thread = new Thread(job);
		thread.start();
		Dialog dialog = waitForDialog(title);
		SwingUtilities.invokeLater(dialog::dispose);
		thread.join(5000);
		return dialog;
	}

	public static Dialog waitForDialog(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isVisible() && title.equals(((Dialog) w).getTitle()))
					return (Dialog) w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog \"" + title + "\"");
	}

	/**
	 * Answers a dialog as the user does: waits for it, types the text into its first text field or
	 * area (unless text is null) and presses its OK button.
	 */
	public static void answerDialog(String title, String text) throws Exception {
		Dialog dialog = waitForDialog(title);
		SwingUtilities.invokeAndWait(() -> {
			if (text != null) find(dialog, JTextComponent.class, null).setText(text);
			find(dialog, JButton.class, "OK").doClick();
		});
	}

	/** The first component of the type inside the container (a button: with that text), depth first. */
	public static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The main windows now open, newest last. */
	public static NVFrame lastFrame() {
		NVFrame last = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof NVFrame && f.isDisplayable()) last = (NVFrame) f;
		}
		return last;
	}

	/** Closes every main window and puts back the start-up state the tests change. */
	public static void reset() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof NVFrame) f.dispose();
			}
		});
		Nova.preferences = new Preferences2();
		NVFrame.restricted = false;
		NVFrame.loadFromCodeBase = false;
	}
}
