package nova.common;

import nova.script.Engine;

import org.mozilla.javascript.Context;

/**
 * Size of a grid, as answered on a GRIDDIMENSION channel.
 */
public class GridDimension
{
	public final int rows;
	public final int cols;
	
	public GridDimension(int rows, int cols)
	{
		this.rows = rows;
		this.cols = cols;
	}
	
	/**
	 * The script form [rows, cols], which Channel.fromJS reads back. Needs an entered Context.
	 */
	public Object toScriptValue()
	{
		return Context.getCurrentContext().newArray(Engine.globalScope,
			new Object[] {new Integer(rows), new Integer(cols)});
	}
	
	public String toString()
	{
		return "["+rows+" x "+cols+"]";
	}
}
