package nova.pref;

import java.util.Properties;

/**
 * The user's preferences, read from _Nova.properties in the user's home: "level" (a UserLevel
 * name), "layout" (a Layout name), "modelPath" (the folder the model browser shows) and
 * "interactDisabled" (true or false).
 */
public class Preferences2
{
  public UserLevel level = UserLevel.EXPERT;
  public Layout layout = Layout.WIDE;
  private String modelPath = ".";
  private boolean interactDisabled = false;

  public void applyProperties(Properties props)
  {
    String value = props.getProperty("level");
    if (value != null) level = UserLevel.valueOf(value.trim().toUpperCase());

    value = props.getProperty("layout");
    if (value != null) layout = Layout.valueOf(value.trim().toUpperCase());

    modelPath = props.getProperty("modelPath", modelPath);
    interactDisabled = Boolean.parseBoolean(props.getProperty("interactDisabled", String.valueOf(interactDisabled)));
  }

  public String getModelPath()
  {
    return modelPath;
  }

  public boolean isInteractDisabled()
  {
    return interactDisabled;
  }
}
