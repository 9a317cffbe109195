package nova.visual.view.display;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The strip above a three-dimensional display: the ranges of its axes. Its legend, shown below the
 * display, names the axes' items in their colours.
 */
public class ChartCanvas extends JPanel {

    private final JLabel rangeLabel = new JLabel(" ");
    private final JPanel legend = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));

    public ChartCanvas() {
        super(new FlowLayout(FlowLayout.LEFT, 5, 2));
        add(rangeLabel);
    }

    public Component getLegend() {
        return legend;
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        if (legend != null) legend.setBackground(color);
    }

    /**
     * Shows the ranges of the three axes.
     */
    void setRanges(float[] lo, float[] hi) {
        rangeLabel.setText(String.format("x %.3g .. %.3g    y %.3g .. %.3g    z %.3g .. %.3g",
            lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]));
    }

    /**
     * Names the items of the axes, each in its axis colour.
     */
    void setNames(String[] names, Color[] colors) {
        legend.removeAll();
        for (int i = 0; i < names.length; i++) {
            JLabel name = new JLabel(names[i]);
            name.setForeground(colors[i % colors.length]);
            legend.add(name);
        }
        legend.revalidate();
        legend.repaint();
    }
}
