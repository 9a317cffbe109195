package nova;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * The start-up splash: the splash image with the version, licence and expiry lines, centred on
 * the screen.
 */
class SplashWindow extends Window
{
  static final Color TEXT_COLOR = Color.WHITE;

  /** Set by SplashCanvas from the image. */
  int width = 480;
  int height = 340;

  SplashWindow(Frame owner)
  {
    super(owner);
    add(new SplashCanvas(this), BorderLayout.CENTER);
    setSize(width, height);

    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((screen.width - width) / 2, (screen.height - height) / 2);
  }
}
