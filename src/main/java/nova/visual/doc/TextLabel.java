/*
 * A text label keeps its text, font, colours, canvas type, resize flag and view mode, and is shown
 * through a LabelView. writeXml emits id, position, size, text and canvas type. It adds Font,
 * bgcol and fgcol child elements only for values that differ from the LabelView defaults;
 * otherwise the tag is self-closing. loadAttributes restores only the text and canvas type.
 */
package nova.visual.doc;

import java.awt.Color;
import java.awt.Font;

import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.ViewCanvas;
import nova.visual.view.LabelView;
import nova.xml.XmlWriter;

public class TextLabel extends DocItem  {

	private String text = "";
	private java.awt.Font font = LabelView.DEFAULT_FONT;
	private java.awt.Color bgColor = LabelView.DEFAULT_BACKGROUND;
	private java.awt.Color fgColor = LabelView.DEFAULT_TEXT_COLOR;
	/**
	 * Stays null until loadAttributes, initCanvasType or setCanvasType sets it, and writeXml calls
	 * toString on it, so it must be set before writing.
	 */
	private CanvasType canvasType;
	private boolean resizable = false;
    private ViewMode viewMode = ViewMode.VIEW;

	public TextLabel() {
		setView(new LabelView(this));
	}

	public TextLabel(String label, Integer id, NVFrame nvf) {
		super(label, id.intValue(), nvf);
		setView(new LabelView(this));
	}

	/**
	 * Uses the given view instead of creating a LabelView.
	 */
	public TextLabel(LabelView view, NVFrame nvf) {
		super(view, nvf);
	}

	@Override
	public BlockType getKind() {
		return BlockType.LABEL;
	}

	public void setText(String s) {
		text = s;
	}
	public String getText() {
		return text;
	}

	public Font getFont() {
		return font;
	}
	public void setFont(Font nf) {
		font = nf;
	}

	public Color getBgColor() {
		return bgColor;
	}

	public void setBgColor(Color c) {
		bgColor = c;
	}

	public Color getFgColor() {
		return fgColor;
	}
	public void setFgColor(Color color) {
		fgColor = color;
	}

	/**
	 * Returns a duplicate of this label.
	 */ 	
	@Override
	public DocItem duplicate(boolean retain) {
		// The copy comes from the superclass; only the font and colours are set here, sharing the
		// same immutable AWT objects.
		TextLabel instance = (TextLabel)super.duplicate(retain);
		instance.font = font;
		instance.bgColor = bgColor;
		instance.fgColor = fgColor;
		return instance;
	}

	// writes an xml version of this label.
	@Override
	public void writeXml(StringBuffer sb, int level) {
		XmlWriter.openTag(sb, level, getKind().toString(), "id", Long.toString(getId().intValue()), "x", Integer.toString(getView().getX()), "y", Integer.toString(getView().getY()));
		XmlWriter.writeAttributes(sb, new String[]{ 
			"width", Integer.toString(getView().getViewWidth()), 
			"height", Integer.toString(getView().getViewHeight())
		});
        XmlWriter.writeAttributes(sb, new String[]{ "text", text });
		XmlWriter.writeAttributes(sb, new String[]{"canvastype", canvasType.toString()});
		Font f = getFont();
		Color bg = getBgColor();
		Color fg = getFgColor();
		// For example, the default font with a non-default background gives a start tag, one bgcol
		// element and an end tag.
		if (f.equals(LabelView.DEFAULT_FONT) && bg.equals(LabelView.DEFAULT_BACKGROUND) && fg.equals(LabelView.DEFAULT_TEXT_COLOR)) {
			XmlWriter.closeEmptyTag(sb);
		} else {
			XmlWriter.closeStartTag(sb);
			if (!f.equals(LabelView.DEFAULT_FONT)) {
				// Style is the AWT style bit mask: PLAIN 0, BOLD 1, ITALIC 2.
				XmlWriter.writeElement(sb, level+3, "Font", new String[]{ "family", f.getFamily(), "size", Integer.toString(f.getSize()), "style", Integer.toString(f.getStyle()) });
			}
			if (!bg.equals(LabelView.DEFAULT_BACKGROUND)) {
				// Only red, green and blue are written; alpha is not kept.
				XmlWriter.writeElement(sb, level + 3, "bgcol", new String[]{ "r", Integer.toString(bg.getRed()), "g", Integer.toString(bg.getGreen()), "b", Integer.toString(bg.getBlue()) });
			}
			if (!fg.equals(LabelView.DEFAULT_TEXT_COLOR)) {
				XmlWriter.writeElement(sb, level + 3, "fgcol", new String[]{ "r", Integer.toString(fg.getRed()), "g", Integer.toString(fg.getGreen()), "b", Integer.toString(fg.getBlue()) });
			}
			XmlWriter.writeEndTag(sb, level, getKind().toString());
		}
	}

	@Override
	public void loadAttributes(Attributes2 attr) {
        setText((String)attrOrDefault(attr, "text", ""));
		// A missing attribute gives FLOW. Any string other than FLOW or ALT makes Enum.valueOf
		// throw IllegalArgumentException.
		canvasType = Enum.valueOf(CanvasType.class, (String)attrOrDefault(attr, "canvastype", "FLOW"));
	}

	/**
	 * A SchematicCanvas gives FLOW; any other canvas, or null, gives ALT.
	 */
	public void initCanvasType(ViewCanvas model) {
		if (model instanceof SchematicCanvas) {
			canvasType = CanvasType.FLOW;
		} else {
			canvasType = CanvasType.ALT;
		}
	}
	
	public CanvasType getCanvasType() {
		return canvasType;
	}

	public void setCanvasType(CanvasType t) {
		canvasType = t;
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean b) {
		resizable = b;
	}

	public ViewMode getViewMode() {
		return viewMode;
	}

	public void setViewMode(ViewMode mode) {
		viewMode = mode;
	}
}
