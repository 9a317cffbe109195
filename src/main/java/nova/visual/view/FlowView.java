/*
 * Shows a flow as a fixed 22 by 19 arrow with an input and an output ConnectHandle that link it to
 * stock views through ArrowHandles. Each constructor sets the FlowDoc model and then calls init or
 * initialize. init creates handles unless the view is hidden (highlighted) and attaches them.
 * Disconnect and reconnect methods change the FlowDoc's ends first, then the matching handle, then
 * repaint the canvas. A copy is either a hidden view sharing a model, with no handles, or a view
 * with copied handles remapped through a map.
 */
package nova.visual.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.Attributes2;
import nova.visual.doc.DocItem;
import nova.visual.doc.FlowDoc;
import nova.visual.undo.FlowUndoEdit;
import nova.visual.undo.UndoKind;
import nova.visual.util.Decorated;
import nova.visual.util.DialogBuilder;
import nova.visual.util.MouseUtil;
import nova.visual.view.util.ConnectHandle;

public class FlowView extends BaseView implements Decorated 
{
	/**
	 * Index 0 fills a selected arrow and index 1 an unselected one; FlowOverlay picks between
	 * them.
	 */
	private static final Color[] colors = {Color.black, Color.yellow}; 
	private static final int WIDTH = 22;
	private static final int HEIGHT = 19;
	
	static final Font smallFont = baseFont.deriveFont (10.0f);
	/**
	 * Six points outline the body inside 0..22 by 0..18, with notches reaching in to x=9 on the
	 * left edge and x=13 on the right edge.
	 */
	static final Polygon arrowShape =
		new Polygon (new int[] {0, WIDTH, WIDTH-9, WIDTH, 0, 9},
					 new int[] {0, 0, 9, HEIGHT-1, HEIGHT-1, 9}, 6);
	static final Stroke outlineStroke = new BasicStroke (3.0f);
	static final Line2D [] arrowLines =
	{
		new Line2D.Double (WIDTH, 0, 13, 9),
		new Line2D.Double (13, 9, WIDTH, HEIGHT-1),
		new Line2D.Double (WIDTH, HEIGHT-1, 0, HEIGHT-1)
	};
	public final static Color highlightColor = Color.blue;

	ConnectHandle inputHandle = null;
	ConnectHandle outputHandle = null;	
	/**
	 * True until the first placeAt, which then places the handles; views loaded with coordinates
	 * start at false.
	 */
	private boolean placing = true;

	public FlowView()
	{
		this ((String) null, 0, null);
	}

	public FlowView (FlowDoc doc)
	{
		this (doc, false);
	}
	
	/**
	 * A hidden flow gets an italic label showing its scale, when it has one, and starts in edit
	 * mode. init creates no new handles for it.
	 */
	public FlowView (FlowDoc doc, boolean hide)
	{
		super (doc.getBaseName(), doc.getSeqNo());
		// Must be set before init, which reads it to skip creating handles.
		highlighted = hide;
		setModel (doc);
		init();
		if (hide)
		{
			nameLabel.setFont (nameLabel.getFont().deriveFont (Font.ITALIC));
			if (getNode()!=null && getNode().getScale()!=null)
				setLabelText (getNode().getScale().toString());
			setEditing(true);
		}
	}
	
	/**
	 * Reuses the given handles. init only attaches them to this view.
	 */
	public FlowView (FlowDoc doc, ConnectHandle inh, ConnectHandle outh)
	{
		super (doc);
		inputHandle = inh;
		outputHandle = outh;
		init();
	}

	public FlowView (String name, Integer number, NVFrame frame)
	{
		super (name, number);
		setModel (new FlowDoc (this, frame));
		init();
	}
	
	public FlowView (Integer id, String name, int order, int x, int y,
						  int width, int height, Attributes2 atts, NVFrame frame)
	{
		super (name, order);
		// A loaded view already has its position, so placeAt leaves its handles where they are.
		placing = false;
		setModel (new FlowDoc (this, id, frame));
		getNode().loadAttributes (atts);
		setBounds (x, y, width, height);
		initialize ();
	}
	
