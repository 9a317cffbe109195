package nova.modelbrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keeps the chosen model, which showSelection has opened in the frame, and closes the browser.
 */
class SelectButtonHandler implements ActionListener {

    final ModelBrowserPanel owner;

    SelectButtonHandler(ModelBrowserPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.optionPane.setValue(owner.selectButton);
        owner.dialog.setVisible(false);
    }
}
