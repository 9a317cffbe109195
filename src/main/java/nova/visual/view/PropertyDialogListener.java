/*
 * Works with DialogBuilder: bind stores the option pane and dialog. An action sets done, selects
 * OK and hides the dialog, and GraphNodeView's do-while loop then reopens the dialog.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;

import nova.visual.util.DialogListener;

class PropertyDialogListener implements DialogListener {

	final GraphNodeView owner;

	private JOptionPane optionPane;

	private JDialog dialog;

	/**
	 * Stays false until an action fires; GraphNodeView reads it after each pass to decide whether
	 * to reopen.
	 */
	public boolean done;

	PropertyDialogListener(GraphNodeView owner) {
		this.owner = owner;
		done = false;
	}

	@Override
	public void bind(JOptionPane optionPane, JDialog dialog) {
		this.optionPane = optionPane;
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		done = true;
		optionPane.setValue(JOptionPane.OK_OPTION);
		dialog.setVisible(false);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
	}

}
