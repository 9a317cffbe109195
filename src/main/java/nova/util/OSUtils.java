package nova.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class OSUtils
{
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

  public static boolean isMac()
  {
    return OS_NAME.startsWith("mac");
  }

  public static boolean isWindows()
  {
    return OS_NAME.startsWith("windows");
  }

  /**
   * The user a licence for the application would be issued to: the login name.
   */
  public static String getLicenseUser(String app)
  {
    return System.getProperty("user.name", "");
  }

  /**
   * The computer a licence for the application would be bound to: its host name.
   */
  public static String getLicenseHost(String app)
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      return "";
    }
  }
}
