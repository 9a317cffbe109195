/*
 * Runs a NovaScript console window for a model frame: a script editor sits above a console pane,
 * and a RhinoDriver pipes commands typed into the console to a RhinoShell and streams the shell's
 * output back. Capture writes the frame's project as XML, turns it into script with ModelLoader
 * and places the script in the editor. Load resets the shell and reads the editor text. Exec,
 * Init, Run, Step, Back and Stop evaluate script functions in the current global scope, and
 * setButState enables or disables every action for the resulting ButState and user level.
 * rhinoClear replaces the driver and its global scope, so callers must fetch the scope again
 * afterwards. Listeners registered through changeSupport hear "clearDisplays", "captured" and
 * "interactMode".
 */
package nova.script;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import nova.Nova;
import nova.io.ExtensionFilter;
import nova.pref.UserLevel;
import nova.script.host.Clock;
import nova.script.host.Project;
import nova.script.host.R;
import nova.script.rhino.Global;
import nova.script.rhino.RhinoShell;
import nova.script.util.NVSyntaxTextArea;
import nova.visual.ModelNavigator;
import nova.visual.NVFrame;
import nova.visual.Project2;
import nova.visual.SaveChoice;
import nova.visual.util.RunManager;
import nova.xml.XmlWriter;
import nova.xml.script.ModelLoader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.rosuda.JRI.Rengine;

/**
 * As a Rhino ScriptableObject it keeps frame, baseDir, primops, resetting and APPDIR as
 * script-visible properties through putProperty and getProperty, while Swing state lives in plain
 * fields.
 */
public class NSConsole extends ScriptableObject
{
   /**
    * Window size in pixels; each half of the split pane asks for HEIGHT*3/8 = 300 pixels of
    * height.
    */
   private static final int WIDTH = 900,HEIGHT = 800;
   static final String[] rArgs=new String[] {"--vanilla"};
   /**
    * Indexed by the statsCombo selection: "No Stats" (0) and "Enable R" (2) load two scripts,
    * while 1 and 3 also load jstat. Paths are resolved with getResource on the RhinoDriver class.
    */
   static final String[][] scriptSets=new String[][] {new String[] {"resources/nova2.js","resources/underscore.js"},
                                                      new String[] {"resources/nova2.js","resources/underscore.js","resources/jstat.min.js"},
                                                      new String[] {"resources/nova2.js","resources/underscore.js"},
                                                      new String[] {"resources/nova2.js","resources/underscore.js","resources/jstat.min.js"}
                                                     };
   
   /**
    * Points to the console only while loadProgram reads its script under the NSConsole.class lock,
    * and is null at every other time.
    */
   public static NSConsole current=null;
   
   /**
    * ConsoleAction dispatches on each action's current name, so changing a label changes what the
    * button does; runAction is renamed "Stop" while running.
    */
   public ConsoleAction newAction,openAction,reloadAction,saveAction,saveAsAction,captureAction,loadAction,execAction,initAction,stepAction,backAction,runAction,
                        stopAction,autoModeAction,timelineAction,interactModeAction,debugModeAction;
   private JButton newButton,openButton,reloadButton,saveButton,saveAsButton,captureButton,loadButton,execButton,initButton,
                   stepButton,backButton,stopButton;
   /**
    * Package-visible because the Exec branch clicks it to stop a running simulation.
    */
   JButton runButton;
   public  JCheckBox debugCheck;
   /**
    * setButState reads it in STOPPED and END to decide whether Step and Back can be used.
    */
   private Clock topClock=null;
   public  JCheckBox topLevelCheck;
   public  JComboBox statsCombo,modeCombo;
   /**
    * Both toggles share autoModeAction; the automode branch copies the selection to each so they
    * always agree.
    */
   JToggleButton autoModeToggle;
   public JToggleButton autoModeToggleAux,timelineToggle,interactToggle;
   /**
    * sharedArea and frameArea share one document model, so console text appears in both places;
    * scriptArea holds the program being edited.
    */
   private NVSyntaxTextArea sharedArea,
                            scriptArea,frameArea;
   private JFrame windowFrame;
   private Project2 project; 
   protected RhinoDriver driver;    
   private boolean firstShow=true;
   /**
    * dirty adds "*" to the window title; rEnabled is set again by every new RhinoDriver from the
    * stats combo.
    */
   boolean dirty=false,rEnabled=false,debugMode=false;
   NVFrame nvFrame=null;
   private String titleName="Untitled";
   /**
    * Evaluated by execSimulation on each auto-mode run.
    */
   private String execCommand="__exec__()";
   File currentFile=null;
   Rengine rEngine=null;
   /**
    * Minimum time in milliseconds between output chunks while running; the reader thread compares
    * it against System.currentTimeMillis differences.
    */
   private double delay=0;
   private Global globalScope;
   private CaptureState captureState=CaptureState.UNCAPTURED;
   Boolean autoMode=false;
   private Boolean interactMode=false;
   ButState buttonState=ButState.EMPTY;  
   /**
    * Carries "clearDisplays", "captured" and "interactMode" events to listeners.
    */
   PropertyChangeSupport changeSupport=new PropertyChangeSupport(this);
   /**
    * doAutoSim synchronizes on this, so auto-mode runs happen one at a time.
    */
   public Object lock=new Object();
   /**
    * capturing is true only while XmlWriter writes the project inside capture.
    */
   public boolean capturing=false,
                  timelineOn=false,
                  interactiveFlag=false;
   /**
    * Raw stack of Clock objects; clockPop returns null when it is empty, and clear() empties it.
    */
   private Stack clockStack=new Stack();
   RunManager runManager=null;
    
   /**
    * Builds no window: the Swing fields stay null and only the constructor below creates them.
    */
   public NSConsole() {}
   
