/*
 * Watches a text document and, on any change, scrolls a JList to the first entry starting with the
 * text, ignoring case, and selects it only when the whole entry matches.
 */
package nova.util;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;

public class ListSearchListener implements DocumentListener {
    JList list; final JFontChooser chooser;
    public ListSearchListener(JFontChooser jFontChooser, JList list) {
        this.chooser = jFontChooser;
        this.list=list;
    }

    public void insertUpdate(DocumentEvent e) {
        selectMatchingItem(e);
    }

    public void removeUpdate(DocumentEvent e) {
        selectMatchingItem(e);
    }

    public void changedUpdate(DocumentEvent e) {
        selectMatchingItem(e);
    }

    private void selectMatchingItem(DocumentEvent e) {
        String text = "";
        try {
            Document doc = e.getDocument();
            // On a read failure the text stays empty and nothing else happens.
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
        if (text.length() > 0) {
            // Try to select the matching list entry
            int index = list.getNextMatch(text, 0, Position.Bias.Forward);
            // No prefix match gives -1, so the list scrolls to row 0 instead.
            if (index < 0) {
                index = 0;
            }
            // Ensure that the entry is visible
            list.ensureIndexIsVisible(index);
            if (text.equalsIgnoreCase(list.getModel().getElementAt(index).toString()) && (index != list.getSelectedIndex())) {
                // Deferring the selection lets this document notification finish first, so a
                // selection listener that rewrites the field's text does not change the document
                // mid-notification.
                SwingUtilities.invokeLater(new SetSelectedIndexTask(this, index));
            }
        }
    }
}
