/*
 * Paints the splash image with centered version, license and expiry lines below it. The texts are
 * taken from Nova's statics when the canvas is constructed. The image's size is copied into the
 * owner's width and height, which the centering uses.
 */
package nova;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

class SplashCanvas extends Canvas
{
  private BufferedImage image;
  private static final int TEXT_Y = 288;
  /**
   * Field initializers read Nova's statics once at construction, so later changes to them are not
   * shown.
   */
  private String versionText = Nova.versionString;
  private String licenseText = Nova.licensee != null ?
      "Licensed to " + Nova.licensee : null;
  private String expiryText = Nova.EXPIRY_DATE_TEXT != null ?
      "Expires on " + Nova.EXPIRY_DATE_TEXT : "";

  final SplashWindow owner;

  SplashCanvas(SplashWindow owner)
  {
    this.owner = owner;

    try
    {
      // On IOException the owner's width and height are left unset.
      image = ImageIO.read(getClass().getResource("visual/resources/splash.jpg"));
      owner.width = image.getWidth(null);
      owner.height = image.getHeight(null);
    }
    catch (IOException ex)
    {
    }
  }

  public void paint(Graphics g)
  {
    g.drawImage(image, 0, 0, null);
    FontMetrics fm = getFontMetrics(g.getFont());

    // Centers each line on the image; for example, an image 500 wide and text 200 wide give x =
    // 150.
    int xText = (owner.width-fm.stringWidth(versionText))/2;
    int xExpiry = (owner.width-fm.stringWidth(expiryText))/2;

    Color textColor = g.getColor();
    int y = TEXT_Y;

    g.setColor(SplashWindow.TEXT_COLOR);
    g.drawString(versionText, xText, y);

    // Lines are 17 pixels apart starting at baseline 288, and the expiry line moves down a step
    // only when a license line is drawn.
    y += 17;

    if (licenseText != null)
    {
      int xLicense = (owner.width-fm.stringWidth(licenseText))/2;
      g.drawString(licenseText, xLicense, y);
      y += 17;
    }

    if (Nova.EXPIRY_DATE_TEXT != null)
    {
      g.drawString(expiryText, xExpiry, y);
    }

    // Restores the caller's color.
    g.setColor(textColor);
  }
}
