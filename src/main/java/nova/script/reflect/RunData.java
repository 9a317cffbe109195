/*
 * Wraps a TimeFunc series of time-to-value points as a script object, and also as a java.util.Map
 * whose every method delegates to that TimeFunc. Arithmetic methods build a new RunData through
 * the script function newRunData, so results are script objects, while addToMe changes this one in
 * place. A RunData can start empty, with a top key, around an existing TimeFunc, or from a
 * comma-separated file placed on the clock's time grid.
 */
package nova.script.reflect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;

import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.store.TimeFunc;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class RunData extends ScriptableObject implements java.util.Map {
    private TimeFunc data=null;
    /**
     * Resolved once at class initialization, so the global script must define newRunData as a
     * function first.
     */
    private static NativeFunction newRunDataFunction =
        (NativeFunction)Engine.evalGlobal("newRunData");
    public RunData() {
        this.data=new TimeFunc();
    }
    /**
     * A null, undefined or non-TimeFunc argument starts a fresh series. A Double becomes its top
     * key, and a TimeFunc is used as the same instance. A String is a file path whose console
     * comes from keyGen, and any failure there surfaces as a script runtime error. Other types
     * leave the series empty.
     */
    public RunData(Object data, Object keyGen) {
        if (NSUtil.nullValue(data) || !(data instanceof TimeFunc)) this.data=new TimeFunc();
        if (data instanceof Double) this.data.setTopKey((Double)data);
        else if (data instanceof TimeFunc) this.data = (TimeFunc)data;
        else if (data instanceof String) {
            try {
                NSConsole console = (NSConsole)Context.jsToJava(keyGen, NSConsole.class);
                String baseDir = console.getBaseDir();
                csvToTimeFunc((String)data, baseDir, console);
            } catch(Exception e) { throw Context.reportRuntimeError(e.getMessage()); }
        }
    }

    public String getClassName() { return "RunData"; }
    public Object getDefaultValue(Class hint) {
        // Every hint gets the "[RunData hex]" text, so scripts see this object as a string in
        // conversions.
        return toString();
    }

    public static RunData newRunData(TimeFunc data) {
        // Runs the script function in the global scope of the current Context, which must be
        // entered.
        return (RunData)newRunDataFunction.call(
            Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, new Object[] { data });
    }
    public void jsFunction_put(Double timepoint, Double data) {
        this.data.put(timepoint, data);
    }
    public Object jsFunction_get(Double timepoint) {
        return this.data.rawGet(timepoint);
    }
    public Object jsFunction_valueAt(Double timepoint) {
        return data.get(timepoint);
    }
    public Double[] getAllKeys() {
        return this.data.getAllKeys();
    }
    public void jsFunction_addToMe(Object keyData) {
        // Arguments that are not RunData are ignored.
        if (keyData instanceof RunData) addToMe((RunData)keyData);
    }
    public Object jsFunction_add(Object keyData) {
        // A non-RunData argument is coerced with Context.toNumber, so "2" adds 2.0 and text that
        // is not numeric adds NaN.
        if (keyData instanceof RunData) return add((RunData)keyData);
        else return add(Double.valueOf(Context.toNumber(keyData)));
    }
    public Object jsFunction_subtract(Object keyData) {
        if (keyData instanceof RunData) return subtract((RunData)keyData);
        else return subtract(Double.valueOf(Context.toNumber(keyData)));
    }
    public Object jsFunction_divide(Object keyData) {
        if (keyData instanceof RunData) return divide((RunData)keyData);
        else return divide(Double.valueOf(Context.toNumber(keyData)));
    }
    public Object jsFunction_multiply(Object keyData) {
        if (keyData instanceof RunData) return multiply((RunData)keyData);
        else return multiply(Double.valueOf(Context.toNumber(keyData)));
    }
    public RunData jsFunction_map(Object mappingFunction) {
        // Returns null unless the argument is a script function.
        if (!(mappingFunction instanceof NativeFunction)) return null;
        return RunData.newRunData(data.map((NativeFunction)mappingFunction, this));
    }
    public Object jsFunction_sum() {
        return data.sum();
    }
    public Object jsGet_keys() {
        Double[] keys = data.getAllKeys();
        Object[] kres = new Object[keys.length];
        // Boxed keys are copied into an Object[] because newArray takes that type.
        for (int i = 0; i < keys.length; i++) kres[i] = keys[i];
        return Context.getCurrentContext().newArray(this, kres);
    }
    public Object jsGet_values() {
        Object[] values = data.getAllValues();
        return Context.getCurrentContext().newArray(this, values);
    }
    public Object valueAt(Double timepoint) {
        Object ret=data.get(timepoint);
        return ret;
    }
    public String toString() {
        // Prints the class name and hash code in hex, for example "[RunData 1b6d3586]".
        return String.format("[%s %x]", getClassName(), hashCode());
    }
    public void addToMe(RunData keyData) {
        // Reads the other object's series directly and changes this series, not a copy.
        TimeFunc dataIn = keyData.data;
        this.data.addToMe(dataIn);
    }
    public RunData divide(RunData keyData) {
        TimeFunc dataIn = keyData.data;
        return RunData.newRunData(this.data.divide(dataIn));
    }
    public RunData divide(Double divisor) {
        return RunData.newRunData(this.data.divide(divisor));
    }
    public RunData multiply(RunData keyData) {
        TimeFunc dataIn = keyData.data;
        return RunData.newRunData(this.data.multiply(dataIn));
    }
    public RunData multiply(Double multiplier) {
        return RunData.newRunData(data.multiply(multiplier));
    }
    public RunData add(RunData keyData) {
        TimeFunc dataIn = keyData.data;
        return RunData.newRunData(data.add(dataIn));
    }
    public RunData add(Double addend) {
        return RunData.newRunData(data.add(addend));
    }
    public RunData subtract(RunData keyData) {
        TimeFunc dataIn = keyData.data;
        return RunData.newRunData(data.subtract(dataIn));
    }
    public RunData subtract(Double subtrahend) {
        return RunData.newRunData(data.subtract(subtrahend));
    }
    /**
     * Lines are trimmed and joined with commas before splitting on commas, so "1,2" followed by
     * "3" reads as 1, 2 and 3. Values go at bot, bot+dt and so on: bot 0, dt 0.5 and
     * "4,5,6" give 0→4, 0.5→5, 1.0→6. Empty tokens are skipped; non-numeric text throws
     * NumberFormatException.
     */
    private void csvToTimeFunc(String path, String baseDir, NSConsole console) throws IOException {
        // The path is resolved relative to the console's base directory.
        File fin = new File(baseDir, path);
        BufferedReader freader = new BufferedReader(new FileReader(fin));
        StringBuffer buf = new StringBuffer();
        String line;
        try {
            while ((line = freader.readLine()) != null) buf.append(line.trim()).append(",");
        } finally {
            freader.close();
        }
        // dt and the start time are read once, so later clock changes do not shift loaded points.
        double dt = console.getClock().dt;
        double currTime = console.getClock().getBot();
        StringTokenizer tk = new StringTokenizer(buf.toString(), ",");
        while (tk.hasMoreElements()) {
            Double currValue = Double.parseDouble(tk.nextToken());
            data.put(currTime, currValue);
            currTime += dt;
        }
    }
    public void clear() {
        data.clear();
    }
    public Object get(Double resnum) {
        return data.get(resnum);
    }
    public Object[] getAllValues() {
        return data.getAllValues();
    }
    public boolean isEmpty() {
        return data.isEmpty();
    }
    public Enumeration keys() {
        return data.keys();
    }
    public Enumeration elements() {
        return data.elements();
    }
    public boolean contains(Object value) {
        return data.contains(value);
    }
    public boolean containsValue(Object value) {
        return data.containsValue(value);
    }
    public boolean containsKey(Object key) {
        return data.containsKey(key);
    }
    public Object clone() {
        return data.clone();
    }
    public Set keySet() {
        return data.keySet();
    }
    public Set entrySet() {
        return data.entrySet();
    }
    public boolean equals(Object ms) {
        return data.equals(ms);
    }
    public Object remove(Object key) {
        return data.remove(key);
    }
    public void putAll(java.util.Map map) {
        data.putAll(map);
    }
    public java.util.Collection values() {
        return data.values();
    }
    public Object put(Object key, Object data) {
        // Key and value are cast to Double, so any other type throws ClassCastException.
        return this.data.put((Double)key, (Double)data);
    }
}
