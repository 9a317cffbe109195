package nova.visual;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;

import nova.script.host.Clock;
import nova.visual.util.ClockState;

/**
 * Holds the frame's open project and the model shown on its canvas. The shown model is seen as
 * one capsule of the running program, the visible capsule: the project itself for the top model,
 * or a named instance opened from a chip or an aggregate. Host components listen for changes of
 * that name to link their views.
 */
public class ModelNavigator implements PropertyChangeListener {

	public static final String VISIBLE_CAPSULE = "visibleCapsule";

	private NVFrame frame;
	private Project2 project;
	private Model current;
	/**
	 * Name of the visible capsule; null while the project's top model is shown.
	 */
	private String capsuleName;
	private Model savedModel;
	private String savedCapsule;
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public ModelNavigator(NVFrame frame) {
		this.frame = frame;
	}

	public NVFrame getFrame() {
		return frame;
	}

	/**
	 * The open project.
	 */
	public Project2 getModel() {
		return project;
	}

	public Model getCurrentModel() {
		return current;
	}

	public String getName() {
		return project == null ? null : project.getName();
	}

	public String getCapsuleName() {
		return capsuleName == null ? getName() : capsuleName;
	}

	/**
	 * Opens the given project: it becomes the console's project and its top model is shown.
	 */
	public void replaceModel(Project2 p) {
		// the project left behind lets go of its models (its batched items leave the batch)
		if (project != null)
			project.releaseAll();
		project = p;
		p.setOwner(this);
		if (current != null)
			current.unlink(frame.getCanvas());
		current = null;
		savedModel = null;
		frame.getConsole().setProject(p);
		frame.getModelTree().reload(p);
		frame.getModelTree().selectModel(p.getSelected());
	}

	/**
	 * Shows the model on the frame's canvas as the capsule of the given name (null for the top
	 * model) and tells the listeners when the visible capsule changes.
	 */
	public void show(Model model, String capsule) {
		String oldName = getCapsuleName();
		SchematicCanvas canvas = frame.getCanvas();
		if (current != null && current != model)
			current.unlink(canvas);
		current = model;
		capsuleName = capsule;
		project.refreshChip(model);
		canvas.setModel(model);
		changeSupport.firePropertyChange(VISIBLE_CAPSULE, oldName, getCapsuleName());
	}

	/**
	 * Shows the project's top model and returns the model that was shown.
	 */
	public Model switchToTop() {
		savedModel = current;
		savedCapsule = capsuleName;
		frame.getModelTree().selectModel(project.getSelected());
		return savedModel;
	}

	/**
	 * Shows the given model again; the model put aside by switchToTop keeps its capsule name.
	 */
	public void switchTo(Model model) {
		if (model == savedModel && savedCapsule != null)
			frame.getModelTree().selectName(savedCapsule);
		else
			frame.getModelTree().selectModel(model);
		savedModel = null;
		savedCapsule = null;
	}

	/**
	 * Binds every model to the open project again, after a project built from one of them was
	 * written, and shows the current model anew.
	 */
	public void reload() {
		for (Iterator i = project.chipIterator(); i.hasNext(); ) {
			((Model) i.next()).attach(project);
		}
		show(current, capsuleName);
	}

	public void refresh() {
		if (current != null)
			current.refresh();
		frame.getCanvas().repaint();
	}

	public void addVisibleCapsuleChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(VISIBLE_CAPSULE, l);
	}

	/**
	 * The console's captures and interact-mode changes refresh the views of the shown model.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		if (name.equals("captured") || name.equals("interactMode"))
			refresh();
	}

	/**
	 * Clock method of a new model: the shown model's.
	 */
	public Clock.Method getClock() {
		return getClockState().method;
	}

	// The four defaults of a new model (Project2 getDefaultBot/Top/Delta/Speed) come from
	// the shown model's clock: bottom time, top time, time step and speed.

	public Integer getBot() {
		return getClockState().bot;
	}

	public Integer getTop() {
		return getClockState().top;
	}

	public Integer getDelta() {
		return getClockState().delta;
	}

	public Integer getSpeed() {
		return getClockState().speed;
	}

	private ClockState getClockState() {
		return current != null ? current.getClockState()
				: new ClockState(0, 12000, 1000, 1000, Clock.Method.DISCRETE);
	}
}
