/*
 * Builds the application's main window and routes its menu, tool bar and drop commands to the
 * console, project I/O, model navigator, model tree and canvases. Construction wires those parts
 * in dependency order and ends by registering an untitled project; every later new or opened
 * project also passes through registerProject, which clears the undo history and hands the project
 * to the I/O object. Selecting a tree node shows its model through the navigator, and updateView
 * then fits the title, dividers, clock label and undo history to the shown model. The static flags
 * and the clipboard are shared by every frame in the JVM, and the insert-tool state is read back
 * through getters.
 */
package nova.visual;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

import nova.Nova;
import nova.common.ComponentIcons;
import nova.help.HelpLinks;
import nova.help.PrimopsDialog;
import nova.info.InfoDialog;
import nova.io.ProjectIO;
import nova.mac.MacAboutHandler;
import nova.mac.MacAppEventListener;
import nova.mac.MacPreferencesHandler;
import nova.modelbrowser.ModelBrowserPanel;
import nova.pref.Layout;
import nova.pref.UserLevel;
import nova.script.NSConsole;
import nova.script.host.Clock;
import nova.util.NameChecker;
import nova.util.NameFormatter;
import nova.util.Registry;
import nova.visual.doc.ClockChip;
import nova.visual.doc.CodeModel;
import nova.visual.util.ClockState;
import nova.visual.util.RunManager;
import nova.visual.view.util.RangePanel;

/**
 * The main window: menus, the tool bar of editor modes and insert tools, the model tree, the
 * schematic canvas beside its dashboard canvas, the frame console, and the time and clock labels.
 * It creates and wires the console, the project I/O, the navigator and the canvases.
 */
public class NVFrame extends JFrame {

	/**
	 * Read by Nova's static block; the licence lookup is always made.
	 */
	public static boolean skipLicenseLookup = false;
	/**
	 * Applet mode sets this; openProjectFile then asks for a project name and opens it through
	 * openFile instead of showing a file chooser.
	 */
	public static boolean loadFromCodeBase = false;
	public static boolean loadFromResources = false;
	/**
	 * Set in applet mode, where nothing may be written to the user's disk.
	 */
	public static boolean restricted = false;
	/**
	 * Static, so a sheet copied in one frame can be pasted in any other frame of the same JVM.
	 */
	public static Sheet clipboard = null;
	/**
	 * Default divider of the canvas pane and of the console pane, per layout style.
	 */
	public static int[] mainPaneSplits = {600, 350};
	/**
	 * Both split arrays are indexed by the ordinal of the preferred layout, so entry i belongs to
	 * the i-th Layout constant.
	 */
	public static int[] actionPaneSplits = {520, 560};

	/**
	 * Static and set by quit just before the simulation is stopped, so code that asks isQuitting
	 * during shutdown sees true.
	 */
	private static boolean quitting = false;
	private static final int DEFAULT_WIDTH = 1000;
	private static final int DEFAULT_HEIGHT = 700;

	private NSConsole console;
	private ProjectIO io;
	private ModelNavigator navigator;
	private ModelTree modelTree;
	private SchematicCanvas canvas;
	private DesignCanvas design;
	private JSplitPane mainPane, actionPane;
	/**
	 * A single space rather than empty text keeps the label's preferred height, so the status row
	 * doesn't collapse before the first time or clock text arrives.
	 */
	private JLabel timeLabel = new JLabel(" ");
	private JLabel clockLabel = new JLabel(" ");
	/**
	 * Cleared whenever a project is registered and whenever updateView finds a different model
	 * shown, so every edit in it belongs to the current canvas.
	 */
	private UndoManager undoManager = new UndoManager();
	/**
	 * The model whose canvas produced the edits now in the undo history; updateView compares it
	 * with the shown model.
	 */
	private Model undoModel = null;
	private Action undoAction, redoAction, cutAction, copyAction, pasteAction, deleteAction,
			duplicateAction, convertAction;
	private JToggleButton selectTool, arrowTool;
	/**
	 * The mode and the three fields after it make up the insert tool: chooseTool sets them
	 * together and the canvas reads them through the getters.
	 */
	private Mode mode = Mode.NORMAL;
	private ItemType itemType = ItemType.STOCK;
	private Class blockClass = ItemType.STOCK.blockClass;
	private CodeModel codeModel = null;
	private HighlightState highlightState = HighlightState.OFF;
	/**
	 * Starts at the working directory and follows the folder of each registered project file and
	 * of each document picked in the model browser.
	 */
	private String directory = System.getProperty("user.dir");
	private JApplet applet = null;
	private Properties props;
	/**
	 * When true, showPreferences applies the new preferences to this frame but does not write the
	 * properties file.
	 */
	private boolean saved;

