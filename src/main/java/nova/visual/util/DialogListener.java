package nova.visual.util;

import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeListener;

/**
 * Listens to the controls of a properties dialog and may close it, through the option pane and
 * the dialog it is bound to.
 */
public interface DialogListener extends ActionListener, ChangeListener {

	public void bind(JOptionPane pane, JDialog dialog);
}
