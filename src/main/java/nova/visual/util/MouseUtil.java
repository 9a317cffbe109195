package nova.visual.util;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Mouse button tests and file name helpers.
 */
public class MouseUtil {

	/**
	 * A press or click of the left button that is not a popup trigger (as a control click is on a
	 * Mac).
	 */
	public static boolean isLeftClick(MouseEvent e) {
		return SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger();
	}

	/**
	 * A right button event, or whatever the platform takes for a popup trigger.
	 */
	public static boolean isPopupTrigger(MouseEvent e) {
		return e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e);
	}

	/**
	 * The name of the file without its directory and extension: "/tmp/run.csv" gives "run".
	 */
	public static String baseName(File file) {
		return stripExtension(file.getName());
	}

	/**
	 * The name without the part from its last dot: "model.nva" gives "model". A name without a
	 * dot is returned as it is.
	 */
	public static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? name : name.substring(0, dot);
	}
}
