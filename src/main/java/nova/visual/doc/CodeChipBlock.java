package nova.visual.doc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;

import nova.common.AggregateKind;
import nova.common.BaseBlock;
import nova.script.host.CodeChip;
import nova.util.NameFormatter;
import nova.util.Registry;
import nova.visual.Attributes2;
import nova.visual.BlockType;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.Sheet;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;
import nova.visual.view.BlockView;
import nova.visual.view.PinSide;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;

/**
 * A block whose ports come from a shared CodeModel: its input count is the model's argument count,
 * its output count is the model's result count, and port names are read from the model by index,
 * inputs first. setModel registers the block as one of the model's users, so renaming, enabling
 * and refreshUsers on the model reach it; removeFromModel takes it off that list. Code, signature
 * and the cacheable and postProc flags live on the model. The block keeps only its view, an
 * interactive flag and per-port value slots. The console's interactMode property toggles
 * interaction, which either shows the running CodeChip's interactive display or clears the slots.
 */
public class CodeChipBlock extends BaseBlock implements PropertyChangeListener {
  private CodeModel model;
  private boolean interactive = false;
  private Object[] inputs, outputs;

  public CodeChipBlock(String n, CodeModel c, Registry globals, NVFrame fm) {
    // The seqNo passed here is 0; the real one comes from the registry once the model is set, and
    // the label is filled in from the resulting name.
    super(n, 0, fm);
    setView(new BlockView(this));
    setModel(c);
    setSeqNo(globals.nextSeqNo(this));
    getBlockView().setLabelText(getName());
    init();
  }

  public CodeChipBlock(BlockView v, Integer id, CodeModel c, NVFrame fm) {
    super(v, id, fm);
    setModel(c);
    init();
  }

  @Override
  public void init() {
    // Console registration and the initial interactive flag are set before the base init runs.
    getFrame().getConsole().addPropertyChangeListener(this);
    setInteractive(getFrame().getConsole().getInteractMode());
    super.init();
  }

  public void updateLayout() {
    // isChanged is true only when setSignature changed an argument or result count, so the old
    // name arrays are non-null here.
    if (model.isChanged()) {
      getConnectionSet().updatePins(this, model.getArgNames(), 0, model.getOldArgNames(), 0, PinSide.INNIE);
      // Outputs are remapped using offsets after the inputs. For example, args "a b" becoming "a b
      // c" moves the first output from old index 2 to new index 3.
      getConnectionSet().updatePins(this, model.getResultNames(), model.getArgNames().length,
             model.getOldResultNames(), model.getOldArgNames().length, PinSide.OUTIE);
    }
    if (getBlockView() != null) {
      getBlockView().updateLayout();
      getBlockView().setLabels(portNames());
      getBlockView().updateLayout();
    }
    // The base setter is called directly. The override in this class would call model.setEnabled,
    // which walks every user again.
    super.setEnabled(model.isLocked());

    // Slots are reallocated only when a count differs, which drops any stored values.
    if (inputs == null || inputs.length != getInputCount()) inputs = new Object[getInputCount()];
    if (outputs == null || outputs.length != getOutputCount()) outputs = new Object[getOutputCount()];
  }

  @Override
  public void copyFrom(DocItem i) {
    // The block's own sequence number survives copying from another item.
    Integer id = seqNo;
    super.copyFrom(i);
    seqNo = id;
  }

  @Override
  public void applyInteractive() {
    if (interactive) setInteractive(interactive);
  }

  public void setInteractive(Boolean bool) {
    interactive = bool;
    if (bool && component != null) {
      // Rhino needs a Context entered on the current thread around the CodeChip call, and exited
      // afterwards.
      Context.enter();
      ((CodeChip) component).showInteractive();
      Context.exit();
    } else {
      // Turning interaction off, or turning it on before a component exists, clears every input
      // and output slot.
      if (inputs != null) for (int i = 0; i < inputs.length; ++i)
        inputs[i] = null;
      if (outputs != null) for (int i = 0; i < outputs.length; ++i)
        outputs[i] = null;
    }
  }

  public void setInput(int index, Object value) {
    // index must lie within the slot count; only a null array is tolerated.
    if (inputs != null) inputs[index] = value;
  }

  public Object getInput(int index) {
    return inputs == null ? null : inputs[index];
  }

  public void setOutput(int index, Object value) {
    if (outputs != null) outputs[index] = value;
  }

  public Object getOutput(int index) {
    return outputs == null ? null : outputs[index];
  }

  private String[] portNames() {
    String[] s = new String[getInputCount() + getOutputCount()];
    for (int i = 0; i < s.length; ++i)
      s[i] = getPortName(i);
    return s;
  }

  @Override
  public void setEnabled(boolean bool) {
    // The flag is stored on the shared model, so it changes every block that uses the same model.
    model.setEnabled(bool);
  }

