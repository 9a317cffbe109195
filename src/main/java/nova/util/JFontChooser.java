package nova.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Font chooser: family, style and size, each a text field over a list, and a sample line drawn in
 * the chosen font. The text fields and lists are kept in step by the listener classes of this
 * package.
 */
public class JFontChooser extends JComponent {
    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 1;

    private static final String[] STYLE_NAMES = {"Plain", "Bold", "Italic", "BoldItalic"};
    private static final int[] STYLES = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC};
    private static final String[] SIZES = {"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};

    private JList familyList, styleList, sizeList;
    private JTextField familyField, styleField, sizeField;
    private JTextField sample = new JTextField("AaBbYyZz", 20);

    public JFontChooser() {
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        familyField = new JTextField();
        styleField = new JTextField();
        sizeField = new JTextField();
        familyList = new JList(families);
        styleList = new JList(STYLE_NAMES);
        sizeList = new JList(SIZES);

        JPanel lists = new JPanel(new GridLayout(1, 3, 5, 0));
        lists.add(column("Font Name", familyField, familyList));
        lists.add(column("Font Style", styleField, styleList));
        lists.add(column("Font Size", sizeField, sizeList));

        sample.setEditable(false);
        sample.setHorizontalAlignment(JTextField.CENTER);
        JPanel samplePanel = new JPanel(new BorderLayout());
        samplePanel.setBorder(BorderFactory.createTitledBorder("Sample"));
        samplePanel.add(sample, BorderLayout.CENTER);
        samplePanel.setPreferredSize(new Dimension(300, 80));

        setLayout(new BorderLayout(0, 5));
        add(lists, BorderLayout.CENTER);
        add(samplePanel, BorderLayout.SOUTH);
        setSelectedFont(new Font("Dialog", Font.PLAIN, 12));
    }

    private JPanel column(String title, JTextField field, JList list) {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionTextSync(this, field));
        field.getDocument().addDocumentListener(new ListSearchListener(this, list));
        field.addKeyListener(new ListKeyNavigator(this, list));
        field.addFocusListener(new TextFocusHandler(this, field));
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(120, 120));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(field, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Selects the font's family, style and size in the lists; a size not in the list is only
     * typed into the size field.
     */
    public void setSelectedFont(Font font) {
        familyList.setSelectedValue(font.getFamily(), true);
        familyField.setText(font.getFamily());
        for (int i = 0; i < STYLES.length; i++) {
            if (STYLES[i] == font.getStyle()) {
                styleList.setSelectedIndex(i);
            }
        }
        sizeList.setSelectedValue(Integer.toString(font.getSize()), true);
        sizeField.setText(Integer.toString(font.getSize()));
        updateSample();
    }

    /**
     * The family and size come from the text fields, so a typed size is honoured; an unreadable
     * size falls back to 12.
     */
    public Font getSelectedFont() {
        int style = styleList.getSelectedIndex() < 0 ? Font.PLAIN : STYLES[styleList.getSelectedIndex()];
        int size;
        try {
            size = Integer.parseInt(sizeField.getText().trim());
        } catch (NumberFormatException e) {
            size = 12;
        }
        return new Font(familyField.getText().trim(), style, size);
    }

    public void updateSample() {
        sample.setFont(getSelectedFont());
    }

    /**
     * Shows the chooser in a modal OK/Cancel dialog over parent.
     */
    public int showDialog(Component parent) {
        int answer = JOptionPane.showConfirmDialog(parent, this, "Select Font",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? OK_OPTION : CANCEL_OPTION;
    }
}
