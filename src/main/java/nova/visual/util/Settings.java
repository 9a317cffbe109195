package nova.visual.util;

import java.util.Hashtable;

/**
 * The variables of a project, by name.
 */
public class Settings extends Hashtable {
}
