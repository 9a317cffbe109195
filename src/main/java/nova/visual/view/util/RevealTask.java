/*
 * Shows the slider on the event thread: centres it in the host panel, moves the panel 50 pixels
 * left and sizes it 160 by 20.
 */
package nova.visual.view.util;

import javax.swing.JPanel;

class RevealTask implements Runnable {
  final JPanel panel;
  final SliderInput owner;

  RevealTask(SliderInput owner, JPanel panel) {
    this.owner = owner;
    this.panel = panel;
  }

  public void run() {
    panel.add(owner, "Center");
    panel.setLocation(panel.getX() - 50, panel.getY() - 0);
    panel.setSize(160, 20);
    panel.validate();
  }
}
