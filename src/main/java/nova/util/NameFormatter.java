package nova.util;

/**
 * Canonical forms of the names users give to models, blocks and code chips.
 */
public class NameFormatter {

    /**
     * Trims the name and joins its words with underscores: " birth  rate " gives "birth_rate".
     * Null stays null.
     */
    public static String format(String name) {
        if (name == null)
            return null;
        return name.trim().replaceAll("\\s+", "_");
    }

    /**
     * The formatted name with every character other than a letter, digit or underscore replaced
     * by an underscore, e.g. "rate-2" gives "rate_2". Null stays null.
     */
    public static String normalize(String name) {
        String formatted = format(name);
        if (formatted == null)
            return null;
        StringBuffer sb = new StringBuffer(formatted.length());
        for (int i = 0; i < formatted.length(); i++) {
            char c = formatted.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return sb.toString();
    }

    /**
     * The name of the code model a code chip stands for: the normalized chip name without its
     * "_n" sequence suffix, e.g. "Square_2" gives "Square".
     */
    public static String toMethodName(String chipName) {
        return normalize(chipName).replaceFirst("_\\d+$", "");
    }
}
