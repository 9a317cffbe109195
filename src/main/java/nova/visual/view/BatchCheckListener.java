package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import nova.visual.util.DialogBuilder;
import nova.visual.view.util.RangePanel;

/**
 * Keeps the range panel and the dialog builder in opposite enabled states as the batch box is
 * toggled. Without a builder only the range panel follows the box.
 */
class BatchCheckListener implements ActionListener {

	final BaseView owner;

	final RangePanel dependentPanel;

	final JCheckBox batchBox;

	final DialogBuilder settings;

	BatchCheckListener(BaseView owner, RangePanel sliderPanel, JCheckBox batchProcess, DialogBuilder builder) {
		this.owner = owner;
		dependentPanel = sliderPanel;
		batchBox = batchProcess;
		settings = builder;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		dependentPanel.setEnabled(batchBox.isSelected());
		if (settings != null) settings.setEnabled(!batchBox.isSelected());
	}
}
