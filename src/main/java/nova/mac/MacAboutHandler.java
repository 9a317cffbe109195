package nova.mac;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;

import nova.visual.NVFrame;

/**
 * Routes the Mac OS X About menu item to the main frame.
 */

public class MacAboutHandler implements AboutHandler {

    private NVFrame frame;

    public MacAboutHandler(NVFrame f)
    {
        frame = f;
    }

    /**
     * Builds a handler for the given frame and sets it as the application's About handler.
     */
    public static void install(NVFrame f)
    {
        Application app = Application.getApplication();
        app.setAboutHandler(new MacAboutHandler(f));
    }

    public void handleAbout(AppEvent.AboutEvent e) {
       frame.showAbout();
    }
}
