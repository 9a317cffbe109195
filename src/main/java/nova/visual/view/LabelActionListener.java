package nova.visual.view;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

import nova.util.JFontChooser;

/**
 * Handles button clicks in the text label properties dialog.
 *
 */
class LabelActionListener implements ActionListener
{
	/** The LabelView instance. */
	final LabelView view;

	/**
	 * Creates a new listener instance.
	 * 
	 * @param t
	 *            the label view
	 */
	LabelActionListener(LabelView t)
	{
		view = t;
	}

	/**
	 * Handles the action event.
	 * 
	 * @param ev
	 *            the button press event
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		// The dialog buttons are recreated each time the dialog opens, so only the latest dialog's
		// buttons match.
		if (source.equals(view.fontButton))
		{
			JFontChooser chooser = new JFontChooser();
			chooser.setSelectedFont(view.font);
			// Only a result of 0 takes the chosen font; any other result leaves view.font
			// unchanged.
			if (chooser.showDialog(view.component) == JFontChooser.OK_OPTION)
			{
				view.font = chooser.getSelectedFont();
				LabelView.sampleLabel.setFont(view.font);
			}
		} else if (source.equals(view.fontColorButton))
		{
			Color fontColor = JColorChooser.showDialog(view.component, "Select Font Color", view.foregroundColor);
			// A null result from JColorChooser means the chooser was cancelled, so the previous
			// color stays.
			if (fontColor == null)
			{
				return;
			}
			view.foregroundColor = fontColor;
			LabelView.sampleLabel.setForeground(view.foregroundColor);
		} else if (source.equals(view.backgroundButton))
		{
			Color backgroundColor = JColorChooser.showDialog(view.component, "Select Background Color", view.backgroundColor);
			if (backgroundColor == null)
			{
				return;
			}
			// Only the dialog's working copy and preview change here; showPropertiesDialog applies
			// the color unless the dialog is cancelled.
			view.backgroundColor = backgroundColor;
			LabelView.sampleLabel.setBackground(view.backgroundColor);
			LabelView.swatchPanel.setBackground(view.backgroundColor);
		}
	}
}
