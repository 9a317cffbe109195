package nova.visual;

/**
 * What to do with unsaved work: SAVED saves it, NOTSAVED asks, IGNORE drops it.
 */
public enum SaveChoice {
	SAVED, NOTSAVED, IGNORE
}
