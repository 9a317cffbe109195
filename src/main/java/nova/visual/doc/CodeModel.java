/*
 * Holds the source of a code chip: argument and result lists as whitespace-separated text, a
 * statics text, a body, and cacheable and postProc flags, along with the name arrays parsed from
 * the two lists. Each CodeChipBlock that uses the model is kept in a users set, and enabling,
 * renaming and refreshUsers are passed on to every one of them. setSignature keeps the previous
 * argument and result names so that blocks can remap their connections in updateLayout; onAdded
 * discards them again. writeXml writes an element only while the model has users, whereas
 * writeXmlRef writes one regardless.
 */
package nova.visual.doc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import nova.util.NameFormatter;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.Project2;
import nova.xml.XmlWriter;

public class CodeModel extends DocItem implements Cloneable {
  private String body = "", args, results, statics = "";
  /**
   * The CodeChipBlocks showing this model, added through createViewFor and removed through
   * removeUser.
   */
  private HashSet users = new HashSet();
  private String[] argNames = new String[0], resultNames = new String[0];
  /**
   * These stay null until setSignature runs, and onAdded resets them to null.
   */
  private String[] oldArgNames=null, oldResultNames=null;
  private boolean changed = false, enabled = false;
  private boolean cacheable = true, postProc = false;

  public static CodeModel findModel(String name, Project2 proj) {
    name = NameFormatter.normalize(name);
    // The name is normalized before lookup, matching the normalized base name that writeXml
    // stores.
    CodeModel model = proj.getHistory().lookup(name, proj.getFrame());
    return model;
  }

  public CodeModel(String nuName, NVFrame fm) {
    super(nuName, 0, fm);
    args = results = statics = "";
  }

  public CodeModel copy() {
    // Goes through the parent's cloneNode. The override below calls copy, and copy calls
    // super.cloneNode, so the two do not call each other endlessly.
    return (CodeModel) super.cloneNode();
  }

  public void copyFrom(CodeModel src) {
    body = new String(src.body);
    argNames = (String[]) src.argNames.clone();
    resultNames = (String[]) src.resultNames.clone();
    // The old name arrays are copied only when the source has them; otherwise this model keeps its
    // own. Users, flags and the changed state are not copied.
    if (src.oldArgNames != null) oldArgNames = (String[]) src.oldArgNames.clone();
    if (src.oldResultNames != null) oldResultNames = (String[]) src.oldResultNames.clone();
    args = new String(src.args);
    results = new String(src.results);
    statics = new String(src.statics);
  }

  @Override
  public void onAdded() {
    changed = false;
    oldArgNames = null;
    oldResultNames = null;
  }

  @Override
  public void loadAttributes(Attributes2 attrs) {
    args = (String) attrOrDefault(attrs, "args", "");
    results = (String) attrOrDefault(attrs, "results", "");
    statics = (String) attrOrDefault(attrs, "statics", "");
    body = (String) attrOrDefault(attrs, "body", "");
    cacheable = (Boolean) attrOrDefault(attrs, "cacheable", true);
    postProc = (Boolean) attrOrDefault(attrs, "postProc", false);

    // Rebuilds the name arrays without recording old names, so a load is never treated as a
    // signature change.
    reparse();
  }

  public void setEnabled(boolean b) {
    enabled = b;
    for (Iterator iter = users.iterator(); iter.hasNext(); ) {
      CodeChipBlock blk = (CodeChipBlock) iter.next();
      // Each user's view is locked to match the flag and then refreshed.
      if (blk.getBlockView() != null) blk.getBlockView().setLocked(b);
      blk.refresh();
    }
  }

  private void reparse() {
    argNames = splitTokens(args);
    resultNames = splitTokens(results);
  }

  public static String[] splitTokens(String arg) {
    Vector v = new Vector();
    // Splits on StringTokenizer's default whitespace, so "a  b\tc" gives [a, b, c] and an empty
    // text gives an empty array.
    StringTokenizer tok = new StringTokenizer(arg);
    while (tok.hasMoreElements()) {
      v.add(tok.nextToken());
    }
    return (String[]) v.toArray(new String[0]);
  }

  @Override
  public void rename(String nuName) {
    // The symbol entry is renamed from the current base name to the normalized new name, while the
    // users receive the new name as given.
    frame.getSymbols().renameEntry(baseName, NameFormatter.normalize(nuName), this);
    for (Iterator iter = users.iterator(); iter.hasNext(); ) {
      CodeChipBlock blk = (CodeChipBlock) iter.next();
      blk.renameTo(nuName);
    }
  }

