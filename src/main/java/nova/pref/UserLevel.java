package nova.pref;

/**
 * How much of the program a user is shown: a novice runs models, an expert also captures and edits
 * their scripts.
 */
public enum UserLevel
{
  NOVICE,
  EXPERT
}
