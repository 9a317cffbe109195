package nova.script.host;

import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nova.Nova;
import nova.script.Engine;
import nova.script.NSConsole;
import nova.script.Primops;
import nova.script.RandOps;
import nova.script.host.Integrator.ClockId;
import nova.script.host.Simulator.ResetType;
import nova.script.rhino.RhinoShell;
import nova.script.util.NSUtil;
import nova.visual.NVFrame;
import nova.visual.util.RunManager;
import nova.visual.view.display.ValueEntry;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.ScriptableObject;

public class Clock extends ScriptableObject {
  
  /**
   * True only while a top clock is inside init; non-top clocks leave it untouched.
   */
  public static boolean initializing = false;
  public Clock parentClock = null;
  public static enum Method {
    /**
     * The stage named here is the one after which complete() is true: one stage per step for
     * EULER, REVERSE and DISCRETE, two for RK2 (K0, K1) and four for RK4 (K0 to K3).
     */
    EULER(ClockId.K0), REVERSE(ClockId.K0), DISCRETE(ClockId.K0), RK2(ClockId.K1), RK4(ClockId.K3);
    // the integrator stage after which a full time step is complete
    public final ClockId lastClockId;
    Method (ClockId lastClockId) {
      this.lastClockId = lastClockId;
    }
  }
  /**
   * Declaration order matters: reset, setDt and init compare against TIMELINE_FWD, so only NORMAL
   * and BATCH count as "below" it, and reordering the constants changes which modes reset start
   * and stop.
   */
  public static enum ClockMode{ NORMAL, BATCH, TIMELINE_FWD, TIMELINE_REV, IDLE};
  public static enum SimMode{ AGENT, WORLD, CAPSULE, STACK, CLOCK, RWTW};

  public Method method = Method.EULER;
  public ClockMode clockMode = ClockMode.IDLE;
  public ClockId clockId = ClockId.K0;
  
  public Double low;
  public Double high;
  public Double scale;
  public Double current;
  public Double last;
  public Double next;
  public Double prevHigh;
  public Double start;
  public Double stop;
  /**
   * Counts the integrator stages since the clock was built; marker() reports it, so scopes flip
   * their buffers once per stage, also where a stage leaves current unchanged (RK4 K1 to K2).
   */
  private int stages = 0;
  public Double dt;
  private Function callback;
   
  public Integer iteration;
  
  public String timeFormat;
  public String labelFormat;
  
  public RandOps rand = new RandOps (this);
  
  private Method savedMethod;
  
  protected Boolean running = true;
  protected Boolean terminated = false;
  protected Boolean topClock = false;
  protected Boolean batching = false;
  protected Boolean hasRunManager = false;
  protected Boolean dtPending = false;
  
  protected NSConsole console = null;
  protected NVFrame frame = null;
    
  private RunManager runManager;
  
  public Integer maxIterations;
  public Simulator simulator;  
  protected ClockTask clockTask;
  protected Primops primops;


  
  /**
   * Rhino needs a Context on the calling thread to invoke the script-side factory, and the finally
   * block exits it even when the call throws.
   */
  public static Clock newClock (double low, double high, double dt, String method, Boolean isTopClock, nova.script.NSConsole scriptConsole) {
    Context cx = Context.enter();
    try {
      return (Clock) Clock.newClockFunction.call(cx, Engine.globalScope, Engine.globalScope, new Object[] {
         new Double(low), new Double(high), new Double(dt), method, isTopClock, scriptConsole});
    }
    finally {
      Context.exit ();
    }

  }
  
  // script-side factory used by newClock
  public static NativeFunction newClockFunction = (NativeFunction)Engine.evalGlobal ("newClock1");
  
  public Clock () {
        
  }
  
