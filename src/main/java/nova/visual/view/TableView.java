/*
 * Shows a table display node as a raised panel with a tabbed pane holding one read-only text area
 * per table, plus a row with a save button, Normal and Compare radio buttons, and a pin indicator.
 * The TableNode document supplies the tab count, the titles and each tab's compare flag.
 * rebuildTabs keeps the tabs and the textAreas and titleLabels arrays in step with it, either from
 * scratch or incrementally. Tab changes come back through stateChanged, which syncs the radio
 * buttons to the document. editProperties runs a repeatable properties dialog, and the save button
 * exports the selected tab as CSV through loadCsv and then saveCsv.
 */
package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nova.visual.Attributes2;
import nova.visual.NVFrame;
import nova.visual.doc.DisplayBlock;
import nova.visual.doc.DocItem;
import nova.visual.doc.TableNode;
import nova.visual.doc.display.DisplayInfo;
import nova.visual.util.DisplayList;
import nova.visual.util.MouseUtil;

public class TableView extends ChartViewBase implements
		ChangeListener {
	static final int DEFAULT_WIDTH = 300;
	static final int DEFAULT_HEIGHT = 200;
	static final int CELL_WIDTH = 30;
	static final int CELL_HEIGHT = 30;
	static final int MAX_TABLES = 11;
	static final int MIN_WIDTH = 20;
	static final int MIN_HEIGHT = 20;

	/**
	 * Index 0 is the highlighted background and index 1 the normal one, as setHighlighted and init
	 * pick them; getColors hands out this same array.
	 */
	static final Color[] BACKGROUND_COLORS = { Color.black,
			Color.magenta.brighter() };

	static final Color[] TEXT_COLORS = { Color.white, Color.black };


	static final ImageIcon TABLE_ICON = new ImageIcon(TableView.class.getResource("util/resources/table.gif"));

	static final ImageIcon PIN_ICON = new ImageIcon(
			TableView.class.getResource("util/resources/purple-pushpin.png"));
	static final ImageIcon PIN_PUSHED_ICON = new ImageIcon(
			TableView.class.getResource("util/resources/purple-pinpushed.png"));
	static final Font TABLE_FONT = new Font("Courier", Font.PLAIN, 10);
	public static final String DEFAULT_TITLE = "Untitled";

	public static final String CSV_EXTENSION = ".csv";
	/**
	 * Built from the extension without its dot, so it matches names whose lowercased extension is
	 * exactly csv, such as data.CSV.
	 */
	public static final CsvFileFilter CSV_FILTER = new CsvFileFilter(CSV_EXTENSION
			.substring(1));

	int width = 200;
	int height = 200;


	// display components
	private JTextArea[] textAreas = new JTextArea[1];
	/**
	 * Indexed by tab, like textAreas; rebuildTabs replaces or resizes both arrays so that slot i
	 * always belongs to tab i.
	 */
	private JLabel[] titleLabels = new JLabel[1];
	/**
	 * Package access lets SaveButtonListener read the selected tab; it stays null until the first
	 * rebuildTabs.
	 */
	JTabbedPane tabbedPane;
	int spacing = 10;
	int margin = 30;
	int padding = 5;
	int selectedTable;
	int rowHeight = 25;
	/**
	 * Updated by loadCsv each time a file is chosen, and used by saveCsv as the directory to write
	 * into.
	 */
	String lastDirectory = "";

	private JRadioButton normalButton;
	/**
	 * Package access lets ModeSelectionListener compare an event's source against this button.
	 */
	JRadioButton compareButton;

	private JButton saveButton;


	/**
	 * Construct a view without a name or a frame
	 */
	public TableView() {
		// Delegates with a null name, count 0 and no frame; the model is a fresh TableNode bound
		// to this view.
		this((String) null, 0, null);
	}

	/**
	 * Construct a table view with a document model.
	 * 
	 * @param model
	 *            A document model
	 */
	public TableView(TableNode model) {
		// The model must be set before init, because init and rebuildTabs read the tab count,
		// titles and flags through getDocument().
		super(model);
		init();
	}

	/**
	 * Construct a view with a name, count and frame for components.
	 * 
	 * @param base
	 *            Name of this view
	 * @param count
	 *            Position in the ordering
	 * @param frame
	 *            Parent frame where components appear
	 */
	public TableView(String base, Integer count, NVFrame frame) {
		super(base, count);
		// Same ordering as above: set the model first, then init.
		setModel(new TableNode(this, frame));
		init();
	}

	/**
	 * Construct a view with an id, geometry and saved attributes.
	 */
	public TableView(Integer id, String baseName, Integer count, int x, int y,
			int width, int height, Attributes2 attributes, NVFrame frame) {
		super(baseName, count, x, y, width, height);
		setModel(new TableNode(this, frame));
		init();
		// id is unboxed, so a null id throws NullPointerException; the attributes load only after
		// init has built the tabs.
		getDocument().setId(id.intValue());
		getDocument().setBaseName(baseName);
		this.setBounds(x, y, width, height);
		getDocument().loadAttributes(attributes);
		this.setSize(new Dimension(width, height));
		// altX and altY fall back to the given x and y when the attributes lack them; stored
		// values must be Integers or the cast fails.
		this.setAltLocation(((Integer) DocItem.attrOrDefault(attributes, "altX", x)).intValue(), 
						 ((Integer) DocItem.attrOrDefault(attributes, "altY", y)).intValue());
		this.setMinimumSize(30, 30);
	}

	/*****************************************************************************
	 * Initialization
	 *****************************************************************************/

	@Override
	protected void init() {
		super.init();

		this.setOpaque(true);
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// Starts unhighlighted, matching setHighlighted(false).
		this.setBackground(BACKGROUND_COLORS[1]);

		this.setLabelText(DocItem.unescapeUnderscores(getTitle()));
		// Create the save button and the mode radio buttons
		saveButton = new JButton("Save Data");
		normalButton = new JRadioButton("Normal");
		compareButton = new JRadioButton("Compare");
		// One listener serves both buttons and tells them apart by the event source; the
		// ButtonGroup keeps exactly one of them selected.
		ModeSelectionListener msl = new ModeSelectionListener(this);
		normalButton.addActionListener(msl);
		compareButton.addActionListener(msl);
		ButtonGroup bg = new ButtonGroup();
		bg.add(normalButton);
		bg.add(compareButton);
		// In restricted mode the save button is disabled and, further down, never gets its
		// listener, so it cannot export.
		if (NVFrame.restricted)
		    saveButton.setEnabled(false);

		// Build buttons
		Box hb = Box.createHorizontalBox();
		JPanel previewPanel = new PreviewPanel(this);
		previewPanel.setPreferredSize(new Dimension(32, 32));
		hb.add(this.saveButton);
		hb.add(Box.createHorizontalStrut(10));
		hb.add(this.normalButton);
		hb.add(compareButton);

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setOpaque(false);
		buttonsPanel.setLayout(new BorderLayout());
		buttonsPanel.add(hb, BorderLayout.CENTER);
		buttonsPanel.add(previewPanel, BorderLayout.EAST);

		// Add components to parent container
		add(buttonsPanel, BorderLayout.NORTH);
		add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
		this.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);



		// Must follow creation of the radio buttons: rebuildTabs sets their selection, and the
		// change listener it installs can call stateChanged while tabs are added, which reads them
		// too.
		this.rebuildTabs(true);

		if (!NVFrame.restricted) {
		    // The listener registers itself on the button in its constructor, so the local
		    // reference does not need to be kept.
		    SaveButtonListener sbl = new SaveButtonListener(this, this.saveButton);
		}
	}

	/**
	 * Enables or disables both radio buttons together. Disabling also forces Normal and clears the
	 * document's compare flag for the selected tab, so the document and the visible buttons agree.
	 */
	private void updateComparisonControls(boolean b) {
		this.normalButton.setEnabled(b);
		this.compareButton.setEnabled(b);
		if (!b) {
			this.normalButton.setSelected(true);
			// internal sync on model
			Integer selected = this.tabbedPane.getSelectedIndex();
			getDocument().setEnabledAt(selected, false);
		}
	}

	@Override
	public void refreshTabTitles() {
		// Assumes the document has a display for every existing tab index.
		for (int i = 0; i < this.tabbedPane.getTabCount(); i++) {
			DisplayInfo tab = getDocument().getDisplay(i);
			this.tabbedPane.setTitleAt(i, tab.getTitle());
		}
	}

	/**
	 * With b true, throws away the tabbed pane and arrays and builds every tab anew. With b false,
	 * it resizes in place: Arrays.copyOf truncates or null-pads the arrays, surplus tabs are
	 * removed from the end, kept tabs are retitled, and only new indexes get components. Example:
	 * 3 tabs growing to 5 builds tabs 3 and 4 and selects 4; 4 shrinking to 2 removes tabs 3 and
	 * 2, retitles 0 and 1, builds none and selects 1. The radio buttons then follow the selected
	 * tab's compare flag.
	 */
	@Override
	public void rebuildTabs(boolean b) {
		int tableCount = getTabCount();
		// Read before anything is replaced, so the incremental path knows how many tabs already
		// exist; it is 0 before the first build.
		int oldCount = (this.tabbedPane == null) ? 0
				: this.tabbedPane.getTabCount();

		if (b) {
			if (this.tabbedPane != null) {
				this.container.remove(this.tabbedPane);
			}

			this.textAreas = new JTextArea[getTabCount()];
			this.titleLabels = new JLabel[getTabCount()];
			this.tabbedPane = new JTabbedPane();
			// Attached before any tab is added, so the selection change caused by adding the first
			// tab already reaches stateChanged.
			this.tabbedPane.addChangeListener(this);
		} else {
			this.textAreas = Arrays.copyOf(textAreas, tableCount);
			this.titleLabels = Arrays.copyOf(titleLabels, tableCount);
		}
		// First index that needs new components: 0 for a full rebuild, otherwise the old tab
		// count.
		int h = (b) ? 0 : oldCount;

		if (!b) {
			// remove redundant tabs, then re-label the remaining
			if (tableCount < oldCount) {
				// Removes from the end so that lower indexes, and with them their array slots,
				// stay aligned.
				while (this.tabbedPane.getTabCount() > tableCount) {
					this.tabbedPane
							.remove(this.tabbedPane.getTabCount() - 1);
				}
			}
			for (int a = 0; a < Math.min(tableCount, oldCount); a++) {
				DisplayInfo tab = getDocument().getDisplay(a);
				this.tabbedPane.setTitleAt(a, tab.getTitle());
			}
		}

		for (int i = h; i < tableCount; i++) {
			DisplayInfo tab = getDocument().getDisplay(i);

			// The text areas are read-only here; saveCsv later exports the selected tab's text.
			this.textAreas[i] = new JTextArea();
			this.textAreas[i].setFont(TABLE_FONT);
			this.titleLabels[i] = new JLabel();
			this.titleLabels[i].setFont(TABLE_FONT.deriveFont(Font.BOLD));
			this.textAreas[i].setEditable(false);
			this.titleLabels[i]
					.setBorder(BorderFactory.createCompoundBorder(BorderFactory
							.createEtchedBorder(), BorderFactory
							.createEmptyBorder(0, 13, 0, 0)));

			JPanel textAreaPanel = new JPanel();
			JPanel tablePanel = new JPanel();
			tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			tablePanel.setLayout(new BorderLayout());
			tablePanel.add(this.titleLabels[i], BorderLayout.NORTH);
			tablePanel.add(new JScrollPane(this.textAreas[i]),
					BorderLayout.CENTER);
			this.tabbedPane.addTab(tab.getTitle(), tablePanel);
		}
		if (b) {
			// Only a full rebuild adds the new pane to this panel and revalidates; the incremental
			// path keeps the pane already shown.
			this.add(this.tabbedPane, BorderLayout.CENTER);
			super.revalidateView();
		} else {
			// Jumps to the last tab, so a newly added table is shown right away.
			this.tabbedPane.setSelectedIndex(this.tabbedPane.getTabCount() - 1);
		}
		if (getDocument().isEnabledAt(Integer.valueOf(this.tabbedPane.getSelectedIndex()))) {
			this.compareButton.setSelected(true);
		} else {
			this.normalButton.setSelected(true);
		}

		DisplayInfo tab = getDocument().getDisplay(
				this.tabbedPane.getSelectedIndex());
		// The flag passed on is true when the selected display has at most one item.
		boolean hideMode = tab.size() <= 1;

		updateComparisonControls(hideMode);

	}





	@Override
	public Integer getSelectedTab() {
		// Returns null before the first rebuild, which ModeSelectionListener checks for.
		return (this.tabbedPane == null) ? null : Integer.valueOf(this.tabbedPane
				.getSelectedIndex());
	}

	/**
	 * Rebuilds all tabs from the document and refreshes their titles.
	 */
	@Override
	public void reload() {
		// Fits the tab count to the document's display count first, because rebuildTabs sizes
		// everything from getTabCount().
		this.fitTabCount(getDocument().getDisplayCountValue());
		this.rebuildTabs(true);

		// Runs over textAreas, whose length rebuildTabs has just set to the tab count.
		for (int i = 0; i < this.textAreas.length; i++) {
			DisplayInfo tab = getDocument().getDisplay(i);

			this.tabbedPane.setTitleAt(i, tab.getTitle());
		}
	}

	public TableView createCopy(DocItem model) {
		// The cast requires a TableNode; any other DocItem throws ClassCastException.
		TableView copy = new TableView((TableNode) model);
		copy.attachTo(this);
		return copy;
	}

	@Override
	public int getSelectedIndex() {
		// Maps -1 (no tab selected) to 0, so callers always get an index of at least 0.
		return Math.max(this.tabbedPane.getSelectedIndex(), 0);
	}

	@Override
	public void setTitle(int selectedTable, String title) {
		// Updates the base title first and then the visible tab text, which requires the tab to
		// exist.
		super.setTitle(selectedTable, title);
		this.tabbedPane.setTitleAt(selectedTable, title);
	}

	/*****************************************************************************
	 * Additional display management
	 *****************************************************************************/

	@Override
	public void setHighlighted(boolean highlight) {
		super.setHighlighted(highlight);
		setBackground(BACKGROUND_COLORS[highlight ? 0 : 1]);
	}

	@Override
	public ImageIcon getIcon() {
		return TABLE_ICON;
	}

	public TableNode getDocument() {
		return (TableNode) super.getModel();
	}

	public JTextArea getTextArea(int i) {
		// Indexes past the end give null, while negative ones throw.
		return (i < this.textAreas.length) ? this.textAreas[i] : null;
	}

	public JLabel getTitleLabel(int i) {
		return (i < this.titleLabels.length) ? this.titleLabels[i] : null;
	}

	/**
	 * Shows the properties dialog for table index and repeats while the TableSpinnerListener
	 * attached to both spinners reports reopen; each pass rebuilds all widgets from the document.
	 * index must lie in 0..displayCount-1, or SpinnerNumberModel rejects it. OK applies the
	 * display list, title, header, compare flag, pin and refresh rate to the clamped page; Cancel
	 * or closing the dialog applies nothing. updateAfterEdit runs once, after the last pass.
	 */
	@Override
	public void editProperties(int index) {
		boolean again;
		TableSpinnerListener listener;
		do {

			int count = getDocument().getDisplayCount();

			// panel to hold content
			JPanel propPanel = new JPanel();
			int s = BoxLayout.Y_AXIS;

			propPanel.setLayout(new BoxLayout(propPanel, s));
			// /////////////////
			// TOP ROW
			// /////////////////
			// create page spinner
			SpinnerNumberModel spinnerModel = new SpinnerNumberModel(index, 0,
					count - 1, 1);
			JSpinner pageSpinner = new JSpinner(spinnerModel);

			// create total pages spinner
			SpinnerNumberModel totalPagesSpinnerModel = new SpinnerNumberModel(
					1, 1, 100, 1);
			JSpinner totalPagesSpinner = new JSpinner(totalPagesSpinnerModel);
			// Preloaded with the current tab count; any change reaches the TableSpinnerListener
			// attached below.
			totalPagesSpinner.setValue((getTabCount()));

			JToggleButton pinButton = new JToggleButton(PIN_ICON);
			pinButton.setSelectedIcon(PIN_PUSHED_ICON);
			pinButton.setSelected(isPinned());

			JCheckBox compareBox = new JCheckBox("Comparison?");
			// Disabled here; DisplayList receives it, and its selection at OK time becomes the
			// tab's compare flag.
			compareBox.setEnabled(false);
			compareBox.setSelected(getDocument().isEnabledAt(
					Integer.valueOf(index)));

			// create table title text field
			JTextField tableTextField = new JTextField(10);

			// create column 0 header text field
			JTextField headerTextField = new JTextField(8);

			//preload table title data
			tableTextField.setText(getDocument().getExpression(index));

			//preload column0 data
			headerTextField.setText(getDocument().getHeader());

			// horizontal box in which to pack components
			Box pageNumBox;
			pageNumBox = Box.createHorizontalBox();

			JPanel tableTitleLabelPanel = new JPanel();
			tableTitleLabelPanel.add(new JLabel("Table Title"));

			pageNumBox.add(tableTitleLabelPanel);
			pageNumBox.add(Box.createHorizontalStrut(2));

			JPanel tableTitlePanel = new JPanel();
			tableTitlePanel.add(tableTextField);

			pageNumBox.add(tableTitlePanel);
			pageNumBox.add(Box.createHorizontalStrut(10));

			JPanel col0HeaderLabelPanel = new JPanel();
			col0HeaderLabelPanel.add(new JLabel("Column 0 Header"));

			pageNumBox.add(col0HeaderLabelPanel);
			pageNumBox.add(Box.createHorizontalStrut(2));

			JPanel col0HeaderPanel = new JPanel();
			col0HeaderPanel.add(headerTextField);

			pageNumBox.add(col0HeaderPanel);
			pageNumBox.add(Box.createHorizontalStrut(15));

			JPanel totalPagesLabelPanel = new JPanel();
			totalPagesLabelPanel.add(new JLabel("Total Pages"));

			pageNumBox.add(totalPagesLabelPanel);
			pageNumBox.add(Box.createHorizontalStrut(2));

			JPanel totalPagesPanel = new JPanel();
			totalPagesPanel.add(totalPagesSpinner);

			pageNumBox.add(totalPagesPanel);
			pageNumBox.add(Box.createHorizontalStrut(10));

			JPanel pageNumberLabelPanel = new JPanel();
			pageNumberLabelPanel.add(new JLabel("Page"));

			pageNumBox.add(pageNumberLabelPanel);
			pageNumBox.add(Box.createHorizontalStrut(2));

			JPanel pageNumberPanel = new JPanel();
			pageNumberPanel.add(pageSpinner);

			pageNumBox.add(pageNumberPanel);
			pageNumBox.add(Box.createHorizontalStrut(10));

			pageNumBox.add(pinButton);
			pageNumBox.add(Box.createHorizontalStrut(10));

			pageNumBox.add(Box.createVerticalBox());

			JPanel pageNumBoxPanel = new JPanel();
			pageNumBoxPanel.add(pageNumBox);

			propPanel.add(pageNumBoxPanel);

			// /////////////////
			// DISPLAY LIST
			// ////////////////
			// Create alias and precision fields
			JTextField aliasField = new JTextField(15);
			JTextField precisionField = new JTextField(3);
			JButton alterButton = new JButton("Set");
			alterButton.setEnabled(false);

			JPanel bar = new JPanel();
			bar.add(new JLabel("Precision"));
			bar.add(Box.createHorizontalStrut(4));
			bar.add(precisionField);
			bar.add(Box.createHorizontalStrut(6));
			bar.add(new JLabel("Alias"));
			bar.add(Box.createHorizontalStrut(4));
			bar.add(aliasField);
			bar.add(Box.createHorizontalStrut(4));
			bar.add(alterButton);

			// data display list
			DisplayList displayList = new DisplayList(this.getDocument(),
					index, compareBox);

			PropertyListener ll = new PropertyListener(this, displayList,
					alterButton, precisionField, aliasField);

			propPanel.add(displayList);

			JPanel barPanel = new JPanel();
			barPanel.add(bar);
			propPanel.add(barPanel);

			// /////////////////
			// BOTTOM ROW - DISPLAY PARAMS
			// ////////////////
			// create refresh rate text field
			JTextField rateTextField = new JTextField(5);
			// The refresh rate is read from, and later written to, the document's display index
			// for this table.
			rateTextField.setText(Integer.toString(getDocument()
					.getDisplayIndex(index)));

			JPanel rateBoxPanel = new JPanel();
			rateBoxPanel.add(new JLabel("Refresh Rate"));
			rateBoxPanel.add(Box.createHorizontalStrut(15));
			rateBoxPanel.add(rateTextField);
			propPanel.add(rateBoxPanel);

			// open up dialog
			listener = new TableSpinnerListener(this, index, pageSpinner);
			pageSpinner.addChangeListener(listener);
			totalPagesSpinner.addChangeListener(listener);

			// open up option pane dialog
			JOptionPane panel = new JOptionPane(propPanel,
					JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			JDialog dia = panel.createDialog(container, "Set Table Properties");
			// The listener gets the pane and dialog before the dialog opens, because setVisible
			// blocks until the modal dialog closes.
			listener.bind(panel, dia);
			dia.setVisible(true);

			// finish setting other params
			if (panel.getValue() != null) {
				if (panel.getValue() instanceof Integer) {
					if (((Integer) panel.getValue()).intValue() == JOptionPane.OK_OPTION) {
						// Clamps in case the page count shrank during the dialog: index 4 with 3
						// tabs left applies to tab 2.
						int selected = Math.min(index, getTabCount() - 1);
						setDisplayList(selected, displayList);
						setTitle(selected, tableTextField.getText());
						getDocument().setHeader(headerTextField.getText());
						getDocument().setEnabledAt(Integer.valueOf(selected),
								compareBox.isSelected());
						setPinned(pinButton.isSelected());

						// set refresh rate
						try {
							// Values below 1 become 1, so 0 or -5 store 1. Text that is not an
							// integer shows an error and keeps the old rate, while the settings
							// applied above stay in place.
							getDocument().setDisplayIndex(selected,
									Math.max(Integer.parseInt(rateTextField.getText()),1));
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(container, "\"Refresh Rate\" must be an integer", "Error",
									JOptionPane.ERROR_MESSAGE);
						}

						updateComparisonControls(getDocument().getDisplay(
								selected).size() <= 1);
						getDocument().onAdded();
					}
				}
			}
			// The listener's page decides which tab is selected and where the next pass starts.
			index = listener.page;
			this.tabbedPane.setSelectedIndex(index);
			again = listener.reopen;
		} while (again);
		updateAfterEdit();
	}

	/**
	 * Shows a save-mode dialog suggesting "<title>.csv" in the last used directory. Returns the
	 * chosen file's name without its directory and extension, or null when cancelled, and remembers
	 * the file's directory.
	 */
	protected String loadCsv(int id) {
		String title = getDocument().getDisplay(id).getTitle();
		String suffix = CSV_EXTENSION;

		FileDialog fd = new FileDialog(getFrame());
		fd.setFilenameFilter(TableView.CSV_FILTER);
		fd.setDirectory(this.lastDirectory);
		//calculate the suggested name by adding to the original
		fd.setFile(title + suffix);
		fd.setMode(FileDialog.SAVE);
		fd.setVisible(true);

		String filename = fd.getFile();
		if (filename == null) {
			return null;
		}
		// saveCsv later re-appends the extension to the bare name returned here, giving a single
		// .csv.
		File file = new File(fd.getDirectory() + File.separator + filename);
		String contents = MouseUtil.baseName(file);
		// Updated only when a file was chosen, so the next dialog opens in that directory.
		this.lastDirectory = file.getParent();
		return contents;
	}

	/**
	 * Turns space-aligned text into CSV one line at a time: each line is trimmed, split on runs of
	 * spaces (tabs stay inside fields), and its fields are joined by commas. Example: "  0.0   1.5
	 * 2 " becomes "0.0,1.5,2\n", and a blank line becomes just a newline. An IOException stops
	 * reading and returns what has been built so far.
	 */
	protected String toCsv(String s, int id) {
		StringBuffer sbuf = new StringBuffer();
		BufferedReader reader = new BufferedReader(new StringReader(s));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				StringTokenizer str = new StringTokenizer(line, " ");
				while (str.hasMoreElements()) {
					sbuf.append(str.nextToken()).append(
							str.hasMoreElements() ? "," : "");
				}
				sbuf.append("\n");
			}
		} catch (IOException e) {
		}
		return sbuf.toString();
	}

	/**
	 * Example: labels {"x","y"} give "time,x,y\n"; no labels give "time,\n". In Compare mode each
	 * run is a column: two runs of x give "time,x run 1,x run 2\n".
	 */
	private String buildCsvHeader(int tableIndex) {
		String h = "time,";
		DisplayInfo info = getDocument().getDisplay(tableIndex);
		String[] labels = info.getLabels();
		for (int i = 0; i < info.getItemCount(); i++) {
			// Compare mode repeats the first label, so labels must hold at least one entry; normal
			// mode needs one label per item.
			h += info.isCompDisplay() ? labels[0] + " run " + (i + 1) : labels[i];
			if (i != info.getItemCount() - 1)
				h += ",";
		}
		h += "\n";
		return h;
	}

	/**
	 * path is the bare name from loadCsv; the file written is path plus .csv inside lastDirectory,
	 * holding buildCsvHeader's line followed by toCsv of the selected tab's text. Returns path on
	 * success, and null when path is null or when writing fails, after showing an error.
	 */
	protected String saveCsv(String path) {
		if (path == null)
			return path;
		File f = new File(lastDirectory, path);
		try {
			PrintWriter p = new PrintWriter(
								new BufferedWriter(
									new FileWriter(f.getPath() + CSV_EXTENSION)
								)
							);
			// Uses the tab selected now, the same one SaveButtonListener passed to loadCsv.
			int index = this.tabbedPane.getSelectedIndex();
			String header = this.buildCsvHeader(index);
			p.print(header);
			p.print(toCsv(this.textAreas[index].getText(), index));
			p.close();
			// PrintWriter keeps write errors to itself; checkError after close turns them into an
			// IOException so the catch below reports them.
			if (p.checkError())
				throw new IOException("Cannot write to file " + f.getPath() + CSV_EXTENSION);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(container, "I/O Error:  " + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return path;

	}

	@Override
	public int getBodyWidth() {
		// Both body dimensions are the fixed 30-pixel cell size, whatever the view's actual size.
		return CELL_WIDTH;
	}

	@Override
	public int getBodyHeight() {
		return CELL_HEIGHT;
	}


    @Override
    public Color[] getColors() {
        return BACKGROUND_COLORS;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
		// Mirrors the end of rebuildTabs: each tab change re-selects the radio button from the new
		// tab's compare flag and re-evaluates the controls.
		if (getDocument().isEnabledAt(Integer.valueOf(this.tabbedPane.getSelectedIndex()))) {
			this.compareButton.setSelected(true);
		} else {
			this.normalButton.setSelected(true);
		}

		DisplayInfo tab = getDocument().getDisplay(
				this.tabbedPane.getSelectedIndex());
		boolean hideMode = tab.size() <= 1;
		updateComparisonControls(hideMode);
	}

	/**
	 * Returns the TableNode, so the base class sees the same model as getDocument().
	 */
	@Override
	public DisplayBlock getModel() {
		return getDocument();
	}

    /**
     * Lets the base class copy views without knowing this subclass; the model must be a TableNode.
     */
    @Override
    public BaseView copyFor(DocItem model) {
        return createCopy(model);
    }

}
