package nova.util;

import javax.swing.JOptionPane;

import nova.visual.NVFrame;

/**
 * Rules for the names of models and blocks, and the prompt asking for one.
 */
public class NameChecker {

    /**
     * A valid name starts with a letter or an underscore, followed by letters, digits,
     * underscores or spaces (spaces become underscores when formatted). Leading and trailing
     * blanks are ignored; null and blank names are invalid.
     */
    public static boolean isValid(String name) {
        if (name == null)
            return false;
        String s = name.trim();
        if (s.length() == 0)
            return false;
        char first = s.charAt(0);
        if (!Character.isLetter(first) && first != '_')
            return false;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != ' ')
                return false;
        }
        return true;
    }

    /**
     * Asks for a name, offering initial. Returns the trimmed answer, or null when the dialog is
     * cancelled.
     */
    public static String check(String prompt, NVFrame frame, String initial) {
        String answer = (String) JOptionPane.showInputDialog(frame, prompt, "Name",
                JOptionPane.QUESTION_MESSAGE, null, null, initial);
        return answer == null ? null : answer.trim();
    }
}
