package nova.visual.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.text.EditorKit;

import nova.visual.Attributes2;
import nova.visual.Mode;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.ViewCanvas;
import nova.visual.doc.CanvasType;
import nova.visual.doc.DocItem;
import nova.visual.doc.TextLabel;
import nova.visual.doc.ViewMode;
import nova.visual.util.MouseUtil;
import nova.visual.view.util.HtmlPane;

/**
 * Resizable text label in schematic canvas.
 * 
 */
public class LabelView extends BaseView
{
	/** A sample label for testing fonts and colors. */
	public static JLabel sampleLabel = new JLabel("Nova");

	// @formatter:off
	/** The html body style for screen display. */
	private final String htmlTemplate = "<html>"
		+ "<head>"
		+ "<style><!--"
		+ " body, div, p {"
		+ "font-family: '%s'; "
		+ "font-size: %dpx; "
		+ "color: '#%s'; "
		+ "background-color: '#%s';"
		+ "}"
		+ "h1{font-size: %dpx;}"
		+ "h2{font-size: %dpx;}"
		+ "h3{font-size: %dpx;}"
		+ " --></style>"
		+ "</head>"
		+ "<body>"
		+ "%s"
		+ "</body>"
		+ "</html>"
	;
	// @formatter:on

	public static final int DEFAULT_WIDTH = 150;

	public static final int DEFAULT_HEIGHT = 100;

	/** The size of the resize handle. */
	public static final int HANDLE_SIZE = 11;

	/** The inset padding between view edge and content. */
	public static final int PADDING = 8;

	/** The minimum default width. */
	public static final int MIN_WIDTH = 50;

	/** The minimum default height. */
	public static final int MIN_HEIGHT = 50;

	/** The default font to use for HTML formatted text. */
	public static final Font DEFAULT_FONT = sampleLabel.getFont();

	/** A sample panel, for previewing colors. */
	static JPanel swatchPanel = new JPanel();

	/** The default fill color. */
	public static final Color DEFAULT_BACKGROUND = new Color( 220, 220, 220 );

	/** The selected color. */
	public static final Color SELECTED_COLOR = Color.black;

	/** The default color to use for fonts. */
	public static final Color DEFAULT_TEXT_COLOR = Color.black;

	/** The allowed colors to select from. */
	private static final Color[] colorPalette =
	{
		Color.black, 
		DEFAULT_BACKGROUND
	};

	/** The currently selected text font. */
	Font font = DEFAULT_FONT;

	/** The currently selected background color. */
	Color backgroundColor = DEFAULT_BACKGROUND;

	/** The currently selected foreground color. */
	Color foregroundColor = DEFAULT_TEXT_COLOR;

	/** The saved fill color. */
	private Color fillColor = DEFAULT_BACKGROUND;

	/** The size of the view when resizing started. */
	private Dimension savedSize;

	/** The resizing in progress flag. */
	private boolean resizing = false;

	/** Selects all text when activated */
	private boolean selectAllPending = false;

	/** The viewer/editor */
	private HtmlPane editor = new HtmlPane();

	/** The text content. */
	private String content;

	/** The default Swing editor kit for plain text fields. */
	private EditorKit defaultKit;

	/** The html editor kit. */
	private EditorKit htmlKit;

	/** The font selection button for the properties dialog. */
	JButton fontButton;

	/** The text color selection button for the properties dialog. */
	JButton fontColorButton;

	/** The background color selection button for the properties dialog. */
	JButton backgroundButton;

	/** The action listener for the font and color selection buttons. */
	ActionListener	buttonListener	= new LabelActionListener(this);

	/**
	 * Creates a new label view.
	 */
	public LabelView()
	{
		// Delegates with no text, id 0 and no frame, so the model is built with a null frame.
		this((String)null, 0, (NVFrame)null);
	}

	/**
	 * Creates a new label view.
	 * 
	 * @param model
	 *            the label model
	 */
	public LabelView(TextLabel model)
	{
		super(model);
		init();
	}

	/**
	 * Creates a new label view.
	 * 
	 * @param text
	 *            the text content for this label
	 * @param id
	 *            the schematic object id
	 * @param frame
	 *            the owning frame
	 */
	public LabelView(String text, Integer id, NVFrame frame)
	{
		super(text, id);
		setModel(new TextLabel(this, frame));
		init();
	}

