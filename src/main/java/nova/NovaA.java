/*
 * Applet wrapper. init builds the NVFrame synchronously on the event thread through AppletLoader,
 * and each start hands control to that frame if one was built.
 */
package nova;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import nova.util.OSUtils;
import nova.visual.NVFrame;

public class NovaA extends JApplet
{
  /**
   * AppletLoader fills these from the "height" and "width" parameters before it builds the frame.
   */
  public int height;
  public int width;
  public NVFrame frame;

  public void init()
  {
    if (OSUtils.isMac())
    {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Nova");
    }

    try
    {
      // Blocks until AppletLoader has run, so frame is settled before start can use it.
      SwingUtilities.invokeAndWait(new AppletLoader(this));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void stop()
  {
  }


  public void start()
  {
    if (frame != null)
    {
      frame.startApplet();
    }
  }
}
