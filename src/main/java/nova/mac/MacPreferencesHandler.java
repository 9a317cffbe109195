/*
 * Routes the Mac application-menu Preferences item to the main frame's preferences view; install
 * sets this as the shared Application's one preferences handler.
 */
package nova.mac;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.PreferencesHandler;

import nova.visual.NVFrame;

public class MacPreferencesHandler implements PreferencesHandler {

    private NVFrame frame;

    public MacPreferencesHandler(NVFrame f)
    {
        frame = f;
    }

    public static void install(NVFrame f)
    {
        Application app = Application.getApplication();
        app.setPreferencesHandler(new MacPreferencesHandler(f));
    }

    public void handlePreferences(AppEvent.PreferencesEvent e) {
        frame.showPreferences();
    }
}
