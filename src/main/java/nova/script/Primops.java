/*
 * Gives Rhino scripts their built-in simulation functions: each jsFunction_ or jsStaticFunction_
 * method converts its JavaScript arguments with Context.jsToJava and delegates to the matching
 * underscore-suffixed Java method. Time-based functions read currentClock, which push and pop
 * manage as a stack of nested clocks, with mainClock as the fallback in getClock. reset clears
 * that stack, and stop stops every clock in it. The random functions share one java.util.Random,
 * so SEED makes later RANDOM, NORMAL, UNIFORM, BINOMIAL and POISSON draws repeatable. The static
 * name tables are grouped by row index and merged on request by getNames and getPropNames.
 */
package nova.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Stack;

import javax.swing.JOptionPane;

import nova.script.host.Clock;
import nova.script.host.Iterable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class Primops extends ScriptableObject
{

   /**
    * Each row is one group of names chosen by index. Rows may repeat names such as AGENT and CELL,
    * which collapse to one entry when rows are merged.
    */
   public static String[][] functionNames = {
      {"ALERT","BASEDIR","BINOMIAL","COS","COLUMNSPLIT","COSWAVE",
      "COUNT","CLOCK","CSVTOMAT","DELAY","DERIVN","DISTANCE","DT","LOAD",
      "Math.","NORMAL","POISSON","OPENREAD","OPENWRITE","MULTIBINOMIAL","PULSE",
      "RANDOM","READFILE","RECONFIGURE",
      "ROWSTOOBJS","SEED","SIN","SINWAVE","SIMEND",
      "SIMMETHOD","SIMSTART","STEP","TIME",
      "TRANSPOSE","TOTAL","UNIFORM", "_.","FLIP","RANDOM_MOVE","WRANDOM_MOVE","TERMINATE"},
      {"SUPERCLOCK","SUPERTIME"},
      {"BLOCK","WBLOCK","CELL","CELLS","CELL_VALUE","RING","WRING",
      "WRAP","CELLRING","CELLWRING","CELLBLOCK","CELLWBLOCK",
      "COUNT_CELLS","SOME_CELL","ALL_CELLS","NO_CELLS"},
      {"HEXRING","HEXBLOCK","HEXPATH","HEXMOVE"},
      {"AGE","MYAGE","AGENT","AGENTS_AT","AGENT_COUNT","AGENT_IDS","AGENT_VALUE",
      "AGENTS","CELL_COORDS","CREATE","KILL","LOCATION","MOVE",
      "SET_HEADING","CWRAP","LWRAP","COUNT_AGENTS","ALL_AGENTS","NO_AGENT","SOME_AGENT"},
      {"AGENT","AGENTS_AT","AGENT_COUNT","AGENT_IDS",
      "AGENT_VALUE","AGENTS","CREATE","KILL","MYAGENTS",
      "MYAGENT_COUNT"},
      {"CELL","CELLS","CELL_VALUE","MYCELL","AGENTRING","AGENTWRING",
      "AGENTBLOCK","AGENTWBLOCK"},
      {"CONNECTIONS_IN","CONNECTIONS_OUT","NODE","NODE_COUNT","NODE_VALUE","NODES",
      "INFLOW","OUTFLOW"}
   };

   /**
    * These rows are indexed separately from functionNames; "rows" and "cols" appear in two rows
    * and merge into one entry.
    */
   public static String[][] propertyNames = {
   		{"Self","Super"},
   		{"coords","rows","cols"},
   		{"myId","birth","rows","cols"},
   		{"myId","count"}};
   
   /**
    * Holds the clocks enclosing currentClock, innermost on top; it is a raw Stack, so entries are
    * cast to Clock when read.
    */
   public Stack clockStack = new Stack();
   /**
    * Set only through setMainClock; pop does nothing while it is current.
    */
   private Clock mainClock=null;
   private Clock currentClock=null;

   /**
    * Merges the listed rows through a HashSet, which drops duplicates, then sorts them; rows 1 and
    * 2 give birth, cols, coords, myId, rows. An index outside the table throws
    * ArrayIndexOutOfBoundsException.
    */
   public static String[] getPropNames(int[] arr)
   {
       HashSet temp = new HashSet();
       for(int i=0;i<arr.length;i++) {
           temp.addAll(Arrays.asList(propertyNames[arr[i]]));
       }
       String[] ret = (String[])temp.toArray(new String[0]);
       Arrays.sort(ret);
       return ret;
   }

   public static String[] getPropNames() {
       HashSet temp = new HashSet();
       for(String[] arr: propertyNames) temp.addAll(Arrays.asList(arr));
       String[] ret = (String[])temp.toArray(new String[0]);
       Arrays.sort(ret);
       return ret;
   }

   /**
    * Returns the table row itself, unsorted and uncopied, so changes made by the caller alter the
    * table.
    */
   public static String[] getPropNames(int index) {
       return propertyNames[index];
   }
   /**
    * Sorting is by char code, so all-uppercase names come first, "_." follows them, and "Math."
    * sorts after every M name written in capitals.
    */
   public static String[] getNames(int[] arr)
   {
      HashSet temp = new HashSet();
      for(int i=0;i<arr.length;i++)
         temp.addAll(Arrays.asList(functionNames[arr[i]]));
      String[] ret = (String[])temp.toArray(new String[0]);
      Arrays.sort(ret);
      return ret;
   }
   
   public static String[] getNames() {
      HashSet temp = new HashSet();
      for(String[] arr: functionNames) temp.addAll(Arrays.asList(arr));
      String[] ret = (String[])temp.toArray(new String[0]);
      Arrays.sort(ret);
      return ret;
   }
   
   public static String[] getNames(int index) {
      return functionNames[index];
   }

   public String getClassName()
   {  return "Primops";
   }

   /**
    * The requested type hint is ignored.
    */
   public Object getDefaultValue(Class c)
   {
      return toString();
   }

   public void jsConstructor()
   {  
   }

   /**
    * mainClock is kept, so getClock returns it after a reset.
    */
   public void reset() {
      clockStack.clear();
      currentClock=null;
   }

   /**
    * Stops the current clock and then pops and stops each stacked clock; currentClock itself stays
    * set.
    */
   public void stop() {
      if(currentClock!=null) currentClock.stop();
      while(!clockStack.isEmpty())
         ((Clock)clockStack.pop()).stop();
   }

   /**
    * The outgoing clock is saved only when one exists and f is not mainClock. So push(A) then
    * push(B) leaves stack [A] with B current, and pushing mainClock discards the outgoing clock.
    */
   public void push(Clock f) {
      if(f!=mainClock && currentClock!=null)
         clockStack.push(currentClock);
      currentClock = f;
   }
   
   /**
    * Continuing push(A), push(B): pop makes A current, and a second pop leaves null, so TIME_ and
    * similar calls fall back to their defaults.
    */
   public void pop() {
      if(currentClock==mainClock) return; 
      if(clockStack.empty()) currentClock=null;
      else currentClock = (Clock)clockStack.pop();
   }

   /**
    * With no current clock, this and the other guarded getters return 0 or an empty string instead
    * of failing.
    */
   public Double TIME_() {
      return currentClock==null?0.:currentClock.current;
   }

   /**
    * Unlike TIME_, these delegate without a null check, so a clock must have been pushed.
    */
   public Double SUPERTIME_() {
      return currentClock.getSuperTime();
   }

   public Double GLOBALTIME_() {
      return currentClock.getGlobalTime();
   }

   public Double DT_() {
      return currentClock==null?0.:currentClock.dt;
   }

   public void SET_DT_(Double dt) {
      if(currentClock==null) return;
      currentClock.setDt(dt);
   }

   public Double SIMSTART_() {
      return currentClock==null?0.:currentClock.low;
   }

   public Double SIMEND_() {
      return currentClock==null?0.:currentClock.high;
   }

   public String SIMMETHOD_() {
      return currentClock==null?"":currentClock.method.toString();
   }

   /**
    * Yields whatever the clock's terminate returns.
    */
   public Double TERMINATE_() {
      return currentClock==null?0.:currentClock.terminate();
   }

   /**
    * Returns obj strictly after start: with start 5, time 5 gives 0 and time 5.1 gives obj.
    */
   public Object STEP_(Object obj, Double start) {
      if(currentClock.current > start)
         return obj;
      return 0.;
   }

   public Object CLOCK_() {
      return currentClock;
   }

   /**
    * Gives the clock that was current before the last saved push, or currentClock itself (possibly
    * null) when the stack is empty.
    */
   public Object SUPERCLOCK_() {
       return clockStack.empty() ? currentClock : (Clock)clockStack.peek();
   }

   /**
    * Euclidean distance: (0,0) to (3,4) gives 5.
    */
   public static Double DISTANCE_(Double x1, Double y1, Double x2, Double y2) {
      return Math.sqrt(Math.pow(x2-x1,2)+Math.pow(y2-y1,2));
   }

   public static Double SIN_(Double angle) {
      return Math.sin(angle);
   }

   public static Double COS_(Double angle) {
      return Math.cos(angle);
   }

   //random functions
   public Random random = new Random();

   /**
    * A uniform draw in [0,1); UNIFORM, BINOMIAL and POISSON build on it, so they follow SEED too.
    */
   public Double RANDOM_() {
      return random.nextDouble();
   }

   /**
    * Scales a standard Gaussian draw: mean 10, stdev 2 and a draw of -0.5 give 9.
    */
   public Double NORMAL_(Double mean, Double stdev) {
      return mean + stdev*random.nextGaussian();
   }

   /**
    * longValue drops the fraction, so seeds 3.7 and 3.0 give the same sequence.
    */
   public void SEED_(Double seed) {
      random.setSeed(seed.longValue());
   }

   /**
    * The period is in clock time units: amplitude 2, period 4 at time 1 gives 2·cos(π/2), about 0,
    * while SINWAVE gives 2.
    */
   public Double COSWAVE_(Double amplitude, Double period) {
      return amplitude*Math.cos(2*Math.PI*currentClock.current/period);
   }

   public Double SINWAVE_(Double amplitude, Double period) {
      return amplitude*Math.sin(2*Math.PI*currentClock.current/period);
   }

   /**
    * Until delay time units have passed since the start, def is returned. After that it returns the
    * value recorded delay units earlier; time 5 with delay 2 reads valueAt(3). obj must be an
    * Iterable.State.
    */
   public Object DELAY_(Object obj, Double delay, Double def) {
      if(currentClock.current - currentClock.low < delay)
         return def;
      // valueAt receives an absolute time, not an offset.
      return ((Iterable.State)obj).valueAt(currentClock.current-delay);
   }

   /**
    * Returns amplitude only when the elapsed time is a multiple of interval, to within the clock's
    * resolution of 1e-7 dt (its times carry rounding: 0.1 + 0.2 is 0.30000000000000004). With
    * start 1 and interval 2, time 5 gives a remainder of 0 and returns amplitude, while time 4
    * gives 0. Times before start that are a multiple away also match.
    */
   public Object PULSE_(Double amplitude, Double start, Double interval) {
      Double x = currentClock.current - start;
      // IEEEremainder measures from the nearest multiple, so a time just below a pulse gives a
      // small negative remainder, which the abs check also accepts.
      Double y = Math.IEEEremainder(x, interval);
      if(Math.abs(y) < 1e-7*currentClock.dt) return amplitude;
      else return 0.;
   }

   /**
    * A path starting with "/" is opened as given; any other path is read relative to the console
    * base directory. Every line, the last one included, gets a trailing newline. Any error is
    * thrown to the script as a runtime error with its message.
    */
   public String READFILE_(String f, NSConsole console) {
      try {
         String basedir = console.getBaseDir();
         BufferedReader in = f.startsWith("/")?
            new BufferedReader(new FileReader(new File(f))):
            new BufferedReader(new FileReader(new File(basedir,f)));
         String line;
         StringBuffer b = new StringBuffer();
         // The inner finally closes the reader even when a read fails, before the outer catch
         // turns the failure into a script error.
         try {
            while((line = in.readLine()) != null) {
               b.append(line+"\n");
            }
         } finally {
            in.close();
         }
         return b.toString();
      } catch(Exception e) {
         throw Context.reportRuntimeError(e.getMessage());
      }
   }

   /**
    * showMessageDialog is modal, so the script waits until the dialog is dismissed.
    */
   public void ALERT_(String str, NSConsole console) {
        JOptionPane.showMessageDialog(console.getFrame(),
        str, "Alert", JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Rhino exposes jsFunction_ methods as script functions named without the prefix, so scripts
    * call TIME_().
    */
   public Double jsFunction_TIME_() {
      return TIME_();
   }

   public Double jsFunction_SUPERTIME_() {
      return SUPERTIME_();
   }

   public Double jsFunction_GLOBALTIME_() {
      return GLOBALTIME_();
   }

   public Object jsFunction_CLOCK_() {
      return CLOCK_();
   }

   public Object jsFunction_SUPERCLOCK_() {
      return SUPERCLOCK_();
   }
   
   public Double jsFunction_DT_() {
      return DT_();
   }

   public Double jsFunction_SIMSTART_() {
      return SIMSTART_();
   }

   public Double jsFunction_SIMEND_() {
      return SIMEND_();
   }

   public String jsFunction_SIMMETHOD_() {
      return SIMMETHOD_();
   }

   public Double jsFunction_TERMINATE_() {
      return TERMINATE_();
   }

   /**
    * The script name is SETDT_, while the Java method is SET_DT_.
    */
   public void jsFunction_SETDT_(Object obj) {
      Double dt = (Double)Context.jsToJava(obj, Double.class);
      SET_DT_(dt);
   }

   public Object jsFunction_STEP_(Object obj, Object obj1) {
      Double start = (Double)Context.jsToJava(obj1, Double.class);
      return STEP_(obj, start);
   }

   /**
    * jsStaticFunction_ methods are exposed on the constructor, so they need no instance state.
    */
   public static Double jsStaticFunction_DISTANCE_(Object obj, Object obj1,
         					           Object obj2, Object obj3) {
      Double x1 = (Double)Context.jsToJava(obj, Double.class);
      Double y1 = (Double)Context.jsToJava(obj1, Double.class);
      Double x2 = (Double)Context.jsToJava(obj2, Double.class);
      Double y2 = (Double)Context.jsToJava(obj3, Double.class);
      return DISTANCE_(x1,y1,x2,y2);
   }

   public static Double jsStaticFunction_SIN_(Object obj) {
      Double angle = (Double)Context.jsToJava(obj, Double.class);
      return SIN_(angle);
   }

   public static Double jsStaticFunction_COS_(Object obj) {
      Double angle = (Double)Context.jsToJava(obj, Double.class);
      return COS_(angle);
   }

   public Double jsFunction_COSWAVE_(Object obj, Object obj2) {
      Double amplitude = (Double)Context.jsToJava(obj, Double.class);
      Double period = (Double)Context.jsToJava(obj2, Double.class);
      return COSWAVE_(amplitude, period);
   }

   public Double jsFunction_SINWAVE_(Object obj, Object obj2) {
      Double amplitude = (Double)Context.jsToJava(obj, Double.class);
      Double period = (Double)Context.jsToJava(obj2, Double.class);
      return SINWAVE_(amplitude, period);
   }

   /**
    * obj is passed unconverted because DELAY_ casts it to Iterable.State. If converting the third
    * argument throws, the default stays 0.
    */
   public Object jsFunction_DELAY_(Object obj, Object obj2,
         			      Object obj3) {
      Double delay = (Double)Context.jsToJava(obj2, Double.class);
      Double def=0.;
      try {
         def = (Double)Context.jsToJava(obj3, Double.class);
      } catch(Exception e) {}
      return DELAY_(obj, delay, def);
   }

   public Object jsFunction_PULSE_(Object obj, Object obj2, Object obj3) {
      Double amplitude = (Double)Context.jsToJava(obj, Double.class);
      Double start = (Double)Context.jsToJava(obj2, Double.class);
      Double interval = (Double)Context.jsToJava(obj3, Double.class);
      return PULSE_(amplitude,start,interval);
   }

   /* random functions */

   public Double jsFunction_NORMAL_(Object obj, Object obj2) {
      Double mean = (Double)Context.jsToJava(obj, Double.class);
      Double stdev = (Double)Context.jsToJava(obj2, Double.class);
      return NORMAL_(mean,stdev);
   }

   public void jsFunction_SEED_(Object obj) {
      Double seed = (Double)Context.jsToJava(obj, Double.class);
      SEED_(seed);
   }

   public Double jsFunction_RANDOM_() {
      return RANDOM_();
   }

   /**
    * The result lies in [low, high): low 2, high 5 and a draw of 0.5 give 3.5.
    */
   public Double jsFunction_UNIFORM_(Object obj, Object obj2) {
      Double low = (Double)Context.jsToJava(obj, Double.class);
      Double high = (Double)Context.jsToJava(obj2, Double.class);
      return low + RANDOM_()*(high-low);
   }

   /**
    * Counts n trials, each a success when a draw falls below p. n of 0 or less gives 0, and p
    * above 1 gives n.
    */
   public Double jsFunction_BINOMIAL_(Object obj, Object obj2) {
      Integer n = (Integer)Context.jsToJava(obj, Integer.class);
      Double p = (Double)Context.jsToJava(obj2, Double.class);
      int ret=0;
      for(int i=0;i<n;i++)
         if(RANDOM_()<p) ret++;
      return new Double(ret);
   }

   /**
    * Multiplies uniform draws until the product falls to e^-lambda or below and returns the number
    * of draws minus one. With lambda 0, ell is 1, so the first draw stops the loop and 0 is
    * returned; the number of draws grows with lambda.
    */
   public Double jsFunction_POISSON_(Object obj) {
      Double lambda = (Double)Context.jsToJava(obj, Double.class);
      Double ell = Math.exp(-1*lambda);
      int k=0;
      Double p = 1.;
      do{
         k++;
         p = p*RANDOM_();
      } while(p > ell);
      return new Double(k-1);
   }

   public String jsFunction_READFILE_(Object obj, Object obj2) {
      String f = (String) Context.jsToJava(obj, String.class);
      // The second script argument must convert to the console, which supplies the base directory.
      NSConsole console = (NSConsole)Context.jsToJava(obj2, NSConsole.class);
      return READFILE_(f, console);
   }

   public void jsFunction_ALERT_(Object obj, Object obj2) {
      String f = (String) Context.jsToJava(obj, String.class);
      NSConsole console = (NSConsole)Context.jsToJava(obj2, NSConsole.class);
      ALERT_(f,console);
   }

   public Clock getMainClock() {
      return mainClock;
   }

   /**
    * Leaves currentClock untouched, so the new main clock applies only where currentClock is null
    * or later compared in push and pop.
    */
   public void setMainClock(Clock f) {
      mainClock=f;
   }

   /**
    * Falls back to mainClock when nothing is current, and may still return null if no main clock
    * was set.
    */
   public Clock getClock()
   {
        return currentClock==null?mainClock:currentClock;
   }

}
