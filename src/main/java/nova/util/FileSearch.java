package nova.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.filechooser.FileFilter;

/**
 * Static helpers that list files by extension in folders, jars and classpath resources.
 */
public class FileSearch {
    private static final String jarExtension = ".jar";
    private static final String fileUrlPrefix = "file:";
    private static final boolean unusedFlag = false;

    /**
     * ExtensionFileFilter treats this entry as matching any extension. It is public and not final.
     */
    public static String wildcard = "*";

    /**
     * Gather names of the members of the classpath-relative directory whose
     * names end with the specified extension.
     * 
     * @param cLoader class loader used to locate the directory
     * @param pathRelativeToClassTree directory path relative to the class
     *            tree.
     * @param extension leading dot is optional. Null or zero length returns
     *            all names of a jar directory.
     * @param hasBaseZipEntries if true, the directory is not listed as a local
     *            folder.
     */
    public static ArrayList listResourceNames(ClassLoader cLoader,
            String pathRelativeToClassTree, String extension,
            boolean hasBaseZipEntries) {
        String ext = stripLeadingDot(extension);
        ArrayList result = new ArrayList();

        URL url = cLoader.getResource(pathRelativeToClassTree);
        if (url == null) {
            return result;
        }
        String urlPath = url.getPath();
        // Percent escapes are decoded; %20 alone when the path is not a valid URI.
        try {
            urlPath = new URI(urlPath).getPath();
        } catch (URISyntaxException use) {
            urlPath = urlPath.replaceAll("%20", " ");
        }
        File startItem = new File(urlPath);
        File[] files = null;
        // files stays null when hasBaseZipEntries is set, when the path is not a readable
        // directory, or when access is denied. The jar branch then takes over.
        try { // a SecurityException may occur
            if (!hasBaseZipEntries)
                files = startItem.listFiles();
        } catch (SecurityException se_exception) {
            // do not let this exceptional situation halt all processing
        }
        if (files == null) { // Probably running from within jar/not local file
            // Requires ".jar" somewhere after the first character of the path, ignoring case.
            if (startItem.toString().toLowerCase().indexOf(jarExtension) > 0) {
                result = listJarEntries(
                        stripToJar(String.valueOf(startItem.toString())),
                        pathRelativeToClassTree, ext);
            }
        } else {
            // Directories are rejected here, so only plain file names are listed.
            FileFilter fileFilter = FileSearch.createNamedFilter(ext, "", false);
            for (int i = 0; i < files.length; i++) {
                if (fileFilter.accept(files[i])) {
                    result.add(files[i].getName());
                }
            }
        }
        return result;
    }

    /**
     * List all files in the specified resourcePath that have any of the
     * specified extensions.
     * 
     * @param cLoader class loader used to locate the directory
     * @param pathRelativeToClassTree directory path relative to the class
     *            tree.
     */
    public static ArrayList listResourceNamesMatching(ClassLoader cLoader,
            String pathRelativeToClassTree, ArrayList extensions,
            boolean hasBaseZipEntries) {
        ArrayList result = new ArrayList();
        // A null or empty list asks for the empty extension. Otherwise, results for each extension
        // are appended in list order.
        if ((extensions == null) || (extensions.size() == 0)) {
            result = listResourceNames(cLoader, pathRelativeToClassTree, "",
                    hasBaseZipEntries);
        } else {
            for (int i = 0; i < extensions.size(); i++) {
                result.addAll(listResourceNames(cLoader,
                        pathRelativeToClassTree,
                        stripLeadingDot((String) extensions.get(i)),
                        hasBaseZipEntries));
            }
        }
        return result;
    }

