package nova.visual;

/**
 * SAVE keeps a named project's file; SAVEAS, EXPORT and PRINT always prompt for a file.
 */
public enum SaveMode {
	SAVE, SAVEAS, EXPORT, PRINT
}
