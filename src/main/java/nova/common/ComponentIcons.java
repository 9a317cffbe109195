/*
 * Loads one icon per BlockType at class initialization by pairing BlockType.values() with
 * iconNames by position, then serves them from a shared table.
 */
package nova.common;

import java.util.Hashtable;

import javax.swing.ImageIcon;

import nova.visual.BlockType;
import nova.visual.NVFrame;

public class ComponentIcons
{
	private static Hashtable icons = new Hashtable();
		// One entry per BlockType, in declaration order; null means no icon.
		private static String[] iconNames = {
		"AKM", "iswitch", "ibulb", "chip", "stock1", "term", "cmd", "flow1", 
		"slider", "spinner", "Ggrid", "Ngrid", "Agrid", "Wgrid",  "NWgrid", 
		"AKM", null, "table", "graph", "arrow1", "label", "stock1d"
	};
	
	static
	{
		int n = 0;
		
		// n advances for every constant, null entries included, which keeps the pairing aligned;
		// iconNames needs at least as many entries as BlockType has constants.
		for (BlockType blockType : BlockType.values())
		{
			if (iconNames[n] == null)
			{
				++n;
				continue;
			}
			
			// The path resolves against NVFrame's package, under its resources folder.
			ImageIcon icon = new ImageIcon(NVFrame.class.getResource
				("resources/"+iconNames[n++]+".gif"));
				
  		if (icon != null) icons.put(blockType,icon);
		}	
	}
	
	public static ImageIcon getIcon(BlockType blockType)
	{
		// Returns null for a type whose name entry is null.
		return (ImageIcon)icons.get(blockType);
	}
}
