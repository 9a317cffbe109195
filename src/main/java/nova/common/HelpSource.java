package nova.common;

/**
 * Marks a class that holds help content (the help links, a project's notes).
 */
public interface HelpSource
{
}
