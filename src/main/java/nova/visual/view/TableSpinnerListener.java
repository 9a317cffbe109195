package nova.visual.view;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;

import nova.visual.util.DialogListener;

/**
 * Listens to the page and total-pages spinners (and the graph type buttons) of a graph or table
 * properties dialog. Any change closes the dialog as if OK was chosen, so the edits are applied,
 * and sets reopen so the owner opens the dialog again on the recorded page.
 */
class TableSpinnerListener implements DialogListener
{
	final ChartViewBase owner;
	final JSpinner pageSpinner;
	/** The page the next dialog opens on. */
	int page;
	boolean reopen = false;
	private JOptionPane pane;
	private JDialog dialog;

	TableSpinnerListener (ChartViewBase owner, int page, JSpinner pageSpinner)
	{
		this.owner = owner;
		this.page = page;
		this.pageSpinner = pageSpinner;
	}

	@Override
	public void bind (JOptionPane pane, JDialog dialog)
	{
		this.pane = pane;
		this.dialog = dialog;
	}

	/**
	 * The page spinner records the new page. Any other spinner is the total page count, which is
	 * applied to the model at once; the page is clamped to the new last page.
	 */
	@Override
	public void stateChanged (ChangeEvent e)
	{
		if (e.getSource() == pageSpinner)
			page = ((Integer) pageSpinner.getValue()).intValue();
		else
		{
			int count = ((Integer) ((JSpinner) e.getSource()).getValue()).intValue();
			owner.fitTabCount (count);
			page = Math.min (page, count - 1);
		}
		close();
	}

	/** A new graph type needs a dialog built for that type. */
	@Override
	public void actionPerformed (ActionEvent e)
	{
		close();
	}

	private void close()
	{
		reopen = true;
		pane.setValue (Integer.valueOf (JOptionPane.OK_OPTION));
		dialog.setVisible (false);
	}
}
