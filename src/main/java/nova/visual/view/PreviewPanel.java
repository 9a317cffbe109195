/*
 * Paints the pin indicator in the view's corner: the pushed-pin image when the document is pinned,
 * otherwise the plain pin.
 */
package nova.visual.view;

import java.awt.Graphics;

import javax.swing.JPanel;

class PreviewPanel extends JPanel {

	final TableView view;
	
	 PreviewPanel(TableView v) {
		super();
		this.view = v;
	}
	
	@Override
	public void paintComponent(Graphics g) {
		if (this.view.getDocument().isPinned()) {
			g.drawImage(TableView.PIN_PUSHED_ICON.getImage(), 0, 0, null);
		} else {
			g.drawImage(TableView.PIN_ICON.getImage(), 0, 0, null);
		}
	}
}
