/*
 * Desktop entry point. The static initializer works out the platform, the install directory and
 * the build time, forms versionString from them, and may look up the license user and host. launch
 * parses command-line options, checks expiry and licensing, then creates a Nova, whose constructor
 * loads saved preferences and opens an NVFrame. showFrame centers that window, optionally after a
 * blocking splash, and counts it. Shared static state such as preferences, locales, platform flags
 * and licensee is read by other classes, including SplashCanvas and AppletLoader.
 */
package nova;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javafx.embed.swing.JFXPanel;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import nova.licensing.LicenseCheck;
import nova.pref.Preferences2;
import nova.util.OSUtils;
import nova.visual.NVFrame;

public class Nova
{
	/**
	 * The static block switches this to X86_INSTALL_DIR when the directory does not exist; on
	 * Windows the build file is read from whichever directory is chosen.
	 */
	public static String installDir = "C:/Program Files/Nova/";
	
	public static final String X86_INSTALL_DIR = 
	"C:/Program Files (x86)/Nova/";

  public static final String BUILD_FILE = "JenkinsBuild.txt";
  public static final String VERSION = "13.4.1";
  public static final boolean ENABLED = true;

  /**
   * Indexed by the os value from the static block (0 Mac, 1 Windows, 2 anything else); %s takes
   * VERSION and %tc takes the build Calendar.
   */
  public static final String [] VERSION_FORMATS = {
      "V. 2.0 Beta R%s for Mac (%tc)",       // version,date
      "V. 2.0 Beta R%s for Windows (%tc)",
      "V. 2.0 Beta R%s for Linux (%tc)"
  };

  public static final String[] VERSION_FORMATS_BUILD = {
      "V. 2.0 Beta R%s for Mac, Build %d (%tc)",     // version,build,date
      "V. 2.0 Beta R%s for Windows, Build %d (%tc)",
      "V. 2.0 Beta R%s for Linux, Build %d (%tc)"
  };

  public static String versionString = "";

  public static String appRoot = "";

  /**
   * isBeforeExpiry compares this against the current date; launch skips the expiry check when it
   * is null.
   */
  public static final String   // null = no expiry
      EXPIRY_DATE_TEXT = "January 1, 2016";


