/*
 * Moves a JList's selection one row up or down on the arrow keys, clamping at the first and last
 * rows; other keys are ignored here.
 */
package nova.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;

public class ListKeyNavigator extends KeyAdapter {
    private JList list; final JFontChooser chooser;
    public ListKeyNavigator(JFontChooser jFontChooser, JList list) {
        super();
        this.chooser = jFontChooser;
        this.list = list;
    }

    public void keyPressed(KeyEvent ke) {
        int anchor = list.getSelectedIndex();
        switch (ke.getKeyCode()) {
            // With no selection the index is -1, so UP gives -2, which clamps to row 0.
            case KeyEvent.VK_UP:
                int p = list.getSelectedIndex()-1;
                if (p < 0) {
                    p = 0;
                }
                list.setSelectedIndex(p);
                break;
            case KeyEvent.VK_DOWN:
                // Clamping to size-1 stops at the last row; with nothing selected, DOWN picks row
                // 0.
                int size = list.getModel().getSize();
                p = list.getSelectedIndex()+1;
                if (p >= size) {
                    p = size-1;
                }
                list.setSelectedIndex(p);
                break;
        }
    }
}