	/**
	 * Set while an edit is undone or redone: the canvas rebuilds a restored arrow through its
	 * normal path, which posts an edit that must not enter the history.
	 */
	private boolean undoing = false;
	/**
	 * Every accepted edit enters the history, marks the open project dirty so confirmDiscard will
	 * offer to save it, and re-enables undo or redo as the history now allows.
	 */
	private UndoableEditListener undoListener = new UndoableEditListener() {
		public void undoableEditHappened(UndoableEditEvent e) {
			if (undoing) return;
			undoManager.addEdit(e.getEdit());
			if (getProject() != null) getProject().setDirty(true);
			updateUndoActions();
		}
	};

	/**
	 * buildFrame has to run first, because it creates the I/O object and the navigator and
	 * registers an untitled project; if the file then fails to load, the untitled project stays
	 * open.
	 */
	public NVFrame(String filename, Integer width, Integer height, Properties props, boolean saved) {
		super("Nova");
		this.props = props;
		this.saved = saved;
		buildFrame(width, height);
		if (filename != null) openFile(filename);
	}

	/**
	 * A null file becomes a null path, so the frame starts with only the untitled project.
	 */
	public NVFrame(File file, Integer width, Integer height, Properties props, boolean saved) {
		this(file == null ? null : file.getPath(), width, height, props, saved);
	}

	/**
	 * Applet mode: projects are read from the applet's code base and nothing is written locally.
	 */
	public NVFrame(JApplet applet, int width, int height) {
		// The two static flags it sets change every frame in this JVM, not only this one. A width
		// or height of 0 or less becomes null, which means the default size.
		super("Nova");
		this.applet = applet;
		this.saved = true;
		loadFromCodeBase = true;
		restricted = true;
		buildFrame(width > 0 ? width : null, height > 0 ? height : null);
	}

