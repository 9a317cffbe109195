package nova.visual.view;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * One filter usable both by Swing file choosers and by AWT FileDialog.
 */
public class CsvFileFilter extends FileFilter implements FilenameFilter {

	String extension;

	/**
	 * Construct a file filter for a given type
	 * 
	 * @param fileExtension
	 *            Extension of the file type
	 */
	public CsvFileFilter(String fileExtension) {
		this.extension = fileExtension;
	}

	/**
	 * Determine if this is a file of the supported type
	 * 
	 * @param pathname
	 *            Pathname to inspect
	 * @return boolean
	 */
	@Override
	public boolean accept(File pathname) {
		// Directories are always accepted so the user can still navigate into them.
		if (pathname.isDirectory()) {
			return true;
		}
		String type = fileExtension(pathname);
		return matchesExtension(type);
	}

	/**
	 * Determine if this is a file of the supported type
	 * 
	 * @param dir
	 * @param name
	 *            Filename to inspect
	 * @return boolean
	 */
	@Override
	public boolean accept(File dir, String name) {
		String extension = extensionOf(name);
		return matchesExtension(extension);
	}

	/**
	 * Retrieve the name of this file type in human-readable form.
	 * 
	 * @return String
	 */
	@Override
	public String getDescription() {
		return "*." + this.extension;
	}

	/**
	 * Return true if the filetype is of this extension
	 * 
	 * @param extension
	 *            Extension string indicating a filetype.
	 * @return boolean
	 */
	public boolean matchesExtension(String extension) {
		if (extension != null) {
			// Case-sensitive; since extensionOf lowercases, this matches only when the stored
			// extension is lowercase.
			if (extension.equals(this.extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the extension portion of the file's name .
	 * 
	 * @param path
	 *            String pathname
	 */
	public static String extensionOf(String path) {
		String ext = null;

		int i = path.lastIndexOf('.');

		if (i > 0 && i < path.length() - 1) {
			ext = path.substring(i + 1).toLowerCase();
		}
		return ext;
	}

	/**
	 * Return the extension portion of the file's name .
	 * 
	 * @param f
	 *            File to examine
	 */
	public static String fileExtension(File f) {
		return extensionOf(f.getName());
	}

}
