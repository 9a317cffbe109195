package nova.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files with the given extension (given without its dot, any letter case) and
 * folders.
 */
public class ExtensionFilter implements FilenameFilter
{
  private final String suffix;

  public ExtensionFilter(String extension)
  {
    suffix = "." + extension.toLowerCase();
  }

  public boolean accept(File dir, String name)
  {
    return name.toLowerCase().endsWith(suffix) || new File(dir, name).isDirectory();
  }
}
