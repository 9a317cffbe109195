/*
 * Grid of time series: each cell of a rows-by-cols array holds its own HashMap from time to value,
 * addressed by the CellCoords in a Channel. One cell can therefore keep many timed samples, which
 * trim drops as they age.
 */
package nova.visual.doc.util;

import java.util.HashMap;

import nova.common.CellCoords;
import nova.common.Channel;

class GridStore extends Store {
	HashMap[][] cells;
	int rows, cols;
	
	public GridStore(int nrows, int ncols) { 
		super(ValueTable.TYPE_GRID);
		rows = nrows; cols = ncols;
		cells = new HashMap[nrows][ncols]; 
		for (int r=0; r<rows; r++) for (int c=0; c<cols; c++) { cells[r][c] = new HashMap(); }
	}

	public Object getValue(Double t, Channel x) {
		try {
			CellCoords cc = (CellCoords)x.getValue();
			// Any failure, such as a bad cast or index, is printed and returns null; a time with
			// no entry also gives null.
			return cells[cc.row()][cc.col()].get(t); 
		} catch (Exception e) { e.printStackTrace(); return null; }
	}
	
	public void setValue(Double t, Channel x, Object value) {
		try {
			CellCoords cc = (CellCoords)x.getValue();
			if (cc.row()<cells.length && cc.col()<cells[0].length) { /* bounds check */
				cells[cc.row()][cc.col()].put(t, value);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public void clear() {
		for (int r=0; r<rows; r++) for (int c=0; c<cols; c++) { cells[r][c].clear(); }
	}
	public GridStore deepCopy() {
		GridStore s2 = (GridStore)super.copy();
		s2.cells = cells.clone();
		for (int r=0; r<rows; r++) { s2.cells[r] = cells[r].clone(); }
		// Each cell's map is cloned, so the copy's samples are separate, though the stored values
		// are shared.
		for (int r=0; r<rows; r++) for (int c=0; c<cols; c++) { s2.cells[r][c] = (HashMap)cells[r][c].clone(); }
		return s2;
	}
	@Override
	public void trim(double now, int trim) {
		for (int r=0; r<rows; r++) for (int c=0; c<cols; c++) { 
			ValueTable.trimMap(now, trim, cells[r][c]);
		}
	}
	@Override
	public Store copy() {
		return deepCopy();
	}
	public Object clone() { 
		return deepCopy(); 
	}
}