  public void refreshUsers() {
    for (Iterator iter = users.iterator(); iter.hasNext(); ) {
      CodeChipBlock blk = (CodeChipBlock) iter.next();
      blk.updateLayout();
    }
  }

  public int getArgCount() {
    return argNames.length;
  }

  public int getResultCount() {
    return resultNames.length;
  }

  public void createViewFor(CodeChipBlock blk) {
    users.add(blk);
  }

  public void removeUser(CodeChipBlock blk) {
    users.remove(blk);
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String[] getArgNames() {
    return argNames;
  }

  public void setArgNames(String[] argNames) {
    this.argNames = argNames;
  }

  public String[] getResultNames() {
    return resultNames;
  }

  public void setResultNames(String[] resultNames) {
    this.resultNames = resultNames;
  }

  public String getArgsText() {
    return args;
  }

  private void setArgsText(String args) {
    this.args = args;
    // The current array is kept as the old names before the new text is parsed.
    oldArgNames = argNames;
    argNames = splitTokens(args);
  }

  public String getResultsText() {
    return results;
  }

  private void setResultsText(String results) {
    this.results = results;
    oldResultNames = resultNames;
    resultNames = splitTokens(results);
  }

  public String getStatics() {
    return statics;
  }

  public void setStatics(String statics) {
    this.statics = statics;
  }

  @Override
  public BlockType getKind() {
    return BlockType.CODEMODEL;
  }

  @Override
  public void writeXml(StringBuffer buf, int depth) {
    // Models that no chip uses write nothing.
    if (users.isEmpty()) return;
    XmlWriter.openTag(buf, depth, getKind().toString(), "id", Long.toString(getId().intValue()),
        "base", NameFormatter.normalize(getBaseName()), "seqNo", Long.toString(getSeqNo()));
    XmlWriter.writeAttributes(buf, new String[]{"args", args, "results", results, "statics", statics, "body", body});
    if(!cacheable)XmlWriter.writeAttributes(buf, new String[]{"cacheable","false"});
    if(postProc)XmlWriter.writeAttributes(buf, new String[]{"postProc","true"});
    XmlWriter.closeEmptyTag(buf);
  }

  /**
   * Writes this model without id and sequence number, even when no chip uses it.
   */
  public void writeXmlRef(StringBuffer buf, int depth) {
    XmlWriter.openTag(buf, depth, getKind().toString(), "base", NameFormatter.normalize(getBaseName()));
    XmlWriter.writeAttributes(buf, new String[]{"args", args, "results", results, "statics", statics, "body", body});
    if(!cacheable)XmlWriter.writeAttributes(buf, new String[]{"cacheable","false"});
    if(postProc)XmlWriter.writeAttributes(buf, new String[]{"postProc","true"});
    XmlWriter.closeEmptyTag(buf);
  }

  /**
   * get a string containing the name of the port, one of the symbolic names
   * associated with each input or output of the chip ref by this model.
   * The concatenation of the argument names and the result names is treated as the effective
   * namebank into which the index indexes.
   *
   * @param index the index (as in argNames[] concatenated with resultNames[] as a pseudo-array)
   * @return the name of the port, or null when the index is past the last result
   */
  public String getPortName(int index) {
    // With args [a, b] and results [r], index 0 gives a, index 2 gives r and index 3 gives null. A
    // negative index throws ArrayIndexOutOfBoundsException.
    if (index >= argNames.length+resultNames.length) {
      return null;
    }

    return (index < argNames.length) ? argNames[index] : resultNames[index-argNames.length];
  }

  public boolean isChanged() {
    return changed;
  }

  public boolean isCacheable() {
    return cacheable;
  }

  public void setCacheable(boolean cacheable) {
    this.cacheable = cacheable;
  }

  public boolean isPostProc() {
    return postProc;
  }

  public void setPostProc(boolean postProc) {
    this.postProc = postProc;
  }

  public void setSignature(String a, String r, String s) {
    setArgsText(a);
    setResultsText(r);
    setStatics(s);
    // Only count changes set the flag. For example, changing "a b" to "x y" keeps both counts at
    // 2, so changed becomes false. The old arrays were just assigned, so they are not null here.
    changed = argNames.length != oldArgNames.length || resultNames.length != oldResultNames.length;
  }

  public String[] getOldArgNames() {
    return oldArgNames;
  }

  public String[] getOldResultNames() {
    return oldResultNames;
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean isLocked() {
    // Locking is the same as the enabled flag set through setEnabled.
    return enabled;
  }

  @Override
  public DocItem cloneNode() {
    return copy();
  }

  @Override
  public Object clone() {
    return copy();
  }
}