   /**
    * The argument is cast to NVFrame. The combos and checkboxes must exist before the first
    * RhinoDriver, whose constructor reads them, and scriptArea must exist before clear().
    */
   public NSConsole(Object frame)
   {
      nvFrame=(NVFrame)frame;
	  sharedArea=new NVSyntaxTextArea();
	  frameArea=new NVSyntaxTextArea();
	  // Sharing the model makes the frame's console a second view of the console pane.
	  frameArea.setModel(sharedArea.getModel());
      JPanel sharedPanel=sharedArea.panel;
      sharedPanel.setPreferredSize(new Dimension(WIDTH,HEIGHT*3/8));
      JPanel panel=new JPanel();
      panel.setLayout(new BorderLayout());
 
	   newAction=new ConsoleAction(this,"New");
	   openAction=new ConsoleAction(this,"Open ...");
	   reloadAction=new ConsoleAction(this,"Reload File");
	   saveAction=new ConsoleAction(this,"Save");
	   saveAsAction=new ConsoleAction(this,"Save As ...");
	   captureAction=new ConsoleAction(this,"Capture");
	   loadAction=new ConsoleAction(this,"Load");
	   execAction=new ConsoleAction(this,"Exec");
      initAction=new ConsoleAction(this,"Init");
	   runAction=new ConsoleAction(this,"Run");
	   stepAction=new ConsoleAction(this,"Step");
	   backAction=new ConsoleAction(this,"Back");
	   stopAction=new ConsoleAction(this,"Stop");
      autoModeAction=new ConsoleAction(this,"AutoMode"); 
      timelineAction=new ConsoleAction(this,"Timeline");
      interactModeAction=new ConsoleAction(this,"IMode");
      debugModeAction=new ConsoleAction(this,"Debug Mode");
      debugCheck=new JCheckBox(debugModeAction);
      topLevelCheck=new JCheckBox("Top Level Capture");
      statsCombo=new JComboBox(new String[] {"No Stats","Load JStat","Enable R","Load JStat and Enable R"});
      modeCombo=new JComboBox(new String[] {"Speed","Memory"});
      debugCheck.setSelected(false);
      topLevelCheck.setSelected(false);
      statsCombo.setSelectedIndex(0);
      modeCombo.setSelectedIndex(1);
	   newButton=new JButton(newAction);
	   openButton=new JButton(openAction);
	   reloadButton=new JButton(reloadAction);
	   saveButton=new JButton(saveAction);
	   saveAsButton=new JButton(saveAsAction);
	   captureButton=new JButton(captureAction);
	   loadButton=new JButton(loadAction);
      initButton=new JButton(initAction);
	   runButton=new JButton(runAction);
	   stepButton=new JButton(stepAction);
	   backButton=new JButton(backAction);
	   execButton=new JButton(execAction);
	   stopButton=new JButton(stopAction);
      autoModeToggle=new JToggleButton(this.autoModeAction);
      autoModeToggleAux=new JToggleButton(this.autoModeAction);
      timelineToggle=new JToggleButton(timelineAction);
      interactToggle=new JToggleButton(interactModeAction);
	   JPanel panel2=new JPanel(),
	          panel3=new JPanel();
      panel2.add(newButton);
      panel2.add(Box.createHorizontalStrut(2));
      panel2.add(openButton);
      panel2.add(Box.createHorizontalStrut(2));
      panel2.add(reloadButton);
      panel2.add(Box.createHorizontalStrut(2));
      panel2.add(saveButton);
      panel2.add(Box.createHorizontalStrut(2));
      panel2.add(saveAsButton);
      panel2.add(Box.createHorizontalStrut(2));
      panel2.add(statsCombo);
      panel2.add(Box.createHorizontalStrut(2));
      panel2.add(modeCombo);
      panel3.add(captureButton);
      panel3.add(Box.createHorizontalStrut(20));
      panel3.add(loadButton);
      panel3.add(Box.createHorizontalStrut(3));
      panel3.add(execButton);
      panel3.add(Box.createHorizontalStrut(10));
      panel3.add(initButton);
      panel3.add(Box.createHorizontalStrut(3));
      panel3.add(runButton);
      panel3.add(Box.createHorizontalStrut(3));
      panel3.add(stepButton);
      panel3.add(Box.createHorizontalStrut(3));
      panel3.add(backButton);
      panel3.add(Box.createHorizontalStrut(20));
      panel3.add(autoModeToggle);
      // Reload stays off until a file has been opened or saved, because until then there is no
      // currentFile.
      reloadButton.setEnabled(false);
	   initButton.setEnabled(false);
      // This first driver is stopped and replaced when clear() below calls rhinoClear.
      driver=new RhinoDriver(this,sharedArea,frameArea);
      globalScope=driver.getGlobal();
      // DEBUG_MODE is declared as the string 'true' or 'false', not as a boolean.
      driver.readScript("var DEBUG_MODE = "+((debugCheck.isSelected())?"'true'":"'false'"));
      scriptArea=new NVSyntaxTextArea();
      // Any key press in the editor, including arrow keys, marks the script dirty.
      scriptArea.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent evt) {
        	 dirty=true;
             setTitle();
          }});
      scriptArea.consoleMode=false;
      // Empties the editor, sets the EMPTY button state and starts a fresh shell.
      clear();
      JPanel scriptPanel=scriptArea.panel;
      scriptPanel.setPreferredSize(new Dimension(WIDTH,HEIGHT*3/8));
      panel.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT,scriptPanel,sharedPanel),BorderLayout.CENTER);
	   Box box=Box.createVerticalBox();
       box.add(panel2);
       box.add(panel3);
      panel.add(box,BorderLayout.NORTH);
      windowFrame=new JFrame();
      windowFrame.getContentPane().add(panel,BorderLayout.CENTER);
      windowFrame.setSize(WIDTH,HEIGHT);
      setTitle();
   }
   
   public void setFrame(NVFrame frame)
   {
	   // Stores the frame both in the field and as the script-visible "frame" property.
	   putProperty(this,"frame",this.nvFrame=frame);
   }
   
   public void setBaseDir(String baseDir)
   {
      putProperty(this,"baseDir",baseDir);
   }
   
   public void setVisible(boolean flag)   
   {
      // Centered over the model frame on first show only. For example, a 1200x1000 frame at
      // (100,50) puts the 900x800 console at (250,150).
      if (firstShow)
      {
         Dimension size=nvFrame.getSize();
         windowFrame.setLocation(nvFrame.getX() + (size.width - WIDTH)/2,
                                 nvFrame.getY() + (size.height - HEIGHT)/2);
         firstShow=false;
      }
      windowFrame.setVisible(flag);
   }
   
   public void stopSim()
   {
	   // The click goes through the Stop action, which evaluates stop() unless the state is
	   // already STOPPED. Any exception from fetching or stopping primops is swallowed.
	   stopButton.doClick();
	   try { getPrimops().stop(); } catch (Exception e) {}
   }
   
   public void setTimeLineButEnabled(boolean flag)
   {
	   // When the timeline is active, the toggle is clicked first so its action turns the run
	   // manager off before the toggle is greyed.
	   if(!flag && isRunManagerEnabled())
		   timelineToggle.doClick();
	   timelineToggle.setEnabled(flag);
   }
   
   /**
    * Sets the enable state of every action for one ButState. runAction is named "Run" first, and
    * only RUNNING renames it, so the name always matches the state. Users at NOVICE level get
    * different Capture, Load and Exec rules, because Exec captures and loads for them.
    */
   final void setButState(ButState which)
   {
      buttonState=which;
      runAction.setName("Run");
      switch(which)
      {
      // Non-novices may only Capture and novices may only Exec; the timeline is switched off.
      case PRECAPTURE:
         captureAction.setEnabled(Nova.preferences.level!=UserLevel.NOVICE);
         loadAction.setEnabled(false);
         initAction.setEnabled(false);
         stepAction.setEnabled(false);
         backAction.setEnabled(false);  
         execAction.setEnabled(Nova.preferences.level==UserLevel.NOVICE);
         setInteractActionEnabled(false);
         setTimeLineButEnabled(true);
         runManagerActivate(false);
         runAction.setEnabled(false);
         stopAction.setEnabled(false);
         break;
      // Any run history is reset; for novices Exec keeps its previous enabled state.
      case EMPTY:
         captureAction.setEnabled(Nova.preferences.level!=UserLevel.NOVICE);
         loadAction.setEnabled(Nova.preferences.level!=UserLevel.NOVICE);
         initAction.setEnabled(false);
         stepAction.setEnabled(false);
         backAction.setEnabled(false);
         if(Nova.preferences.level!=UserLevel.NOVICE)
         	 execAction.setEnabled(false);
         setInteractActionEnabled(false);
         setTimeLineButEnabled(true);
         if(runManager!=null)
        	 runManager.reset();
         runAction.setEnabled(false);
         stopAction.setEnabled(false);
         break;
      case CAPTURE:
    	 if(Nova.preferences.level!=UserLevel.NOVICE) captureAction.setEnabled(true);
    	 if(Nova.preferences.level!=UserLevel.NOVICE) loadAction.setEnabled(true);
         if(Nova.preferences.level!=UserLevel.NOVICE) execAction.setEnabled(false);
         initAction.setEnabled(false);
         stepAction.setEnabled(false);
         backAction.setEnabled(false);
         setInteractActionEnabled(false);
         // The run manager prepares for a new program.
         if(runManager!=null)
        	 runManager.prepare();          
         setTimeLineButEnabled(true);
         runAction.setEnabled(false);
         stopAction.setEnabled(false);
         break;
      // A loaded program can be executed or initialised, but not yet run or stepped.
      case EXEC:
    	  if(Nova.preferences.level!=UserLevel.NOVICE) captureAction.setEnabled(true);
    	  if(Nova.preferences.level!=UserLevel.NOVICE) loadAction.setEnabled(true);
         execAction.setEnabled(true);
         initAction.setEnabled(true);
         stepAction.setEnabled(false);
         backAction.setEnabled(false);
         if(!Nova.preferences.isInteractDisabled()) setInteractActionEnabled(true);
         
         if(runManager!=null)
        	 runManager.prepare();         
         runAction.setEnabled(false);
         stopAction.setEnabled(false);
         break;
      case RUNNING:
         // The same button now stops the run, because ConsoleAction dispatches on the "Stop" name.
         runAction.setEnabled(true);
		 runAction.setName("Stop");    
         // stopSim clicks the stop button, so a run that ends in an error leaves RUNNING.
         stopAction.setEnabled(true);
         captureAction.setEnabled(false);
         loadAction.setEnabled(false);
         initAction.setEnabled(false);
         stepAction.setEnabled(false);
         backAction.setEnabled(false);
         if(!Nova.preferences.isInteractDisabled()) setInteractActionEnabled(true);
         if(runManager!=null)
        	 runManager.start();
         break;
      // When topClock is null, Step and Back keep whatever enabled state they had before.
      case STOPPED:
         runAction.setEnabled(true);
		 runAction.setName("Run");         
    	 if(Nova.preferences.level!=UserLevel.NOVICE) captureAction.setEnabled(true);
    	 if(Nova.preferences.level!=UserLevel.NOVICE) loadAction.setEnabled(true);
         execAction.setEnabled(true);
         initAction.setEnabled(true);
         if(topClock!=null)
        	 stepAction.setEnabled(topClock.getCurrent()<topClock.getTop());
         if(runManager!=null && topClock!=null)
        	 backAction.setEnabled(runManager.isEnabled() ? (topClock.getCurrent()>topClock.getBot()+1e-6) : false);
         if(!Nova.preferences.isInteractDisabled()) setInteractActionEnabled(true);
         break;
      // A finished run cannot run or step again, but it can go back when the timeline is on.
      case END:
    	 if(Nova.preferences.level!=UserLevel.NOVICE) captureAction.setEnabled(true);
    	 if(Nova.preferences.level!=UserLevel.NOVICE) loadAction.setEnabled(true);
         execAction.setEnabled(true);
         initAction.setEnabled(true);
         runAction.setEnabled(false);
         stepAction.setEnabled(false);
         if(runManager!=null && topClock!=null)
        	 backAction.setEnabled(runManager.isEnabled() ? (topClock.getCurrent()>topClock.getBot()+1e-6) : false);
         if(!Nova.preferences.isInteractDisabled()) setInteractActionEnabled(true);
         stopAction.setEnabled(false);
         break;
      }   
      // Focus returns to the model frame after every state change.
      nvFrame.requestFocus();
   }
   
   /**
    * When enabling, the toggle is clicked only if it differs from interactiveFlag, which restores
    * the mode recorded earlier. For example, clearInteractive sets the flag to true after
    * switching the mode off, so enabling later switches it back on. Disabling always goes through
    * clearInteractive.
    */
   public void setInteractActionEnabled(boolean flag)
   {
     if(flag && !(interactiveFlag==interactToggle.isSelected()))
     {
    	interactModeAction.setEnabled(flag);
    	interactToggle.doClick();
    	interactiveFlag=interactToggle.isSelected();
     }
     else if(!flag)
    	clearInteractive();
   }   

   
   /**
    * Switching the mode off and on again sends two interactMode changes, so listeners apply it
    * again; nothing happens when it is off.
    */
   public void resetInteractive()
   {
     if (interactToggle.isSelected())
     {
    	interactToggle.doClick();
    	interactToggle.doClick();	
     }
   }
   
   /**
    * Unlike clearInteractive, this leaves interactiveFlag false through setInteractMode, so a
    * later setInteractActionEnabled(true) does not switch the mode back on.
    */
   public void killInteractive()
   {
     if (interactToggle.isSelected())
    	interactToggle.doClick();
   }
   
   
   /**
    * Applies the current state again, for example after topClock or the run manager has changed.
    */
   public void resetButState()
   {
      setButState(buttonState);
   }
   
   public ButState getButState()
   {
      return buttonState;
   }
   
   /**
    * These five methods evaluate the script functions of the same name in the latest global scope,
    * which rhinoClear replaces on every load.
    */
   public void step()
   {
      Engine.eval("step()",globalScope);
   }
   
   public void back()
   {
	  Engine.eval("stepBack()",globalScope);
   }

   final void stop()
   {
      Engine.eval("stop()",globalScope);
   }   
   
   public void run()
   {
      Engine.eval("run()",globalScope);
   }   
   
   public void init()
   {
      Engine.eval("init()",globalScope);
   }   
   
   /**
    * Clicks the timeline toggle only when the run manager's state differs from flag; the toggle's
    * action then sets the manager. Without a run manager nothing happens.
    */
   private void runManagerActivate(boolean flag)
   {
	   if(runManager==null) return;
	   if(flag && !runManager.isEnabled() || !flag && runManager.isEnabled())
		   timelineToggle.doClick();
   }
   
   /**
    * Turns the frame's project into script: the project is written as XML and read back by
    * ModelLoader, whose result is placed in the editor. The top-level checkbox picks which project
    * the frame returns.
    */
   public void capture()
   {
	  Project2 project=nvFrame.getProject(topLevelCheck.isSelected());
	  String xmlModel;
      // capturing is raised around the XML write, under this object's monitor, so isCapturing
      // reports the write in progress.
      synchronized(this)
      {
    	 capturing=true;
         xmlModel=new XmlWriter().write(project);
         capturing=false; 
      }
	  BufferedReader modelReader=new BufferedReader(new StringReader(xmlModel));
	  if(modelReader!=null)
	  {
		 try
		 { 
			  ModelLoader loader=new ModelLoader(modelReader,nvFrame);
			  String script=loader.load().toScript();
			  if(script!=null)
			  {
				 // dirty is cleared first so that setProject's newNS clears the console without a
				 // save prompt. newNS also resets the file and title, so those are set afterwards.
				 dirty=false;
				 setProject(project);
				 String projectName=project.getName();
				 if(projectName==null)
				 {
					 this.currentFile=null;
					 titleName="Untitled";
				 }
				 else
				 {
					 // A project named "Pop" becomes currentFile "Pop.js", relative to the working
					 // directory, with title "Pop.js".
					 currentFile=new File(projectName+".js");
					 titleName=currentFile.getName();
				 }
				 scriptArea.setText(script);
				 // The captured script has not been saved, so it counts as an edit.
				 dirty=true;
				 // newNS inside setProject has already reset the state to UNCAPTURED, so this is
				 // UNCAPTURED and the "captured" event always fires.
				 CaptureState oldCaptureState=captureState;
				 captureState=topLevelCheck.isSelected() ? CaptureState.TOPLEVELCAPTURED:CaptureState.CAPTURED;
				 setTitle();
				 changeSupport.firePropertyChange("clearDisplays",false,true);
				 changeSupport.firePropertyChange("captured",oldCaptureState,captureState);
			  }
		 }
		 catch (Exception ex)
		 {
			 ex.printStackTrace();
			 JOptionPane.showMessageDialog(windowFrame,"Capture error: "+ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		 }
	  }
	  // Runs whether or not capture produced a script; loader errors are printed and shown.
	  nvFrame.endCapture();
   }
   
   public void clearAuto()
   {
	  // Clicking the toggle goes through the automode action, so both toggles and the timeline
	  // button are updated.
	  if(autoModeToggle.isSelected())
		  autoModeToggle.doClick();
   }
   
   /**
    * The toggle is enabled for the click because a click on a disabled button has no effect.
    * interactiveFlag is set to true afterwards, overriding the false from setInteractMode, so that
    * setInteractActionEnabled(true) restores the mode.
    */
   public void clearInteractive()
   {
	  if(interactToggle.isSelected())
	  {
	    boolean wasenabled=interactToggle.isEnabled();
	    interactToggle.setEnabled(true);
	    interactToggle.doClick();
	    interactiveFlag=true;
	    interactToggle.setEnabled(wasenabled);
	  }
   }
   
   public void clear()
   {
	  clear(true);
   }
   
   /**
    * The order is: script, EMPTY state, auto mode off, interact mode off, clocks, displays, and
    * then a new shell. clear(false) keeps the editor text.
    */
   public void clear(boolean clearScript)
   {
	  if(clearScript)
	  {
		 scriptArea.clear();
	  }
	  
	  setButState(ButState.EMPTY);
	  clearAuto();
	  clearInteractive();
	  clockStack.clear();
	  
      changeSupport.firePropertyChange("clearDisplays",false,true);
	  rhinoClear();
   }
   
   public void clockPush(Clock clock)
   {
      clockStack.push(clock);
   }
   
   public Clock clockPop()
   {
      return clockStack.empty() ? null : (Clock)clockStack.pop();
   }
   
   public void clearDisplays()
   {
      changeSupport.firePropertyChange("clearDisplays",false,true);
   }
   
   /**
    * Consoles load one at a time under the class lock, because scripts reach the loading console
    * through the static current. primops is a property of this console rather than of the shell,
    * so it survives rhinoClear and is then reset. The result is readScript's outcome; the Load
    * action falls back to CAPTURE when it is false.
    */
   final boolean loadProgram()
   {
	   synchronized(NSConsole.class)
	   {
		   stopSim();
		   rhinoClear();
		   getPrimops().reset();
		   String script=scriptArea.getText();
		   current=this;
		   boolean loaded=driver.readScript(script);
		   // The shell's project and the console pointer are released once the script has been
		   // read.
		   Project.current=null;
		   current=null;
		   nvFrame.getNavigator().refresh();
	  
		   changeSupport.firePropertyChange("clearDisplays",false,true);
		   return loaded;
	   }
   }
   
   public Clock getClock()
   {
      // The clock comes from the primops property that the script set through setPrimops.
      return ((Primops)getProperty(this,"primops")).getClock();
   }
   
   public void doAutoSim()
   {
	  if(autoMode)
		  synchronized(lock)
		  {
			 execSimulation();
		  }
   }
   
   /**
    * Puts the buttons into END and then evaluates execCommand in the shell.
    */
   private void execSimulation()
   {
	  reset();
	  driver.readScript(execCommand);
   }
   
   final void execProgram()
   {
	   // Novices have no Capture or Load buttons, so Exec captures and loads first.
	   if(Nova.preferences.level==UserLevel.NOVICE)
	   {
		   capture();
		   loadProgram();
	   }
	   // The global execCmd holds the script text to run, and that text is read as a program.
	   driver.readScript((String)Engine.eval("execCmd",globalScope));
   }
   
   /**
    * Stopping the old driver closes its pipes, which ends its reader thread. The new driver brings
    * a new global scope, so old scope references become stale.
    */
   private void rhinoClear()
   {
      if (driver!=null) driver.stop();      
      sharedArea.clear();
      driver=new RhinoDriver(this,sharedArea,frameArea);
      globalScope=driver.getGlobal();
      driver.readScript("var DEBUG_MODE = "+((debugCheck.isSelected())?"'true'":"'false'"));
   }
   
   public void newNS(SaveChoice choice,boolean ignore)
   {
	  // Stops without any change when the user cancels the save prompt; ignore skips the prompt.
	  if (dirty && !secondChance(ignore ? SaveChoice.IGNORE:choice)) return;
	  clear();
	  captureState=CaptureState.UNCAPTURED;
      dirty=false;
      currentFile=null;
      titleName="Untitled";
      setTitle();
   }

   /**
    * A null file opens a dialog, and cancelling it or a dirty-script prompt changes nothing.
    */
   final void loadNS(File file)
   {
      if (dirty && !secondChance(SaveChoice.NOTSAVED)) return;
      File fileToRead=(file==null) ? getFile(true):file;
      if (fileToRead==null) return;
      String line;
      BufferedReader reader=null;
      try
      {
         reader=new BufferedReader(new FileReader(fileToRead));
      }
      catch (FileNotFoundException ex)
      {
    	 JOptionPane.showMessageDialog(windowFrame,"File not found","Error",JOptionPane.ERROR_MESSAGE);
    	 return;
      }
      StringBuffer buffer=new StringBuffer();
      try
      {
         line=reader.readLine();
         while(line!=null)
         {
            // Lines are joined with "\n", so "\r\n" endings become "\n" and the text always ends
            // with a newline.
            buffer.append(line).append("\n");
            line=reader.readLine();
         }
      }
      catch (IOException ex)
      {
    	 // After a read error the partial text is still loaded.
    	 ex.printStackTrace();
      }
      finally
      {
         try { reader.close(); } catch (IOException ex) {}
      }
      reloadButton.setEnabled(true);
      dirty=false;
      currentFile=fileToRead;
      titleName=fileToRead.getName();
      setButState(ButState.CAPTURE);
      setTitle();
      // setText does not fire the editor's key listener, so the loaded script stays clean.
      scriptArea.setText(buffer.toString());
   }

   final void saveNS(File file)
   {        
      // A null file opens a save dialog; if writing fails, the file, title and dirty flag are left
      // unchanged.
      File fileToWrite=(file==null) ? getFile(false):file;
      if (fileToWrite==null) return;
      BufferedWriter writer=null;
      try 
      {
         writer=new BufferedWriter(new FileWriter(fileToWrite));
         writer.write(scriptArea.getText());
         writer.flush();
         reloadButton.setEnabled(true);
         currentFile=fileToWrite;
         titleName=fileToWrite.getName();
         dirty=false;
         setTitle();
      }
      catch (IOException ex)
      {
   	    JOptionPane.showMessageDialog(windowFrame,"Output error: "+ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
         ex.printStackTrace();
      }
      finally
      {
         if (writer!=null)
            try { writer.close(); } catch (IOException ex) {}
      }
   }
	
	/**
	 * flag true opens, false saves. The suggested name is the navigator name plus ".js" unless
	 * that name is "Untitled", and when saving the current file takes precedence. The chosen
	 * directory is stored back in the frame, and null means the dialog was cancelled.
	 */
	private File getFile(boolean flag)//open
	{
		java.io.File defaultFile=null;
		String result=null;
		
		if (nvFrame.getNavigator()!=null)
		{
			result=nvFrame.getNavigator().getName();
			if (!result.equals("Untitled")) defaultFile=new java.io.File(result+".js");
		}
		
		FileDialog fileDialog=new FileDialog(windowFrame,flag ? "Open NovaScript File":"Save NovaScript File",
				                             flag ? FileDialog.LOAD:FileDialog.SAVE);
		if (defaultFile!=null) fileDialog.setFile(defaultFile.getAbsolutePath());
		fileDialog.setFilenameFilter(new ExtensionFilter("js"));
		fileDialog.setDirectory(nvFrame.getDirectory());
		if (!flag && currentFile!=null) fileDialog.setFile(currentFile.getAbsolutePath());
		fileDialog.setVisible(true);
		
		String fileName=fileDialog.getFile();
		if (fileName==null) return null;
		
		defaultFile=new File(fileDialog.getDirectory()+File.separator+fileName);
		nvFrame.setDirectory(defaultFile.getParent()); 
		
		return defaultFile;
	}

	/**
	 * Returns true when the caller may go on. SAVED saves to currentFile without asking, and with
	 * no current file saveNS opens a dialog. Closing the dialog without a choice counts as No.
	 */
	private boolean secondChance(SaveChoice choice)
	{
	    if (choice==SaveChoice.SAVED)
	    {
	      saveNS(currentFile);
	      return true;
	    }
	    if (choice==SaveChoice.IGNORE) return true;
	    int ans=JOptionPane.showConfirmDialog(windowFrame,"Save NovaScript before closing?","Close",JOptionPane.YES_NO_CANCEL_OPTION,
	                                          JOptionPane.QUESTION_MESSAGE);
	    if (ans==JOptionPane.CANCEL_OPTION) return false;
	    if (ans==JOptionPane.YES_OPTION) saveNS(currentFile);
	    
	    return true;
	}
	
	public void pushError(String msg)
	{
		RhinoShell.pushError(msg);
	}
	
	public void addVisibleCapsuleChangeListener(PropertyChangeListener l)
    {
      nvFrame.getNavigator().addVisibleCapsuleChangeListener(l);
    }
	
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		changeSupport.addPropertyChangeListener(l);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		changeSupport.removePropertyChangeListener(l);
	}
		
	final void setTitle()
	{
	  windowFrame.setTitle(titleName+(dirty ? "*":""));
	}
	
	public boolean isDebugMode()
	{
		return debugMode;
	}
	
	public Project2 getProject()
	{
	   return project;
	}
	
	public void setProject(Project2 project)
	{
      setProject(project,SaveChoice.NOTSAVED);
	}
	
	/**
	 * Detaches every listener except ModelNavigator ones, so the navigator still hears
	 * "clearDisplays".
	 */
	public void cleanProject()
	{
		PropertyChangeListener[] listeners=changeSupport.getPropertyChangeListeners();
		
		for(PropertyChangeListener listener : listeners)
			if(!(listener instanceof ModelNavigator))
			  changeSupport.removePropertyChangeListener(listener);  
	}
	
	/**
	 * The project is stored before newNS runs. A project with a non-empty script shows that script
	 * in CAPTURE state, and one without a script leaves the EMPTY state.
	 */
	public void setProject(Project2 project,SaveChoice sCase)
	{
       this.project=project;
	   newNS(sCase,false);
	   String script=project.getScript();
	   if (script!=null && script.length()>0)
	   {
         scriptArea.setText(script);
         setButState(ButState.CAPTURE);
	   }
	   else setButState(ButState.EMPTY);
	}
	
	public CaptureState getCaptured()
	{
		return captureState;
	}
	
	/**
	 * reset, pause and go only set the END, STOPPED and RUNNING button states; they evaluate no
	 * script.
	 */
	public void reset()
	{
      setButState(ButState.END);
	}
	
	public void pause()
	{
      setButState(ButState.STOPPED);
	}
	
	public void go()
	{
      setButState(ButState.RUNNING);
	}
	
	public boolean isDirty()
	{
		return dirty;
	}
	
	public void setDirty(boolean aDirty)
	{
	  dirty=aDirty;
          setTitle();
	}
    
	public String getScript() {
		return scriptArea.getText();
	}
	
	public NVSyntaxTextArea getFrameConsole()
	{
		return frameArea;
	}
	
	public double getDelay()
	{
		return delay;
	}
	
	public void setDelay(double delay)
	{
		this.delay=delay;
	}
	
	public Boolean getAutoMode()
	{
		return autoMode;
	}
	
	public Boolean getInteractMode()
	{
	    return interactMode;
	}
	
	/**
	 * The event is fired later on the event thread with the captured old and new values.
	 * PropertyChangeSupport sends nothing when both values are equal and non-null.
	 */
	public void setInteractMode(Boolean flag)
	{
	   final Boolean oldMode=interactMode,
                     newMode=flag;
	   this.interactMode=flag;
	   interactiveFlag=flag;
       SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
             changeSupport.firePropertyChange("interactMode",oldMode,newMode);
          }
       });
	   nvFrame.repaint(); 
	}
	
	public void setCapturable(boolean flag)
	{
	     captureAction.setEnabled(flag);
	}
	
    /**
     * By Rhino's jsFunction_ convention, scripts see this as pushError; any script value is
     * converted to a string.
     */
    public void jsFunction_pushError(Object objects)
    {
       pushError((String)Context.jsToJava(objects,String.class));
    }
   
    public boolean isInteractive()
    {
       return interactMode;
    }
	
	public String getClassName()
	{
		return "NSConsole";
	}
	
	/**
	 * Returns toString() for every type hint.
	 */
	public Object getDefaultValue(Class hint)
	{
		return toString();
	}
   
    public NVFrame getFrame()
    {
       return nvFrame;
    }
    
    public Primops getPrimops()
    {
       return (Primops)getProperty(this,"primops");
    }
    
    /**
     * Scripts call this to install the Primops that getPrimops, getClock and stopSim read.
     */
    public void setPrimops(Object objects)
    {
       putProperty(this,"primops",objects);
    }
	
	public Boolean getResetting()
	{
		return (Boolean)getProperty(this,"resetting");
	}
	
    public void setResetting(Boolean objects)
	{
		putProperty(this,"resetting",objects);
	}
   
    public Global getGlobal()
    {
       return globalScope;
    }
   
    public Clock getTopClock()
    {
       return (Clock)topClock;
    }
    
    public String getBaseDir()
    {
       return nvFrame.getDirectory();
    }
   
    /**
     * The run manager is attached to the clock here only if it was set before the clock.
     */
    public void setTopClock(Clock clock)
    {
       this.topClock=clock;
       if(runManager!=null)
    	  topClock.setRunManager(runManager);
    }
    
    public void setAppDir(String readDir)
	{
        putProperty(this,"APPDIR",readDir);
	}
    
    public boolean isCapturing()
    {
    	return capturing;
    }
    
    public void setRunManager(RunManager manager) {
       this.runManager=manager;
    }
    
    public boolean isRunManagerEnabled()
    {
    	return runManager!=null && runManager.isEnabled();
    }
    
    /**
     * Returns the console's own PropertyChangeSupport, so callers can fire its events.
     */
    public PropertyChangeSupport getInterProp()
    {
       return changeSupport;
    }
    
   /**
    * Each value has one case in setButState that decides which actions are enabled.
    */
   public static enum ButState 
   {
      PRECAPTURE,EMPTY,CAPTURE,EXEC,RUNNING,STOPPED,END
   }
   
   public static enum CaptureState
   {
      UNCAPTURED,CAPTURED,TOPLEVELCAPTURED
   }

   /**
    * Dispatches on the action's current name, ignoring case, so renaming runAction to "Stop" sends
    * its clicks to the stop branch. Every branch ends by returning focus to the model frame.
    */
   public static class ConsoleAction extends AbstractAction
   {
      final NSConsole owner;

      public ConsoleAction(NSConsole owner,String name)
      {
         super(name);
         this.owner=owner;
      }
      
      public void setName(String arg)
      {
   	   putValue(NAME,arg);
      }
      
      public void actionPerformed(ActionEvent evt)
      {
        String name=(String)getValue(NAME);
        if (name.equalsIgnoreCase("new"))
        {
           owner.newNS(SaveChoice.NOTSAVED,false);
        }
        else if (name.equalsIgnoreCase("open ..."))
        {
           owner.loadNS(null);
        }
        else if (name.equalsIgnoreCase("reload file"))
        {
           owner.loadNS(owner.currentFile);
        }
        else if (name.equalsIgnoreCase("save"))
        {
           owner.saveNS(owner.currentFile);
        }
        else if (name.equalsIgnoreCase("save as ..."))
        {
           owner.saveNS(null);
        }
        else if (name.equalsIgnoreCase("capture"))
        {
           // Setting CAPTURE before capture makes the run manager prepare; capture's setProject
           // then sets the state again.
           owner.setButState(ButState.CAPTURE);
           owner.setTimeLineButEnabled(true);
           owner.capture();
        }
        else if (name.equalsIgnoreCase("load"))
        {
           owner.setButState(ButState.EXEC);
           owner.setTimeLineButEnabled(true);
           // A program that fails to load cannot run: the bar goes back to Capture and Load.
           if(!owner.loadProgram())
        	   owner.setButState(ButState.CAPTURE);
        }
        else if (name.equalsIgnoreCase("exec"))
        {
       	// When a run is active, the run button (named "Stop") stops it, the event thread pauses
       	// 200 ms, and a second Exec click is queued that finds the state STOPPED.
       	if(owner.buttonState==ButState.RUNNING)
       	{
       		// stop the running simulation, then exec again
       		owner.runButton.doClick();
       		try { Thread.sleep(200); } catch (InterruptedException e) {}
       		SwingUtilities.invokeLater(new Runnable() {
       			 public void run() { owner.execButton.doClick(); }
       		});   		
       		return;
       	}
           // RUNNING is set before execution, so the buttons already show Stop while the program
           // runs.
           owner.setButState(ButState.RUNNING);  
           owner.execProgram();
        }
        else if (name.equalsIgnoreCase("init"))
        {
           owner.init();
           owner.setTimeLineButEnabled(true);
           owner.setButState(ButState.STOPPED);
        }
        else if (name.equalsIgnoreCase("step"))
        {
           owner.step();
           owner.setButState(ButState.STOPPED);
        }
        else if (name.equalsIgnoreCase("back"))
        {
           owner.back();
           owner.setButState(ButState.STOPPED);
        }
        else if (name.equalsIgnoreCase("run"))
        {
       	// Run is ignored while running; the rename to "Stop" normally keeps it from being reached
       	// then.
       	if(owner.buttonState==ButState.RUNNING)
       		return;
           owner.setButState(ButState.RUNNING);
           owner.run();
        }
        else if (name.equalsIgnoreCase("stop"))
        {
       	// Ignored when already stopped, so stopSim on an idle console does not evaluate stop()
       	// again.
       	if(owner.buttonState==ButState.STOPPED)
       		return;
           owner.stop();
           owner.setButState(ButState.STOPPED);
        }
        else if (name.equalsIgnoreCase("timeline"))
        {
           // The source must be a toggle button; the run manager, if any, follows its selection.
           JToggleButton button=(JToggleButton)evt.getSource();
           owner.timelineOn=button.isSelected();
           if(owner.runManager!=null)
           	owner.runManager.setEnabled(owner.timelineOn);
        }
        else if (name.equalsIgnoreCase("automode"))
        {
           JToggleButton button=(JToggleButton)evt.getSource();
           owner.autoMode=button.isSelected();
           owner.autoModeToggleAux.setSelected(owner.autoMode);
           owner.autoModeToggle.setSelected(owner.autoMode);
           // Auto mode and the timeline exclude each other: turning auto mode on switches the
           // timeline off and greys it.
           if(owner.timelineToggle.isSelected() && owner.autoMode)
           	owner.timelineToggle.doClick();
           owner.timelineToggle.setEnabled(!owner.autoMode);
        }
        else if (name.equalsIgnoreCase("imode"))
        {
           JToggleButton button=(JToggleButton)evt.getSource();
           owner.setInteractMode(button.isSelected());
        }
        else if (name.equalsIgnoreCase("debug mode"))
       	owner.debugMode=owner.debugCheck.getModel().isSelected();
        owner.nvFrame.requestFocus();
      }
   }

   /**
    * Links the console areas to a RhinoShell through two pipe pairs: commands typed after Enter go
    * through writer into pipedIn, the shell's input. The shell prints to printStream, whose data
    * comes out of reader and is appended by a reader thread.
    */
   static class RhinoDriver extends KeyAdapter implements Runnable,CaretListener
   {
      NVSyntaxTextArea inputArea,outputArea;
      private PrintWriter writer;
      private BufferedReader reader;
      private PrintStream printStream;
      private PipedInputStream pipedIn;
      RhinoShell shell;
      private Thread	readerThread,driverThread;
      final NSConsole owner;
      
      RhinoDriver(NSConsole owner,NVSyntaxTextArea inputArea,NVSyntaxTextArea outputArea)
      {
         this.owner=owner;
         this.inputArea=inputArea;
         this.outputArea=outputArea;
         inputArea.addKeyListener(this);
         inputArea.addCaretListener(this);
         outputArea.addKeyListener(this);
         outputArea.addCaretListener(this);
         try
         { 
            // printStream feeds inPipe, which becomes reader, and writer feeds outPipe into
            // pipedIn; each output is connected to its input here.
            PipedOutputStream writerPipe= new PipedOutputStream();
            printStream=new PrintStream(writerPipe);

            pipedIn=new PipedInputStream();
            
            PipedOutputStream outPipe=new PipedOutputStream(pipedIn);
            writer=new PrintWriter(new OutputStreamWriter(outPipe));

            PipedInputStream inPipe=new PipedInputStream(writerPipe);        
            
            this.reader=new BufferedReader(new InputStreamReader(inPipe));

         }
         catch (IOException ex)
         {
       	 ex.printStackTrace();
         }
         // The shell takes the debug flag and memory mode from the console's controls as they are
         // when it is created.
         shell=new RhinoShell(pipedIn,printStream,owner.debugCheck.isSelected(),owner.modeCombo.getSelectedIndex(),owner);
         int choice=owner.statsCombo.getSelectedIndex();
         owner.rEnabled=choice>=2;
         URL[] urls=new URL[scriptSets[choice].length];
         for(int i=0;i<scriptSets[choice].length;i++)
           urls[i]=getClass().getResource(scriptSets[choice][i]);
         if(owner.rEnabled)
         {
       	String[] args=rArgs;
           // The R engine is created once per console and reused by later drivers. If R fails to
           // start, the field is cleared and the constructor returns before loading scripts or
           // starting the reader thread.
           if(owner.rEngine==null)
           {
   	      owner.rEngine=new Rengine(args,false,new RTextConsole(owner));
   	      System.out.println("Rengine created, waiting for R");
    		  if(!owner.rEngine.waitForR())
   		  {
    			System.out.println("Cannot load R");
    			owner.rEngine=null;
    			return;
   		  }   
    		  owner.rEngine.eval("require(RJSONIO)");
           }
    	    R.init(owner.rEngine);
         }
         else R.engine2=null;
         shell.readFiles(urls);
         this.readerThread=new Thread(new Runnable() {
           public void run()
           { 
              // Local to the thread and separate from owner.timelineOn; it remembers that output
              // was paced.
              boolean timelineOn=false; 
              double interval=0;
              long start=System.currentTimeMillis();
              try
              {
              while(true)
           	try 
               {
           	   // This thread is the one reader of the shell output; it paces output by the
           	   // console delay.
           	   final String line=getLine(reader);
                  if (line==null) break;
                  // The areas are changed on the event thread, after the key event that sent the
                  // command has put its line break.
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run()
                     {
                  NVSyntaxTextArea nsconsole=(inputArea.editor.isFocusOwner()) ? inputArea:outputArea;
                  nsconsole.append(line);
                  int pos=nsconsole.getText().length();
      			   nsconsole.setDot(pos);
      			   nsconsole.setMark(pos);
      			   inputArea.setCaretPosition(pos);
      			   outputArea.setCaretPosition(pos);
                     }});
                  // Pacing example: with delay 100 and 30 ms since the last chunk, the thread
                  // sleeps 70 ms. Once running stops after paced output, it pauses once for 500
                  // ms.
                  interval=owner.delay;              
      			   if(owner.buttonState==ButState.RUNNING && interval>0)
      			   {
      				   timelineOn=true;
      				   long diff=System.currentTimeMillis()-start;
      			   	   if(diff<interval)
      				   	   Thread.sleep((long)(interval-diff));
      				   start=System.currentTimeMillis();
      			   }
      			   else if(timelineOn) {
      				 Thread.sleep(500);   			  
      			     timelineOn=false;
               	}  			   
               }   
               catch (Exception ex)
               {
                  ex.printStackTrace();
                  break;            	
               }
              }
               finally 
               { 
           	   // Leaving the loop for any reason detaches the driver and closes its pipes.
           	   stop(); 
               }
           }});
           readerThread.start();
      }
      
      public boolean readScript(String script)
      {
         return shell.readScript(script);
      }

      /**
       * Closing writer ends the shell's input, and closing printStream ends the reader's stream,
       * so the reader thread reads end of data and exits.
       */
      public void stop()
      {
         inputArea.removeKeyListener(this);
         inputArea.removeCaretListener(this);
         outputArea.removeKeyListener(this);
         outputArea.removeCaretListener(this);
         writer.close();
         printStream.close();   
      }
      
      /**
       * Sends the text between the mark and the caret, trimmed, as one command. The mark is moved
       * to the end after each output and command. For example, with "js> " the mark is at 4, and
       * typing "1+1" puts the caret at 7, so "1+1" is sent. With the caret before the mark nothing
       * is sent, and both move to the end.
       */
      public void keyPressed(KeyEvent evt)
      {
         if (evt.getKeyCode()==KeyEvent.VK_ENTER)
         {
            NVSyntaxTextArea nsconsole=(inputArea.editor.isFocusOwner()) ? inputArea:outputArea;
            if (nsconsole.getDot()>=nsconsole.getMark())
            {
               String cmd=nsconsole.getText().substring(nsconsole.getMark(),nsconsole.getDot()).trim();
               if (cmd.isEmpty()) return; //don't send blank lines
               writer.println(cmd);
               writer.flush();
               nsconsole.setMark(nsconsole.getDot());
            }
            else nsconsole.setMark(nsconsole.getText().length());
            nsconsole.setDot(nsconsole.getText().length());        
         }
      }
      
      public void caretUpdate(CaretEvent evt) {}
      
      /**
       * Blocks for one character and then takes whatever else is ready, so a chunk can hold part
       * of a line or several lines. End of data in the middle of a chunk drops the chunk and
       * returns null. After an IO error the text read so far is returned, and the trace is skipped
       * while the frame is quitting.
       */
      private String getLine(Reader reader)
      {
         StringBuffer buffer=new StringBuffer();
         int c;
         try
         {
            if ((c=reader.read())==-1) return null;
            buffer.append((char)c);
            while (reader.ready())
            {
              if ((c=reader.read())==-1) return null;
              buffer.append((char)c);
            }
         }
         catch (IOException ex)
         {
            if(NVFrame.isQuitting()) return buffer.toString();
            ex.printStackTrace();
         }
         return buffer.toString();
      } 

      /**
       * A reader of the shell output without pacing (not started: the reader thread above reads
       * it). The driver is stopped when output ends.
       */
      public void run()
      {
         try
         {
            while (true)
            {
               String line=getLine(reader);
               if (line==null) return;
               NVSyntaxTextArea nsconsole=(inputArea.editor.isFocusOwner()) ? inputArea:outputArea;
               nsconsole.append(line);
               int pos=nsconsole.getText().length();
               nsconsole.setDot(pos);
               nsconsole.setMark(pos);
               inputArea.setCaretPosition(pos);
               outputArea.setCaretPosition(pos);
            }
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            return;
         }
         finally { stop(); }
      }
      
      /**
       * Reads the scope from the shell, so it belongs to this driver only.
       */
      public Global getGlobal()
      {
         return shell.getGlobal();
      }    
   }
}
