/*
 * Keeps one image and paints it centred in the panel; setImage asks for a repaint, and a null
 * image leaves only the background.
 */
package nova.modelbrowser;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The preview of the chosen model: its image scaled to fit the panel, keeping its proportions.
 */
class ImagePanel extends JPanel {

    final ModelBrowserPanel owner;
    private BufferedImage image;

    ImagePanel(ModelBrowserPanel owner) {
        this.owner = owner;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null)
            return;
        // Capped at 1 so a small image is never enlarged; e.g. an 800x400 image in a 400x400 panel
        // gets min(1, 0.5, 1.0) = 0.5 and is drawn 400x200, 100 pixels down.
        double scale = Math.min(1.0, Math.min((double) getWidth() / image.getWidth(),
            (double) getHeight() / image.getHeight()));
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
    }
}
