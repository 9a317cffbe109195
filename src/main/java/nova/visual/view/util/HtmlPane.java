package nova.visual.view.util;

import java.awt.Insets;

import javax.swing.JEditorPane;

/**
 * Editor pane for the label and info texts. It starts with the plain-text kit; callers install
 * the HTML kit or content type. The int constructor sets an even margin around the text.
 */
public class HtmlPane extends JEditorPane {

  public HtmlPane() {
    super();
  }

  public HtmlPane(int margin) {
    super();
    setMargin(new Insets(margin, margin, margin, margin));
  }
}
