/*
 * Passes mode radio clicks to the document: for the selected tab, setEnabledAndClear gets true
 * only when the click came from Compare.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeSelectionListener implements ActionListener {
	final TableView v;
	
	ModeSelectionListener(TableView v) {
		this.v = v;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Integer selected = this.v.getSelectedTab();
		if (selected != null) {
			this.v.getDocument().setEnabledAndClear(selected, e.getSource().equals(
					this.v.compareButton));
		}
	}
}
