/*
 * Copies a JList's settled selection into a text component and asks the font chooser to repaint
 * its sample.
 */
package nova.util;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class ListSelectionTextSync implements ListSelectionListener {
    private JTextComponent textComponent;
final JFontChooser chooser;
    ListSelectionTextSync(JFontChooser jFontChooser, JTextComponent textComponent) {
        this.chooser = jFontChooser;
        this.textComponent = textComponent;
    }
    public void valueChanged(ListSelectionEvent lse) {
        // Events fired while the selection is still adjusting are skipped, so the text updates
        // once per finished change.
        if (!lse.getValueIsAdjusting()) {
            JList list = (JList) lse.getSource();
            String selected = (String) list.getSelectedValue();
            String current = textComponent.getText();
            textComponent.setText(selected);
            // Highlighting and focus follow only when the list changed the text by more than
            // letter case.
            if (!current.equalsIgnoreCase(selected)) {
                // Show visual feedback for the case where the
                // text change was a result of a list selection.
                textComponent.selectAll();
                textComponent.requestFocus();
            }
            // Repaint the sample
            chooser.updateSample();
        }
    }
}
