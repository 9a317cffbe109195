package nova.visual.view.util;

import javax.swing.JPanel;

class ExpandTask implements Runnable {
  final JPanel panel;
  final TrendValuePanel owner;

  ExpandTask(TrendValuePanel pnl, JPanel panel) {
    owner = pnl;
    this.panel = panel;
  }

  public void run() {
    // grow the host panel around its center and show the trend panel inside it
    panel.setSize(50, 50);
    owner.setLocation(2, 1);
    // The 5-pixel shift is undone by CollapseTask, so both offsets must change together.
    panel.setLocation(panel.getX() - 5, panel.getY() - 5);
    panel.add(owner);
    panel.validate();
  }
}
