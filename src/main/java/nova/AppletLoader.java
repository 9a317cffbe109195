/*
 * Reads the applet's parameters and builds its main window. NovaA.init runs this on the event
 * thread through invokeAndWait, so the frame exists, or stays null after a failure, before init
 * returns.
 */
package nova;

import nova.pref.UserLevel;
import nova.visual.NVFrame;

class AppletLoader implements Runnable
{
  final NovaA applet;

  AppletLoader(NovaA applet)
  {
    this.applet = applet;
  }

  public void run()
  {
    String heightStr = applet.getParameter("height");
    String widthStr = applet.getParameter("width");
    String userLevelStr = applet.getParameter("userType");

    // Only a case-insensitive "novice" changes the shared preference level; a missing or different
    // value leaves it unchanged.
    if (userLevelStr!=null && userLevelStr.equalsIgnoreCase("novice"))
    {
      Nova.preferences.level = UserLevel.NOVICE;
    }

    // A non-numeric size throws NumberFormatException out of run, and init's catch receives it.
    if (heightStr != null)
      applet.height = Integer.parseInt(heightStr);

    if (widthStr != null)
      applet.width = Integer.parseInt(widthStr);

    try
    {
      // If building fails, the exception is printed and applet.frame is not set, so NovaA.start
      // skips startApplet.
      applet.frame = new NVFrame(applet,
                                 applet.width,
                                 applet.height);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
