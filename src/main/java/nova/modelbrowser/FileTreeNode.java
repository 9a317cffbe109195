package nova.modelbrowser;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A folder or model in the browser's tree, shown by its name, with the path it is read from.
 */
class FileTreeNode extends DefaultMutableTreeNode {

    final ModelBrowserPanel owner;
    private String filePath = "";

    FileTreeNode(ModelBrowserPanel owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }
}
