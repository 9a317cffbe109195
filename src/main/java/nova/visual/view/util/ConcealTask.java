/*
 * Undoes a reveal on the event thread: removes the slider from the host panel, restores its normal
 * size and moves it 50 pixels right, reversing RevealTask's shift.
 */
package nova.visual.view.util;

import javax.swing.JPanel;

class ConcealTask implements Runnable {
  final JPanel panel;
  final SliderInput owner;

  ConcealTask(SliderInput owner, JPanel panel) {
    this.owner = owner;
    this.panel = panel;
  }

  public void run() {
    panel.remove(owner);
    panel.setSize(owner.normalWidth.intValue(), owner.normalHeight.intValue());
    panel.setLocation(panel.getX() + 50, panel.getY() + 0);
    panel.validate();
  }
}
