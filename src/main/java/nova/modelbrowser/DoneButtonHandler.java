/*
 * Sets the Done button as the option pane's chosen value before hiding the owner's dialog, so the
 * pane reports Done as its result.
 */
package nova.modelbrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the browser.
 */
class DoneButtonHandler implements ActionListener {

    final ModelBrowserPanel owner;

    DoneButtonHandler(ModelBrowserPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.optionPane.setValue(owner.doneButton);
        owner.dialog.setVisible(false);
    }
}
