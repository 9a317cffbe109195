/*
 * Connects a display list to the property fields of a graph or table page dialog. The constructor
 * registers the listener on both the list and the Set button, so building it is all the wiring the
 * dialog needs. A selection copies the chosen item's settings into the fields. Set parses every
 * field before it changes anything, writes the values into the item and refreshes the list. The
 * table constructor leaves the graph-only fields null, and each graph branch checks loField for
 * that case.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nova.Nova;
import nova.visual.util.DisplayItem;
import nova.visual.util.DisplayList;
import nova.visual.view.display.GraphDisplay;

/**
 * Edits one item of a graph or table page in the page's properties dialog. Selecting an item in
 * the list fills the fields with its settings; "Set" writes the fields back into the item. A table
 * item has only precision and alias; a graph item also has its scale (lo, hi, Auto/Self) and colour.
 */
class PropertyListener implements ListSelectionListener, ActionListener
{
	final ChartViewBase owner;
	final DisplayList list;
	final JButton setButton;
	final JTextField precisionField;
	final JTextField aliasField;
	/**
	 * These four are null when the listener was built for a table view.
	 */
	final JTextField loField;
	final JTextField hiField;
	final JComboBox scaleBox;
	final JPanel colorPanel;

	PropertyListener (GraphView owner, DisplayList list, JButton setButton, JTextField lo, JTextField hi,
					  JTextField precision, JTextField alias, JComboBox scale, JPanel color)
	{
		this.owner = owner;
		this.list = list;
		this.setButton = setButton;
		this.precisionField = precision;
		this.aliasField = alias;
		this.loField = lo;
		this.hiField = hi;
		this.scaleBox = scale;
		this.colorPanel = color;
		list.addListSelectionListener (this);
		setButton.addActionListener (this);
	}

	PropertyListener (TableView owner, DisplayList list, JButton setButton, JTextField precision,
					  JTextField alias)
	{
		this.owner = owner;
		this.list = list;
		this.setButton = setButton;
		this.precisionField = precision;
		this.aliasField = alias;
		this.loField = null;
		this.hiField = null;
		this.scaleBox = null;
		this.colorPanel = null;
		list.addListSelectionListener (this);
		setButton.addActionListener (this);
	}

	public void valueChanged (ListSelectionEvent e)
	{
		// Events sent while the selection is still changing are skipped, so the fields are filled
		// once for the final choice.
		if (e.getValueIsAdjusting()) return;
		DisplayItem item = list.getSelectedItem();
		// Set is enabled only while an item is selected; with no selection the fields keep their
		// old text.
		setButton.setEnabled (item != null);
		if (item == null) return;
		// A missing precision is shown as empty text, and pressing Set with it empty fails
		// Integer.valueOf, so the Number Format Error dialog appears.
		precisionField.setText (item.getPrecision() == null ? "" : item.getPrecision().toString());
		aliasField.setText (item.getAlias() == null ? "" : item.getAlias());
		if (loField != null && item instanceof GraphDisplay)
		{
			GraphDisplay g = (GraphDisplay) item;
			// Three decimals in Nova.locale, e.g. a lo of 2.5 shows as 2.500 where the locale uses
			// a point.
			loField.setText (String.format (Nova.locale, "%1.3f", g.getLo()));
			hiField.setText (String.format (Nova.locale, "%1.3f", g.getHi()));
			// Selecting the mode also locks or unlocks lo and hi (AutoModeListener).
			scaleBox.setSelectedItem (g.getMode().toString());
			colorPanel.setBackground (g.getColor());
		}
	}

	public void actionPerformed (ActionEvent e)
	{
		DisplayItem item = list.getSelectedItem();
		if (item == null) return;
		try
		{
			// All parsing happens before any setter runs, so a bad entry in any field leaves the
			// item unchanged.
			Integer precision = Integer.valueOf (precisionField.getText().trim());
			double lo = 0, hi = 0;
			if (loField != null && item instanceof GraphDisplay)
			{
				lo = Nova.numberFormat.parse (loField.getText().trim()).doubleValue();
				hi = Nova.numberFormat.parse (hiField.getText().trim()).doubleValue();
			}
			item.setPrecision (precision);
			// An empty alias field sets an empty string, not null.
			item.setAlias (aliasField.getText().trim());
			if (loField != null && item instanceof GraphDisplay)
			{
				GraphDisplay g = (GraphDisplay) item;
				g.setLo (lo);
				g.setHi (hi);
				g.setModeName ((String) scaleBox.getSelectedItem());
				g.setColor (colorPanel.getBackground());
			}
			// The list is refreshed so it shows the edited settings.
			list.refresh();
		}
		catch (NumberFormatException ex)
		{
			// Both kinds of parse failure show the same dialog, anchored on the Set button.
			JOptionPane.showMessageDialog (setButton, "Number Format Error", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (ParseException ex)
		{
			JOptionPane.showMessageDialog (setButton, "Number Format Error", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
