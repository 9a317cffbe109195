package nova.io;

import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import nova.util.NameChecker;
import nova.util.NameFormatter;
import nova.visual.ModelNavigator;
import nova.visual.NVFrame;
import nova.visual.Model;
import nova.visual.Project2;
import nova.visual.SaveMode;
import nova.visual.util.MouseUtil;
import nova.xml.ProjectReader;
import nova.xml.XmlDocumentReader;
import nova.xml.XmlWriter;

import org.xml.sax.SAXException;

/**
 * Handles I/O for project files.
 */
public class ProjectIO {

	/**
	 * Includes the leading dot. Callers strip it with substring(1) for ExtensionFilter and append
	 * it to bare names.
	 */
	public static final String EXTENSION = ".nva";

	private NVFrame frame;
	/**
	 * Set by resolveProject when it switches to the top-level model, and cleared by restoreOpened
	 * after switching back.
	 */
	private Model openProject = null;
	public boolean loading;

	public ProjectIO(NVFrame frame) {
		this.frame = frame;
	}

	public Project2 resolveProject(boolean refresh)
	{
		Model current = getCurrent();	
		Model original = getOriginal();

		// No change need be made.
		if (current == original) {
	    // Reference comparison: when the current model is the original, the editor's model is
	    // returned as is.
	    return getEditor().getModel();
		}

		// Switch to the top-level model, remembering the one that was open.
		if (refresh) {
			try {
		    // Remembers the open model for restoreOpened. On failure, the method falls through to
		    // building a project from the current model.
		    openProject = getEditor().switchToTop();
		    return getEditor().getModel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return new Project2(getCurrent(), getEditor().getModel().getHistory(), getEditor().getFrame());
	}
	
	public void restoreOpened()
	{
		if (openProject != null) {
			
			try {
				getEditor().switchTo(openProject);
				// Cleared only after a successful switch, so a failed switch leaves it for a later
				// attempt.
				openProject = null;
			}
			
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Bring up a dialog to select a project file to open.
	 * 
	 * @param parent
	 * @return a file object or null
	 */
	public static File chooseOpenFile(NVFrame parent) {
		return chooseFile(EXTENSION, parent);
	}
	
	public static File chooseFile(String extension, NVFrame parent) {
		return showFileDialog(extension, parent, "Open Project File", null);
	}

	public static File chooseSaveFile(String extension, NVFrame parent, String title, String name) {
		return promptSaveFile(parent, name, null, SaveMode.SAVEAS, extension, title);
	}

	public static File showFileDialog(String  extension, final NVFrame parent, String title, String inFile) {
	    try {
				FileDialog fd = new FileDialog(parent, title, FileDialog.LOAD);
				ExtensionFilter cff = new ExtensionFilter(extension.substring(1));
				
				// issue the dialog
				if (inFile != null) {fd.setFile(inFile);}
				fd.setFilenameFilter(cff);
				fd.setDirectory(parent.getDirectory());
				// The dialog is modal, so this blocks until the user picks a file or cancels.
				fd.setVisible(true);

				// no file selection means user cancelled
				String fn = fd.getFile();
				if (fn == null) {
	        return null;
				}

				// create file with correct extension
				File ff = new File(fd.getDirectory() + File.separator + fn); 
				String ffn = ff.getName();
				// Appends the extension only when the name does not contain it anywhere: "model"
				// becomes "model.nva", while "model.nva.old" is left as is.
				if (ffn.indexOf(extension) == -1) {
					String ffn1 = ffn + extension;
					ff = new File(ff.getParent(), ffn1);
				}  

				return ff;
	    } catch (Exception e) {
				e.printStackTrace();
	    }
	    // Any failure while showing the dialog is treated like cancelling.
	    return null;
	}


	/**
	 * Reads a project from the given file.
	 * Returns null if the file cannot be opened or parsed.
	 */
	public Project2 readProject(File file) {
		if (file == null)
			return null;
		
		// load the file and create an xml tree
		BufferedReader bis = null;
		try {
			bis = new BufferedReader( new InputStreamReader(new FileInputStream(file)) );
		} catch (FileNotFoundException ex2) {
			return null;
		}
		
		Project2 project = parseProject(bis,false);
		if (project != null) {
			project.setFile(file);
		}
		return project;
	}

	// Opens from directory or resource bundle
	public Project2 loadProject(String fname) {
		return openProjectStream(fname, false, null);
	}
	
	/**
	 * Loads a project file from a directory.
	 * Fails if file does not exist or is not found in any path.
	 * @param fname Name of the project to load.
	 * @param dirp Path to the project directory.
	 * @return The loaded project, or null.
	 */
	public Project2 loadProjectFromDir(String fname, String dirp)
	{
		return openProjectStream(fname, false, dirp);
	}
	
	public Project2 loadXmlProject(String dirp, String fname)
	{
		return openProjectStream(fname, true, dirp);
	}

	public Project2 loadProjectAs(String fname, boolean xmlFilter) {
		return openProjectStream(fname, xmlFilter, null); 
	}

	public Project2 openProjectStream(String fname, boolean xmlFilter, String dirc) {
		if (fname == null) {return null;}
		BufferedReader bis = null;
		InputStream instr = null;
		
		// try the given directory, code base, resources or frame directory,
		// then the plain path, then a resource with the project extension
		try {
			if (dirc != null) {
				instr = new FileInputStream(new File(dirc, fname));
			} else if (NVFrame.loadFromCodeBase) {
				URL url = new URL(frame.getCodeBase(), fname);
				instr = url.openStream();
			} else if (NVFrame.loadFromResources) {
				URL res = getClass().getClassLoader().getResource(fname);
				if (res == null) {
					throw new FileNotFoundException(fname);
				}
				instr = res.openStream();
			} else {
				instr = new FileInputStream(new File(frame.getDirectory(), fname));
				dirc = frame.getDirectory();
			}
			
			bis = new BufferedReader( new InputStreamReader(instr) );

		} catch (FileNotFoundException ex2) {
			try {
				instr = new FileInputStream(new File(fname));
				bis = new BufferedReader( new InputStreamReader(instr) );
			} catch (FileNotFoundException ex) {
				try {
					// The last try looks up fname with its extension stripped and EXTENSION
					// appended, as a class path resource.
					fname = MouseUtil.stripExtension(fname) + EXTENSION;
					URL url = getClass().getClassLoader().getResource(fname);
					if (url == null) {
						JOptionPane.showMessageDialog(frame, "File Error: "+fname,
								"IO Error", JOptionPane.ERROR_MESSAGE);
						return null;
					}
					instr = url.openStream();
					bis = new BufferedReader( new InputStreamReader(instr) );
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(frame, ioe.getMessage(),
							"IO Error", JOptionPane.ERROR_MESSAGE);
					ioe.printStackTrace();
				}
				
			} 
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(frame, ioe.getMessage(),
					"IO Error", JOptionPane.ERROR_MESSAGE);
			ioe.printStackTrace();
		}
		
		if (bis != null) {
			Project2 pf = parseProject(bis, xmlFilter);
			if (pf != null) {
				// With dirc null this equals new File(fname), and fname may already carry the
				// extension added above.
				pf.setFile(new File(dirc, fname));
			}

			
			return pf;
		}
		return null;
	}
	
	
	/**
	 * Parses a project from an opened character stream.
	 */
	private Project2 parseProject(BufferedReader instr, boolean xmlFilter) {
		
		// loading is reset only when parsing fails; a successful read returns with it still set.
		loading = true;
		try {
			// xmlFilter selects XmlDocumentReader with a fresh ModelNavigator; otherwise
			// ProjectReader uses the frame's navigator.
			Project2 project = (xmlFilter ? new XmlDocumentReader(instr, new ModelNavigator(frame)) :
									new ProjectReader(instr, frame.getNavigator(), frame)).read();
			return project;
		} 
		
		catch (IOException ioe) {
			JOptionPane.showMessageDialog(frame, ioe.getMessage(),
						"IO Error", JOptionPane.ERROR_MESSAGE);
			ioe.printStackTrace();
		} 
    
		catch (SAXException sxe) {
			sxe.printStackTrace();
			if (sxe.getException() != null) {
				sxe.getException().printStackTrace();
			}
			JOptionPane.showMessageDialog(frame, sxe.getMessage(),
						"Error Loading XML", JOptionPane.ERROR_MESSAGE);
		} 
		
		catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
    
		loading = false;
		return null;
	}

	public File saveProjectAs(Project2 pf, SaveMode mode) {
		// prompts for a valid filename
		return promptSaveFile(frame, pf.getName(), pf.getFile(), mode, EXTENSION, "Save Project");
	}
	
	/**
	 * Prompts for a file to save to when the project is untitled or the
	 * save mode requires a new name; otherwise the given file is returned.
	 * 
	 * <p>Overwrite messages occur here.
	 * 
	 * @param name the current project name
	 * @param file the current project file, or null
	 * @param mode the save mode
	 * @param ext the file extension
	 * @param label unused
	 * @return the chosen file, or null if cancelled
	 */
	public static File promptSaveFile(NVFrame frame, String name, File file, SaveMode mode, String ext, String label) {
		// When no prompt is needed (a named project saved in another mode), the given file is
		// returned unchanged, possibly null.
		File sfile = file;
		String fname = name;
		
		// Keep looping until we have a valid new name
		
		if (fname.equals("Untitled") ||
				mode.equals(SaveMode.SAVEAS) ||
				mode.equals(SaveMode.EXPORT) ||
				mode.equals(SaveMode.PRINT)) {
			while(true) {

				// Checked on every pass, so an invalid name chosen in the dialog ends the prompt
				// with null instead of asking again.
				if (!NameChecker.isValid(fname)) {
					JOptionPane.showMessageDialog(frame, "Illegal Name: "+fname,
																							"Name Error", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				fname = NameFormatter.normalize(fname);
				
				FileDialog fd = new FileDialog(frame);

				// set title / mode / directory
				ExtensionFilter cff = new ExtensionFilter(ext.substring(1));
				fd.setFilenameFilter(cff);
				fd.setDirectory( sfile == null ? frame.getDirectory() : sfile.getParent() );
				fd.setFile(fname+ext);
				fd.setMode(FileDialog.SAVE);
				fd.setVisible(true);
				
				// set file object based on user's selected prompts
				String chosen = fd.getFile();
				// Cancel button
				if (chosen == null) {
					return null;
				}
				// get potentially valid filename index
				if (chosen.contains("-")) {
					// Names containing "-" are rejected, and the dialog reopens.
					JOptionPane.showMessageDialog(frame, "Illegal File Name: "+chosen,
							"Filename Error", JOptionPane.ERROR_MESSAGE);
					continue;
				}
				
				// chop off extension
				fname = MouseUtil.stripExtension(chosen);
				// create full path
				sfile = new File(fd.getDirectory() + File.separator + fname + ext);                 
				// True when the chosen name had no extension: "model" gives true, "model.nva"
				// gives false. Only then is an existing file confirmed before it is overwritten.
				boolean extensionAdded = fname.equals(chosen);
				if (fname.equals("Untitled")) {
					JOptionPane.showMessageDialog(frame, "File Error:  You must choose a different file name",
							"Error", JOptionPane.ERROR_MESSAGE);
					continue;
				}
				// check for overwrite when the extension was added here
				if (!sfile.exists() || !extensionAdded
						|| JOptionPane.showConfirmDialog(
							frame, "Overwrite existing file?",
							"Save File", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					// return a valid filename
					frame.setDirectory(sfile.getParent());
					// Only OK accepts. Cancel or closing the box loops back to the file
					// dialog.
					return sfile;
				}
			}
		}

		return sfile;
	}

	public String exportProject(Project2 pf) {
		File file = saveProjectAs(pf, SaveMode.EXPORT);
		if (file == null) 
			return null;

		// The file names the project and its model after itself; the open project keeps its own
		// names, file and dirty state, whose models the exported project shares.
		String name = pf.getName();
		String model = pf.getDisplayName();
		File old = pf.getFile();
		boolean dirty = frame.getProject().isDirty();
		String fname = writeProject(pf, file);
		pf.setNameAndFile(name, old);
		pf.renameSelected(model);
		frame.getProject().setDirty(dirty);

		// reload the editor's project
		flush();
		return fname;
	}

	public String saveProjectTo(File file) {
		Project2 pf = frame.getProject();
		return writeProject(pf, file);
	}

	/**
	 * Writes the project as XML to the given file, using the project extension.
	 *
	 */
	public String writeProject(Project2 pf, File file) {
		String fname = MouseUtil.baseName(file);
		// The saved name always ends in EXTENSION, whatever extension the given file had.
		File sfile = new File(file.getParent(),fname + EXTENSION);
		// if the file does not exist, we need to ensure that we can create it
		if ((!sfile.exists() && !sfile.getParentFile().canWrite())
				// if the file does exist, we need to ensure that we can write
				|| (sfile.exists() && !sfile.canWrite())) {
			// A new file needs a writable directory; an existing file must itself be writable.
			JOptionPane.showMessageDialog(frame, "I/O Error:  "+sfile.getPath()+
					"\nCannot write to file\n"+
					"Check file and directory permissions", 
					"Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		// set the file & name
		pf.setNameAndFile(fname, sfile);
		// commit pending edits before writing
		frame.getCurrentModel().commitEdits();
		// create the xml tree and write the stream
		String xml = new XmlWriter().write(pf);
		// Name and file are set and edits committed before writing, so they stay changed even when
		// the write fails.
		try {            
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sfile.getPath())));
			out.write(xml);
			out.close();
			if (out.checkError()) {
				throw new IOException("Cannot write to file " + sfile.getPath());
			}
			pf.setDirty(false);
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(frame, "I/O Error:  "+ioe.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
			// fname is returned even after a failed write. In that case the dirty flag is not
			// cleared.
			return fname;
		}
		// reload unless the saved project is the frame's current one
		if (!pf.equals(frame.getProject())) {
			flush();
		}
		return fname;
	}

	/**
	 * Reloads the editor's project.
	 */
	public void flush() {
		getEditor().reload();
	}

	public void registerProject(Project2 project) {
		getEditor().replaceModel(project);
	}

	public ModelNavigator getEditor() {
		return frame.getNavigator();
	}

	public Model getCurrent() {
		return frame.getCurrentModel();
	}
	
	public Model getOriginal() {
		return frame.getOriginalModel();
	}

}
