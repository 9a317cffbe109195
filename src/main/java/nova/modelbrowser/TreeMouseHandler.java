package nova.modelbrowser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A double click on a model does what Select does.
 */
class TreeMouseHandler extends MouseAdapter {

    final ModelBrowserPanel owner;

    TreeMouseHandler(ModelBrowserPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && owner.selectButton.isEnabled())
            owner.selectButton.doClick();
    }
}
