/*
 * Model for a stock block: it records flags such as noNeg, travel, discrete and localVar plus a
 * history count, loads them from and writes them to XML attributes, and keeps two lists of
 * attached FlowDoc objects. Each constructor registers the block as a property listener on the
 * frame's console and copies the console's current interactive mode, which starts or stops
 * interaction on the StockView. Console events named interactMode and clearDisplays arrive through
 * propertyChange; value and range requests go to the view and to the first flow in children2.
 */
package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ImageIcon;

import nova.common.ComponentIcons;
import nova.script.host.NSComponent;
import nova.script.host.Variable;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.Sheet;
import nova.visual.doc.util.Labeled;
import nova.visual.view.BaseView;
import nova.visual.view.StockView;
import nova.xml.XmlWriter;

/**
 * Represents a stock in the model document.  Maintains references to the child
 * flows.
 */
@SuppressWarnings("serial")
public class StockNode extends NodeGroup 
  implements PropertyChangeListener, Labeled {

  private boolean noNeg = false;
  private boolean ready = false;
  private boolean discrete = false;
  private boolean localVar = false;
  /**
   * Written as the history attribute; loaded with default 0.
   */
  private int history = 0; 
  /**
   * Passed to the view when interaction starts.
   */
  private boolean travel = false;
  /**
   * Flows attached through addChild; the first entry is the one onAdded, setRangeAndValue and
   * getFirstChild use.
   */
  protected Vector children2 = new Vector(); // of FlowDoc
  /**
   * Flows attached through addAuxChild; removeFromModel detaches them along with children2.
   */
  protected Vector auxChildren = new Vector(); // of FlowDoc
  /**
   * Last interactive mode received; onInit reapplies it.
   */
  private Boolean interactMode = false;

  //==========================================================================

  public StockNode (
    String name, Integer key, NVFrame frame) 
  {
    super(name, key, frame);
    // The view must be set before init and setInteractMode, which reach it through getStockView.
    setView(new StockView(this));
    children2 = new Vector(); 
    auxChildren = new Vector();
    init();
    // We need to hear from our model if interactive mode changes
    getFrame().getConsole().addPropertyChangeListener(this);
    // Takes the console's current mode so a stock created mid-session matches it.
    setInteractMode(getFrame().getConsole().getInteractMode());
  }

  public StockNode (StockView view, NVFrame frame) {
    super(view, frame);
    init();
    getFrame().getConsole().addPropertyChangeListener(this);
    setInteractMode(getFrame().getConsole().getInteractMode());
  }

  public StockNode (StockView view, Integer key, NVFrame frame) {
    super(view, key, frame);
    init();
    getFrame().getConsole().addPropertyChangeListener(this);
    setInteractMode(getFrame().getConsole().getInteractMode());
  }

  //==========================================================================

  @Override
  public BlockType getKind() { return BlockType.STOCK; }

  @Override
  public ImageIcon getIcon() {
    // Discrete stocks show the sequence icon
    if (discrete)
      return ComponentIcons.getIcon(BlockType.SEQUENCE);
    return super.getIcon();
  }

  //==========================================================================

  public StockView getStockView() { return (StockView) super.getView(); }

  //==========================================================================

  @Override
  public void loadAttributes (Attributes2 attrs) {
    noNeg = attrOrDefault(attrs, "noNeg", Boolean.valueOf(false));
    travel = attrOrDefault(attrs, "travel", Boolean.valueOf(false));
    history = attrOrDefault(attrs, "history", Integer.valueOf(0));
    // The exp attribute becomes the label; a missing one gives an empty label.
    String format = attrOrDefault(attrs, "exp", "");
    setLabel(format);
    discrete = attrOrDefault(attrs, "discrete", Boolean.valueOf(false));
    localVar = attrOrDefault(attrs, "localvar", Boolean.valueOf(false));
  }

  //==========================================================================

  @Override
  public void copyFrom(DocItem a) {
    super.copyFrom(a); 

    // The copy starts with empty flow lists, so it shares no FlowDoc with the source; flows must
    // be attached again.
    init(); 
    children2 = new Vector(); 
    auxChildren = new Vector();

    // Only noNeg, history, discrete and localVar are copied here.
    noNeg = ((StockNode)a).noNeg;
    history = ((StockNode)a).history;
    discrete = ((StockNode)a).discrete;
    localVar = ((StockNode)a).localVar;
  }

  //==========================================================================

  @Override
  public void removeFromModel(Sheet page) {
    super.removeFromModel(page);
    // Reset the endpoint in child flows (over copies: the flow's handle takes itself off the lists)
    for (FlowDoc flow : (Vector<FlowDoc>)new Vector(children2))
      flow.removeEnd(this);
    for (FlowDoc flow : (Vector<FlowDoc>)new Vector(auxChildren))
      flow.removeEnd(this);
  }

  //==========================================================================

  public void addChild(FlowDoc child, int port) {
    // A flow added twice appears twice; removeChild removes only the first occurrence.
    children2.add(child);
  }

  public void addAuxChild(FlowDoc child, int port) {
    auxChildren.add(child);
  }

  public void removeChild(FlowDoc child, int port) {
    children2.remove(child);
  }

  public void removeAuxChild(FlowDoc child, int port) {
    auxChildren.remove(child);
  }

  public boolean isReady() {  return ready;  }

  public boolean isTravel() {    return travel;  }

  public void setTravel(boolean tr) {    this.travel = tr; }

  public boolean isNoNeg() { return noNeg; }

  public void setNoNeg(boolean s) { noNeg = s; }

  public boolean isDiscrete() { return discrete; }

  /**
   * Unlike the noNeg, travel and history setters, this and setLocalVar also call updateParent.
   */
  public void setDiscrete(boolean s) {     discrete = s;     updateParent();  }

  /**
   * @return Returns the localVar.
   */
  public boolean isLocalVar() {    return localVar;  }

  /**
   * @param localVar The localVar to set.
   */
  public void setLocalVar(boolean localVar) { 
    this.localVar = localVar;
    updateParent();
  }

  public int getHistory() { return history;  }

  public void setHistory(int s) { history = s; }

  //==========================================================================

  @Override
  public BaseView createView(Integer key) {
    // Builds an additional StockView, flagged with true, and registers it under the given key.
    StockView view = new StockView(this, true);
    addView(view, key);
    return view;
  }

  //==========================================================================

  @Override
  public void writeXml (StringBuffer w, int depth) {    
    super.writeXml(w, depth);
    // Width, height, history, travel and noNeg are always written; discrete and localvar only when
    // true, which matches their false defaults on load.
    XmlWriter.writeAttributes(w,
      "width", Integer.toString(getStockView().getBodyWidth()),
      "height", Integer.toString(getStockView().getBodyHeight()),
      "history", Integer.toString(history),
      "travel", Boolean.toString(travel),
      "noNeg", Boolean.toString(noNeg));
    if (discrete)
      XmlWriter.writeAttributes(w,"discrete", "true");
    if (localVar)
      XmlWriter.writeAttributes(w,"localvar", "true");
    // Comment and phantom views need the non-empty form.
    if (comment == null && children.isEmpty())
      XmlWriter.closeEmptyTag(w);
    else {
      XmlWriter.closeStartTag(w);
      if (comment != null)
        XmlWriter.writeElement(w, depth+3, "comment", "value", comment);
      // Each entry in children is written as a phantom element with its position and view id.
      for(BaseView view : (Collection<BaseView>) children.values()) {
        XmlWriter.writeElement(w, depth+3, "phantom",
          "x", Integer.toString(view.getX()),
          "y", Integer.toString(view.getY()),
          "phantomId", Integer.toString(view.getViewId()));
      }
      XmlWriter.writeEndTag(w, depth, getKind().toString());
    }
  }

  //==========================================================================

  public void setInteractMode(Boolean interactMode) {
    this.interactMode = interactMode;
    // Unboxing means a null mode throws NullPointerException. A true mode starts interaction using
    // travel; false stops it.
    if (interactMode)
      getStockView().startInteraction(travel);
    else
      getStockView().stopInteraction();
  }

  //==========================================================================

  @Override
  public void setComponent(NSComponent component) {
    super.setComponent(component);
    // Clearing the component also calls onDetach with a null value.
    if (component == null)
      onDetach(null);
  }

  public NSComponent getComponent() { return component; }

  //==========================================================================

  @Override 
  public void onInit() {
    // Reapplies the stored mode to the view, and in interactive mode asks an attached component to
    // show its interactive display.
    setInteractMode(interactMode);
    if (interactMode && component != null)
      component.showInteractive();
  }

  //==========================================================================

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Other property names are ignored; clearDisplays reuses onAdded to clear the view's history.
    if (event.getPropertyName().equals("interactMode"))
      setInteractMode((Boolean)event.getNewValue());
    else if (event.getPropertyName().equals("clearDisplays"))
      onAdded();
  }

  @Override
  public void onAdded() {
    getStockView().clearHistory();
    // With no flows there is nothing to forward; otherwise the first flow is notified only when
    // the component is a Variable.
    if (children2.size() == 0) return;
    if (component instanceof Variable) 
      ((FlowDoc)children2.elementAt(0)).onAdded();    
  }

  //==========================================================================

  public void setRange(Double lo, Double hi) {
    getStockView().setRange(lo, hi);
  }

  //==========================================================================

  public void setRangeAndValue(Double lo, Double hi, Double value) {
    getStockView().setRange(lo, hi);
    // The range always reaches the view; the value goes to the first flow's onDetach only if a
    // flow exists.
    if (children2.size() == 0) return;
    ((FlowDoc)children2.elementAt(0)).onDetach(value);
  }

  //==========================================================================

  public Object getValue() {
    // Returns 0.0 when no component is attached.
    return ( component == null ? Double.valueOf(0) : component.getValue() );
  }

  //==========================================================================

  public FlowDoc getFirstChild() {
    // Null when no flows are attached.
    return ( children2.size() == 0 
          ? null
          : (FlowDoc) children2.elementAt(0));  
  }
  
  @Override
  public BaseView getView() { return getStockView(); }

}
