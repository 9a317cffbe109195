package nova.licensing;

/**
 * Stand-in for the licence check. No licence or licence service is available to this build, so
 * it always refuses.
 */
public class LicenseCheck
{
  public static boolean isLicensed()
  {
    return false;
  }
}