	/**
	 * The order of steps matters. Actions come first because createActions disables the selection
	 * actions and the menu bar adds them. The console must exist before the run bar takes its
	 * actions. newProject comes last because it needs the I/O object, the navigator and the tree.
	 */
	private void buildFrame(Integer width, Integer height) {
		createActions();
		console = new NSConsole(this);
		console.setFrame(this);
		io = new ProjectIO(this);
		navigator = new ModelNavigator(this);
		console.addPropertyChangeListener(navigator);
		modelTree = new ModelTree(this);
		design = new DesignCanvas(this);
		canvas = new SchematicCanvas(this);
		canvas.setOwner(design);
		JScrollPane canvasScroll = new JScrollPane(canvas);
		canvas.setScrollPane(canvasScroll);
		canvas.setTransferHandler(new ChipDropHandler());

		mainPane = new JSplitPane(getOrientation(), canvasScroll, new JScrollPane(design));
		// The divider starts at the default for the preferred layout; updateView later moves it to
		// the split saved with the project.
		mainPane.setDividerLocation(mainPaneSplits[getLayoutIndex()]);
		// Every divider move is stored in the open project, and updateView restores it when the
		// view is rebuilt.
		mainPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (getProject() != null) getProject().setMainPaneSplit((Integer) e.getNewValue());
			}
		});
		// A resize weight of 1.0 gives all extra height to the canvases above, so the console
		// keeps its height when the window grows or shrinks.
		actionPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainPane, console.getFrameConsole().panel);
		actionPane.setDividerLocation(actionPaneSplits[getLayoutIndex()]);
		actionPane.setResizeWeight(1.0);
		actionPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Unlike the main split, this split is stored per model, so every model shown
				// brings back its own console height.
				if (getCurrentModel() != null) getCurrentModel().setActionPaneSplit((Integer) e.getNewValue());
			}
		});
		JSplitPane treePane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(modelTree), actionPane);
		// The model tree starts 160 pixels wide.
		treePane.setDividerLocation(160);

		JPanel status = new JPanel(new BorderLayout());
		status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		// One run manager is handed to the console and also sits in the middle of the status row,
		// between the time and clock labels.
		RunManager runManager = new RunManager();
		console.setRunManager(runManager);
		status.add(timeLabel, BorderLayout.WEST);
		status.add(runManager, BorderLayout.CENTER);
		status.add(clockLabel, BorderLayout.EAST);

		// A two-row grid stacks the editing tools over the run controls and gives both rows the
		// same height.
		JPanel bars = new JPanel(new GridLayout(2, 1));
		bars.add(createToolBar());
		bars.add(createRunBar());
		getContentPane().add(bars, BorderLayout.NORTH);
		getContentPane().add(treePane, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		setJMenuBar(createMenuBar());
		setPreferredSize(new Dimension(width == null ? DEFAULT_WIDTH : width,
				height == null ? DEFAULT_HEIGHT : height));

		// Closing the window only calls quit, so a user who cancels the save prompt keeps the
		// window open.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});

		HelpLinks.loadHelpIndex();
		// A failure to install any Mac handler is printed and ignored, so the frame still opens;
		// on a Mac the Help menu leaves out Preferences and About, which these handlers provide.
		if (Nova.isMac) {
			try {
				MacAppEventListener.install(this);
				MacAboutHandler.install(this);
				MacPreferencesHandler.install(this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		newProject();
	}

	private int getLayoutIndex() {
		// The ordinal of the layout preference picks the entry of mainPaneSplits and
		// actionPaneSplits.
		return Nova.preferences.layout.ordinal();
	}

	/**
	 * A wide layout puts the dashboard beside the schematic, a narrow one below it.
	 */
	private int getOrientation() {
		return Nova.preferences.layout == Layout.WIDE ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
	}

	// === Actions, menus and tools ====================================

	private abstract class FrameAction extends AbstractAction {
		/**
		 * A key of 0 means no accelerator; any other key is combined with the platform's menu
		 * shortcut modifier, for example Z becomes Undo's shortcut.
		 */
		FrameAction(String name, int key) {
			super(name);
			if (key != 0)
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key,
						getToolkit().getMenuShortcutKeyMaskEx()));
		}
	}

	private void createActions() {
		undoAction = new FrameAction("Undo", KeyEvent.VK_Z) {
			public void actionPerformed(ActionEvent e) {
				// The flag is cleared in finally, so an exception thrown by undo cannot leave the
				// edit listener ignoring every later edit.
				undoing = true;
				try {
					// undo is called only when the history allows it, and the action's enabled
					// state is refreshed after the flag is cleared either way.
					if (undoManager.canUndo()) undoManager.undo();
				} finally {
					undoing = false;
				}
				updateUndoActions();
			}
		};
		redoAction = new FrameAction("Redo", KeyEvent.VK_Y) {
			public void actionPerformed(ActionEvent e) {
				undoing = true;
				try {
					if (undoManager.canRedo()) undoManager.redo();
				} finally {
					undoing = false;
				}
				updateUndoActions();
			}
		};
		cutAction = new FrameAction("Cut", KeyEvent.VK_X) {
			public void actionPerformed(ActionEvent e) {
				// The selection is deleted only when copying it succeeded, so a failed cut loses
				// nothing.
				if (canvas.copySelection(ItemType.CUT)) canvas.deleteSelection();
			}
		};
		copyAction = new FrameAction("Copy", KeyEvent.VK_C) {
			public void actionPerformed(ActionEvent e) {
				canvas.copySelection(ItemType.COPY);
			}
		};
		pasteAction = new FrameAction("Paste", KeyEvent.VK_V) {
			public void actionPerformed(ActionEvent e) {
				canvas.pasteClipboard();
			}
		};
		deleteAction = new FrameAction("Delete", 0) {
			public void actionPerformed(ActionEvent e) {
				canvas.deleteSelection();
			}
		};
		// Delete is replaced by the bare Delete key, with no menu modifier.
		deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		duplicateAction = new FrameAction("Duplicate", KeyEvent.VK_D) {
			public void actionPerformed(ActionEvent e) {
				canvas.duplicateSelection();
			}
		};
		convertAction = new FrameAction("Convert to Pins ...", 0) {
			public void actionPerformed(ActionEvent e) {
				canvas.convertToPins();
			}
		};
		// Undo and redo start disabled on the empty history, and the selection actions stay off
		// until setSelectionActive is called with true.
		updateUndoActions();
		setSelectionActive(false);
	}

	/**
	 * Each menu item runs its job through a FrameAction, so its shortcut uses the same modifier as
	 * the edit actions.
	 */
	private JMenuItem item(String name, int key, final Runnable job) {
		return new JMenuItem(new FrameAction(name, key) {
			public void actionPerformed(ActionEvent e) {
				job.run();
			}
		});
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu("File");
		file.add(item("New", KeyEvent.VK_N, new Runnable() { public void run() {
			// New first offers to save a changed project; cancelling that prompt keeps the current
			// project.
			if (confirmDiscard()) newProject();
		}}));
		file.add(item("Open ...", KeyEvent.VK_O, new Runnable() { public void run() {
			openProjectFile();
		}}));
		file.add(item("Browse Models ...", 0, new Runnable() { public void run() {
			browseModels();
		}}));
		file.addSeparator();
		file.add(item("Save", KeyEvent.VK_S, new Runnable() { public void run() {
			saveProject(SaveMode.SAVE);
		}}));
		file.add(item("Save As ...", 0, new Runnable() { public void run() {
			saveProject(SaveMode.SAVEAS);
		}}));
		file.add(item("Export Model ...", 0, new Runnable() { public void run() {
			exportModel();
		}}));
		file.addSeparator();
		file.add(item("Exit", KeyEvent.VK_Q, new Runnable() { public void run() {
			quit();
		}}));
		bar.add(file);

		JMenu edit = new JMenu("Edit");
		edit.add(undoAction);
		edit.add(redoAction);
		edit.addSeparator();
		edit.add(cutAction);
		edit.add(copyAction);
		edit.add(pasteAction);
		edit.add(deleteAction);
		edit.addSeparator();
		edit.add(duplicateAction);
		edit.add(convertAction);
		bar.add(edit);

		JMenu model = new JMenu("Model");
		model.add(item("New Sub-model ...", 0, new Runnable() { public void run() {
			addSubModel();
		}}));
		model.add(item("Rename Model ...", 0, new Runnable() { public void run() {
			renameModel();
		}}));
		model.add(item("Delete Model", 0, new Runnable() { public void run() {
			deleteModel();
		}}));
		model.add(item("Top Model", KeyEvent.VK_T, new Runnable() { public void run() {
			// Selecting the top model's tree node is what shows it; the navigator is reached
			// through the tree's selection listener.
			modelTree.selectModel(getOriginalModel());
		}}));
		model.addSeparator();
		model.add(item("Model Info ...", KeyEvent.VK_I, new Runnable() { public void run() {
			new InfoDialog(NVFrame.this).show(getCurrentModel());
		}}));
		model.add(item("Clock Settings ...", 0, new Runnable() { public void run() {
			editClock();
		}}));
		bar.add(model);

		JMenu view = new JMenu("View");
		JMenu highlight = new JMenu("Highlight Links");
		ButtonGroup group = new ButtonGroup();
		// One radio item per highlight state; choosing one only stores it and repaints, and the
		// canvas can read the state through getHighlightState.
		for (final HighlightState state : HighlightState.values()) {
			JRadioButtonMenuItem radio = new JRadioButtonMenuItem(new AbstractAction(state.name()) {
				public void actionPerformed(ActionEvent e) {
					highlightState = state;
					canvas.repaint();
				}
			});
			radio.setSelected(state == highlightState);
			group.add(radio);
			highlight.add(radio);
		}
		view.add(highlight);
		view.add(item("Console", KeyEvent.VK_J, new Runnable() { public void run() {
			console.setVisible(true);
		}}));
		bar.add(view);

		JMenu help = new JMenu("Help");
		help.add(item("Nova Help", 0, new Runnable() { public void run() {
			HelpLinks.openHelpPage("Nova", NVFrame.this);
		}}));
		help.add(item("Primitives ...", 0, new Runnable() { public void run() {
			new PrimopsDialog(NVFrame.this);
		}}));
		// On a Mac these two items are left out, since the Mac handlers installed in buildFrame
		// take their place.
		if (!Nova.isMac) {
			help.addSeparator();
			help.add(item("Preferences ...", 0, new Runnable() { public void run() {
				showPreferences();
			}}));
			help.add(item("About Nova", 0, new Runnable() { public void run() {
				showAbout();
			}}));
		}
		bar.add(help);
		return bar;
	}

	private JToggleButton tool(ButtonGroup group, String text, ItemType type) {
		JToggleButton button = new JToggleButton();
		// The button falls back to its text when it has no item type or no icon exists for the
		// type's kind, while the tooltip always shows the text.
		if (type != null && ComponentIcons.getIcon(type.kind) != null)
			button.setIcon(ComponentIcons.getIcon(type.kind));
		else
			button.setText(text);
		button.setToolTipText(text);
		// Tool buttons take no keyboard focus, so clicking one leaves focus on the component that
		// had it.
		button.setFocusable(false);
		group.add(button);
		return button;
	}

	private JToolBar createToolBar() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		ButtonGroup group = new ButtonGroup();
		selectTool = tool(group, "Select", null);
		selectTool.addActionListener(e -> setMode(Mode.NORMAL));
		selectTool.setSelected(true);
		bar.add(selectTool);
		arrowTool = tool(group, "Arrow", null);
		arrowTool.addActionListener(e -> setMode(Mode.ARROW));
		bar.add(arrowTool);
		bar.addSeparator();
		for (final ItemType type : ItemType.values()) {
			// Item types without a kind get no tool button.
			if (type.kind == null) continue;
			JToggleButton button = tool(group, type.label, type);
			button.addActionListener(e -> chooseTool(type));
			bar.add(button);
		}
		return bar;
	}

	/**
	 * The console's run controls, under the editing tools.
	 */
	private JToolBar createRunBar() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(new JButton(console.captureAction));
		bar.add(new JButton(console.loadAction));
		bar.add(new JButton(console.execAction));
		bar.add(new JButton(console.initAction));
		bar.add(new JButton(console.runAction));
		bar.add(new JButton(console.stepAction));
		bar.add(new JButton(console.backAction));
		bar.add(console.autoModeToggleAux);
		bar.add(console.timelineToggle);
		bar.add(console.interactToggle);
		bar.add(console.topLevelCheck);
		bar.add(console.debugCheck);
		return bar;
	}

	/**
	 * Picks the block the canvas inserts on each click. A plugin asks for its class, a code chip
	 * for the code model it runs (none: the chip's name makes a new one).
	 */
	private void chooseTool(ItemType type) {
		// Nothing is stored until every dialog has been answered. Cancelling a dialog, or naming a
		// class that can't be found, returns to NORMAL mode and keeps the previous tool.
		Class cls = type.blockClass;
		CodeModel chip = null;
		if (type == ItemType.PLUGIN) {
			// While the plugin tool is already chosen, the dialog starts with the last plugin
			// class name.
			String name = JOptionPane.showInputDialog(this, "Plugin class name:",
					itemType == ItemType.PLUGIN ? blockClass.getName() : "");
			if (name == null) {
				setMode(Mode.NORMAL);
				return;
			}
			try {
				cls = Class.forName(name.trim());
			} catch (ClassNotFoundException ex) {
				JOptionPane.showMessageDialog(this, "No plugin class " + name, "Plugin Error", JOptionPane.ERROR_MESSAGE);
				setMode(Mode.NORMAL);
				return;
			}
		} else if (type == ItemType.CODECHIP) {
			Vector choices = new Vector();
			// The first choice is the text (new), and the code models of the project's registry
			// follow it.
			choices.add("(new)");
			for (Iterator i = getSymbols().getAll().iterator(); i.hasNext(); )
				choices.add(i.next());
			Object choice = JOptionPane.showInputDialog(this, "Code model:", "Code Chip",
					JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
			if (choice == null) {
				setMode(Mode.NORMAL);
				return;
			}
			// Choosing (new) is a String, not a CodeModel, so codeModel stays null and the chip's
			// name makes a new code model.
			if (choice instanceof CodeModel) chip = (CodeModel) choice;
		}
		itemType = type;
		blockClass = cls;
		codeModel = chip;
		// INSERT mode leaves the pressed tool button as it is and only gives the canvas a
		// crosshair cursor.
		setMode(Mode.INSERT);
	}

	private void updateUndoActions() {
		undoAction.setEnabled(undoManager.canUndo());
		redoAction.setEnabled(undoManager.canRedo());
	}

	/**
	 * Takes a dragged model name onto the schematic canvas as a chip of that model.
	 */
	private class ChipDropHandler extends TransferHandler {
		@Override
		public boolean canImport(TransferSupport support) {
			// Any string is accepted; the model tree drags out a node as its name, so a dropped
			// node arrives here.
			return support.isDataFlavorSupported(DataFlavor.stringFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			try {
				String name = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				// A drop places the chip where the mouse was released; a paste or other non-drop
				// import places it at (20, 20).
				Point at = support.isDrop() ? support.getDropLocation().getDropPoint() : new Point(20, 20);
				canvas.placeChip(name.trim(), at);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
	}

	// === Projects ======================================================

	private void registerProject(Project2 project) {
		// Edits of the previous project's canvas can't be undone in the new one, so the history is
		// discarded before the I/O object takes over the project.
		undoManager.discardAllEdits();
		updateUndoActions();
		io.registerProject(project);
		io.loading = false;
		File file = project.getFile();
		// Only a project read from a file with a parent folder moves the working directory; a new
		// project leaves it where it was.
		if (file != null && file.getParent() != null)
			setDirectory(file.getParent());
	}

	public void newProject() {
		// Every new project starts as Untitled, owned by the navigator, with the default main
		// split of the preferred layout.
		registerProject(new Project2("Untitled", navigator, mainPaneSplits[getLayoutIndex()]));
	}

	private void openProjectFile() {
		if (!confirmDiscard()) return;
		// In code-base mode there is no file chooser: the typed name goes to openFile, and
		// cancelling the dialog does nothing.
		if (loadFromCodeBase) {
			String name = JOptionPane.showInputDialog(this, "Project name:");
			if (name != null) openFile(name);
			return;
		}
		// A cancelled chooser or an unreadable file gives null, and the current project then stays
		// open.
		Project2 project = io.readProject(ProjectIO.chooseOpenFile(this));
		if (project != null) registerProject(project);
	}

	public void openFile(String path) {
		Project2 project = io.loadProject(path);
		if (project != null) registerProject(project);
	}

	/**
	 * Returns the project it registered, or null when nothing could be loaded.
	 */
	public Project2 openProject(String dir, String fileName) {
		Project2 project = io.loadProjectFromDir(fileName, dir);
		if (project != null) registerProject(project);
		return project;
	}

	private void saveProject(SaveMode saveMode) {
		// resolveProject and restoreOpened are a pair, as in getProject(boolean) and endCapture;
		// restoreOpened runs even when the save dialog is cancelled and no file is written.
		Project2 project = io.resolveProject(true);
		File file = io.saveProjectAs(project, saveMode);
		if (file != null) io.writeProject(project, file);
		io.restoreOpened();
		// the top node is measured again: it shows the project's new name
		modelTree.updateUI();
		updateView();
	}

	/**
	 * Writes the model shown, with its sub-models, as a project of its own.
	 */
	private void exportModel() {
		// false resolves the model shown with its sub-models rather than the whole project.
		io.exportProject(io.resolveProject(false));
	}

	private void browseModels() {
		if (!confirmDiscard()) return;
		JButton select = new JButton("Select");
		JButton done = new JButton("Done");
		ModelBrowserPanel panel = new ModelBrowserPanel(this, Nova.preferences.getModelPath(), ProjectIO.EXTENSION, ".png", select, done);
		// The browser panel uses its own Select and Done buttons as the dialog's options; it gets
		// the dialog and the pane so it can close them itself.
		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
				null, new Object[] {select, done});
		JDialog dialog = pane.createDialog(this, "Models");
		panel.setDialog(dialog);
		panel.setOptionPane(pane);
		dialog.setVisible(true);
		// The dialog is modal, so this runs after it closes and moves the working directory only
		// when a document was chosen.
		if (panel.getDocument() != null && panel.getParentDir() != null)
			setDirectory(panel.getParentDir());
	}

	/**
	 * Offers to save a changed project; false when the user cancels.
	 */
	private boolean confirmDiscard() {
		Project2 project = getProject();
		// No project, or one with no unsaved change, needs no prompt.
		if (project == null || !project.isDirty()) return true;
		int answer = JOptionPane.showConfirmDialog(this, "Save changes to " + project.getName() + "?",
				"Nova", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Closing the prompt counts as Cancel; No returns true and drops the changes, while Yes
		// saves first.
		if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) return false;
		if (answer == JOptionPane.YES_OPTION) saveProject(SaveMode.SAVE);
		return true;
	}

	private void quit() {
		if (!confirmDiscard()) return;
		// The flag is set before the simulation stops, so anything that reacts to stopSim can
		// already tell that the frame is closing.
		quitting = true;
		console.stopSim();
		dispose();
		// In an applet the frame only disposes itself; the JVM belongs to the browser, so exit is
		// called only for the desktop application.
		if (applet == null) System.exit(0);
	}

	public static boolean isQuitting() {
		return quitting;
	}

	// === Models ========================================================

	private void addSubModel() {
		String name = JOptionPane.showInputDialog(this, "Sub-model name:");
		if (name == null) return;
		// The name is checked as Project2.renameChip checks it; a model of that name is kept.
		if (!NameChecker.isValid(name) || getProject().findChip(NameFormatter.format(name)) != null) {
			JOptionPane.showMessageDialog(this, "Illegal Name: " + name, "Name Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		getProject().addChipNamed(NameFormatter.format(name));
		// The tree is rebuilt so the new model gets its node, and the model shown before stays
		// selected.
		modelTree.reload(getProject());
		modelTree.selectModel(getCurrentModel());
	}

	private void renameModel() {
		Model model = getCurrentModel();
		// The current name is the default answer; cancelling the dialog gives null and stops here.
		String name = JOptionPane.showInputDialog(this, "New name of " + model.getName() + ":", model.getName());
		if (name == null) return;
		getProject().renameChip(model.getName(), name);
		modelTree.reload(getProject());
		// The same model object is selected again, so it is found under its new name after the
		// reload.
		modelTree.selectModel(model);
	}

	private void deleteModel() {
		Model model = getCurrentModel();
		// When the project refuses the deletion, the tree and the shown model stay as they are.
		if (!getProject().deleteChip(model.getName())) return;
		modelTree.reload(getProject());
		// The deleted model can't stay shown, so the view moves to the top model.
		modelTree.selectModel(getOriginalModel());
	}

	/**
	 * Edits the start, end, step (in thousandths) and integration method of the model shown.
	 */
	private void editClock() {
		Model model = getCurrentModel();
		ClockState state = model.getClockState();
		RangePanel range = new RangePanel(state.bot, state.top, state.delta);
		JComboBox methods = new JComboBox(new Clock.Method[] {
				Clock.Method.EULER, Clock.Method.RK2, Clock.Method.RK4, Clock.Method.DISCRETE});
		methods.setSelectedItem(state.method);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(range, BorderLayout.CENTER);
		panel.add(methods, BorderLayout.SOUTH);
		if (JOptionPane.showConfirmDialog(this, panel, "Clock of " + model.getName(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
		// A step of 0 or less is refused before anything is stored, so the model keeps its old
		// clock.
		if (range.getDelta() <= 0) {
			JOptionPane.showMessageDialog(this, "The step must be more than 0", "Clock Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The speed isn't edited here, so it is copied from the old state into the new one.
		model.setClockState(new ClockState(range.getBot(), range.getTop(), range.getDelta(),
				state.speed, (Clock.Method) methods.getSelectedItem()));
		updateView();
	}

	/**
	 * A new chip of the named project model, to be placed in the model shown.
	 */
	public ClockChip findChip(String modelName) {
		// Returns null when the project has no model of that name. The chip takes the device's own
		// name and an index from the shown model, so each placement of one device gets its own
		// index.
		Model device = getProject().findChip(modelName);
		if (device == null) return null;
		String name = device.getName();
		return new ClockChip(name, getCurrentModel().getIndex(name, name), device, this);
	}

	/**
	 * Opens a named instance of the model (a chip's device, an aggregate's element) and shows it.
	 */
	public void addItem(Model model, ClockState state, String name) {
		modelTree.addInstance(model, state, name);
	}

	/**
	 * Brings title, panes and clock label in line with the model shown.
	 */
	public void updateView() {
		Project2 project = getProject();
		Model model = getCurrentModel();
		// With no project or no model shown there is nothing to fit, so the view is left
		// untouched.
		if (project == null || model == null) return;
		ModelTree.Entry entry = modelTree.getSelectedEntry();
		String shown = navigator.getCapsuleName();
		if (entry != null && entry.owner != null) shown += " in " + entry.owner.getName();
		// The top model's title shows the project name alone; any other model adds its capsule
		// name and owner, for example project Pond with capsule fish owned by Lake gives Nova -
		// Pond : fish in Lake.
		setTitle("Nova - " + project.getName() + (model == getOriginalModel() ? "" : " : " + shown));
		if (project.getMainPaneSplit() != null)
			mainPane.setDividerLocation(project.getMainPaneSplit().intValue());
		// A named instance runs on its own clock state, so that state wins over the model's clock.
		ClockState state = entry != null && entry.state != null ? entry.state : model.getClockState();
		// Clock values are kept in thousandths: bottom 0, top 12000 and step 1000 show as 0.0 ..
		// 12.0 dt 1.0.
		updateClock(state.bot / 1000.0, state.top / 1000.0, state.delta / 1000.0, state.method);
		actionPane.setDividerLocation(model.getActionPaneSplit().intValue());
		// Edits are undone on the canvas of the model they were made in.
		if (model != undoModel) {
			undoModel = model;
			undoManager.discardAllEdits();
			updateUndoActions();
		}
		design.repaint();
	}

	public void updateClock(Double low, Double high, Double dt, Clock.Method method) {
		// The method goes first, then the range and the step, each separated by two spaces.
		clockLabel.setText(method + "  " + low + " .. " + high + "  dt " + dt);
	}

	// === Modes =========================================================

	public Mode getMode() {
		return mode;
	}

	/**
	 * NORMAL returns the canvas to plain selection, INSERT places the chosen tool's block on each
	 * click, ARROW draws links from view to view.
	 */
	public void setMode(Mode mode) {
		// The stored mode changes first, so code reached from the cursor and button updates below
		// reads the new mode.
		this.mode = mode;
		switch (mode) {
		case NORMAL:
			// Pressing the Select button also shows the NORMAL mode when the mode changes after a
			// cancelled dialog or from outside the tool bar.
			selectTool.setSelected(true);
			canvas.resetCursor();
			break;
		case INSERT:
			canvas.resetToIdle(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			break;
		case ARROW:
			arrowTool.setSelected(true);
			canvas.updateButtons();
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			break;
		}
	}

	public ItemType getItemType() {
		return itemType;
	}

	public Class getBlockClass() {
		return blockClass;
	}

	public CodeModel getCodeModel() {
		return codeModel;
	}

	public HighlightState getHighlightState() {
		return highlightState;
	}

	/**
	 * Only actions that need a selection are switched; paste, undo and redo keep their own state.
	 */
	public void setSelectionActive(boolean active) {
		cutAction.setEnabled(active);
		copyAction.setEnabled(active);
		deleteAction.setEnabled(active);
		duplicateAction.setEnabled(active);
		convertAction.setEnabled(active);
	}

	public UndoableEditListener getUndoListener() {
		return undoListener;
	}

	/**
	 * Static, so a copy from any frame replaces the clipboard of all frames.
	 */
	public static void setClipboard(Sheet sheet) {
		clipboard = sheet;
	}

	// === Parts =========================================================

	public NSConsole getConsole() {
		return console;
	}

	public ModelNavigator getNavigator() {
		return navigator;
	}

	public ModelTree getModelTree() {
		return modelTree;
	}

	public SchematicCanvas getCanvas() {
		return canvas;
	}

	public Project2 getProject() {
		return navigator.getModel();
	}

	/**
	 * The project to capture: the whole project (shown from its top model until endCapture) or the
	 * model shown with its sub-models.
	 */
	public Project2 getProject(boolean topLevel) {
		return io.resolveProject(topLevel);
	}

	public void endCapture() {
		io.restoreOpened();
	}

	public Registry getSymbols() {
		// The project's history registry also supplies the code models listed when the code chip
		// tool is chosen.
		return getProject().getHistory();
	}

	public Model getCurrentModel() {
		return navigator.getCurrentModel();
	}

	public Model getOriginalModel() {
		// The project's selected model is its top model, the one the tree shows under the
		// project's name.
		return getProject() == null ? null : getProject().getSelected();
	}

	public JLabel getTimeLabel() {
		return timeLabel;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public URL getCodeBase() {
		// Null outside an applet.
		return applet == null ? null : applet.getCodeBase();
	}

	// === Application =================================================

	public void startApplet() {
		pack();
		// A null reference component centers the frame on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void showAbout() {
		// The licensee and expiry lines appear only when those values are set.
		JOptionPane.showMessageDialog(this, "Nova\n" + Nova.versionString
				+ (Nova.licensee == null ? "" : "\nLicensed to " + Nova.licensee)
				+ (Nova.EXPIRY_DATE_TEXT == null ? "" : "\nExpires on " + Nova.EXPIRY_DATE_TEXT),
				"About Nova", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Edits the user level and the layout style; unless the frame was started without a preference
	 * file (saved), they are written back to it.
	 */
	public void showPreferences() {
		JComboBox levels = new JComboBox(UserLevel.values());
		levels.setSelectedItem(Nova.preferences.level);
		JComboBox layouts = new JComboBox(Layout.values());
		layouts.setSelectedItem(Nova.preferences.layout);
		JPanel panel = new JPanel();
		panel.add(new JLabel("User level"));
		panel.add(levels);
		panel.add(new JLabel("Layout"));
		panel.add(layouts);
		if (JOptionPane.showConfirmDialog(this, panel, "Preferences", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
		Nova.preferences.level = (UserLevel) levels.getSelectedItem();
		Nova.preferences.layout = (Layout) layouts.getSelectedItem();
		// The new layout applies at once: the canvases turn to the new orientation and the divider
		// jumps to that layout's default split.
		mainPane.setOrientation(getOrientation());
		mainPane.setDividerLocation(mainPaneSplits[getLayoutIndex()]);
		console.resetButState();
		if (saved) return;
		// A frame started without properties gets a new set holding only the level and the layout.
		if (props == null) props = new Properties();
		props.setProperty("level", Nova.preferences.level.name());
		props.setProperty("layout", Nova.preferences.layout.name());
		try {
			// The preferences go to _Nova.properties in the user's home folder; a write failure is
			// reported in a dialog, and the preferences already applied stay in force.
			FileOutputStream out = new FileOutputStream(System.getProperty("user.home") + "/_Nova.properties");
			props.store(out, "Nova");
			out.close();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "I/O Error: " + ex.getMessage(), "Preferences", JOptionPane.ERROR_MESSAGE);
		}
	}
}
