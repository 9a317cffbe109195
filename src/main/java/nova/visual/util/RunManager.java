package nova.visual.util;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nova.script.host.Clock;

/**
 * The timeline: a slider over the top clock's time range, one notch per time step. While it is
 * enabled the clock records each time it publishes and follows it with the knob; the furthest time
 * reached is the recorded part of the run. Dragging the knob back or forward within it sends the
 * clock there (wayBackMachine), which replays the run from its history.
 */
public class RunManager extends JSlider implements ChangeListener {

	private Clock clock = null;
	private double low = 0, high = 0, dt = 1;
	/**
	 * The furthest time of the run recorded so far; below low when nothing is recorded.
	 */
	private double recorded = -Double.MAX_VALUE;
	/**
	 * Set while the knob follows the clock, so that the move is not taken for a jump.
	 */
	private boolean following = false;

	public RunManager() {
		super(0, 0, 0);
		setEnabled(false);
		addChangeListener(this);
	}

	public void setClock(Clock clock) {
		this.clock = clock;
	}

	public void setTimeRange(Double lo, Double hi, Double dt) {
		low = lo;
		high = hi;
		this.dt = dt;
		final int steps = toStep(hi);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				following = true;
				setMaximum(steps);
				following = false;
			}
		});
	}

	/**
	 * A new run from the clock's low time: nothing of it is recorded yet.
	 */
	public void startRun() {
		recorded = low;
		follow(low);
	}

	public void recordTime(double t, boolean reverse, boolean atEOR) {
		// A replay (reverse) only moves over recorded times; a run forward extends the record.
		if (!reverse && t > recorded)
			recorded = t;
		follow(t);
	}

	/**
	 * A run starts from the clock's present time.
	 */
	public void start() {
		if (clock != null)
			follow(clock.getCurrent());
	}

	/**
	 * A newly loaded program: its run is not recorded yet.
	 */
	public void prepare() {
		recorded = -Double.MAX_VALUE;
		follow(low);
	}

	/**
	 * An emptied console: no program, no clock, no record.
	 */
	public void reset() {
		clock = null;
		low = high = 0;
		dt = 1;
		recorded = -Double.MAX_VALUE;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				following = true;
				setMaximum(0);
				setValue(0);
				following = false;
			}
		});
	}

	/**
	 * A jump is taken when the knob is let go; a target past the recorded part goes to its end.
	 */
	public void stateChanged(ChangeEvent evt) {
		if (following || getValueIsAdjusting() || clock == null || !isEnabled() || recorded < low)
			return;
		double target = Math.min(low + getValue() * dt, recorded);
		if (toStep(target) != getValue()) {
			follow(target);
		}
		clock.wayBackMachine(target);
	}

	private int toStep(double t) {
		return (int) Math.round((t - low) / dt);
	}

	private void follow(double t) {
		final int step = toStep(t);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				following = true;
				setValue(step);
				following = false;
			}
		});
	}
}