    /**
     * Find the complete names of members of the specified directory that
     * correspond to the desired file type.
     * 
     * @param folderPath directory from which enclosed file names are read.
     * @param extension leading dot is optional.
     * @return array of matching file names
     */
    public static ArrayList listFilePaths(String folderPath, String extension) {
        String ext = stripLeadingDot(extension);
        ArrayList result = new ArrayList();
        File folderFile = new File(folderPath);
        // A path that is not a directory gives an empty list.
        if (folderFile.isDirectory()) {
            File[] files = folderFile.listFiles();
            if (files == null) {
                return result;
            }
            // build a file filter
            FileFilter fileFilter = FileSearch.createNamedFilter(ext, "", false);
            for (int i = 0; i < files.length; i++) {
                if (fileFilter.accept(files[i])) {
                    result.add(files[i].getAbsolutePath());
                }
            }
        }
        return result;
    }

    /**
     * List all files in the specified directory that have any of the specified
     * extensions.
     */
    public static ArrayList listFilePathsMatching(String folderPath,
            ArrayList extensions) {
        ArrayList result = new ArrayList();
        if ((extensions == null) || (extensions.size() == 0)) {
            result = listFilePaths(folderPath, "");
        } else {
            for (int i = 0; i < extensions.size(); i++) {
                result.addAll(listFilePaths(folderPath,
                        stripLeadingDot((String) extensions.get(i))));
            }
        }
        return result;
    }

