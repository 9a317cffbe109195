/*
 * Holds values keyed by time as a lookup table for scripts run under Rhino. A Hashtable stores
 * every entry, while a sorted Vector lists the keys that get, purge, the arithmetic and map walk.
 * put only lists keys not above topKey. A lookup between listed keys returns the value of the
 * nearest one, so arithmetic on two instances merges their keys and fills gaps from neighbours.
 * The Map methods act on the table alone.
 */
package nova.script.store;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class TimeFunc implements Map {
	
	private Hashtable<Double, Object> table;
	/**
	 * Kept in ascending order; the binary searches in put and get depend on it.
	 */
	private Vector<Double> keys = new Vector<Double>();
	private Integer history = 0;
	/**
	 * Keys put above this stay in the table but are not listed, so get, purge, sum and the
	 * arithmetic skip them. Double.MAX_VALUE lists every key.
	 */
	private Double topKey = Double.MAX_VALUE;
	
	public TimeFunc() {
		table = new Hashtable<Double, Object>();
	}
	
	public TimeFunc(Hashtable<Double, Object> table) {
		// The given table is kept, not copied, and its keys are sorted into the list. topKey is
		// not applied here.
		this.table = table;
		Double[] arr = table.keySet().toArray(new Double[0]);
		Arrays.sort(arr);
		keys.addAll(Arrays.asList(arr));
	}
	
	public synchronized Object rawGet(Double key) {
		return table.get(key);
	}
	
	public synchronized Object put(Double key, Object val) {
		Object result = table.get(key);
		table.put(key, val);
		// For a key it does not find, binarySearch returns -(insertion point) - 1, so negating and
		// subtracting one gives the slot. With keys [1.0, 3.0], key 2.0 gives -2, so it goes in at
		// index 1.
		if(key <= topKey && !keys.contains(key))
		keys.add(-(Collections.binarySearch(keys, key) + 1), key);
		return result; 
	}
	
	public synchronized void remove(Double key) {
		table.remove(key);
		keys.remove(key);
	}
	
	public synchronized void clear() {
		table.clear();
		keys.clear();
	}
	
	public void setTopKey(Double key) {
		topKey = key;
	}
	
	// Returns the value stored at the key, or else the value of the nearest known key.
	public synchronized Object get(Double key) {
		// With no listed keys, any lookup fails with a Rhino runtime error, and so does arithmetic
		// against an empty instance.
		if(keys.size() == 0) throw Context.reportRuntimeError("Error: value unavailable");
		if(table.containsKey(key)) return table.get(key);
		Double firstKey = keys.elementAt(0);
		// A key just below the first, within 0.000001, is not snapped here; it falls to index 0
		// below and gets the same value.
		if(key < firstKey- 0.000001) key = firstKey;
		int index = Collections.binarySearch(keys, key);
		if(index < 0) {
			index = -(index + 1);
		}
		if(index == 0)
			return table.get(keys.elementAt(0));
		if(index >= keys.size())
			return table.get(keys.elementAt(keys.size()-1));
		Double key1 = keys.elementAt(index-1);
		Double key2 = keys.elementAt(index);
		Object val1 = table.get(key1);
		Object val2 = table.get(key2);
		// Keys [1.0, 2.0] and key 1.4 give insertion index 1, and 0.4 < 0.6 picks the value at
		// 1.0. A tie goes to the later key.
		return key - key1 < key2 - key? val1 : val2;
	}
	
	// Drops the oldest entries lying further than (history + 2) * dt before now.
	public synchronized void purge(Double now, double dt) {
		// A history of 0 keeps every entry.
		if(history == 0) return;
		// History 3 and dt 0.25 give a limit of (3 + 2) * 0.25 = 1.25.
		double turnOverLimit = (history + 2) * dt;
		// A limit of 0 (dt 0) drops every entry.
		if(turnOverLimit == 0) {
			table.clear();
			keys.clear();
		}
		synchronized(keys) {
			Iterator<Double> it = keys.iterator();
			while(it.hasNext()) {
				Double key = it.next();
				// Keys are ascending, so the loop stops at the first key within the limit. With
				// now 10 and a limit of 1.25, key 8.5 (age 1.5) is dropped, and 9.0 and every
				// later key are kept.
				if(now - key > turnOverLimit) {
					table.remove(key);
					it.remove();
				}
				else {
					break;
				}
			}
		}
	}
	
	public synchronized Double[] getAllKeys() {
		// Only listed keys are copied, so keys above topKey are absent.
		Double[] ret = keys.toArray(new Double[0]);
		Arrays.sort(ret);
		return ret;
	}
	
	public synchronized Object[] getAllValues() {
		Vector<Object> v = new Vector<Object>();
		for(Double key : keys) {
			v.add(get(key));
		}
		return v.toArray();
	}
	
	public Integer getHistory() {
		return history;
	}
	
	public void setHistory(Integer history) {
		this.history = history;
	}
	
	public synchronized Double sum() {
		Double ret = 0.0;
		for(Double key : keys) {
			// A non-numeric value throws ClassCastException; stored nulls are skipped.
			Number value = (Number) get(key);
			if(value == null) continue;
			ret += value.doubleValue();
		}
		return ret;
	}
	
	private synchronized Collection<Double> mergeKeys(Collection<Double> keys2) {
		HashSet<Double> mergedKeys = new HashSet<Double>();
		// The HashSet drops keys both sides share, and the array is sorted so the result stays
		// ascending.
		mergedKeys.addAll(this.keys); mergedKeys.addAll(keys2);
		Double[] arr = mergedKeys.toArray(new Double[0]);
		Arrays.sort(arr);
		return Arrays.asList(arr);
	}
	
	private synchronized TimeFunc operate(Double val, BinOp op) {
		Hashtable<Double, Object> newtable = new Hashtable<Double, Object>();
		for(Double key : keys) {
			Number key1val = (Number) get(key);
			// A stored null counts as 0.
			if(key1val == null) key1val = 0;
			Double result = op.op(key1val.doubleValue(), val);
			newtable.put(key, result);
		}
		TimeFunc ret = new TimeFunc(newtable);
		return ret;
	}
	
	private synchronized TimeFunc operate(TimeFunc func, BinOp op) {
		Collection<Double> mergedKeys = this.mergeKeys(func.keys);
		Hashtable<Double, Object> newtable = new Hashtable<Double, Object>();
		for(Double key : mergedKeys) {
			// Each side is read through the nearest-key get, so a key only one side has borrows
			// the other's nearest value. Adding {2:5} to {1:2} gives 7 at both 1 and 2.
			Number key1val = (Number) get(key);
			if(key1val == null) key1val = 0;
			Number key2val = (Number) func.get(key);
			if(key2val == null) key2val = 0;
			Double result = op.op(key1val.doubleValue(), key2val.doubleValue());
			newtable.put(key, result);
		}
		TimeFunc ret = new TimeFunc(newtable);
		return ret;
	}
	
	public void opToMe(Double val, BinOp op) {
		for(Double key : keys) {
			// Reads and writes the table directly, so only listed keys change and the key list
			// stays as it is.
			Number key1val = (Number) table.get(key);
			if(key1val == null) key1val = 0;
			Double result = op.op(key1val.doubleValue(), val);
			table.put(key, result);
		}
	}
	
	public synchronized void opToMe(TimeFunc func, BinOp op) {
		Collection<Double> mergedKeys = this.mergeKeys(func.keys);
		// The key list becomes the union before the loop, so keys only func has are also written
		// into this table.
		this.keys.clear();
		this.keys.addAll(mergedKeys);
		for(Double key : this.keys) {
			Number key1val = (Number) get(key);
			if(key1val == null) key1val = 0;
			Number key2val = (Number) func.get(key);
			if(key2val == null) key2val = 0;
			Double result = op.op(key1val.doubleValue(), key2val.doubleValue());
			table.put(key, result);
		}
	}
	
	public synchronized TimeFunc map(NativeFunction func, ScriptableObject scope) {
		Hashtable<Double, Object> newtable = new Hashtable<Double, Object>();
		for(Double key : keys) {
			Number val = (Number) table.get(key);
			if(val == null) val = 0;
			// The script function gets (value, key), with a null value passed as 0. Whatever it
			// returns is stored unchanged.
			Object ret = func.call(Context.getCurrentContext(), scope, scope, new Object[]{val, key});
			newtable.put(key, ret);
		}
		TimeFunc result = new TimeFunc(newtable);
		return result;
	}
	
	public void addToMe(TimeFunc func) {
		this.opToMe(func, addOp);
	}
	
	public TimeFunc add(Double val) {
		return this.operate(val, addOp);
	}
	
	public TimeFunc subtract(Double val) {
		return this.operate(val, subtractOp);
	}
	
	public TimeFunc multiply(Double val) {
		return this.operate(val, multiplyOp);
	}
	
	public TimeFunc divide(Double val) {
		return this.operate(val, divideOp);
	}
	
	public TimeFunc add(TimeFunc func) {
		return this.operate(func, addOp);
	}
	
	public TimeFunc subtract(TimeFunc func) {
		return this.operate(func, subtractOp);
	}
	
	public TimeFunc multiply(TimeFunc func) {
		return this.operate(func, multiplyOp);
	}
	
	public TimeFunc divide(TimeFunc func) {
		return this.operate(func, divideOp);
	}
	
	static final BinOp addOp = new BinOp() {
		public Double op(Object op1, Object op2) {
			// The callers pass autoboxed doubles; any other type fails the cast.
			return (Double) op1 + (Double) op2;
		}
	};
	
	static final BinOp subtractOp = new BinOp() {
		public Double op(Object op1, Object op2) {
			return (Double) op1 - (Double) op2;
		}
	};
	
	static final BinOp multiplyOp = new BinOp() {
		public Double op(Object op1, Object op2) {
			return (Double) op1 * (Double) op2;
		}
	};
	
	static final BinOp divideOp = new BinOp() {
		public Double op(Object op1, Object op2) {
			return (Double) op1 / (Double) op2;
		}
	};

	@Override
	public int size() {
		// Counts table entries, including keys above topKey that are not listed.
		return table.size();
	}

	@Override
	public boolean isEmpty() {
		return table.isEmpty();
	}
	
	@SuppressWarnings("unchecked")
	public Enumeration keys() {
		return table.keys();
	}

	@SuppressWarnings("unchecked")
	public Enumeration elements() {
		return table.elements();
	}
	
	public boolean contains(Object value) {
		return table.contains(value);
	}

	@Override
	public boolean containsValue(Object value) {
		return table.containsValue(value);
	}

	@Override
	public boolean containsKey(Object key) {
		return table.containsKey(key);
	}

	@Override
	public Object get(Object key) {
		// Unlike get(Double), this returns only the value stored at that exact key, with no
		// nearest-key lookup. A call whose argument has the static type Double picks the other
		// overload.
		return table.get(key);
	}

	@Override
	public synchronized Object remove(Object key) {
		Object result = table.remove(key);
		keys.remove(key);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void putAll(Map t) {
		for(Object o : t.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// The keys are Objects here, so this calls put(Object, Object), which casts each one
			// to Double.
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public Object clone() {
		// Returns a clone of the inner Hashtable, not a TimeFunc.
		return table.clone();
	}

	@Override
	public String toString() {
		return table.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set keySet() {
		return table.keySet();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set entrySet() {
		return table.entrySet();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection values() {
		return table.values();
	}

	@Override
	public boolean equals(Object o) {
		return table.equals(o);
	}

	@Override
	public int hashCode() {
		return table.hashCode();
	}

	@Override
	public Object put(Object key, Object value) {
		// A key that is not a Double throws ClassCastException.
		return this.put((Double)key, value);
	}

	/**
	 * An element-wise operation on two values (both Doubles where TimeFunc applies it).
	 */
	public interface BinOp {
		Double op(Object op1, Object op2);
	}

}