	@Override
	protected void init()
	{
		super.init();
		// Handles passed in by a constructor are kept; new ones are made only when missing and the
		// view is not hidden.
		if (inputHandle==null && !highlighted)
			inputHandle = new ConnectHandle (this, false);
		if (outputHandle==null && !highlighted)
			outputHandle = new ConnectHandle (this, true);
		if (inputHandle!=null)
			inputHandle.attachTo (this);
		if (outputHandle!=null)
			outputHandle.attachTo (this);
	}

	public void attachSource (ArrowHandle handle)
	{
		inputHandle.attach (handle);
	}

	public void attachTarget (ArrowHandle handle)
	{
		outputHandle.attach (handle);
	}

	public FlowOverlay createPanel()
	{
		return new FlowOverlay (this);
	}
	
	@Override
	public PathIterator getOutline()
	{
		// Shifts the arrow by the x and y of bounds, so the outline is given in the same
		// coordinates as bounds.
		return new Path2D.Float (arrowShape, 
				 AffineTransform.getTranslateInstance (bounds.getX(), bounds.getY()))
				 				.getPathIterator (null);
	}

	public FlowDoc getNode ()
	{
		return (FlowDoc) super.getModel();
	}

	@Override
	public int getBodyWidth() { return WIDTH; }
	@Override
	public int getBodyHeight() { return HEIGHT; }
	@Override
	public Color[] getColors() { return colors; }

	@Override
	public Point getCenter()
	{
		// The center is half the view size from the top-left corner, moved one pixel to the right.
		return new Point (getX() + 1 + getViewWidth()/2,
						  getY() + getViewHeight()/2);
	}

	@Override
	public void placeAt (SchematicCanvas canvas, Point pt) 
	{
		super.placeAt (canvas, pt);
		if (placing)
		{
			placing = false;
			if (inputHandle!=null)
				inputHandle.setPoint (new Point (Math.max (pt.x-60,0), pt.y));
			if (outputHandle!=null)
				outputHandle.setPoint (new Point (Math.min (pt.x+60, canvas.getWidth()),
												  pt.y));
		}
		// Handle bounds are updated on every placement, not just the first.
		if (inputHandle!=null)
			inputHandle.updateBounds (canvas);
		if (outputHandle!=null)
			outputHandle.updateBounds (canvas);
	}

	public FlowView cloneView (DocItem l)
	{
		// The clone is hidden, so it shares the given model, gets no handles, and is attached to
		// this view.
		FlowView item = new FlowView ((FlowDoc) l, true);
		item.attachTo(this);
		return item;
	}
	
	public BaseView cloneTo (FlowDoc l, HashMap map)
	{
		// Copies of both handles go to the new view and are then remapped through map for that
		// view.
		FlowView item = new FlowView (l, inputHandle.copy(), outputHandle.copy());
		item.attachTo(this);
		item.remapHandles(map);
		return item;
	}
	
	protected void remapHandles (HashMap map)
	{
		inputHandle = inputHandle.remap (map, this);
		outputHandle = outputHandle.remap (map, this);
	}

	@Override
	protected void handleMouse (MouseEvent e)
	{
		// A popup trigger takes priority over shift-double-click; the disconnect gesture is
		// ignored when either handle is missing.
		if (MouseUtil.isPopupTrigger (e))
			showPropertiesDialog();
		else if (e.isShiftDown() && e.getClickCount()==2 && inputHandle!=null && outputHandle!=null)
			disconnectAll();
		else
			super.handleMouse (e);
	}
	
	public void disconnectHandle (ArrowHandle handle)
	{
		// The model end is removed before any handle is touched; if neither handle is linked to
		// handle, only the model changes.
		getNode().removeEnd (handle.getEnd());
		if (handle == inputHandle.getLinked())
			inputHandle.disconnect(canvas);
		else if (handle == outputHandle.getLinked())
			outputHandle.disconnect (canvas);
		canvas.repaint();		
	}
	
	public void disconnectAll()
	{
		clearConnections();
		// Clears the links first, then records the disconnection as an undoable edit on the
		// canvas.
		canvas.getUndoSupport().postEdit (new FlowUndoEdit (UndoKind.DISCONNECT, this, canvas));
	}
	
	public void removeInput()
	{
		inputHandle.disconnect (canvas);
	}
	
