package nova.common;

import nova.script.Engine;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Row and column of one cell of a grid. Equal coordinates are equal keys, so a CellCoords can
 * index a HashMap.
 */
public final class CellCoords
{
	private final int row;
	private final int col;
	
	public CellCoords(int row, int col)
	{
		this.row = row;
		this.col = col;
	}
	
	public int row()
	{
		return row;
	}
	
	public int col()
	{
		return col;
	}
	
	public int getRow()
	{
		return row;
	}
	
	public int getCol()
	{
		return col;
	}
	
	/**
	 * Builds the script form {row, col}. Needs a Rhino Context entered on the current thread.
	 */
	public ScriptableObject toScriptable(Scriptable parent)
	{
		ScriptableObject object = (ScriptableObject)
			Context.getCurrentContext().newObject(parent);
		
		ScriptableObject.putProperty(object,"row",row);
		ScriptableObject.putProperty(object,"col",col);
		
		return object;
	}
	
	/**
	 * The script form {row, col}, made in the global scope.
	 */
	public Object toJSValue()
	{
		return toScriptable(Engine.globalScope);
	}
	
	/**
	 * Reads a script object back: {row, col}, or an {x, y} location where x gives the column.
	 */
	public static CellCoords fromScriptable(ScriptableObject object)
	{
		Integer[] coords = NSUtil.coordsOrInts(object, null, "CellCoords");
		return new CellCoords(coords[0], coords[1]);
	}
	
	public boolean equals(Object other)
	{
		if (!(other instanceof CellCoords)) return false;
		CellCoords cc = (CellCoords)other;
		return row == cc.row && col == cc.col;
	}
	
	public int hashCode()
	{
		return 31*row + col;
	}
	
	public String toString()
	{
		return "["+row+" "+col+"]";
	}
}