  public Clock (double low, double high, double dt, String method, Boolean isTopClock, nova.script.NSConsole scriptConsole) {
    this.low = low;
    this.high = high;
    // dt is rounded to 7 decimals, e.g. 0.123456789 becomes 0.1234568; scale is 1e7/dt, so dt 0.1
    // gives scale 1e8.
    this.dt = new Double (Math.round (dt * 10000000.0)) / 10000000.0;
    this.scale = 10000000.0 / dt;
    // A null or undefined script console falls back to the default console.
    this.console = NSUtil.nullValue(scriptConsole) ? NSConsole.current : scriptConsole;
    if (this.console != null) {
      this.frame = this.console.getFrame();
      this.primops = console.getPrimops();
    }
    setMethod(method);
    // A missing top-clock flag counts as true.
    if (NSUtil.nullValue(isTopClock) || isTopClock == true) {
      this.jsSet_topClock(true);
      if (this.primops != null)
        this.primops.setMainClock(this);
    }
    rand.reset (null);
    // A new clock runs over its whole range; reset leaves start and stop alone in IDLE mode, the
    // mode a derived (sub-model) clock keeps.
    this.start = this.low;
    this.stop = this.high;
    reset ();
  }
  
  
  public Clock deriveClock (double newLow, double newHigh, double newDt, String newMethod) {
    return newClock (newLow, newHigh, newDt, newMethod, false, console);
  }
  