	public void removeOutput()
	{
		outputHandle.disconnect(canvas);
	}
	
	public void clearConnections()
	{
		getNode().clearEnds();
		inputHandle.disconnect (canvas);
		outputHandle.disconnect (canvas);
		canvas.repaint();
	}
	
	@Override
	public void updateBounds (SchematicCanvas canvas)
	{
		super.updateBounds (canvas);
		if (inputHandle!=null)
			inputHandle.refresh (canvas);
		if (outputHandle!=null)
			outputHandle.refresh (canvas);
	}

	/**
	 * Relinks both handles; a hidden copy has none.
	 */
	@Override
	public void relayout()
	{
		if (inputHandle == null) return;
		inputHandle.reconnect();
		outputHandle.reconnect();
	}
	
	public void reconnectHandle (ArrowHandle handle)
	{
		getNode().restoreEnd (handle.getEnd());
		// Compares against each side's previous link, mirroring the check in disconnectHandle.
		if (handle == inputHandle.getOldLinked())
			inputHandle.reconnect();
		else if (handle == outputHandle.getOldLinked())
			outputHandle.reconnect();
		canvas.repaint();	
	}
	
	public void reconnectAll()
	{
		// Restores the model's saved ends before relinking both handles, reversing
		// clearConnections.
		getNode().restoreSaved();
		inputHandle.reconnect();
		outputHandle.reconnect();
		canvas.repaint();
	}

	public boolean canConnect (ArrowHandle handle, BaseView target)
	{
		// True when either end accepts the connection.
		return inputHandle.canAccept(handle, target) ||
			   outputHandle.canAccept (handle, target);
	}

	// Lets the user choose between a one-way and a two-way flow
	@Override
	public void showPropertiesDialog()
	{
		// Editing stays on until the dialog returns; the biflow setting changes only when
		// showDialog returns true.
		setEditing(true);
		JRadioButton uniButton = new JRadioButton ("Uniflow");
		JRadioButton biButton = new JRadioButton ("Biflow");
		ButtonGroup group = new ButtonGroup();
		group.add (uniButton);
		group.add (biButton);
		if (getNode().isBiflow())
			biButton.setSelected (true);
		else
			uniButton.setSelected (true);
		JPanel panel = new JPanel();
		panel.add (uniButton);
		panel.add (biButton);
		if (new DialogBuilder (getNode()).showDialog (panel, getNode().getName() + " =", null))
			getNode().setBiflow (biButton.isSelected());
		setEditing (false);
		canvas.repaint();
	}

	@Override
	public void setHighlighted (boolean hide)
	{
		// Only the flag changes; handles already made, or missing, stay as they are.
		highlighted = hide;
	}
	
	@Override
	public boolean isHighlighted() { return highlighted; }
	
	public Point getInputPoint() { return inputHandle.getPoint(); }
	public Point getOutputPoint() { return outputHandle.getPoint(); }
	
	public void setInputPoint (int x, int y)
	{
		// initialize comes first, as in setSource, so the handle is set up before its point is
		// set.
		initialize();
		inputHandle.setPoint (new Point (x, y));
	}
	
	public void setOutputPoint (int x, int y)
	{
		initialize();
		outputHandle.setPoint (new Point (x, y));
	}

	/**
	 * Links the input end to a stock (a loaded flow); the handles are made first if the view is
	 * not set up yet.
	 */
	public void setSource (StockView stock)
	{
		initialize();
		// false marks the source end here, and true marks the target end in setTarget.
		attachSource (new ArrowHandle (stock, this, false));
	}

	public void setTarget (StockView stock)
	{
		initialize();
		attachTarget (new ArrowHandle (stock, this, true));
	}

	/**
	 * Besides the selection, shows or hides the handles.
	 */
	@Override
	public void setSelected (boolean select)
	{
		super.setSelected (select);
		// Hidden views have no handles, hence the null checks.
		if (inputHandle!=null)
			inputHandle.setVisible (select);
		if (outputHandle!=null)
			outputHandle.setVisible (select);
	}
	
	@Override
	public DocItem getModel() { return getNode(); }
	
	@Override
	public BaseView copyFor (DocItem doc)
	{
		// Copying for another model always yields a hidden clone through cloneView.
		return cloneView (doc);
	}

}
