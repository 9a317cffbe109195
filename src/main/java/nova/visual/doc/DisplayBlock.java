package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.script.host.Clock;
import nova.script.host.Simulator;
import nova.visual.NVFrame;
import nova.visual.util.DisplayItem;
import nova.visual.util.PortRef;
import nova.visual.util.ValueSource;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.view.BaseView;
import nova.visual.view.ChartViewBase;

/**
 * Base for simulation components that feed one or more displays.
 */

public abstract class DisplayBlock extends DocItem implements
		PropertyChangeListener, ValueSource {

	protected DisplayInfo[] displays;

	/** Expression rows per display, recreated on each reset. */
	protected String[][] expressions;

	protected int displayCount = 1;

	public static final int DEFAULT_COUNT = 1;

	protected Clock clock;

	/**
	 * Per-display step counters, updated on each reset.
	 */
	private int[] counters = null;
	/**
	 * Sample bound passed to a display whose counter was reset.
	 */
	private int maxCount = 100;

	protected Clock.SimMode simMode;

	/**
	 * Per-display flags, set when a display evaluates to a map.
	 */
	protected boolean[] flags;

	@Override
	public abstract void setValue(int index, Object value,
			boolean isRate);

	public abstract boolean isPinned();

	public abstract void setPinned(boolean state);

	/** Times already evaluated in the current cycle. */
	protected HashSet visited = new HashSet();

	/**
	 * The last reset type applied to this block.
	 */
	protected Simulator.ResetType resetType = null;

	public abstract void applyDisplay(DisplayInfo displayInfo, int index,
			int resolvedCount);

	public abstract void sampleDisplay(double t, DisplayInfo displayInfo,
			int index, int resolvedCount);

	/**
	 * Subscribes to console events; a "clearDisplays" event triggers a SUPERHARD reset.
	 */
	public DisplayBlock(String title, Integer initialValue, NVFrame frame) {
		super(title, initialValue.intValue(), frame);
		// every display subscribes to these signals
		getConsole().addPropertyChangeListener(this);
		initDisplays();
	}

	public DisplayBlock(ChartViewBase view, NVFrame frame) {
		super(view, frame);
		// every display subscribes to these signals
		getConsole().addPropertyChangeListener(this);
		initDisplays();
	}

	/**
	 * Starts with one display named after the block.
	 */
	protected void initDisplays() {
		displays = new DisplayInfo[DEFAULT_COUNT];
		displays[0] = new DisplayInfo(getName(), DEFAULT_COUNT, this, false);
	}

	@Override
	public void copyFrom(DocItem other) {
		super.copyFrom(other);
		// init of displays here
		DisplayBlock db = (DisplayBlock) other;
		// Displays are deep copied; the counters array is copied as well.
		displays = new DisplayInfo[db.displays.length];
		for (int i = 0; i < displays.length; i++)
			displays[i] = db.displays[i].deepCopy();
		counters = db.counters == null ? null : db.counters.clone();
		maxCount = db.maxCount;
		simMode = db.simMode;
		ensureDisplays(db.displayCount);
	}

	public boolean isPlaced() {
		return (getChartView().getComponent().getParent() != null);
	}

	public boolean hasPanel() {
		return (getChartView().getPanel().getParent() != null);
	}

	/**
	 * Connects this block to the simulation clock.
	 */
	public void setClock(Clock clock, Simulator.ResetType resetType) {
		this.clock = clock;
		simMode = clock.getSimMode();
	}

	@Override
	public void onAdded() {
		applyReset(Simulator.ResetType.HARD);
	}

	/**
	 * With every display disabled, a rebuild is always forced. Otherwise only hard resets rebuild,
	 * and only when SUPERHARD or when the panel is not shown.
	 */
	private boolean shouldRebuild(Simulator.ResetType resetType) {
		// if there are no displays at all, flush immediately!
		if (allDisabled())
			return true;
		if (!resetType.isHard())
			return false;
		return ((resetType == Simulator.ResetType.SUPERHARD) || (!hasPanel()));
	}

	/**
	 * Resets the displays according to the given reset type.
	 */
	public void applyReset(Simulator.ResetType resetType) {
		visited.clear();
		// a HARD reset right after a SUPERHARD one is skipped
		if (resetType == Simulator.ResetType.HARD
				&& this.resetType == Simulator.ResetType.SUPERHARD) {
			this.resetType = resetType;
			return;
		}
		this.resetType = resetType;

		boolean rebuild = shouldRebuild(resetType);
		int dispCount = getDisplays().length;
		// Without a view, displays are only updated; counters and flags stay untouched.
		if (view == null) {
			for (int i = 0; i < dispCount; i++)
				updateDisplay(rebuild, i, isEnabledAt(i));
			return;
		}
		getChartView().resetView();
		((ChartViewBase) getView()).setRebuild(rebuild);
		if (counters == null || resetType.ordinal() >= Simulator.ResetType.HARD.ordinal())
			allocateCounters();
		else if (counters.length != dispCount)
			counters = Arrays.copyOf(counters, dispCount);
		expressions = new String[dispCount][];
		flags = new boolean[dispCount];
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
		for (int i = 0; i < dispCount; i++) {
			boolean enabled = isEnabledAt(i);
			// if rebuild, counters = -1,
			// else: if enabled, counters++ on MEDIUM, otherwise 0
			counters[i] = rebuild ? -1
					: enabled ? counters[i]
							+ (resetType == Simulator.ResetType.MEDIUM ? 1 : 0)
							: 0;
			// A counter of -1 here means a rebuild, so the enabled display's samples are cleared
			// with maxCount as the bound.
			if (enabled && counters[i] == -1)
				setMaxCount(i);
			if (!enabled)
				disableDisplay(i);
			updateDisplay(rebuild, i, enabled);
		}
	}

	protected void allocateCounters() {
		counters = new int[displays.length];
		for (int i = 0; i < counters.length; i++)
			counters[i] = 0;
	}

	public void update(boolean recompute, int index) {
		updateDisplay(recompute, index, isEnabledAt(index));
	}

	public void updateDisplay(boolean recompute, int index, boolean enabled) {
		// The display ends with the passed-in enabled value, even if it held another before.
		boolean oldVal = enabled;
		if (recompute) {
			// set display temporarily _off_ to avoid sync errors
			setEnabledAt(index, false);
		}
		DisplayInfo displayInfo = getDisplay(index);
		applyDisplay(displayInfo, index, resolveValue(displayInfo, index));
		setEnabledAt(index, oldVal);
	}

	/*
	 * when nothing should be drawn, this method should
	 * return true.
	 */
	public boolean allDisabled() {
		// Also true when there are no displays.
		for (int i = 0; i < getDisplays().length; i++)
			if (isEnabledAt(i))
				return false;
		return true;
	}

	public void evaluateAll(double t) {
		int index = 0;
		for (DisplayInfo displayInfo : getDisplays()) {
			sampleDisplay(t, displayInfo, index, resolveValue(displayInfo, index));
			index++;
		}
	}

	/*
	 * Whether the the display block has only single valued
	 * expressions, iff: for all displays, number of expressions
	 * in the display is always <= 1.
	 */
	public boolean isSingleValued() {
		int index = 0;
		// Also true when there are no displays.
		for (index = 0; index < getDisplays().length; index++) {
			if (getDisplay(index).getItems().size() > 1)
				return false;
		}
		return true;
	}

	protected int resolveValue(DisplayInfo info, int index) {
		// Enabled: counter plus one, never below 0 (-1 gives 0, 2 gives 3). Disabled: the
		// display's item count.
		int c = isEnabledAt(index) ? Math.max(0, counters[index] + 1) : info
				.getItemCount();
		return c;
	}

	protected int getViewIndex() {
		return ((ChartViewBase) view).getSelectedIndex();
	}

	public DisplayBlock cloneBlock() {
		return (DisplayBlock) super.cloneNode();
	}

	public int getDisplayCountValue() {
		return displays.length;
	}

	protected DisplayInfo[] getDisplays() {
		return displays;
	}

	public DisplayInfo getDisplay(int i) {
		return displays[i];
	}

	public Iterator displayIterator() {
		return Arrays.asList(displays).iterator();
	}

	protected List getDisplayList() {
		return getDisplay(getChartView().getSelectedIndex()).getItems();
	}

	public int getDisplayCount() {
		return displayCount;
	}

	public boolean ensureDisplays(int expected) {
		return resizeDisplays(expected, true);
	}

	public boolean resizeDisplays(int expected, boolean rebuild) {
		// Compares against displayCount, not the array length.
		int old = getDisplayCount();
		boolean result = (old != expected);
		int new_ = expected;
		if (old != new_) {
			// set the display count now
			displayCount = new_;
			// make a new array of the required length
			DisplayInfo[] newDisplays = new DisplayInfo[new_];
			// Passed as the prototype's count argument. New slots get indexed titles counting up
			// from the old count: growing from 2 to 4 adds titles indexed 2 and 3. Shrinking
			// truncates.
			int begin = 1;
			DisplayInfo dummy = new DisplayInfo(getName(), begin, this, false);
			copyDisplays(displays, newDisplays, dummy, old);
			displays = newDisplays;
		}
		if (rebuild && view != null)
			getChartView().setRedraw(true);
		return result;
	}

	public void setDisplayCount(int currCount) {
		if (currCount != displayCount) {
			ensureDisplays(currCount);
		}
	}

	public String getExpression(int i) {
		return displays[i].getTitle();
	}

	public void setExpression(int i, String expr) {
		displays[i].setTitle(expr);
	}

	public String getExpressionString() {
		StringBuffer result = new StringBuffer();
		for (DisplayInfo displayInfo : displays)
			result.append(displayInfo.getTitle() + " ");
		return result.toString().trim();
	}

	/**
	 * Expects at least one whitespace-separated token per display; extra tokens are ignored.
	 * Titles containing whitespace do not survive a round trip through getExpressionString.
	 */
	public void parseExpressions(String expressions) {
		StringTokenizer stok = new StringTokenizer(expressions);
		Vector v = new Vector();
		while (stok.hasMoreElements())
			v.add(stok.nextToken());
		String[] exprs = (String[]) v.toArray(new String[] {});
		for (int i = 0; i < displays.length; i++)
			displays[i].setTitle(exprs[i]);
	}

	@Override
	public void rename(String name) {
		if (parent == null || getName().equalsIgnoreCase(name))
			return;
		parent.renameItem(name, name, this);
	}

	/** check whether this display is enabled. */
	public boolean isEnabledAt(Integer index) {
		// A null index counts as disabled; setEnabledAt ignores it.
		if(index == null)
			return false;
		DisplayInfo di = getDisplay(index);
		return di.isCompDisplay();
	}

	/** Enables or disables the display at the given index. */
	public void setEnabledAt(Integer index, boolean val) {
		if(index != null) {
			DisplayInfo di = getDisplay(index);
			di.setCompDisplay(val);
		}
	}

	/*
	 * Sets the enabled state and clears all displays.
	 */
	public void setEnabledAndClear(Integer index, boolean val) {
		setEnabledAt(index, val);
		getConsole().clearDisplays();
	}

	public int getDisplayIndex(int i) {
		DisplayInfo d = getDisplay(i);
		return d.getRate();
	}

	public void setDisplayIndex(int i, int timeIndex) {
		DisplayInfo d = getDisplay(i);
		d.setRate(timeIndex);
	}

	/**
	 * Check whether we are already being evaluated in this cycle, and otherwise
	 * add to a set so we know where we are.
	 */
	public void queueEvaluation(double t) {
		// Keyed by the boxed time and cleared on every reset. A time is marked as visited even
		// when the block is neither placed nor interactive and nothing is evaluated.
		if (visited.contains(t)) {
			return;
		}
		visited.add(t);
		if (isPlaced() || frame.getConsole().isInteractive())
			evaluateAll(t);
	}

	private void setMaxCount(int i) {
		getDisplay(i).clearSamples(maxCount);
	}

	private void disableDisplay(int i) {
		DisplayInfo d = getDisplay(i);
		d.prepare();
	}

	public static void copyDisplays(DisplayInfo[] oldDisplays,
			DisplayInfo[] newDisplays, DisplayInfo prototype, int begin) {
		// Overlapping slots share references with the old array; only added slots are deep copies.
		for (int i = 0; i < Math.min(oldDisplays.length, newDisplays.length); i++)
			newDisplays[i] = oldDisplays[i];
		for (int i = oldDisplays.length; i < newDisplays.length; i++) {
			newDisplays[i] = prototype.deepCopy();
			newDisplays[i].setIndexedTitle(begin++);
		}
	}

	/*
	 * Evaluates one item of a display at the given time. A map value marks
	 * the display's flag and yields 0.
	 */
	public Double evaluateDisplay(double time, int index, int offset,
			DisplayInfo displayInfo, int resolvedCount) {
		DisplayItem instance = displayInfo.getItem(index);
		if (instance == null)
			return null;
		Object intermediate = null;
		Double result;
		// In this mode, items below resolvedCount are read from cached samples. Later items are
		// evaluated and cached at this time.
		if (displayInfo.isCompDisplay()) {
			result = ((index < resolvedCount) ? displayInfo.getSample(index,
					Double.valueOf(time)).doubleValue() : ((Number) instance.valueAt(time))
					.doubleValue());
			if (index >= resolvedCount) {
				displayInfo.putSample(index, Double.valueOf(time), result);
			}
		} else {
			intermediate = instance.valueAt(time);
			// A map value marks the display at offset and yields 0. Values that are neither Double
			// nor Integer also yield 0.
			if (intermediate instanceof java.util.Map) {
				flags[offset] = true;
				return 0.0d;
			}
			result = intermediate instanceof Double ? ((Double) intermediate)
					.doubleValue()
					: (intermediate instanceof Integer ? ((Integer) intermediate)
							.doubleValue() : 0.0d);
		}
		return result;
	}

	public java.util.Map getMapValue(double t, int index, DisplayInfo displayInfo) {
		DisplayItem instance = displayInfo.getItem(index);
		return (java.util.Map) instance.valueAt(t);
	}

	/*
	 * This method writes the displays out.
	 */
	public void writeDisplays(StringBuffer sb, int level) {
		nova.xml.XmlWriter.openTag(sb, level, "displays");
		nova.xml.XmlWriter.closeStartTag(sb);
		for (DisplayInfo displayInfo : displays)
			displayInfo.writeXml(sb, level + 3);
		nova.xml.XmlWriter.writeEndTag(sb, level, "displays");
	}

	public static final String indent(int level) {
		return nova.xml.XmlWriter.indent(level);
	}

	public void setDisplay(int index, DisplayInfo dummy) {
		displays[index] = dummy;
	}

	public void setDisplays(DisplayInfo[] displays) {
		this.displays = displays;
	}

	public ChartViewBase getChartView() {
		return (ChartViewBase) super.getView();
	}

	public void setDisplayMap(HashMap displayMap) {

		for (int i = 0; i < displays.length; i++) {
			displays[i].resolveItems(displayMap);
		}

	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Because this is a SUPERHARD reset, the next HARD reset is skipped.
		if (event.getPropertyName().equals("clearDisplays")) {
			applyReset(Simulator.ResetType.SUPERHARD);
		}
	}

	/**
	 * Returns the channels attached to this display block.
	 */
	public Collection getAttached() {
		return getConnectionSet().getSourcesOf(this);
	}

	public void attach(PortRef[] stats, int numLimit) {
		getConnectionSet().replaceInputs(stats, this, numLimit);
	}

	/**
	 * Drops every channel attached to this block. Not named detach: that is DocItem's leaving of
	 * the parent model, which attachTo relies on.
	 */
	public void detachChannels() {
		getConnectionSet().removeNodeIncoming(this);
	}
	
	/**
	 * Copies the given item into every display.
	 */
	public void updateFrom(DocItem other) {
		DisplayInfo[] displays = this.displays;
		for (int i = 0; i < displays.length; i++)
			addSource(i, new PortRef(other, Integer.valueOf(0)));
	}

	public int getCounter(int index) {
		return counters[index];
	}

	public abstract DisplayItem createEvaluator(PortRef portRef, int index);

	/**
	 * Adds an evaluator for the given port to the display at the index.
	 */
	public void addSource(int index, PortRef portRef) {
		getDisplay(index).addItem(createEvaluator(portRef, index));
	}

	/**
	 * Drops the display's item for the given port (the port's wire to this block was removed).
	 */
	public void removeSource(int index, PortRef portRef) {
		getDisplay(index).removeItem(portRef);
	}

	public Clock getClock() {
		return clock;
	}

	public Collection getDisplayRefs() {
		Vector result = new Vector();
		for (int i = 0; i < displays.length; i++) {
			result.add(new PortRef(this, Integer.valueOf(i)));
		}
		return result;
	}

	@Override
	public DocItem cloneNode() {
		return cloneBlock();
	}

	@Override
	public BaseView getView() {
		return getChartView();
	}

	@Override
	public Object clone() {
		return this.cloneBlock();
	}


}
