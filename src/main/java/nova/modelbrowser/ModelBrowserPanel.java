/*
 * Shows a browser for model files: a tree of the folders and model files under a root directory,
 * beside an image preview and an HTML info pane. The tree is built once while the panel is
 * constructed, by walking the directory recursively. Model files become leaves named without their
 * extension, and image file names are collected for later lookup. Selecting a folder shows the
 * text of its info file, while selecting a model opens it as a project through the frame. For a
 * model, the panel shows the first section of its doc info and any image with the same base name,
 * and enables the select button. The getters hand the selection to other code.
 */
package nova.modelbrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nova.Nova;
import nova.visual.Project2;
import nova.visual.NVFrame;
import nova.visual.util.MouseUtil;

/**
 * Generic ModelBrowser Panel.
 */

public class ModelBrowserPanel extends JPanel {

    /**
     * Name of the file read from a selected folder to fill the info pane; its text is shown as
     * HTML.
     */
    private static String infoFileName = ".info";
    private JSplitPane topSplit;
    private JSplitPane detailSplit;
    private JScrollPane treeScroll;
    private JScrollPane infoScroll;
    private JPanel treePanel;
    private JPanel infoPanel;
    private ImagePanel imagePanel;
    private JEditorPane infoEditor;
    JDialog dialog;
    JOptionPane optionPane;
    JButton selectButton;
    JButton doneButton;
    NVFrame frame;
    Project2 document;
    final int previewWidth = 500;
    final int previewHeight = 500;
    /**
     * Base name of the selected model, without extension; null while a folder or nothing is
     * selected.
     */
    String selectedName = null;
    private BufferedImage image = null;
    /**
     * Bare names, without directories, of every image file found anywhere under the root, filled
     * during buildTree.
     */
    private Vector imageNames;
    JTree tree;
    /**
     * Full path of the folder holding the selected model, set together with selectedName.
     */
    String parentDir;

    public String rootPath = "";
    /**
     * Both extensions are matched anywhere in a file name, not only at its end, and are appended
     * to a base name when a model or its image is opened.
     */
    public String modelExtension;
    public String imageExtension;

    // constructor
    public ModelBrowserPanel
        (
        NVFrame fr,
        String path,
        String mExt,
        String iExt,
        JButton select,
        JButton done
        )
    {
        frame = fr;
        rootPath = path;
        modelExtension = mExt;
        imageExtension = iExt;
        selectButton = select;
        selectButton.setEnabled(false);
        doneButton = done;
        // Must exist before buildLayout, because buildTree adds image names to it.
        imageNames = new Vector();

        buildLayout();
    }

    public void buildLayout()
    {
        treeScroll = new JScrollPane();
        infoScroll = new JScrollPane();

        treeScroll.setPreferredSize(new Dimension(300, 500));
        treeScroll.setMaximumSize(new Dimension(300, 500));
        infoScroll.setPreferredSize(new Dimension(500, 150));

        treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        treeScroll.setViewportView(treePanel);

        imagePanel = new ImagePanel(this);
        imagePanel.setLayout(new BorderLayout());
        imagePanel.setPreferredSize(new Dimension(previewWidth, previewHeight));

        infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());
        infoEditor = new JEditorPane();
        // needed to interpret formatting
        infoEditor.setContentType("text/html");