  public void setMethod (String newMethod) {
    try {
      this.method = Method.valueOf(newMethod.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw Context.reportRuntimeError("Error: " + Context.toString(newMethod) + " is not a recognized integration method"); 
    }
  }
  
  public String getMethod () {
    return method.toString();
  }
  
  public void setClockId (String newClockId) {
    try {
      this.clockId = ClockId.valueOf(newClockId.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw Context.reportRuntimeError("Error: " + Context.toString(newClockId) + " is not a recognized clock Id"); 
    }
  }
  
  public String clockId () {
    return clockId.toString();
  }
  
  public void reset () {
    this.terminated = false;
    this.current = this.last = this.low;
    this.next = this.current + this.dt;
    this.prevHigh = this.high - this.dt;
    // Timeline modes and IDLE keep their start/stop targets; only NORMAL and BATCH restore the
    // full low..high range.
    if (clockMode.compareTo (ClockMode.TIMELINE_FWD) < 0) {
      this.start = this.low;
      this.stop = this.high;
    }
    this.clockId = ClockId.K0;
    this.stages++;
  }
  
    
  public boolean done () {
    if (terminated)
      return true;
    if (this.method == Method.REVERSE) {
      // Reverse runs end once current is within 1e-6 of start.
      return Math.abs (this.current - this.start) < 1.e-6;
    } else
    return this.current > this.stop - 1.e-5;
  }
  
  /* true if no integrator clock method is used, or if all clocks have been
   * serviced
   * @see nova.script.host.Integrator.ClockId
   */
  public boolean complete () {
    // With K0 as the last stage, every iteration completes a step; RK methods complete only on
    // their final stage.
    return this.clockId == this.method.lastClockId;
  }
  
  private void setStop (double newStop) {
    this.stop = newStop;
  }
  
  private void setStart (double newStart) {
    this.start = newStart;
  }
  
  public void next () {
    this.stages++;
    switch (this.method) {
     case EULER:
      this.current = this.last = this.next;
      this.next = this.last + this.dt;
      // The final step is clamped so time never passes high.
      if(this.next > this.high) this.next = this.high ;
      break;
    case DISCRETE:
      this.current = this.last = this.next;
      this.next = this.last + this.dt;
      if(this.next > this.high) this.next = this.high ;
      break;
    case REVERSE:
      this.current = this.last = this.next;
      this.next = this.last - this.dt;
      // Truncates toward zero onto a grid of 1/scale, i.e. 1e-7 * dt, to remove drift from
      // repeated subtraction.
      this.next = Math.signum(this.next) * ((double)Math.floor(Math.abs(this.next) * this.scale) / this.scale);
      if(this.next < this.low) this.next = this.low;
      break;
    case RK4:
      switch (this.clockId) {
      // RK4 stages for last=0 and dt=0.2: K0 at 0, K1 at 0.1, K2 at 0.1, K3 at 0.2, and then K3
      // commits current = next and moves next to 0.4.
      case K0:
        this.clockId = ClockId.K1;
        this.current += (this.next - this.last) / 2;
        break;
      case K1:
        this.clockId = ClockId.K2;
        break;
      case K2:
        this.clockId = ClockId.K3;
        this.current += (this.next - this.last) / 2;
        break;
      case K3:
        this.clockId = ClockId.K0;
        this.current = this.last = this.next;
        this.next = this.last + this.dt;
        if(this.next > this.high) this.next = this.high ;
        break;
      }
      break;
    case RK2:
      switch (this.clockId) {
      case K0:
        // RK2 evaluates at last and at the midpoint of last and next, then commits on K1.
        this.clockId = ClockId.K1;
        this.current += (this.next - this.last) / 2;
        break;
      case K1:
        this.clockId = ClockId.K0;
        this.current = this.last = this.next;
        this.next = this.last + this.dt;
        if(this.next > this.high) this.next = this.high ;
        break;
      }
      break;
  }
  }
  
  public String getClassName () {
    return "Clock";
  }
  
  public String novaType () {
  return this.getClassName();
  }


  

  public void stop () {
    this.running = false;
  }
  
  /**
   * Runs the clock with the given clock task.  This method is synchronized to
   * prevent the possibility of concurrent execution.
   *
   */
  public synchronized void clockRun (ClockTask clockTask) {
    
    boolean done;
    boolean finished = false;
    
    try {                

      if (topClock) {
        if (!console.isRunManagerEnabled())
          console.setTimeLineButEnabled (false);
      }
      // TIMELINE_REV swaps method to REVERSE, and the finally block restores this saved value.
      savedMethod = this.method;
      this.last = this.current; //always begin with the current value
      this.clockId = ClockId.K0;
      if (this.clockMode ==  ClockMode.TIMELINE_REV) {
        this.next = this.last - this.dt ;
        this.method = Method.REVERSE;
      } else
        this.next = Math.min(this.last + this.dt, this.high) ;

      primopsPush ();
      console.clockPush (this); 
      Simulator capsule = clockTask.getCapsule ();
     
      Context.enter () ;
      
      // Only the top clock drives the console's run state; nested clocks run inside it.
      if (this.topClock) {
        console.go ();
      }    
      
      // The loop ends when done, when stop() clears running, or after maxIterations full steps.
      while (!(done = done()) && this.running && this.iteration < this.maxIterations) {
        // Each pass iterates the simulator once per integrator stage; only the stage for which
        // complete() holds advances time, post-processes, publishes and counts an iteration.
        do {        
          capsule.iterate ();
          if (complete ()) {
            
            next ();
            capsule.postProcess();
            publishTime ();
            this.iteration ++;
            if (this.topClock && !console.getAutoMode()) {
              double sleepTime = console.getDelay ();
              if (sleepTime > 0)
                sleep ((long)(1000.0 * sleepTime));
            }
            break;
          }
          next ();
        } while ( true );
        // A single-step task leaves after exactly one full time step.
        if (clockTask.singleStep) {
          break;
        }
      }
      if (done) {
        // Snaps all time fields exactly to the target to discard floating-point drift.
        this.next = this.current = this.last = this.method == Method.REVERSE ? this.start : this.stop;
        // Only a run that reached high counts as finished and fires the callback; a stop at an
        // earlier timeline target just pauses.
        if (this.method != Method.REVERSE && Math.abs(this.high - this.stop) <= 1.e-6) { // we completed the last run
          if (this.topClock) {
            capsule.terminate ();
            console.reset();
          }
          finished = true;
        }
        else {
          if (this.topClock)
            console.pause ();
        }
      } else {
        if (this.topClock)
          console.pause ();
      }
    } catch (EcmaError e) {
      reportError (e);
    } catch (Exception e) {
      reportError (e);              
    } finally { 
      // Timeline targets set by wayBackMachine last for one run only.
      this.stop = this.high;
      this.start = this.low;
      if (this.topClock) {
        console.stopSim ();
        this.clockMode = ClockMode.IDLE;
      }
      publishTime (true); // force the runManager to finish up info on the last run
      this.method = savedMethod;
      
      // Pops the primops and console clock stacks pushed before the loop, even after an error.
      Context.exit ();
      primopsPop ();
      console.clockPop ();      
    }
    // The callback runs once the clock is put back, so that it may start another run (a batch
    // does); it uses the global scope and gets no arguments.
    if (finished && callback != null) {
      Context cx = Context.enter ();
      try {
        callback.call (cx, Engine.globalScope, Engine.globalScope, new Object[]{});
      } catch (Exception e) {
        reportError (e);
      } finally {
        Context.exit ();
      }
    }
  }

  public synchronized void setDt (double newDt) {
    // A change is ignored when dt is not positive or an earlier change is still pending; dtPending
    // is cleared only by init.
    if (newDt <= 0 || dtPending) {
      return;
    }
    
    dtPending = true;
    dt = new Double (Math.round (newDt * 10000000.0)) / 10000000.0;
    scale = 10000000.0 / dt;
    // The new step applies from the last committed time.
    next = last + dt;
    prevHigh = high - dt;
   
    if (hasRunManager) {
      runManager.setTimeRange (low, high, dt);
      if (clockMode.compareTo (ClockMode.TIMELINE_FWD) < 0) 
        runManager.startRun ();
    }
    frame.updateClock (low, high, dt, this.method);
  }
  
  public void sleep (long millis) {
    try {
      Thread.sleep (millis);
    } catch (InterruptedException e) {
      // this can be ignored
    }
  }
  
  public boolean init (Simulator scriptObj, Function callback)  { 
    if (topClock)
      initializing = true;


    console.setResetting (true);
    reset ();
    // Init runs with this clock on the primops and console stacks; the finally block below pops
    // both.
    primopsPush ();
    console.clockPush (this);    
    
    this.callback = callback;
    
    rand.clear ();
    rand.reset (null);
    
    this.clockTask = null; //old clockTasks are no longer valid
    this.simulator = scriptObj;
    hasRunManager = runManager != null && runManager.isEnabled();
    if (topClock) {    
      Engine.eval ("RESET()", this.console.getGlobal ());
      // Sizes the time display to the integer digits of high plus 5, e.g. high 100 gives width 7,
      // "%7.3f" and "%7.7s".
      int fieldWidth = new Double (Math.floor (Math.log10 (this.high))).intValue () +  5;
      this.timeFormat = String.format ("%%%d.3f", fieldWidth);
      this.labelFormat = String.format ("%%%d.%ds", fieldWidth, fieldWidth);
      if (hasRunManager) {
        runManager.setTimeRange (low, high, dt);
        if (clockMode.compareTo (ClockMode.TIMELINE_FWD) < 0) 
          runManager.startRun ();
      }
      publishTime (false);
    }
    try {
      // Top clocks use a SOFT reset, nested clocks MEDIUM. When a dt change is pending, the reset
      // is repeated and the flag cleared so setDt accepts changes again.
      scriptObj.reset (this, null, topClock ? ResetType.SOFT : ResetType.MEDIUM);
      if (dtPending) {
        scriptObj.reset (this, null, topClock ? ResetType.SOFT : ResetType.MEDIUM);
        dtPending = false;
      }
      // Interactive values are re-applied after the reset so their current settings take effect.
      if (scriptObj instanceof Capsule && console.isInteractive ()) {
        ((Capsule)scriptObj).registerInteractive();            
        ((Capsule)scriptObj).doAllInteractive(); // changes in value take effect
      }
    } catch (Exception e) {
      console.setResetting (false);
      if (topClock)
        initializing = false;
      reportError (e);
      return false;
    }
    finally { 
      primopsPop ();
      console.clockPop ();
    }
    if (topClock)
      Engine.eval ("INIT()", this.console.getGlobal ());
    console.setResetting (false);
    console.getFrame().repaint();
    
    if (topClock)
      initializing = false;
    return true;
  }
  
  
  /**
   * A convenience function for Java programs.  If the clock requires a
   * callback function which will be called when the clock terminates,
   * this version of the initialization routine should not be used.
   * @param scriptObj
   */
  public void init (Simulator scriptObj) {
    init (scriptObj, null);
  }

  private void primopsPush () {
    primops.push (this);
  }

  private void primopsPop () {
    primops.pop ();    
  }
  
  /**
   *  Carries out an single step forward or backward in time
   * @param reverse true or false depending on whether to step forward or backward
   */
  public void step (boolean reverse) {
    // The mode is set for this one step. The step runs on the task's thread, where clockRun turns
    // TIMELINE_REV into the REVERSE method and puts mode and method back when the step ends.
    clockMode = reverse ? ClockMode.TIMELINE_REV : ClockMode.NORMAL;
    try {
      running = true;
      runOne ();
      if (!reverse && done ())
        console.reset();
    } catch (Exception e) {
      reportError (e);
    }
  }
  
  public void runOne () {
    // One full step (singleStep) of a synchronous task, in the present clock mode.
    run ((Function) null, true, clockMode, true);
  }

  /**
  * The main method for stepping the clock.  Only one clock can be run at a time. 
  * @param callback a callback JavaScript function to call when the clock terminates
  */
  public ClockTask run (Function callback) {
    return run (callback, true, ClockMode.NORMAL, false);
  }
  
  public ClockTask run (Function callback, boolean synchronous) {
    // The boolean parameter is passed as singleStep; the task is always created synchronous.
    return run (callback, true, ClockMode.NORMAL, synchronous);
  }
  
  public ClockTask run (Function callback, boolean synch, ClockMode clockMode) {
    return run (callback, synch, clockMode, false);
  }
  
  public synchronized ClockTask run (Function callback, boolean synchronous, ClockMode clockMode, boolean singleStep) {
    this.running = true;     
    iteration = 0;
    maxIterations = Integer.MAX_VALUE;
    if (topClock)
      this.clockMode = clockMode;          
    try {
      // Falls back to the simulator of an earlier task.
      if (this.simulator == null && this.clockTask != null) 
        this.simulator = this.clockTask.getCapsule (); 

      if (this.simulator == null) { // still no simulator?
        // console.init() may install a simulator; if it does not, the run is refused.
        console.init ();
        if (this.simulator == null) //still no simulator?
          throw new RuntimeException ("Error: you must first initialize the simulation");
      }
        
      // A task runs once: one that has started (even if still finishing, its done() clears the
      // field only later, on the EDT) is replaced, or the new request would be lost.
      if (this.clockTask == null || this.clockTask.getState () != SwingWorker.StateValue.PENDING)
        this.clockTask = new ClockTask (this, this.simulator, callback, synchronous, console);

      // note that synchronous is set at creation, and an existing clockTask of the opposite persuasion is ignored
      this.clockTask.singleStep = singleStep;
      this.clockTask.execute ();
      return this.clockTask; // enables canceling the clockTask if desired
    }
    catch (Exception ex) {
      reportError (ex);
    }
    finally {
      if (topClock) {
        clockMode = ClockMode.IDLE;    
      }
    }
    return null;
  }
  
  public void run (Integer maxIterations) {
    clockMode = ClockMode.NORMAL;
    running = true;
    iteration = 0;
    this.maxIterations = maxIterations;
    // Always creates a fresh synchronous task, replacing any existing one.
    clockTask = new ClockTask (this, this.simulator, null, true, console);
    clockTask.execute ();
  }
  
  
  /**
   * Executes a Simulator: initializes it and then runs the clock.
   * @param scriptObj
   * @param callback
   */
  public void exec (Object scriptObj, Function callback) {
    try {
      clockMode = ClockMode.NORMAL;
      // Undefined and non-Simulator arguments are rejected; run only starts if init succeeded.
      if (scriptObj == Context.getUndefinedValue() || !(scriptObj instanceof Simulator))
        throw new RuntimeException ("Error: exec requires a Simulator argument");
        
      else
        if (init ((Simulator)scriptObj, callback))
          run (callback);
    } catch (Exception e) {
      reportError (e);
    } finally {
      clockMode = ClockMode.IDLE;        
    }
  }
  
  /**
   * Runs a Simulator construct (Capsule, AgtVector, CellNetwork, etc)
   * synchronously without returning to the interpreter
   * @param sim
   */
  public void syncExec (Simulator sim) {
    init (sim, null);
    // Creates a non-synchronous task, then blocks on get() until it finishes; task errors are
    // reported inside the task.
    ClockTask clockTask = run (null, false, ClockMode.NORMAL);
    try {
      if (clockTask != null)
        clockTask.get (); // wait for task to finish
    } catch (InterruptedException e) {
      // this should be ignored
    } catch (ExecutionException e) {
      // this should also be ignored, since errors are handled within the task code
    }
  }
  
  
  public Object toSource () {
    return this;
  }
    
  /**
   * returns the future time (high) in the run.
   */
  public int getTopRun () {
    // Truncates high toward zero, e.g. 12.9 gives 12.
    return this.high.intValue ();
  }
  
  /**
   * System independent mode constant.
   */
  public SimMode getSimMode () {
    return SimMode.CLOCK;
  }
  
  public Double getDelta () {
    return this.dt;
  }
  
  public double getBot () {
    return this.low;
  }
  
  public double getTop () {
    return this.high;
  }
  
  public double getNext () {
    return this.next;
  }
  
  public double getLast () {
    return this.last;
  }
  
  public double getCurrent () {
    return this.current;
  }
  
  public boolean isReverse () {
    return this.method == Method.REVERSE;
  }

  
  public String jsFunction_info () {
    return String.format ("current: %8.3f\nlow:     %8.3f\nhigh:    %8.3f\ndt:      %8.3f\nmethod:  %8.3s",
      this.current, this.low, this.high, this.dt, this.method);
  }
  
  /**
   * This method initializes the run with an interactive simulation.
   * @param scriptObj
   * @param callback
   */
  public void jsFunction_init (Object scriptObj, Function callback) {    
    if (NSUtil.nullValue (scriptObj))
      throw Context.reportRuntimeError ("Error: Missing argument; must be Simulator");
    if (! (scriptObj instanceof Simulator))
      throw Context.reportRuntimeError ("Error: Argument is the wrong type; it must be a Simulator\n" +
      "(i.e. Capsule, AgentVector, CellMatrix, CellNetwork, SimWorld)");
      
    if (NSUtil.nullValue (callback))
      callback = null;
    else if (!(callback instanceof Function))
      throw Context.reportRuntimeError ("Error: Callback is the wrong type; it must be a function");
    init ((Simulator) scriptObj, callback);
  }
  
  public void jsFunction_exec (Object scriptObj, Object callback) {
    if (NSUtil.nullValue (callback))
      callback = null;
    else if (!(callback instanceof Function)) 
      throw Context.reportRuntimeError ("Error: Callback is the wrong type; it must be a function");
    exec (scriptObj, (Function)callback);
  }
    
  public void jsFunction_run (Object callback) {
    // Without an argument the run is unbounded; otherwise the value is the iteration limit.
    if (callback == Context.getUndefinedValue())
      run ((Function)null);
    else
      run ((Integer)Context.jsToJava (callback, Integer.class));
  }
  
  
  public void jsFunction_step () {
    step (false);
  }
    
  public void jsFunction_stepBack () {
    step (true);
  }
  
  public void jsFunction_stop () {
    stop ();
  }
  
  public Double jsGet_current () {
    return this.current;
  }

  
  public Object jsGet_low () {
    return this.low;
  }
  
  public Object jsGet_high () {
    return this.high;
  }
  
  public Object jsGet_dt () {
    return this.dt;
  }
  
  public Object jsGet_method () {
    return this.method.toString();
  }
  
  public Object jsGet_topClock () {
    return this.topClock;
  }
  
  public Object jsGet_console () {
    return this.console;
  }
  
  public Object jsGet_batching () {
    return batching;
  }
  public void jsSet_batching (Object isBatching) {
    batching = (Boolean)Context.jsToJava (isBatching, Boolean.class);
  }
  
  public void jsSet_low (Object newLow) {
    this.low = (Double)Context.jsToJava (newLow, Double.class);
  }
  
  public void jsSet_high (Object newHigh) {
    this.high = (Double)Context.jsToJava (newHigh, Double.class);
  }
  
  public void jsSet_dt (Object newDt) {
    // Only dt and scale change here; next and prevHigh keep their values until the next reset.
    this.dt = (Double)Context.jsToJava (newDt, Double.class);
    this.dt = (double)Math.round (dt * 10000000.0) / 10000000.0;
    this.scale = 10000000.0 / dt;
  }
  
  public void jsSet_method (Object newMethod) {
    setMethod ((String)Context.jsToJava (newMethod, String.class));
  }
    
  public void jsSet_topClock (Object newTopClock) {
    
    // A console has one top clock: setting this flag demotes the previous top clock, and
    // reassigning the current one is a no-op.
    topClock = (Boolean)Context.jsToJava (newTopClock, Boolean.class);
    if (topClock && console != null) {
      if (console.getTopClock() == this) // don't resubmit to console if already there
        return;
      if (console.getTopClock() != null) // demote old topClock to regular status
        console.getTopClock ().topClock = false;
      console.setTopClock (this);
    }
  }
        
  public void jsFunction_sleep (Object time) {
    sleep ((Long)Context.jsToJava (time, Long.class));
  }
  
  
  // convenience function wrappers
  public Object jsFunction_uniform (Object size, Object period, Object min, Object max) {
    Double minD = (Double)Context.jsToJava (min, Double.class);
    Double maxD = (Double)Context.jsToJava (max, Double.class);
    return rand.uniform (size, period, minD, maxD); //use the clock's default seed
  }
  
  public Object jsFunction_uniform_seed (Object size, Object period, Object min, Object max, Object seed) {
    Double minD = (Double)Context.jsToJava (min, Double.class);
    Double maxD = (Double)Context.jsToJava (max, Double.class);
    Double seedD = (Double)Context.jsToJava (seed, Double.class);
    return  rand.uniform (size, period, minD, maxD, seedD);
  }
  
  public Object jsFunction_normal (Object size, Object period, Object mean, Object deviation) {
    Double meanD = (Double)Context.jsToJava (mean, Double.class);
    Double devD = (Double)Context.jsToJava (deviation, Double.class);
    return rand.normal (size, period, meanD, devD);
  }
  
  public Object jsFunction_normal_seed (Object size, Object period, Object mean, Object deviation, Object seed) {
    Double meanD = (Double)Context.jsToJava (mean, Double.class);
    Double devD = (Double)Context.jsToJava (deviation, Double.class);
    Double seedD = (Double)Context.jsToJava (seed, Double.class);
    return  rand.normal (size, period, meanD, devD, seedD);
  }
  
  public Object jsFunction_binomial (Object size, Object period, Object trials, Object probability) {
    Integer trialsD = (Integer)Context.jsToJava (trials, Integer.class);
    Double probD = (Double)Context.jsToJava (probability, Double.class);
    return rand.binomial (size, period, trialsD, probD);
  }

  public Object jsFunction_binomial_seed (Object size, Object period, Object trials, Object probability, Double seed) {
    Integer trialsD = (Integer)Context.jsToJava (trials, Integer.class);
    Double probD = (Double)Context.jsToJava (probability, Double.class);
    Double seedD = (Double)Context.jsToJava (seed, Double.class);
    return  rand.binomial (size, period, trialsD, probD, seedD);
  }
  
  
  public void publishTime () {
    publishTime (false);
  }
 
  public void publishTime (boolean atEOR) {
    // Only the top clock publishes time, and not in auto mode.
    if (!topClock || console.getAutoMode ())
      return;
    // Captured in a final local so the label shows this time even if current moves before the EDT
    // runs.
    final double time = this.current;  
    if (hasRunManager)
      runManager.recordTime (time, method == Method.REVERSE, atEOR);
    // Swing components are updated on the event dispatch thread.
    SwingUtilities.invokeLater (new Runnable () {
        @Override
        public void run () {
          frame.getTimeLabel().setText (String.format (Nova.locale, timeFormat, time));
        }
      });         
  }
  
  public Object jsGet_done () {
    return Boolean.valueOf (done ());
  }
  

  public Object jsGet_complete () {
    return Boolean.valueOf (complete ());
  }
  
  public Object getDefaultValue (Class typeHint) {
    return Clock.this.toString ();
  }
  
  @Override
  public String toString () {
    return String.format ("[Clock %.3f %.3f %.3f %s %x]", low, high, dt, method, this.hashCode()); 
  }

  /**
   * If no clock task is running, the value is set directly; otherwise it is
   * passed to the running task to be published.
   * @param ve
   */
    
  public void publish (ValueEntry ve) { 
    // The task may belong to an ancestor clock running this one.
    ClockTask clockTask = findATask ();
    if (clockTask == null) { // clock is not running, so just set the value directly
      ve.source.setValue (ve.index, ve.value, ve.enabled);
    }
    else // clock is running, but may be on another clock called from this one
      ((ClockTask)clockTask).publishify (ve);
  }
  
  private ClockTask findATask () {
    if (this.clockTask != null)
      return this.clockTask;
    else if (this.parentClock != null)
      return parentClock.findATask ();
    else
      return null;
  }
  
  public boolean isBatching () {
    return batching;
  }
  
  public NSConsole getConsole () {
    return console;
  }

  
  
  // VISUAL UTILITIES
  public NVFrame getFrame () {
    return frame;
  }

  
  private void reportError (Exception e) {
    // Reports the innermost cause, maps an empty message or an index error to hints for equations,
    // and cuts any trailing "(file:" location.
    synchronized (console) {
      this.console.stopSim ();
      Throwable cause = e;
      while (cause.getCause()!=null) {
        cause = cause.getCause();
      }
      String msg = cause.getMessage ();
      if (cause instanceof ArrayIndexOutOfBoundsException) {
        msg = "An array index is out of bounds: " + msg + "; please check your equations";
      }
      else if (msg == null || msg.length()==0) { // just a null value
        msg = "There is a null value someplace; please check your equations";

      }
      int fileIndex = msg.lastIndexOf("(file:");
      // A location at index 0 is kept, since cutting there would leave an empty message.
      if (fileIndex > 0)
        msg = msg.substring(0, fileIndex);
      RhinoShell.pushError (msg);        
      JOptionPane.showMessageDialog (frame, msg, "Program Error", 
        JOptionPane.ERROR_MESSAGE);
      console.stopSim ();        
      e.printStackTrace ();
    }
  }
  
  public Double marker () {
    return (double) this.stages;
  }
  
  public void setRunManager (RunManager runManager) {
    this.runManager = runManager;
    this.runManager.setClock (this);
    activateRunManager ();
  }
    
  public void activateRunManager () {
    runManager.setTimeRange (low, high, dt);    
  }
  
  public void wayBackMachine (Double jumpTo) {
    // Without a task nothing is running, so the request is treated as coming from the idle GUI.
    if (clockTask == null)
      clockMode = ClockMode.IDLE;
    if (jumpTo.doubleValue () == current.doubleValue ())
      ;
    // do nothing if at correct time
    else {
      // Moving back sets start, moving forward sets stop; done() then ends the run at the target.
      if (jumpTo < current)
        setStart (jumpTo);
      else 
        setStop (jumpTo); // forward in time
      // Only an idle clock starts a timeline run; a running one just picks up the new target.
      if (clockMode == ClockMode.IDLE) // top-level timeline request from GUI 
        run (null, true, jumpTo > current ? ClockMode.TIMELINE_FWD : ClockMode.TIMELINE_REV);
    }
  }
  
  /**
   * Determine "absolute" time, which handles the case where multiple connected
   * clocks may have been installed.  If clocks are linked, the high value of a
   * superclock is multiplied by the current time, and added to the base time.
   * @return "absolute" time
   */
  public double getGlobalTime () {
    if (topClock)
      return current;
    else {
      double parentTime = parentClock.getGlobalTime ();
      // For example, high 10, parent time 3 and current 4 give 34. Non-top clocks need a
      // parentClock.
      return high * parentTime + current;
    }
  }

  public double getSuperTime () {
    return topClock ? current : parentClock.getGlobalTime ();
  }

  public boolean isSoftClocked () {
    return ((Capsule)simulator).isSoftClocked ();
  }
 
  public synchronized double terminate () {
    stop ();
    // Makes done() true from now on, until reset clears it.
    terminated = true;
    return current;
  }
  
    

}
