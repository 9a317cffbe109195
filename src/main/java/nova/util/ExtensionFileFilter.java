/*
 * Filters files for a Swing file chooser by extension. A file passes when its extension matches a
 * listed one or the list holds the wildcard, and directories pass only when the flag allows them.
 * The display text is built once in the constructor from the given description and the extension
 * list. The accept method reads the list on each call and uses FileSearch to parse and strip
 * extensions.
 */
package nova.util;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

class ExtensionFileFilter extends FileFilter {
    private ArrayList<String> extensions;
    private String description;
    private boolean acceptDirectories;

    /**
     * @param acceptDirectories when true, directories are accepted;
     *            otherwise, only the designated files are accepted.
     */
    ExtensionFileFilter(ArrayList extensions, String description,
            boolean acceptDirectories) {
        this.extensions = extensions;
        this.description = buildDescription(description, extensions);
        this.acceptDirectories = acceptDirectories;
    }

    private String buildDescription(String description, ArrayList extensions) {
        String result = (description == null ? "" : description);
        // With description Text and extensions txt and .log, the result is Text  (*.txt; *.log);
        // an empty list adds no parentheses.
        if (extensions.size() > 0) {
            result += "  (";
        }
        boolean first = true;
        for (int i = 0; i < extensions.size(); i++) {
            String ext = (String) extensions.get(i);
            if ((ext == null) || (ext.length() <= 0)) {
                continue; // nothing to append
            }
            result += (first ? "" : "; ") + "*"
                    + ((ext.charAt(0) == '.') ? "" : ".") + ext;
            first = false;
        }
        if (extensions.size() > 0) {
            result += ")";
        }
        return result;
    }

    public String getDescription() {
        return description;
    }

    public boolean accept(File aFile) {
        if (aFile.isDirectory()) { // accept iff permitted
            return acceptDirectories;
        }
        String fileExtension = FileSearch.getExtension(aFile);
        // Names with no usable extension, such as README or .profile, are rejected even when the
        // wildcard is listed.
        if (fileExtension != null) {
            for (int i = 0; i < extensions.size(); i++) {
                if (extensions.get(i) == null) {
                    continue;
                }
                String desired = FileSearch
                        .stripLeadingDot((String) extensions.get(i));
                if (desired.equals(FileSearch.wildcard)
                        || fileExtension.equals(desired)) {
                    return true;
                }
            }
        }
        return false;
    }
}
