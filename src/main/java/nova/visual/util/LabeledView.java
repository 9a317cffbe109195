package nova.visual.util;

/**
 * A view whose ports have names, shown as the tooltips of its panel.
 */
public interface LabeledView {

	/** The port names, indexed by port. */
	public void setLabels(String[] labels);
}
