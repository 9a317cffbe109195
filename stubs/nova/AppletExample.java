package nova;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the browser's applet container, which Java no longer has: it plays the page that
 * embeds the applet. Its stub hands NovaA the parameters width, height and userType and a code
 * base (the folder projects are read from), then the example calls init() and start() as the
 * container does.
 *
 * Usage: AppletExample [codeBaseFolder] [userType] [width] [height]
 */
public class AppletExample implements AppletStub
{
  private final Map<String, String> parameters = new HashMap<String, String>();
  private final URL codeBase;
  private boolean active = false;

  public AppletExample(URL codeBase, String userType, int width, int height)
  {
    this.codeBase = codeBase;
    parameters.put("width", String.valueOf(width));
    parameters.put("height", String.valueOf(height));
    if (userType != null) parameters.put("userType", userType);
  }

  /**
   * Embeds a NovaA as the container does: stub first, then init() and start().
   */
  public NovaA play()
  {
    NovaA applet = new NovaA();
    applet.setStub(this);
    applet.init();
    active = true;
    applet.start();
    return applet;
  }

  public boolean isActive()
  {
    return active;
  }

  public URL getDocumentBase()
  {
    return codeBase;
  }

  public URL getCodeBase()
  {
    return codeBase;
  }

  public String getParameter(String name)
  {
    return parameters.get(name);
  }

  /** No browser holds the page, so there is no applet context. */
  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize(int width, int height)
  {
  }

  public static void main(final String[] args) throws MalformedURLException
  {
    URL codeBase = new File(args.length > 0 ? args[0] : ".").toURI().toURL();
    final AppletExample page = new AppletExample(codeBase, args.length > 1 ? args[1] : null,
        args.length > 2 ? Integer.parseInt(args[2]) : 900, args.length > 3 ? Integer.parseInt(args[3]) : 600);
    // init() waits for the event thread, so the applet is played from the main thread.
    page.play();
  }
}
