/*
 * Forwards each slider movement to SliderInput.applyValue, which reformats the field and writes it
 * to the model unless an update is under way.
 */
package nova.visual.view.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SliderChangeListener implements ChangeListener {

  final SliderInput owner;

  SliderChangeListener(SliderInput panel) {
    owner = panel;
  }

  public void stateChanged(ChangeEvent e) {
    owner.applyValue();
  }
}
