/*
 * Selects all of a text component's text when it gains focus; on losing focus it collapses the
 * selection to offset 0 and has the font chooser repaint its sample.
 */
package nova.util;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

public class TextFocusHandler extends FocusAdapter {
    private JTextComponent textComponent; final JFontChooser chooser;
    public TextFocusHandler(JFontChooser jFontChooser, JTextComponent textComponent) {
        super();
        this.chooser = jFontChooser;
        this.textComponent = textComponent;
    }

    public void focusGained(FocusEvent fe) {
        textComponent.selectAll();
    }

    public void focusLost(FocusEvent fe) {
        textComponent.select(0, 0);
        // Repaint the sample
        chooser.updateSample();
    }
}
