package nova.script.host;

import java.util.List;

import javax.swing.SwingWorker;

import nova.script.NSConsole;
import nova.script.rhino.RhinoShell;
import nova.visual.view.display.ValueEntry;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;

public class ClockTask extends SwingWorker<Void, ValueEntry> {
  
  protected Simulator capsule;
  protected Function callback;
  protected boolean synchronous;
  protected NSConsole console;
  public boolean singleStep = false;
  final Clock clock;
  
  public ClockTask (Clock clock, Simulator simulation, Function callback, boolean synchronous, NSConsole console){
    super();
    this.clock = clock;
    this.capsule = simulation;
    this.callback = callback;
    this.synchronous = synchronous;
    this.console = console;
    
    
  }
  
  @Override
  public Void doInBackground () {
    
    // Synchronous tasks hold console.lock for the whole run, so they run one after another.
    if (this.synchronous)
      synchronized (this.console.lock) {
        return runIt ();
      }
    else
      return runIt ();
  }
  
  protected Void runIt () {
    try {
     // Registering first lets publish() route values to this task while it runs.
     clock.clockTask = this;
     clock.clockRun (this);   
   } catch (RhinoException  e) {
     // report script errors from the task instead of letting them fail silently
     capsule.getConsole ().stopSim ();
     RhinoShell.pushError (e.getMessage ());
   } finally {
     if (clock.topClock)
       clock.clockMode = Clock.ClockMode.IDLE;
   }   
   return null;
  }
  
  public void publishify (ValueEntry ve) {
    // SwingWorker batches published entries and hands them to process on the EDT.
    publish (new ValueEntry[] {ve});
  }
  
  @Override
  public void process (List<ValueEntry> queue) {
    for (ValueEntry ve : queue)
      ve.source.setValue (ve.index, ve.value, ve.enabled);
  }
  
  // called when the task has finished
  @Override
  public void done () {
    // Runs on the EDT after doInBackground, so later publish calls set values directly. By then
    // the clock may run a newer task, which stays.
    if (this.clock.clockTask == this)
      this.clock.clockTask = null;
  }
  
  public Simulator getCapsule () {
    return capsule;
  }
  
}
