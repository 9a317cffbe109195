/*
 * Mostly static helpers that move values between Java and the Rhino JavaScript engine. Java
 * arrays, matrices and maps become JS arrays and objects, and nested JS arrays come back as Java
 * arrays. Other helpers wrap grid coordinates around the edges, resolve scenario names to schemas
 * through the project or a global getSchema function, accept coordinates either as two numbers or
 * as an object with row/col or x/y, and turn JS values into strings or bracketed strings into
 * nested arrays. The converters that build JS objects enter a Rhino Context and exit it before
 * returning.
 */
package nova.script.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.common.CellCoords;
import nova.script.Engine;
import nova.script.host.Project;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

public class NSUtil {
	
	/**
	 * Compiled once when the class loads; objToString calls it to serialise plain JS objects.
	 */
	static NativeFunction unevalFn = (NativeFunction) Engine.eval("(function(obj){return uneval(obj);})", Engine.globalScope);
	
	/**
	 * The Object[][] test must come before the Object[] test, because a matrix is also an
	 * Object[]. A Map becomes a JS object, and any other type gives null.
	 */
	public static Object javaToJS(java.lang.Object java, Scriptable scope) {
		if (java instanceof Number || java instanceof String)
			return Context.javaToJS(java, scope);
		else if (java instanceof Object[][])
			return javaToJSMatrix(scope, (Object[][]) java);
		else if (java instanceof Object[])
			return javaToJSArray(scope, (Object[]) java);
		if (java instanceof Map)
			return javaToJSObject((Map) java);	
        return null;
	}

	/**
	 * Builds an outer JS array with one inner JS array per row, each made from a copy of that row,
	 * so jagged rows keep their lengths.
	 */
	public static Scriptable javaToJSMatrix(Scriptable scope, Object[][] java) {
		Context cx = Context.enter();
		Scriptable ret = cx.newArray(scope, java.length);
		int index = 0;
		for (Object[] row : java) {
			Object[] jsRow = new Object[row.length];
			for (int i = 0; i < row.length; ++i)
				jsRow[i] = row[i];
			Scriptable wrapped = cx.newArray(scope, jsRow);
			ret.put(index++, ret, wrapped);
		}
		Context.exit();
		return ret;
	}
	
	public static java.lang.Object javaToJSArray(Scriptable scope, Object[] java) {
		Scriptable sc = Context.enter().newArray(scope, java);
		Context.exit();
		return sc;
	}

	/**
	 * Each element must itself be a NativeArray or the cast fails; rows may differ in length.
	 */
	public static Object[][] jsToJavaMatrix(NativeArray js) {
		java.lang.Object[] objs = js.toArray();
		Object[][] ret = new Object[objs.length][];
		for (int i = 0; i < objs.length; ++i)
			ret[i] = ((NativeArray) objs[i]).toArray();
		return ret;
	}
	
