/*
 * Forwards About, Preferences and open-file events from the Mac application menu to the main frame
 * through the older listener interface; install adds one such listener to the shared Application.
 */
package nova.mac;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import nova.visual.NVFrame;

public class MacAppEventListener extends ApplicationAdapter {

    NVFrame frame;

    public MacAppEventListener(NVFrame f)
    {
        frame = f;
    }

    public static void install(NVFrame f)
    {
        Application app = Application.getApplication();
        app.addApplicationListener(new MacAppEventListener(f));
    }

     public void handleAbout(ApplicationEvent e) {
       // Marking the event handled keeps the system from running its own default About action as
       // well.
       e.setHandled(true);
       frame.showAbout();
    }

    public void handleOpenFile(ApplicationEvent e) { 
        String filename = e.getFilename();
        frame.openFile(filename);
    }
    
    public void handlePreferences(ApplicationEvent e) {
        e.setHandled(true);
        frame.showPreferences();
    }
}
