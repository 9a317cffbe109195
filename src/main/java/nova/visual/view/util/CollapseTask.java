/*
 * Runs on the Swing event thread to undo an expand: restores the host panel's normal size, moves
 * it back 5 pixels and removes the trend panel.
 */
package nova.visual.view.util;

import javax.swing.JPanel;

class CollapseTask implements Runnable {
  final JPanel panel;
  final TrendValuePanel owner;

  CollapseTask(TrendValuePanel pnl, JPanel panel) {
    owner = pnl;
    this.panel = panel;
  }

  public void run() {
    panel.setSize(owner.normalWidth, owner.normalHeight);
    panel.setLocation(panel.getX() + 5, panel.getY() + 5);
    panel.remove(owner);
    panel.validate();
  }
}