	/**
	 * Creates a new label view using the specified parameters.
	 * 
	 * @param id
	 *            the schematic object id
	 * @param x
	 *            the x-coordinate of the top left corner in canvas space
	 * @param y
	 *            the y-coordinate of the top left corner in canvas space
	 * @param width
	 * @param height
	 * @param attrs
	 *            the attributes
	 * @param frame
	 *            the owning frame
	 */
	public LabelView(Integer id, int x, int y, int width, int height, Attributes2 attrs, NVFrame frame)
	{
		// This constructor does not call init(), so the editor, border and scroll pane are not set
		// up here; position, size and attributes come from the arguments instead.
		super(null, 0);
		setModel(new TextLabel(this, frame));

		getModel().setId(id);
		getModel().loadAttributes(attrs);
		setBounds(x, y, width, height);
		// The default size never drops below the class defaults: a 120x80 label gets 150x100,
		// while a 200x300 label keeps 200x300.
		setDefaultSize(Math.max(width, getBodyWidth()), Math.max(height, getBodyHeight()));
	}

	/**
	 * This method is overridden from the base class because the text content is
	 * stored in the model, not the view.
	 */
	@Override
	public void setNameSeq(String html, int id)
	{
		getModel().setNameSeq(html, id);
	}

	/**
	 * Sets up resources for the SchematicView.
	 */
	@Override
	protected void init()
	{
		super.init();
		LabelMouseListener m = new LabelMouseListener(this);
		editor.addMouseListener(m);
		// Captures the editor's initial kit before the HTML kit replaces it; loadEditText restores
		// it for plain-text editing.
		defaultKit = editor.getEditorKit();
		htmlKit = JEditorPane.createEditorKitForContentType("text/html");
		editor.setEditorKit(htmlKit);
		editor.addKeyListener(new LabelKeyAdapter(this));
		editor.addFocusListener(new LabelFocusAdapter(this));
		// A view copied from a source starts in EDIT mode with everything selected, and resizable.
		if (getModel() != null && getSourceText() != null)
		{
			/*
			 * Inherit the source text and start editing it.
			 */
			getModel().setText(DocItem.unescapeUnderscores(getSourceText()));
			getModel().setViewMode(ViewMode.EDIT);
			getModel().setResizable(true);
			selectAllPending = true;
		}
		component.setLayout(new BorderLayout());
		setDefaultSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		// initialize the properties from the model.
		setFillColor(getModel().getBgColor());
		// This writes the model's text color back to itself.
		setTextColor(getModel().getFgColor());
		applyFont(getModel().getFont());
		Border outside = BorderFactory.createBevelBorder(BevelBorder.RAISED);
		Border inside = BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING);
		component.setBorder(BorderFactory.createCompoundBorder(outside, inside));
		JScrollPane pane = new JScrollPane(editor);
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		component.add(pane, BorderLayout.CENTER);
		// Must run last: setText renders or loads according to the view mode, kits and colors set
		// above.
		setText(getModel().getText());
	}

	/** {@inheritDoc} */
	@Override
	public int getBodyHeight()
	{
		return DEFAULT_HEIGHT;
	}

	/** {@inheritDoc} */
	@Override
	public int getBodyWidth()
	{
		return DEFAULT_WIDTH;
	}

	/**
	 * Creates a copy of this view for the given model.
	 */
	public LabelView copy(DocItem data)
	{
		LabelView inst = new LabelView((TextLabel)data);
		inst.attachTo(this);
		return inst;
	}

	/** {@inheritDoc} */
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		// fillColor is kept apart from the display color so that deselecting restores it.
		setDisplayColor(selected ? SELECTED_COLOR : fillColor);
	}

	/**
	 * Applies the font.
	 * 
	 * Called from the property dialog when a new font is selected.
	 * 
	 * @param font
	 *            the font to use for HTML rendering
	 */
	public void applyFont(Font font)
	{
		getModel().setFont(font);
	}

	/**
	 * Sets the background color.
	 * 
	 * Called from the property dialog when a new color is selected.
	 * 
	 * @param fillColor
	 *            the background color
	 */
	public void setFillColor(Color fillColor)
	{
		this.fillColor = fillColor;
		setDisplayColor(fillColor);
		getModel().setBgColor(fillColor);
	}

	/**
	 * Set the label text color.
	 * 
	 * @param color
	 */
	public void setTextColor(Color color)
	{
		getModel().setFgColor(color);
	}

	/**
	 * Gets the current Font.
	 */
	private Font currentFont()
	{
		return getModel().getFont();
	}

	/**
	 * Get the current background color.
	 */
	private Color currentBackground()
	{
		return getModel().getBgColor();
	}

	/**
	 * Gets the current label text color.
	 */
	private Color currentForeground()
	{
		return getModel().getFgColor();
	}

	/**
	 * Refreshes the label view and switches to VIEW mode.
	 */
	private void showViewMode()
	{
		if (getModel().getViewMode() == ViewMode.EDIT) return;
		String html = readText();
		renderHtml(html);
	}

	/**
	 * Loads the html so it looks like a label.
	 * 
	 * @param text
	 *            the html content
	 */
	private void renderHtml(String text)
	{
		if (getModel().getViewMode() == ViewMode.EDIT) return;
		Font f = currentFont();
		int baseSize = f.getSize();
		// Heading sizes are truncated multiples of the body size. For 12px: h1 21, h2 18, h3 15.
		int size = (int)(baseSize * 1.8);
		int size2 = (int)(baseSize * 1.5);
		int size3 = (int)(baseSize * 1.3);
		editor.setEditorKit(htmlKit);
		editor.setEditable(false);
		// The argument order must match buildHtml: family, body size, the three heading sizes,
		// text color, then background.
		editor.setText(buildHtml(text, f.getFamily(), baseSize, size, size2, size3, getModel().getFgColor(),
			getModel().getBgColor()));
	}

	/**
	 * This method shows the text editor and switches to EDIT mode.
	 */
	private void showEditMode()
	{
		if (getModel().getViewMode() == ViewMode.VIEW) return;

		String s = readText();
		loadEditText(s);
	}

	/**
	 * Loads the plain text into the editor.
	 * 
	 * Switches the mode to EDIT.
	 * 
	 * @param s
	 *            the string to load, assumed to be plain text
	 */
	private void loadEditText(String s)
	{
		// Edit loading is skipped in VIEW mode, so callers must set the mode first.
		if (getModel().getViewMode() == ViewMode.VIEW) return;
		editor.setEditorKit(defaultKit);
		editor.setEditable(true);
		editor.setText(s);
		content = s;
		if (selectAllPending)
		{
			// select all text
			editor.setCaretPosition(0);
			editor.moveCaretPosition(s.length());
			selectAllPending = false;
		}
	}

	/**
	 * Returns the text in the editor or viewer.
	 * 
	 * If the edit mode is EDIT, the source is used. Otherwise if HTML rendering
	 * has been applied, `content` is used as the original text.
	 * 
	 * @return the plain text if the editor is active, the HTML if the viewer is
	 *         active
	 */
	private String readText()
	{
		/*
		 * edit mode
		 */
		if (editor.getContentType().equals("text/plain"))
		{
			content = editor.getText();
			getModel().setText(content);
		}
		return content;
	}

	/**
	 * Surrounds the text with correct HTML Just the body part is required for
	 * basic rendering.
	 * 
	 * @param text
	 *            the body content
	 * @param fontFamily
	 *            the font family
	 * @param size
	 *            the body font size
	 * @param size2
	 *            the h1 font size
	 * @param size3
	 *            the h2 font size
	 * @param size4
	 *            the h3 font size
	 * @param color2
	 *            the text color
	 * @param color3
	 *            the background color
	 * @return the complete html document
	 */
	private String buildHtml(String text, String fontFamily, int size, int size2, int size3, int size4, Color color2,
		Color color3)
	{
		String rawHtml = text;
		// Arguments follow the template's placeholder order. The body text is an argument, not
		// part of the format string, so '%' in it is not treated as a specifier.
		return String.format(htmlTemplate, fontFamily, size, toHex(color2), toHex(color3), size2, size3, size4, rawHtml);
	}

	/**
	 * Gets the color as a six-digit hexadecimal string.
	 */
	private String toHex(Color c)
	{
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		// Alpha is dropped. DEFAULT_BACKGROUND (220,220,220) becomes "dcdcdc".
		return String.format("%02x%02x%02x", r, g, b);
	}

	/**
	 * Refreshes the content according to the current view mode.
	 */
	public void refresh()
	{
		if (getModel().getViewMode() == ViewMode.VIEW)
		{
			showViewMode();
		} else
		{
			showEditMode();
		}
	}

	/**
	 * Gets the label model.
	 */
	public TextLabel getModel()
	{
		return (TextLabel)super.getModel();
	}

	/** {@inheritDoc} */
	@Override
	protected void handleMouse(MouseEvent e)
	{
		// A popup trigger clears the selection and opens the properties dialog. Other presses go
		// to the canvas only while the owner is not active.
		if (MouseUtil.isPopupTrigger(e))
		{
			getContainer().clearSelection();
			showPropertiesDialog();
		} else if (!isSelected(canvas))
		{
			forwardMouse(e);
		}
	}

	/**
	 * Updates the model with the current text.
	 * 
	 * @param e
	 */
	public synchronized void commitText(FocusEvent e)
	{
		// Leading and trailing whitespace is removed each time the editor loses focus.
		getModel().setText(getText().trim());
	}

	/**
	 * Called on key presses in the editor; no keys need special handling.
	 */
	public void onKeyPressed(KeyEvent e)
	{
	}

	/**
	 * Sets the plain text.
	 */
	public void setText(String text)
	{
		// Set before rendering so that readText returns this text while in VIEW mode.
		content = text;
		if (getModel().getViewMode().equals(ViewMode.VIEW))
		{
			renderHtml(text);
		} else
		{
			loadEditText(text);
		}
	}

	/**
	 * Gets the plain text.
	 * 
	 */
	public String getText()
	{
		return readText();
	}

	/**
	 * Display a properties dialog and handle the response.
	 */
	@Override
	public void showPropertiesDialog()
	{
		getContainer().getFrame().setMode(Mode.NORMAL);
		// The dialog edits these working copies through buttonListener. The model changes only if
		// the dialog is not cancelled.
		font = currentFont();
		backgroundColor = currentBackground();
		foregroundColor = currentForeground();
		Box vb = Box.createVerticalBox();
		vb.setMaximumSize(new Dimension(300, 100));
		fontButton = new JButton("Select Font");
		fontColorButton = new JButton("Select Font Color");
		backgroundButton = new JButton("Select Background Color");
		fontButton.addActionListener(buttonListener);
		fontColorButton.addActionListener(buttonListener);
		backgroundButton.addActionListener(buttonListener);
		JRadioButton[] buttons =
		{
			new JRadioButton("Model Canvas"), 
			new JRadioButton("Dashboard")
		};
		JRadioButton[] buttons2 =
		{
			new JRadioButton("View"), 
			new JRadioButton("Edit")
		};
		JRadioButton[] buttons3 =
		{
			new JRadioButton("No"), 
			new JRadioButton("Yes")
		};
		ButtonGroup group1 = new ButtonGroup();
		group1.add(buttons[0]);
		group1.add(buttons[1]);
		ButtonGroup group2 = new ButtonGroup();
		group2.add(buttons2[0]);
		group2.add(buttons2[1]);
		ButtonGroup group3 = new ButtonGroup();
		group3.add(buttons3[0]);
		group3.add(buttons3[1]);
		if (getModel().getCanvasType() == CanvasType.FLOW)
		{
			buttons[0].setSelected(true);
		} else
		{
			buttons[1].setSelected(true);
		}
		if (getModel().getViewMode().equals(ViewMode.VIEW))
		{
			buttons2[0].setSelected(true);
		} else
		{
			buttons2[1].setSelected(true);
		}
		if (getModel().isResizable())
		{
			buttons3[1].setSelected(true);
		} else
		{
			buttons3[0].setSelected(true);
		}
		Box subBox1 = Box.createVerticalBox();
		subBox1.add(fontButton);
		subBox1.add(fontColorButton);
		subBox1.add(backgroundButton);
		// create the sample panel
		swatchPanel = new JPanel();
		swatchPanel.setPreferredSize(new Dimension(100, 75));
		swatchPanel.add(sampleLabel);
		subBox1.add(Box.createVerticalStrut(20));
		subBox1.add(swatchPanel);
		subBox1.add(Box.createVerticalStrut(20));
		Box hb = Box.createHorizontalBox();
		
		Box subBox2 = Box.createVerticalBox();
		subBox2.add(new JLabel("Location"));
		subBox2.add(buttons[0]);
		subBox2.add(buttons[1]);
		
		Box subBox3 = Box.createVerticalBox();
		subBox3.add(new JLabel("Mode"));
		subBox3.add(buttons2[0]);
		subBox3.add(buttons2[1]);
		
		Box subBox4 = Box.createVerticalBox();
		subBox4.add(new JLabel("Resizable?"));
		subBox4.add(buttons3[0]);
		subBox4.add(buttons3[1]);
		
		hb.add(subBox2);
		hb.add(Box.createHorizontalStrut(40));
		hb.add(subBox3);
		hb.add(Box.createHorizontalStrut(40));
		hb.add(subBox4);
		
		vb.add(subBox1);
		vb.add(hb);
		
		sampleLabel.setFont(font);
		sampleLabel.setBackground(backgroundColor);
		swatchPanel.setBackground(backgroundColor);
		sampleLabel.setForeground(foregroundColor);
		vb.repaint();
		int status;
		// Same value as JOptionPane.CANCEL_OPTION. This result, or closing the dialog, skips applying the changes.
		final int CANCEL = 2;
		status = JOptionPane.showOptionDialog(component, // parent component
			vb, // the dialog content
			"Label Properties", // title
			JOptionPane.OK_CANCEL_OPTION, // button layout
			JOptionPane.INFORMATION_MESSAGE, // message type
			null, // icon
			null, // option labels (none->default)
			null); // default button (none)
		if (status == CANCEL || status == JOptionPane.CLOSED_OPTION) return;
		applyFont(font);
		setFillColor(backgroundColor);
		setTextColor(foregroundColor);
		// "Model Canvas" maps to FLOW and "Dashboard" to ALT.
		getModel().setCanvasType(buttons[0].isSelected() ? CanvasType.FLOW : CanvasType.ALT);
		getModel().setViewMode(buttons2[0].isSelected() ? ViewMode.VIEW : ViewMode.EDIT);
		getModel().setResizable(buttons3[1].isSelected());
		if (getModel().getViewMode().equals(ViewMode.VIEW))
		{
			showViewMode();
		} else
		{
			showEditMode();
		}
		/*
		 * Return the view to its previous canvas to handle canvas location
		 * changes.
		 */
		SchematicCanvas sc = canvas;
		detach(canvas);
		attachTo(sc);
		canvas.repaint();
		component.repaint();
	}

	/**
	 * Creates a handle for this item.
	 */
	public ResizeHandle createPanel()
	{
		return new ResizeHandle(this);
	}

	/**
	 * Gets the available colors for this item.
	 * 
	 * @return an array of colors which this item will accept as its color
	 */
	@Override
	public Color[] getColors()
	{
		return colorPalette;
	}

	/**
	 * Returns a rectangular outline whose dimensions match the size of the
	 * panel.
	 * 
	 * @return the view size rectangle
	 */
	@Override
	public PathIterator getOutline()
	{
		// The outline is the full view rectangle in canvas coordinates.
		return new Rectangle2D.Float(getX(), getY(), getViewWidth(), getViewHeight()).getPathIterator(null);
	}

	/**
	 * Respond to attach event by moving view into zero-layer for drawing.
	 * 
	 * @param owner
	 */
	@Override
	public void onAttached(SchematicCanvas owner)
	{
		ViewCanvas parent = getContainer();
		// Does nothing if the panel is not in this container. Swing paints index 0 on top.
		if (!parent.isAncestorOf(component)) return;
		parent.setComponentZOrder(component, 0);
	}

	/**
	 * Gets the shape of the resize handle.
	 */
	protected Polygon getHandleShape()
	{
		// An 11-pixel square in the bottom-right corner, in view-local coordinates. For a 150-wide
		// view, x runs from 139 to 149.
		int[] xs =
		{
			getViewWidth() - HANDLE_SIZE, 
			getViewWidth() - HANDLE_SIZE, 
			getViewWidth() - 1, 
			getViewWidth() - 1
		};
		int[] ys =
		{
			getViewHeight() - 1, 
			getViewHeight() - HANDLE_SIZE, 
			getViewHeight() - HANDLE_SIZE, 
			getViewHeight() - 1
		};
		return new Polygon(xs, ys, 4);
	}

	/** {@inheritDoc} */
	@Override
	public void reparent(final SchematicCanvas newOwner, Point location)
	{
		// ALT labels live in the owner's owner, matching getContainer. Using the same rule here
		// keeps detach able to find the panel.
		ViewCanvas newParent = getModel().getCanvasType() == CanvasType.ALT ? newOwner.getOwner() : newOwner;
		if (location != null)
		{
			setPosition(location);
		}
		if (getParentContainer() != null)
		{
			// The panel is removed from its old container before being added, so it is never in
			// two containers.
			getParentContainer().remove(component);
		}
		if (newParent != null)
		{
			newParent.add(component);
		}
		relayout();
		setCanvas(newOwner);
	}

	/**
	 * Detach this base view from the view component.
	 */
	@Override
	public void detach(SchematicCanvas owner)
	{
		ViewCanvas parent = getContainer();
		if (parent != null)
		{
			parent.remove(component);
		}
		this.setCanvas((SchematicCanvas)null);
	}

	/** {@inheritDoc} */
	@Override
	public ViewCanvas getContainer()
	{
		if (canvas == null) return null;
		if (getModel().getCanvasType() == CanvasType.ALT)
		{
			return canvas.getOwner();
		}
		return canvas;
	}

	// === EVENT HANDLING METHODS ======================================

	/**
	 * Detects a mouse press which may indicate a click-and-hold resize.
	 * 
	 * If a mouse press occurs inside the resize area, then the resizing flag is
	 * set to true. Otherwise, the event is processed normally.
	 * 
	 * @param ev
	 *            the mouse event
	 */
	@Override
	public void onMousePressed(MouseEvent ev)
	{
		Polygon handle = getHandleShape();
		// Resizing starts only inside the handle, when not locked and when the resizable
		// flag is set. Every other press goes to the normal handling.
		if (handle.contains(ev.getPoint()) && !locked && getModel().isResizable())
		{
			/*
			 * a mouse event was detected in the resize area and the item is
			 * resizable
			 */
			savedSize = getBaseSize();
			// The drag start point and base size give the reference for each later drag delta.
			dragOrigin = ev.getPoint();
			resizing = true;
		} else
		{
			super.onMousePressed(ev);
		}
	}

	/**
	 * Cancels the resizing drag operation.
	 * 
	 * @param ev
	 *            the input MouseEvent
	 */
	@Override
	public void onMouseReleased(MouseEvent ev)
	{
		if (resizing)
		{
			resizing = false;
			component.repaint();
		} else
		{
			super.onMouseReleased(ev);
		}
	}

	/**
	 * Resize the view interactively.
	 * 
	 */
	@Override
	public void onMouseDragged(MouseEvent ev)
	{
		if (resizing)
		{
			// New size is the size at press plus the drag offset, with a minimum of 50. A 150-wide
			// label dragged 120px left gives 30, so it is held at 50.
			int newWidth = Math.max(savedSize.width + (ev.getX() - dragOrigin.x), MIN_WIDTH);
			int newHeight = Math.max(savedSize.height + ev.getY() - dragOrigin.y, MIN_HEIGHT);
			// resize the panel
			component.setSize(newWidth, newHeight);
			// move the resize handle below the view
			nameLabel.setLocation(getX(), getY() + getViewHeight() + 5);
			// notify the parent of the model
			getModel().getParent().markChanged();
			relayout();
			component.repaint();
		} else
		{
			super.onMouseDragged(ev);
		}
	}

	/**
	 * Creates a duplicate of this view using its data.
	 */
	@Override
	public BaseView copyFor(DocItem data)
	{
		return copy(data);
	}
}
