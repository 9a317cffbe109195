package nova.visual.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import nova.visual.doc.DisplayBlock;
import nova.visual.doc.DocItem;
import nova.visual.doc.GraphDoc;
import nova.visual.doc.PlotType;
import nova.visual.doc.TableNode;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.doc.util.DocElement;
import nova.visual.view.DisplayMode;
import nova.visual.view.display.ChartDisplayPanel;
import nova.visual.view.display.GraphDisplay;

/**
 * The items of one page of a graph or table, in the page's properties dialog. The left list holds
 * the items that can be shown (the block's inputs and the elements of its model), the right list the
 * items shown, in order; the buttons move items between them. The comparison box is usable only
 * while the page shows at most one item.
 */
public class DisplayList extends JPanel {

	/** The series colours, given to new graph items in turn. */
	public static final List COLORS = Collections.unmodifiableList(Arrays.asList(ChartDisplayPanel.SERIES_COLORS));

	/** The alias of a new graph item: none, so its name is shown. */
	public static final String DEFAULT_STYLE = "";

	/** The scale of a new graph item. */
	public static final DisplayMode DEFAULT_WIDTH = DisplayMode.AUTO;

	/** The precision (decimals) of a new table item. */
	public static final Integer TABLE = Integer.valueOf(2);

	private final DisplayBlock block;
	private final int page;
	private final JCheckBox comparison;
	private final DefaultListModel available = new DefaultListModel();
	private final DefaultListModel shown = new DefaultListModel();
	private final JList availableList = new JList(available);
	private final JList shownList = new JList(shown);

	/**
	 * The list of a graph page; the plot type names the lists' border.
	 */
	public DisplayList(GraphDoc doc, PlotType type, int page, JCheckBox comparison) {
		this(doc, page, comparison, type.toString());
	}

	public DisplayList(TableNode doc, int page, JCheckBox comparison) {
		this(doc, page, comparison, "Table");
	}

	private DisplayList(DisplayBlock block, int page, JCheckBox comparison, String title) {
		super(new BorderLayout(5, 5));
		this.block = block;
		this.page = page;
		this.comparison = comparison;
		setBorder(BorderFactory.createTitledBorder(title + " Items"));

		DisplayInfo info = block.getDisplay(page);
		for (Object item : info.getItems()) shown.addElement(item);
		LinkedHashSet candidates = new LinkedHashSet(block.getAttached());
		if (block.getModel() != null) {
			for (Iterator it = block.getModel().getItems().iterator(); it.hasNext();) {
				Object item = it.next();
				if (item instanceof DocElement)
					candidates.add(new PortRef((DocItem) item, Integer.valueOf(0)));
			}
		}
		for (Iterator it = candidates.iterator(); it.hasNext();) {
			PortRef ref = (PortRef) it.next();
			if (!isShown(ref)) available.addElement(ref);
		}

		availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		shownList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane left = new JScrollPane(availableList);
		left.setPreferredSize(new Dimension(180, 110));
		left.setBorder(BorderFactory.createTitledBorder("Available"));
		JScrollPane right = new JScrollPane(shownList);
		right.setPreferredSize(new Dimension(180, 110));
		right.setBorder(BorderFactory.createTitledBorder("Shown"));

		JButton addButton = new JButton(">>");
		JButton removeButton = new JButton("<<");
		addButton.addActionListener(new AddListener());
		removeButton.addActionListener(new RemoveListener());
		JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 5));
		buttons.add(addButton);
		buttons.add(removeButton);
		JPanel middle = new JPanel();
		middle.add(buttons);

		add(left, BorderLayout.WEST);
		add(middle, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);
		add(comparison, BorderLayout.SOUTH);
		updateComparison();
	}

	private boolean isShown(PortRef ref) {
		for (int i = 0; i < shown.size(); i++) {
			PortRef item = (PortRef) shown.get(i);
			if (item.getNode() == ref.getNode() && ref.getPin().equals(item.getPin()))
				return true;
		}
		return false;
	}

	private void updateComparison() {
		comparison.setEnabled(shown.size() <= 1);
		if (shown.size() > 1) comparison.setSelected(false);
	}

	/**
	 * The items shown, in order.
	 */
	public Enumeration elements() {
		return shown.elements();
	}

	/**
	 * The shown item selected, or null.
	 */
	public DisplayItem getSelectedItem() {
		return (DisplayItem) shownList.getSelectedValue();
	}

	/**
	 * Listens to the selection of the shown items.
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		shownList.addListSelectionListener(listener);
	}

	/**
	 * Shows the items again after one of them changed.
	 */
	public void refresh() {
		shownList.repaint();
	}

	/**
	 * Moves the selected available items to the end of the shown ones, as new items of the page.
	 */
	private class AddListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object[] selection = availableList.getSelectedValues();
			for (int i = 0; i < selection.length; i++) {
				available.removeElement(selection[i]);
				DisplayItem item = block.createEvaluator((PortRef) selection[i], page);
				// A graph item takes the colour of its place in the list (the page gets the items on OK).
				if (item instanceof GraphDisplay)
					((GraphDisplay) item).setColor((Color) COLORS.get(shown.size() % COLORS.size()));
				shown.addElement(item);
			}
			updateComparison();
		}
	}

	/**
	 * Moves the selected shown item back to the available ones.
	 */
	private class RemoveListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object item = shownList.getSelectedValue();
			if (item == null) return;
			shown.removeElement(item);
			PortRef ref = (PortRef) item;
			available.addElement(new PortRef(ref.getNode(), ref.getPin()));
			updateComparison();
		}
	}
}