	/**
	 * Three levels of nested NativeArray become slices, rows and cells; the innermost values are
	 * left as Rhino's toArray returns them.
	 */
	public static Object[][][] jsToJavaArray3(NativeArray js) {
		Object[][][] ret = null;
		java.lang.Object[] slices = js.toArray();
		ret = new Object[slices.length][][];
		for (int i = 0; i < slices.length; ++i) {
			java.lang.Object[] rows = ((NativeArray) slices[i]).toArray();
			ret[i] = new Object[rows.length][];
			for (int j = 0; j < rows.length; ++j) {
				java.lang.Object[] cells = ((NativeArray) rows[j]).toArray();
				ret[i][j] = cells;
			}
		}
		return ret;
	}
	
	
	/**
	 * Keys must be Strings. Values are put unconverted into a new object created in the engine's
	 * global scope.
	 */
	public static Scriptable javaToJSObject(Map map) {
		Context cx = Context.enter();
		Scriptable sc = cx.newObject(Engine.globalScope);
		for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
			String key = (String) i.next();
			sc.put(key, sc, map.get(key));			
		}
		Context.exit();
		return sc;
	}
	//=================
	
	public static CellCoords wrap(CellCoords coords, int rows, int cols) {
		int row = coords.getRow();
		int col = coords.getCol();
		
		int newRow = wrap(row, rows);
		int newCol = wrap(col, cols);
		return new CellCoords(newRow, newCol);
	}
	
	/**
	 * Java's % keeps the sign of x, so negative results are lifted into [0, size). For example,
	 * -1.5 with size 10 stays -1.5 after % and then becomes 8.5, while 12.5 gives 2.5. A size of 0
	 * yields NaN.
	 */
	public static Double wrap(Double x, Integer size) {
		Double ret = x % size;
		while (ret < 0) ret += size;
		return ret;
	}

	/**
	 * coords is {x, y}; x wraps by width and y by height. Note that the parameters come in
	 * height-then-width order.
	 */
	public static Double[] wrap(Double[] coords, Integer height, Integer width) {
		Double x = coords[0];
		Double y = coords[1];
		
		x %= width;
		while (x < 0) x += width;
		y %= height;
		while (y < 0) y += height;
		
		return new Double[] {x, y};
	}

	/**
	 * Integer form of the same wrap: 23 with size 10 gives 3, and -1 gives 9. A size of 0 with a
	 * nonzero x throws ArithmeticException.
	 */
	public static Integer wrap(Integer x, Integer size) {
		if (x == size) return 0;
		int ret = x % size;
		while (ret < 0) ret += size;
		return ret;
	}
	
	
	
	/**
	 * Maps undefined, any UniqueTag and null to null; anything else passes through.
	 */
	public static Object undefToNull(Object o) {
		return nullValue(o) ? null : o;
	}
	
	/**
	 * A String is looked up as a schema. A List is resolved element by element into an Object[],
	 * so nested lists become nested arrays. Any other value is returned unchanged.
	 */
	public static Object toScenario(Object scenario, Project project) {
		if (scenario instanceof String) {
			if (project != null) {
				Object value = project.getSchema((String) scenario);
				if (value != null)
					return value;
			}
			// When there is no project or it has no schema of that name, getSchema is evaluated in
			// the global scope. A null or UniqueTag result means undefined and throws.
			Object e = Engine.eval(String.format("getSchema(\"%s\")", scenario), project == null ? Engine.globalScope : project.getConsole().getGlobal());
			if (e == null || e instanceof UniqueTag) {
				throw new RuntimeException(String.format("Error: %s is undefined", scenario.toString()));
			}
			return e;
		}
		else if (scenario instanceof List) {
			List list = (List) scenario;
			Object[] objs = new Object[list.size()];
			int index = 0;
			for (java.lang.Object o : list) {
				objs[index++] = toScenario(o, project);
			}
			return objs;
		}
		else {
			return scenario;
		}
	}
	
	/**
	 * Calls fn(row, col) in the global scope and resolves its result as a scenario; the overload
	 * below passes only row.
	 */
	public static Object toScenario(NativeFunction fn, int row, int col, Project project) {
		return toScenario(fn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {row, col}), project);
	}
	
	public static Object toScenario(NativeFunction fn, int row, Project project) {
		return toScenario(fn.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] {row}), project);
	}

	//=================
	
	/**
	 * Primarily used to get an array of string values from an agent
	 *  attribute, which can include a single value JavaScript string (converted to a String).
	 * @param o The string or JavaScript array being converted.
	 * @return An array of Strings
	 */
	public static String[] listify(Object o) {
		return listify(o, new String[0]);
	}
	
	/**
	 * A null o returns back itself. Otherwise back is copied and o, or each element of a List o,
	 * is appended, so non-String elements fail the cast. For example, o = "a" with back {"z"}
	 * gives {"z", "a"}.
	 */
	public static String[] listify(Object o, String[] back) {
		if (o == null) {
			return back;
		} else {
			Vector v = new Vector();
			v.addAll(Arrays.asList(back));
			if (o instanceof List) {
				Iterator iter = ((List) o).iterator();
				while (iter.hasNext())
					v.add((String) iter.next());	
			} else {
				v.add((String) o);
			}
			return (String[]) v.toArray(new String[0]);	
		}
	}
	
	/**
	 * @param map
	 * @return Vector of equation strings
	 */
	public static Vector objToEqns(Map map) {
		// Each map entry becomes "key = value" plus a newline, in keySet order, and values must be
		// Strings. A null map gives an empty Vector.
		Vector equations = new Vector();
		if (map == null)
			return equations;
		for (String key : (Set<String>) map.keySet()) {
			java.lang.Object child = map.get(key);
			equations.add(String.format("%s = %s\n", key, (String) child));
		}
		return equations;
	}
	
