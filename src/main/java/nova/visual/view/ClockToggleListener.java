/*
 * Keeps a ClockPanel's enabled state in step with a checkbox: each action on the box enables the
 * panel when ticked and disables it otherwise.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import nova.visual.view.util.ClockPanel;

class ClockToggleListener implements ActionListener {
   final ClockPanel utilView;
   final JCheckBox clockBox;
   final ChipView owner;

   ClockToggleListener(ChipView ow, ClockPanel uv, JCheckBox cb) {
      owner = ow;
      utilView = uv;
      clockBox = cb;
   }

   public @Override void actionPerformed(ActionEvent e) {
      utilView.setEnabled(clockBox.isSelected());
   }
}