        infoPanel.add(infoEditor);
        infoScroll.setViewportView(infoEditor);
        infoScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // restoreSelection calls showSelection, so the tree and the image and info panes must
        // already exist; the selection and button handlers are attached only afterwards.
        tree = new JTree(buildTree(null, new File(rootPath)));
        restoreSelection();
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionHandler(this));
        tree.addMouseListener(new TreeMouseHandler(this));
        doneButton.addActionListener(new DoneButtonHandler(this));
        selectButton.addActionListener(new SelectButtonHandler(this));
        treePanel.add(tree);
        detailSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, imagePanel, infoScroll);
        topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, detailSplit);

        setLayout(new BorderLayout());
        add(topSplit, BorderLayout.NORTH);
    }

    //Fetch information for a selected file
    public void showSelection()
    {
       // Every node buildTree makes is a FileTreeNode, so the cast holds; nothing selected gives
       // null.
       FileTreeNode node =
            (FileTreeNode) tree.getLastSelectedPathComponent();
        if (node == null)
            return;

        // Folder nodes carry their full path, model nodes only their base name; the directory test
        // below tells them apart.
        String path = (String) node.getFilePath();

        File f = new File(path);

        if (f.isDirectory())
        {
            // A folder cannot be chosen, so any model selection is dropped.
            selectButton.setEnabled(false);
            selectedName = null;
            File info = new File(f, infoFileName);

            // Read errors are caught and ignored, leaving the pane and image as they were.
            if (info.exists())
            {
                    try (BufferedReader in =
                        new BufferedReader(
                        new FileReader(info)))
                {

                    StringBuffer sb = new StringBuffer();
                    String str = null;

                    do
                    {
                        str = in.readLine();

                        if (str != null)
                            sb.append(str + "\n");

                    } while (str != null);

                    //populate infoPane with text from file
                    infoEditor.setText(sb.toString());
                    infoEditor.setCaretPosition(0);
                    //clear image
                    imagePanel.setImage(null);
                }
                catch (FileNotFoundException e)
                {
                }
                catch (java.io.IOException e2)
                {
                }
            }
            else
            {
                //if no info file, clear info pane
                infoEditor.setText(null);
                //clear image
                imagePanel.setImage(null);
            }
        }
        else
        {
            selectedName = path.toString();
            // The parent of a model node is the folder node whose full path names its directory.
            parentDir = ((FileTreeNode) node.getParent()).getFilePath();

            //clean project before creating new one
           frame.getConsole().cleanProject();
           // The model is opened from its folder under its base name plus the model extension.
           document = frame.openProject(parentDir, selectedName+modelExtension);
           // A file that is no project has had its error dialog and is not offered.
           selectButton.setEnabled(document != null);
           if (document == null) return;
            
            String info =  document.getDocInfo();

            //populate infoEditor with text from doc info
            infoEditor.setText(firstSection(info));
            infoEditor.setCaretPosition(0);

            // check to see if we have an image for this model
            if (imageNames.contains(selectedName + imageExtension))
            {

                // if so, load and display it
                try {

                    // imageNames holds names from every folder, so an image of this name may sit
                    // elsewhere; reading it from parentDir then fails and the preview is cleared.
                    image = ImageIO.read(new File(parentDir, selectedName + imageExtension));
                    imagePanel.setImage(image);
                } catch (IOException e2) {
                    imagePanel.setImage(null);
                }
            }
            else
                imagePanel.setImage(null);
        }
    }

    /** Build the file tree below the given parent node */
    DefaultMutableTreeNode buildTree(DefaultMutableTreeNode parent, File node) {
        String path = node.getPath();

        // Each folder, the root included, becomes a node holding its full path.
        FileTreeNode nodeObj = new FileTreeNode(this, node.getName());

        nodeObj.setFilePath(path);

        if (parent != null) {
            parent.add(nodeObj);
        }

        Vector ol = new Vector();
        // list gives null for a plain file or an unreadable folder, which then stays a leaf.
        String[] tmp = node.list();

        if (tmp == null) {
            return nodeObj;
        }

        for (int i = 0; i < tmp.length; i++) {
            ol.add(tmp[i]);
        }

        // Case-insensitive order, so "b" and "A" come out as "A", "b".
        Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);

        Vector fileNames = new Vector();

        for (int i = 0; i < ol.size(); i++) {

            String nodeName = (String) ol.elementAt(i);
            String subPath = null;
            // A root of "." yields child paths like "models" rather than "./models".
            if (path.equals("."))
                subPath = nodeName;
            else
                subPath = path + File.separator + nodeName;

            File f = new File(subPath);

            // Hidden folders are not walked; they are handled like file names below.
            if (f.isDirectory() && isVisibleFile(f))
            {
                buildTree(nodeObj, f);
            }
            else
                fileNames.addElement(nodeName);
        }

        // Subfolders were added in the loop above, so in each folder they come before model files,
        // each group in sorted order.
        for (int i = 0; i < fileNames.size(); i++)
        {
            String name = (String) fileNames.elementAt(i);

            if (name.indexOf(modelExtension) != -1)
            {
                FileTreeNode fileNode =
                    new FileTreeNode(this, MouseUtil.stripExtension(name));
                // A model node's path is its bare name, the selected name that is opened from
                // the parent directory's path.
                fileNode.setFilePath(MouseUtil.stripExtension(name));

                nodeObj.add(fileNode);
            }
            else
            {
                // Image names are kept whether or not a model of the same base name exists; other
                // files are ignored.
                if (name.indexOf(imageExtension) != -1)
                {
                    imageNames.add(name);
                }
            }
        }
               
        return nodeObj;
    }

    public boolean isVisibleFile(File f) {
        // getName returns only the last path element: for "/data/.svn" fName is ".svn", no
        // separator is found, strIdx stays 0 and the dot test returns false.
        String fName = f.getName();
        
        int slashIdx = fName.lastIndexOf(File.separator);
        int strIdx = slashIdx > -1 ? slashIdx : 0;
        
        CharSequence cs = fName.subSequence(strIdx, fName.length());
        
        if (cs.toString().startsWith(".")) {
            return false;
        }
        
        //if we get to here, then we have a visible file
        return true;
    }
    
    // selects the node matching the stored model path
    public void restoreSelection()
    {
        // Compared with node paths, so it matches a folder by full path or a model by bare base
        // name.
        String selected = Nova.preferences.getModelPath();

        // Every matching node is selected and shown in turn, so with several matches the last one
        // in breadth-first order stays selected.
        Enumeration e =
            ((FileTreeNode) tree.getModel().
                getRoot()).breadthFirstEnumeration();

        TreePath path = null;

        while (e.hasMoreElements())
        {
            FileTreeNode nextNode =
                (FileTreeNode) e.nextElement();

            if (nextNode.getFilePath().equals(selected))
            {
                path =
                    new TreePath(nextNode.getPath());
                
                tree.setSelectionPath(path);
                showSelection();
            }
        }

    }

    public String firstSection(String input) {
        // Splits at blank lines: "Title\nText\n\nMore" gives "Title\nText"; text with no blank
        // line comes back whole, and text starting with a blank line gives an empty string.
        String[] split = input.split("\n\n");
        return split[0];
    }

    // getters
    public String getSelectedName() {

        return selectedName;
    }

    public String getParentDir() {
        return parentDir;
    }

    /**
     * Holds the last opened project; selecting a folder afterwards does not clear it.
     */
    public Project2 getDocument() {
        return document;
    }

    public void setDialog(JDialog dia) {
        dialog = dia;
    }

    public void setOptionPane(JOptionPane opt) {
        optionPane = opt;
    }
    
}