    /**
     * Find the complete names of members of the specified file path subset that
     * correspond to the desired file type.
     * 
     * @param pathArray file paths to be filtered
     * @param extension leading dot is optional.
     * @return array of matching file names
     */
    public static ArrayList filterFilePaths(ArrayList pathArray,
            String extension) {
        String ext = stripLeadingDot(extension);
        ArrayList result = new ArrayList();

        FileFilter fileFilter = FileSearch.createNamedFilter(ext, "", false);
        for (int i = 0; i < pathArray.size(); i++) {
            File file = new File((String) pathArray.get(i));
            if (fileFilter.accept(file)) {
                result.add(file.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * List all files in the specified path list that have any of the specified
     * extensions.
     */
    public static ArrayList filterFilePathsMatching(ArrayList pathArray,
            ArrayList extensions) {
        ArrayList result = new ArrayList();
        if ((extensions == null) || (extensions.size() == 0)) {
            result = filterFilePaths(pathArray, "");
        } else {
            for (int i = 0; i < extensions.size(); i++) {
                result.addAll(filterFilePaths(pathArray,
                        stripLeadingDot((String) extensions.get(i))));
            }
        }
        return result;
    }

    /**
     * @return lower-cased file extension which does NOT include the separator
     *         dot; null if the extension couldn't be parsed.
     */
    public static String getExtension(File file) {
        String ext = null;
        String s = file.getName();
        int i = s.lastIndexOf('.');

        // Example: "notes.TXT" gives "txt", while ".profile" (dot first) and "name." (dot last)
        // give null.
        if ((i > 0) && (i < (s.length() - 1))) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Instantiate a FileFilter subclass to limit files accepted by a File
     * Chooser.
     * 
     * @param extensions to accept; may include a wildcard entry. Leading dots
     *            are stripped when found.
     * @param unchooseable if "true", directories are accepted; otherwise, they
     *            are rejected.
     */
    public static FileFilter createFilter(ArrayList extensions,
            String description, boolean unchooseable) {
        return new ExtensionFileFilter(extensions, description, unchooseable);
    }

    /**
     * Instantiate a FileFilter subclass to limit files accepted by a File
     * Chooser (directories are accepted).
     * 
     * @param extensions to accept; may include a wildcard entry. Leading dots
     *            are stripped when found.
     */
    public static FileFilter createDirAcceptingFilter(ArrayList extensions,
            String description) {
        return createFilter(extensions, description, true);
    }

    /**
     * Instantiate a FileFilter subclass to limit files by a a single extension
     * accepted by a File Chooser.
     * 
     * @param extension to accept; leading dots are stripped when found.
     * @param unchooseable if "true", directories are accepted; otherwise, they
     *            are rejected.
     */
    public static FileFilter createNamedFilter(String extension,
            String description, boolean unchooseable) {
        ArrayList theSingle = new ArrayList();
        theSingle.add(extension);
        return new ExtensionFileFilter(theSingle, description, unchooseable);
    }

    /**
     * Instantiate a FileFilter subclass to limit files by a a single extension
     * accepted by a File Chooser (directories are accepted).
     * 
     * @param extension to accept; leading dots are stripped when found.
     */
    public static FileFilter createNamedDirAcceptingFilter(String extension,
            String description) {
        ArrayList theSingle = new ArrayList();
        theSingle.add(extension);
        return createFilter(theSingle, description, true);
    }

    /**
     * A null or empty extension matches everything, and the separator dot is added when missing.
     * The test is case-sensitive and suffix-based, so "a.tar.gz" matches both "gz" and "tar.gz".
     */
    public static boolean matchesExtension(String entryName, String extension) {
        return ((extension == null) || (extension.length() == 0))
                || entryName.endsWith((extension.startsWith(".") ? "" : ".")
                        + extension);
    }

    /**
     * 
     * @param jarPath includes all elements of an absolute path to that point,
     *            file protocol omitted or not
     * @param filterRelative jar element prefix against which the actual
     *            entries will be tested for a partial match without any
     *            trailing separator
     * @param extensionWanted all wanted entries must have this as an extension
     * @return sorted array of child entry names
     */
    public static ArrayList listJarEntries(String jarPath,
            String filterRelative, String extensionWanted) {
        String extension = stripLeadingDot(extensionWanted);
        Enumeration entries;
        ZipFile zipFile = null;
        ArrayList result = new ArrayList();
        if (jarPath == null) {
            return result;
        }
        try {
            zipFile = new ZipFile(new File(jarPath));
            entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String lEntryName = entry.getName();
                // The trailing "/" keeps a sibling like "icons2" from matching "icons". Entries in
                // deeper subfolders still match and keep only their last path segment.
                if (lEntryName.startsWith(filterRelative + "/")
                        && !entry.isDirectory()
                        && matchesExtension(lEntryName, extension)) {
                    result.add(entry.getName().substring(
                            lEntryName.lastIndexOf('/') + 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ioe) {
                }
            }
        }
        String[] sortable = (String[]) result.toArray(new String[] {});
        // Natural String order, so upper case sorts before lower case.
        java.util.Arrays.sort(sortable);
        result.clear();
        for (int i = 0; i < sortable.length; i++) {
            result.add(sortable[i]);
        }
        return result;
    }

    /**
     * Sometimes a path will contain enclosing jar, and subdirectory elements
     * beyond. We want jar contents, only, even if traversing entire path.
     */
    private static String stripToJar(String pathWithContents) {
        // Example: "file:/opt/app.jar!/res" becomes "/opt/app.jar".
        if (pathWithContents.toLowerCase().startsWith(fileUrlPrefix)) {
            pathWithContents = pathWithContents.substring(fileUrlPrefix
                    .length());
        }
        // Cuts after the first ".jar"; a path without one comes back unchanged apart from the
        // prefix.
        int jarIndex = pathWithContents.toLowerCase().indexOf(jarExtension);
        if (jarIndex >= 0) {
            pathWithContents = pathWithContents.substring(0, jarIndex
                    + jarExtension.length());
        }
        return pathWithContents;
    }

    /**
     * A frequent usage error is capture of the "."; make sure NOT present.
     * 
     * @param nameOrExtension with or without a leading extension separator.
     * @return without leading separator; null or zero length arguments are
     *         returned unchanged.
     */
    static String stripLeadingDot(String nameOrExtension) {
        // Strips one dot only: "..txt" becomes ".txt".
        return (((nameOrExtension == null) || (nameOrExtension.length() == 0) || !nameOrExtension
                .startsWith(".")) ? nameOrExtension : nameOrExtension
                .substring(1));
    }
}
