package nova.script;

import java.awt.Cursor;
import java.awt.FileDialog;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JOptionPane;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * R's console for the script console: what R prints goes to the console's output, R's messages,
 * input requests and file choices go to dialogs over the model frame.
 */
public class RTextConsole implements RMainLoopCallbacks
{
   final NSConsole owner;

   public RTextConsole(NSConsole owner)
   {
      this.owner=owner;
   }

   /**
    * Output (type 0) and warnings or errors (type 1) both go to the console's output.
    */
   public void rWriteConsole(Rengine re,String text,int oType)
   {
      PrintStream out=(oType==0) ? Engine.globalScope.getOut():Engine.globalScope.getErr();
      out.print(text);
   }

   public void rBusy(Rengine re,int which)
   {
      owner.getFrame().setCursor(Cursor.getPredefinedCursor(which==1 ? Cursor.WAIT_CURSOR:Cursor.DEFAULT_CURSOR));
   }

   /**
    * Asks the user for the line R reads; cancelling the dialog gives R no input.
    */
   public String rReadConsole(Rengine re,String prompt,int addToHistory)
   {
      String line=JOptionPane.showInputDialog(owner.getFrame(),prompt,"R",JOptionPane.QUESTION_MESSAGE);
      return (line==null) ? null:line+"\n";
   }

   public void rShowMessage(Rengine re,String message)
   {
      JOptionPane.showMessageDialog(owner.getFrame(),message,"R",JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * newFile 0 opens an existing file, any other value names a file to write.
    */
   public String rChooseFile(Rengine re,int newFile)
   {
      FileDialog fileDialog=new FileDialog(owner.getFrame(),newFile==0 ? "Select a file":"Select a new file",
                                           newFile==0 ? FileDialog.LOAD:FileDialog.SAVE);
      fileDialog.setDirectory(owner.getBaseDir());
      fileDialog.setVisible(true);
      String fileName=fileDialog.getFile();
      if (fileName==null) return null;
      return fileDialog.getDirectory()+File.separator+fileName;
   }

   public void rFlushConsole(Rengine re)
   {
      Engine.globalScope.getOut().flush();
   }

   /**
    * R runs here without its own command line, so it has no command history to save or load.
    */
   public void rSaveHistory(Rengine re,String filename)
   {
   }

   public void rLoadHistory(Rengine re,String filename)
   {
   }
}
