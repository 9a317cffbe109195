package nova.visual.view;

/**
 * A view that an end of a flow can be connected to (a stock). Each connected flow end is held as
 * an ArrowHandle linking the flow to this view.
 */
public interface ConnectableView {

	/**
	 * The link of the given flow to this view, or null when neither end of the flow is connected
	 * here.
	 */
	ArrowHandle getArrow(FlowView flow);
}
