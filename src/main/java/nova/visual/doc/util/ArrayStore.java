/*
 * Fixed rows-by-cols grid holding one current value per cell, addressed by the CellCoords carried
 * in a Channel. The time argument is ignored, so each write replaces the cell's previous value.
 */
package nova.visual.doc.util;

import nova.common.CellCoords;
import nova.common.Channel;

class ArrayStore extends Store {
	Object[][] cells;
	int rows, cols;
	
	public ArrayStore(int nrows, int ncols) { 
		super(ValueTable.TYPE_GRID);
		rows = nrows; cols = ncols;
		cells = new Object[nrows][ncols]; 
		for (int r=0; r<rows; r++) for (int c=0; c<cols; c++) { cells[r][c] = null; }
	}

	public Object getValue(Double t, Channel x) {
		CellCoords cc = (CellCoords)x.getValue();
		// A cell outside the array yields Integer 0 instead of null.
		try { return cells[cc.row()][cc.col()]; }
		catch (ArrayIndexOutOfBoundsException e) { return 0; }
	}
	
	public void setValue(Double t, Channel x, Object value) {
		CellCoords cc = (CellCoords)x.getValue();
		// Writes past the last row or column are dropped silently; the width is read from row 0.
		if (cc.row()<cells.length && cc.col()<cells[0].length) { /* bounds check */
			cells[cc.row()][cc.col()] = value;
		}
	}
	
	public void clear() {
		for (int r=0; r<rows; r++) for (int c=0; c<cols; c++) { cells[r][c] = null; }
	}
	public ArrayStore deepCopy() {
		ArrayStore s2 = (ArrayStore)super.copy();
		// Clones the outer array and each row, so later sets do not cross between copies. Values
		// stay shared.
		s2.cells = cells.clone();
		for (int r=0; r<rows; r++) { s2.cells[r] = cells[r].clone(); }
		return s2;
	}
	@Override
	public void trim(double now, int trim) { /* do nothing */ }
	@Override
	public Store copy() {
		return deepCopy();
	}

	public Object clone() { 
		return deepCopy(); 
	}
}