/**
 * Undefined gives an empty map, and a Scriptable is copied id by id with each id cast to String.
 * Anything else, including null, is cast to Map and returned as is.
 */
public java.util.Map toMap(java.lang.Object prop) {
		
		java.util.Map m = new HashMap();
		
		if ( prop == Context.getUndefinedValue() ) {
			return m;
		}
		
		if ( prop instanceof Scriptable ) {
			Scriptable s = (Scriptable)prop;
			for ( Object key: s.getIds() ) {
				m.put( (String) key, s.get((String)key, s) );
			}
			
			return m;
		}
		
		return (java.util.Map)prop;
	}
	
	/**
	 * Copies the elements of a List; null or any non-List value gives an empty Vector.
	 */
	public Vector toVector(java.lang.Object o) {
		
		Vector v = new Vector();
		
		if ( o == null )
			return v;
		
		if ( o instanceof List ) {
			for ( Object i : ((List)o) ) {
				v.add(i);
			}
		}
		return v;
		
	}
	
	//==================
	
	public static String argsToList(Collection args) {
		StringBuffer sb = new StringBuffer();
		int counter = 0;
		for (String s : (Collection<String>) args) {
			sb.append(s);
			if (counter++ < args.size() - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns the UNEVALED for an object, using JS inspection tools.
	 * 
	 * @param obj
	 * @return Object serialized to a string.
	 */
	public static String objToString(java.lang.Object obj) {
		if (!(obj instanceof ScriptableObject)) {
			return obj.toString();
		} else {
			ScriptableObject o = (ScriptableObject) obj;
			// Arrays are rendered recursively, so [1,[2]] becomes "[1,[2]]". The closing bracket
			// is appended after the last element, or by the empty-array check when there are no
			// elements.
			if (o instanceof NativeArray) {
				StringBuffer sb = new StringBuffer();
				java.lang.Object[] input = ((NativeArray) o).toArray();
				sb.append("[");
				for (int i = 0; i < input.length; ++i) {
					sb.append(objToString(input[i]));
					if (i < input.length -1)
						sb.append(",");
					else
						sb.append("]");
				}
				if (input.length == 0)
					sb.append("]");
				return sb.toString();
			}
			// Plain objects go through the JS uneval function, which is called with the object as
			// both scope and argument.
			if (o instanceof NativeObject) {
				Context cx = Context.enter();
				String retval = (String) unevalFn.call(cx, o, o, new java.lang.Object[] {o});
				Context.exit();
				return retval;
			}
			
			return o.toString();
		}
	}
	
	/**
	 * Takes arguments from a Javascript function that have been passed in
	 * as (ROW, COL) two-integer form, or in an object with ROW, COL properties in 
	 * (x: {row: ROW, col: COL}) form, and returns an array of (ROW, COL).
	 * 
	 * @param row
	 * @param col
	 * @param fn
	 * @return
	 */
	public static Integer[] coordsOrInts(java.lang.Object row, java.lang.Object col, String fn) {
		Integer xRow = null;
		Integer xCol = null;
			
		try {
			if (row instanceof ScriptableObject) {
				java.lang.Object rowObj = ((ScriptableObject) row).get("row");
				java.lang.Object colObj = ((ScriptableObject) row).get("col");
				// When row/col is missing, the method falls back to x/y, taking y as row and x as
				// column and truncating both: {x: 3.7, y: 1.2} gives row 1, col 3. An object with
				// neither pair throws.
				if (nullValue(rowObj) || nullValue(colObj)) {
					if (nullValue(((ScriptableObject) row).get("x")) || nullValue(((ScriptableObject) row).get("y")))
						throw new RuntimeException("object needs row/col or x/y properties");
					Double[] arr = NSUtil.locationOrDoubles(row, col, fn);
					xRow = arr[1].intValue();
					xCol = arr[0].intValue();
				} else {
				
					xRow = (Integer) Context.jsToJava(rowObj, Integer.class);
					xCol = (Integer) Context.jsToJava(colObj, Integer.class);
				}
			} else {
				xRow = (Integer) Context.jsToJava(row, Integer.class);
				xCol = (Integer) Context.jsToJava(col, Integer.class);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error in " + fn + ": " + e.getMessage());
		}
		return new Integer[] {xRow, xCol};
	}
	
	/**
	 * Takes arguments from a Javascript function that have been passed in
	 * as (X, Y) two-double form, or in an object with X, Y properties in 
	 * (xy: {x: X, y: Y}) form, and returns an array of (X, Y).
	 * 
	 * @param x
	 * @param y
	 * @param fnName
	 * @return
	 */
	public static Double[] locationOrDoubles(java.lang.Object x, java.lang.Object y, String fnName) {
		Double xX = null;
		Double xY = null;
			
		try {
			if (x instanceof ScriptableObject) {
				java.lang.Object xObj = ((ScriptableObject) x).get("x");
				java.lang.Object yObj = ((ScriptableObject) x).get("y");
				// When x/y is missing, the method delegates to coordsOrInts, which reads row/col.
				// coordsOrInts only calls back here when x/y are present, so the exchange ends
				// after one hop. {row: 2, col: 5} gives x 5.0 and y 2.0.
				if (nullValue(xObj) || nullValue(yObj)) {
					Integer[] arr = NSUtil.coordsOrInts(x, y, fnName);
					xX = (double) arr[1];
					xY = (double) arr[0];
				} else {
				
					xX = (Double) Context.jsToJava(xObj, Double.class);
					xY = (Double) Context.jsToJava(yObj, Double.class);
				}
			} else {
				xX = (Double) Context.jsToJava(x, Double.class);
				xY = (Double) Context.jsToJava(y, Double.class);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error in " + fnName + ": " + e.getMessage());
		}
		return new Double[] {xX, xY};
	}

	public static Integer toInteger(java.lang.Object firstObj) {
		return (Integer) Context.jsToJava(firstObj, Integer.class);
	}
	
	public static Double toDouble(java.lang.Object firstObj) {
		return (Double) Context.jsToJava(firstObj, Double.class);
	}
	
	/**
	 * Treats null, JavaScript undefined and any Rhino UniqueTag, such as the not-found marker, as
	 * empty.
	 */
	public static boolean nullValue(java.lang.Object arg) {
		return (arg == null
				|| arg == Context.getUndefinedValue()
				|| arg instanceof UniqueTag);
	}
	
	
	/**
	 * Input lacking either '[' or ']' is returned trimmed as a string. Otherwise the text is split
	 * with '[', ']', ',' and space kept as tokens, and nested brackets become nested Object[] of
	 * String elements: "[a, [b,c]]" gives {"a", {"b", "c"}}.
	 */
	public static Object stringToArray(String input) {
		Vector thisVector = null;
		Stack vectorStack = new Stack();
		String delim = "[], ";
		StringTokenizer st = new StringTokenizer(input.trim(), delim, true); // return the delimiters as well
		
		Object result = null;
		
		if (input.indexOf('[') != -1 && input.indexOf(']') != -1) {
		
		
		String token = st.nextToken();
		token.trim();
		// Each leading '[' opens a new level on the stack before the first element is read.
		while (token.equals("[")) { // this is the beginning of our array
			thisVector = new Vector();
			vectorStack.push(thisVector);
			
			// flush the opening token, we don't need to keep it.
			token = st.nextToken();
			token.trim();
		}
		
		
		// The first non-bracket token is held in pending so the main loop handles it before
		// reading further.
		String pending = token;
		token = null;
		while (pending != null || st.hasMoreElements()) {
			// An element is added one pass after it is read, at the top of the next iteration.
			if (token != null) {  // a pending element value
				thisVector.add(token);
				token = null;
			}
			
			String next = (pending != null) ? pending : st.nextToken();
			pending = null;
			if (next.equals(" ") || next.equals(",")) {
				token = null;
				continue;
			}
			
			if (next.equals("[")) {
				thisVector = new Vector();
				vectorStack.push(thisVector);
				continue;
			}
			
			// A ']' turns the current level into an array and adds it to the enclosing level.
			// Closing the outermost level ends parsing, and that array is returned.
			if (next.equals("]")) {
				result = thisVector.toArray();
				vectorStack.pop();
				if (vectorStack.empty()) break;
				thisVector = (Vector) vectorStack.peek();
				thisVector.add(result);
				continue;	
			}
			
			token = next;
			token.trim();
			
		} // end of while
		
		
		return result;
		} else {
			return input.trim();
		}
	}
}
