package nova.visual;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The dashboard canvas beside the schematic: tables, graphs, sliders, spinners, plugins and ALT
 * labels at their alternate positions. It owns the schematic canvas's shapes shown here.
 */
public class DesignCanvas extends ViewCanvas {

	public DesignCanvas(NVFrame frame) {
		super(frame);
		setBackground(SchematicCanvas.BACKGROUND_COLOR);
		setupLayout();
		createBuffer(getGridSize());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				clearSelection();
			}
		});
	}

	/**
	 * Called when a sheet is attached to the schematic canvas: the old selection here no longer
	 * belongs to the model shown.
	 */
	public void updateButtons() {
		clearSelection();
		validate();
		repaint();
	}
}