  @Override
  public void rename(String src) {
    // Renaming goes through the model. The model renames its symbol entry and then calls renameTo
    // on each user, including this block.
    model.rename(NameFormatter.normalize(src));
  }

  public void renameTo(String nuName) {
    // Renames the block itself and refreshes the label. It is reached through the model's rename.
    super.rename(nuName);
    getBlockView().setLabelText(getName());
  }

  @Override
  public void createViewFor(SchematicCanvas canvas) {
    // The layout is updated first so the view is created with the model's current ports.
    updateLayout();
    super.createViewFor(canvas);
  }

  @Override
  public BlockType getKind() {
    return BlockType.CODECHIP;
  }

  public CodeModel getCodeModel() {
    return model;
  }

  public int getOffset() {
    return 0;
  }

  public int getPortSpan() {
    return getInputCount();
  }

  public int getInputSpan() {
    return getPortSpan();
  }

  public int getOutputSpan() {
    return getOutputCount();
  }

  @Override
  public int getInputCount() {
    // Zero when no model is set; the output count behaves the same way.
    return model == null ? 0 : model.getArgCount();
  }

  @Override
  public int getOutputCount() {
    return model == null ? 0 : model.getResultCount();
  }

  public BlockView getBlockView() {
    return (BlockView) super.getView();
  }

  @Override
  public void writeXml(StringBuffer buf, int depth) {
    // Only placement and size are written. Code and signature are saved by the CodeModel. The base
    // is normalized as the CodeModel writes its own, since the loader finds the model by it.
    XmlWriter.openTag(buf, depth, getKind().toString(), "id", Long.toString(getId().intValue()),
          "base", NameFormatter.normalize(getBaseName()), "seqNo", Long.toString(getSeqNo()),
          "x", Integer.toString(getBlockView().getX()),
          "y", Integer.toString(getBlockView().getY()));
    XmlWriter.writeAttributes(buf, new String[]{"width", Integer.toString(view.getViewWidth()), "height", Integer.toString(view.getViewHeight())});
    XmlWriter.closeEmptyTag(buf);
  }

  @Override
  public Collection getInputPorts() {
    Collection coll = new HashSet();
    for (int i = 0; i < getInputCount(); ++i)
      coll.add(new PortRef(this, i));
    return coll;
  }

  @Override
  public Collection getOutputPorts() {
    Collection coll = new HashSet();
    for (int i = getInputCount(); i < getInputCount() + getOutputCount(); ++i)
      coll.add(new PortRef(this, i));
    return coll;
  }

  @Override
  public String getQualifiedPortName(int portNum) {
    String portName = getPortName(portNum);
    String chipName = getName();
    return chipName + "." + portName;
  }

  @Override
  public void removeFromModel(Sheet oldParent) {
    super.removeFromModel(oldParent);
    // Takes this block off the model's user set. A model with no users writes nothing in writeXml.
    if (model != null) model.removeUser(this);
  }

  @Override
  public String getPortName(int portNum) {
    // Returns null for an index past the model's last result.
    return model.getPortName(portNum);
  }

  @Override
  public AggregateKind getAggregateKind() {
    return AggregateKind.NONE;
  }

  @Override
  public void loadAttributes(Attributes2 attrs) {
  }

  public String getArgs() {
    return model.getArgsText();
  }

  public String getResults() {
    return model.getResultsText();
  }

  public String getStatics() {
    return model.getStatics();
  }

  public String getBody() {
    return model.getBody();
  }

  public void setBody(String body) {
    model.setBody(body);
  }

  public void setModel(CodeModel m) {
    // The previous model loses this user. m must not be null, and its createViewFor only adds this
    // block to its user set.
    if (model != null) model.removeUser(this);
    model = m;
    model.createViewFor(this);
  }

  public void setSignature(String a, String h, String s) {
    // Stores the new signature on the model; updateLayout later uses its changed flag to remap
    // pins.
    model.setSignature(a, h, s);
  }

  public boolean isCacheable() {
    return model.isCacheable();
  }

  public void setCacheable(boolean b) {
    model.setCacheable(b);
  }

  public boolean isPostProc() {
    return model.isPostProc();
  }

  public void setPostProc(boolean b) {
    model.setPostProc(b);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Other property names are ignored, and the new value is cast to Boolean.
    if (evt.getPropertyName().equals("interactMode")) setInteractive((Boolean) evt.getNewValue());
  }

  public boolean isInteractive() {
    return interactive;
  }

  public Object getRecent(int port) {
    // The running component is treated as a CodeChip; the result is null when none exists.
    return component == null ? null : ((CodeChip) component).getMostRecent(port);
  }

  @Override
  public BaseView getView() {
    return getBlockView();
  }
}