  public static Locale locale = Locale.US;
  public static Vector<Locale> locales = new Vector<Locale>();
  public static NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);

  public static Preferences2 preferences = new Preferences2();

  public static boolean isMac = false;
  public static boolean isWindows = false;

  private static final String RESOURCE_PATH="visual/resources/";

  /**
   * main passes this to launch as licenseCheckRequired.
   */
  private static final boolean FLAG_W=true;  // control licensing requirements
  /**
   * launch checks expiry only when this is true and EXPIRY_DATE_TEXT is non-null.
   */
  private static final boolean FLAG_X=true;  // control expiry

  public static boolean flagQ = false;

  private static final int SPLASH_MILLIS = 3000; // 3 second splash screen

  public static String licensee = null;
  public static String licenseUser = "";
  public static String licenseHost = "";

  private static final boolean FLAG_Z=true;

  // Default window height per platform:
  private static final int [] DEFAULT_HEIGHTS =
      {480,480,480};  // mac,windows,linux

  /**
   * Fallback build time, used when the build file's second line is missing or lacks six fields;
   * the month is one-based here and is decremented before Calendar.set.
   */
  private static int [] BUILD_DATE = 
    {2013,6,6,10,50};  // Year,month,day,hour,minute
  
  public static int frameCount = 0;  // Count of frames shown

  static
  {
  	isMac = OSUtils.isMac();
  	isWindows = OSUtils.isWindows();

    // Mac is tested first; every platform that is neither Mac nor Windows maps to 2.
    int os = isMac ? 0 : isWindows ? 1 : 2;

  	File d32 = new File(installDir);
  	
  	if (!d32.exists())
  	{
  		installDir = X86_INSTALL_DIR;
  	}

    int height = DEFAULT_HEIGHTS[os];

    BufferedReader reader = null;
    appRoot = System.getProperty("app.root");
    try
    {
    	File buildLog;
    	
    	// Windows reads from the install directory; other platforms read under app.root's
    	// Contents/Resources when that system property is set, else from the working directory.
    	if (Nova.isWindows)
    	{
    		buildLog = new File(installDir + BUILD_FILE);
    	}
    	else if (Nova.appRoot == null)
      {
        buildLog = new File(BUILD_FILE);
      }
      else
      {
        buildLog = new File(Nova.appRoot + "/Contents/Resources/" + BUILD_FILE);
      }

      // If the file cannot be opened, reader stays null, the read in the next try throws, and the
      // build time falls back to BUILD_DATE.
      reader = new BufferedReader(new FileReader(buildLog));
      // Read 1st line, ignore build number.

      int buildNumber = Integer.parseInt(reader.readLine());
    }
    catch (Exception e)
    {
      height = DEFAULT_HEIGHTS[os];
    }

    Calendar cal = Calendar.getInstance();
    // Clearing first leaves fields that are never set, such as seconds, at zero, and the time zone
    // makes the parsed fields count as GMT.
    cal.clear();
    cal.setTimeZone(TimeZone.getTimeZone("GMT"));


    try
    {
      // Read 2nd line.

			String s = reader.readLine();

      // Splits on '-' or '_' and needs exactly six fields; the first five are year, month, day,
      // hour and minute, and the sixth is ignored. The month is decremented because Calendar
      // months start at zero.
      String [] parts = s.split("[-_]");

      if (parts!=null && parts.length == 6)
      {
        cal.set(Integer.parseInt(parts[0]),
          Integer.parseInt(parts[1])-1,
          Integer.parseInt(parts[2]),
          Integer.parseInt(parts[3]),
          Integer.parseInt(parts[4]));
      }
      else
      {
        cal.set(BUILD_DATE[0],BUILD_DATE[1]-1,BUILD_DATE[2],
          BUILD_DATE[3],BUILD_DATE[4]);
      }
    }
    catch (Exception e)
    {
      cal.set(BUILD_DATE[0],BUILD_DATE[1]-1,BUILD_DATE[2],
          BUILD_DATE[3],BUILD_DATE[4]);
    }
    finally
    {
      // Close errors are ignored; reader is null when the file never opened.
      try {if (reader!=null) reader.close();} catch (IOException e) {}
    }

    // Always uses the format without a build number.
    versionString = String.format(VERSION_FORMATS[os],VERSION,cal);

    // This runs once, at class initialization, so NVFrame.skipLicenseLookup must already be set by
    // then to have any effect.
    if (! NVFrame.skipLicenseLookup)
    {
      licenseUser = OSUtils.getLicenseUser("Nova");
      licenseHost = OSUtils.getLicenseHost("Nova");
    }

    if (Nova.isMac)
    {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Nova");
    }

    locales.add(Locale.US);
    // US stays first, and the platform default is appended only when it differs, so the list holds
    // one or two locales.
    if (! Locale.getDefault().equals(Locale.US)) locales.add(Locale.getDefault());
  } //static

  public Nova()
  {
    // Passes saved=false, so preferences load, and splash=false; no file or size overrides are
    // given.
    this(null, null, null, false, false);
  }

  public Nova(String filename)
  {
    Properties props = loadPreferences();

    if (props!=null) Nova.preferences.applyProperties(props);

    NVFrame frame = new NVFrame(filename,null,null,props,false);
    showFrame(frame,false);
  }

  public Nova(String filename, Integer width, Integer height, boolean saved, boolean splash)
  {
    // If saved==true, properties are not loaded and stay null.
    // The 'saved' flag is passed the JNLP launch flag.

    Properties props = null;

    if (! saved)
    {
      props = loadPreferences();
      if (props!=null) Nova.preferences.applyProperties(props);
    }

    NVFrame frame = new NVFrame(filename,width,height,props,saved);
    showFrame(frame,splash);
  }

  public Nova(File fileStr)
  {
    Properties props = loadPreferences();

    if (props!=null) Nova.preferences.applyProperties(props);

    NVFrame frame = new NVFrame(fileStr,null,null,props,false);
    showFrame(frame,false);
  }

  /**
   * Clamping frameSize affects only the centering, since the frame is not resized here. Example: a
   * 1920x1080 screen and an 800x480 frame give location (560, 300).
   */
  private void showFrame(NVFrame frame, boolean splash)
  {
    frame.pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();

    if (frameSize.height>screenSize.height) frameSize.height=screenSize.height;

    if (frameSize.width>screenSize.width) frameSize.width=screenSize.width;

    // Set unconditionally before any splash, so SplashCanvas has a licensee to show.
    licensee = "this computer";

    // showSplash blocks this thread for SPLASH_MILLIS before the frame is placed and shown.
    if (splash) showSplash(frame);

    frame.setLocation( (screenSize.width - frameSize.width) / 2 ,
                       (screenSize.height - frameSize.height)/2 );

    frameCount++;

    frame.setVisible(true);
  }

  /**
   * The text is parsed as a US long-form date at midnight in the default time zone. The method
   * returns true only while now is strictly before that moment, and a parse failure counts as
   * expired.
   */
  private static boolean isBeforeExpiry()
  {
    try
    {
      DateFormat sdf = DateFormat.getDateInstance(
        DateFormat.LONG,Locale.US);

      Date expiry = sdf.parse(EXPIRY_DATE_TEXT);

      Date now = new Date();

      return now.compareTo(expiry)<0;
    }
    catch (ParseException e) {return false; }
  }

  /**
   * Reads _Nova.properties from the user's home directory. Any failure, including a missing file,
   * returns null, and callers then skip applyProperties.
   */
  private static Properties loadPreferences()
  {
    try
    {
      String home = System.getProperty("user.home");
      try (FileInputStream in =
          new FileInputStream(home+"/"+"_Nova.properties"))
      {
        Properties props = new Properties();
        props.load(in);
        return props;
      }
    }
    catch (Exception e) {return null;}
  }

  public static void main(String[] args)
  {
    try
    {
      // The system look and feel is set before any window exists; FLAG_W makes the license check
      // mandatory.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      launch(args, Nova.FLAG_W);
    }
    catch (Exception e) {e.printStackTrace();}
  }

  public static void launch(String [] args, boolean licenseCheckRequired)
  {
    boolean jnlp = false;
    Integer width = null;
    Integer height = null;
    String filename = null;

    // Arguments starting with '-' are options; any other non-blank argument is the file name, and
    // the last one given wins.
    for (int i=0; i<args.length; ++i)
    {
      String s = args[i].trim();
      if (s.length()==0) continue;

      if (s.charAt(0)=='-')
      {
        // "-javafx" creates a JFXPanel to start the JavaFX runtime, and then matches none of the
        // branches below.
        if (s.equals("-javafx"))
           new JFXPanel(); // JavaFX initialization.

        
        if (s.equals("-jnlp"))
        {
          jnlp = true;
        }
        else if (s.indexOf("width=")>0 || s.indexOf("wd=")>0)
        {
          // The key must appear after the first character, which the leading '-' guarantees, so
          // "-width=800" and "-wd=800" both set width; a value that parseSize rejects leaves width
          // null.
          width = parseSize(s);
        }
        else if (s.indexOf("height=")>0 || s.indexOf("ht=")>0)
        {
          height = parseSize(s);
        }
      }
      else
      {
        filename = s.trim();
      }
    }

    if (Nova.FLAG_X && EXPIRY_DATE_TEXT!=null) // Check expiry on ordinary Nova 
    {
      // JNLP launches skip this; an expired copy shows the message and exits.
      if (!jnlp && !isBeforeExpiry())
      {
        JOptionPane.showMessageDialog(
          null,
          "This version expired on "+EXPIRY_DATE_TEXT,
          "Nova",
          JOptionPane.ERROR_MESSAGE);

        System.exit(0);
      }
    }

    if (licenseCheckRequired)
    {
      // When unlicensed, returns without opening any window; JNLP launches skip the check.
      if (! jnlp && !LicenseCheck.isLicensed()) return;
    }



    // jnlp is passed as saved, so a JNLP launch loads no preferences; the splash is always
    // requested on this path.
    Nova nova = new Nova(filename,width,height,jnlp,true);
  }

  public static Integer parseSize(String arg)
  {
    try
    {
      // Parses the text after the first '=', so "-width=800" gives 800. Without '=', indexOf gives
      // -1 and the whole argument is parsed, which fails and returns null.
      return Integer.parseInt(arg.substring(arg.indexOf('=')+1));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * Runs on the caller's thread and blocks for SPLASH_MILLIS; an interrupt silently cuts the wait
   * short.
   */
  public static void showSplash(NVFrame parent)
  {
      Window splash = new SplashWindow(parent);
      splash.setVisible(true);

      try {Thread.sleep(SPLASH_MILLIS);} catch (InterruptedException e) {}

      splash.setVisible(false);
  }
}
