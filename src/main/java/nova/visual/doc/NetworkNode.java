/*
 * A diagram block whose ports mirror a bound Model: refresh and updateSlots copy the model's input
 * and output counts into inputCount and outputCount, rename pins through the connection set and
 * relabel the NodeView. Ports share one numbering, with inputs at indices 0 to inputCount-1 and
 * outputs after them. An initializer string is evaluated in the script engine's global scope, and
 * lookupModel turns the result (a function of an index, or a plain key) into a chip found in the
 * project. loadAttributes reads count, initializer, connector, clocked, spotnode and model;
 * writeXml writes these plus the view's width and height.
 */
package nova.visual.doc;

import java.util.Collection;
import java.util.HashSet;

import nova.common.AggregateKind;
import nova.common.BaseBlock;
import nova.script.Engine;
import nova.visual.BlockType;
import nova.visual.Attributes2;
import nova.visual.Model;
import nova.visual.NVFrame;
import nova.visual.SchematicCanvas;
import nova.visual.doc.util.DocSource;
import nova.visual.util.PortRef;
import nova.visual.view.BaseView;
import nova.visual.view.NodeView;
import nova.visual.view.PinSide;
import nova.xml.XmlWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class NetworkNode extends BaseBlock implements DocSource {

    /**
     * Bound model, null until set by a constructor, setModel, bindModel or loadAttributes; port
     * counts and names come from it.
     */
    private Model model;
    private int count = 10;
    private int spotNode = 0;
    /**
     * Quoted so that evaluating it yields a string, which lookupModel then uses as a key.
     */
    private String initializer="\"__Bogus__\"";
    private String connector="null";
    /**
     * Result of evaluating the initializer; lookupModel expects either a NativeFunction or a
     * String here.
     */
    private Object evaluated;
    private Boolean clocked = false;

    public NetworkNode(String s, Integer id, NVFrame frame)
    {
        super(s,id,frame);
        setView(new NodeView(this));
        refresh();
    }
    public NetworkNode(NodeView nodeView, NVFrame frame)
    {
        super(nodeView,frame);
        refresh();
    }
    public NetworkNode(NodeView nodeView, Integer id, NVFrame frame)
    {
        super(nodeView,id,frame);
        refresh();
    }
    public NetworkNode(String s, Integer id, Model model, NVFrame frame)
    {
        super(s,id,frame);
        // Assigned before refresh so refresh sees a model and runs updateSlots; the other
        // constructors leave model null, so their refresh skips it.
        this.model=model;
        setView(new NodeView(this));
        refresh();
    }
    public void refresh()
    {
        // updateSlots only runs when a model is bound.
        super.refresh();
        if (model!=null)
          updateSlots();
    }
    public void updateSlots()
    {
          if (model==null)
          {
              outputCount=0;
              inputCount=0;
          }
          boolean refreshTWins=model!=null;
          // The && stops before model is dereferenced when it is null; pins are reset only when a
          // count differs, e.g. stored 2 in/1 out against a model with 2 in/2 out.
          refreshTWins = refreshTWins && !(inputCount == model.getInputCount() && outputCount == model.getOutputCount());
          if (refreshTWins)
          {
             setInCount(model.getInputCount());
             setOutCount(model.getOutputCount());
          }
          if (getNodePanel()!=null)
          {
              if (refreshTWins)
              {
                  // When the model still holds earlier port names, pins are renamed from them and
                  // then the old names are cleared so the next update does not rename again.
                  String[][] nw = model.getOldPortNames();
                  String[][] text = model.getPortNames();
                  if (nw != null) {
                      getConnectionSet().updatePins(this, text[0], 0, nw[0], 0, PinSide.INNIE);
                      // Outputs follow inputs in the numbering, so new outputs start at the new
                      // input count and old outputs at the old one, e.g. 3 new inputs put the
                      // first output at index 3.
                      getConnectionSet().updatePins(this, text[1], text[0].length, nw[1], nw[0].length, PinSide.OUTIE);
                      model.clearOldPortNames();
                  }
              }
              getNodePanel().refreshLayout();
              // Labels are built only with at least one port and a model, since getPortName
              // dereferences the model.
              if (inputCount + outputCount>0 && model!=null)
              {
                  String[] itemsTM=new String[inputCount + outputCount];
                  for (int i=0;i<itemsTM.length;i++)
                     itemsTM[i]=getPortName(i);
                  getNodePanel().setLabels(itemsTM);
              }
          }
    }
    public void createViewFor(SchematicCanvas schematicCanvas) {
        // Counts and labels are brought up to date before the superclass builds the view.
        updateSlots();
        super.createViewFor(schematicCanvas);
    }
    public BlockType getKind() {
        return BlockType.NODENETWORK;
    }

    public void addItems(Model... m)
    {
        getNodePanel().createNewNode();
    }
    public Model getNodeModel()
    {
        return model;
    }
    public Model[] getItems()
    {
       return new Model[]{model};
    }
    // the evaluated initializer is either a function of the index or a model key
    public Model lookupModel(int n)
    {
        String key;
        if (evaluated instanceof NativeFunction)
        {
            Context cx = Context.enter();
            try {
                Object result = ((NativeFunction)evaluated).call(cx,Engine.globalScope,null,new Object[]{n});
                key=(String)result;
            } finally {
                Context.exit();
            }
        }
        else
           key=(String)evaluated;
        return getFrame().getProject().findChip(key);
    }
    public void setModel(Model m)
    {
        model=m;
        // Builds a JavaScript string literal from the name, escaping backslashes before quotes so
        // the backslash added for a quote is not doubled again, e.g. a"b becomes "a\"b"; a null
        // name becomes "null".
        initializer="\""+String.valueOf(m.getName()).replace("\\","\\\\").replace("\"","\\\"")+"\"";
        // Evaluating that literal gives the name back as a string, so lookupModel resolves every
        // index to this model's name.
        evaluated=Engine.evalGlobal(initializer);
    }

    public int getMinimum()
    {
        return 0;
   }
   public int getInCount()
   {
      return inputCount;
   }
    /**
     * The total counts inputs only, not outputs.
     */
    public int getTotal()
    {
        return getInCount();
    }
    public int getOutCount()
    {
      return outputCount;
    }
    public int getInputSlots()
    {
      return inputCount;
    }
    public void setInCount(int inputCount)
    {
      this.inputCount = inputCount;
    }
    public int getOutputSlots()
    {
      return outputCount;
    }
    public void setOutCount(int outputCount)
    {
      this.outputCount = outputCount;
    }
    public NodeView getNodePanel()
    {
        return (NodeView)super.getView();
    }
    public void bindModel(Model m)
    {
       model=m;
    }
    public Boolean isClocked()
    {
       return clocked;
    }
    public void setClocked(Boolean clocked)
    {
       this.clocked=clocked;
    }
    public Collection getInputPorts()
    {
        // One PortRef per input index, 0 to inputCount-1.
        HashSet hs=new HashSet();
        for (int i=0;i<inputCount;i++)
           hs.add(new PortRef(this,i));
        return hs;
    }
    public Collection getOutputPorts()
    {
        HashSet hs=new HashSet();
        // Output indices follow the inputs, e.g. 2 inputs and 3 outputs give 2, 3 and 4.
        for (int i=inputCount;i<inputCount+outputCount;i++)
           hs.add(new PortRef(this,i));
        return hs;
    }
    public String getQualifiedPortName(int n)
    {
        String pn;
        pn=getPortName(n);
        String nodeName=getName();
        // Yields nodeName.portName, e.g. n1.out.
        return nodeName+"."+pn;
    }
    public int getInputs() {
        return inputCount;
    }
    public int getOutputs() {
        return outputCount;
    }
    public String getPortName(int n)
    {
       // Needs a bound model; n uses the same input-then-output numbering.
       return model.getPort(n).getName();
    }

    public String getInitializer()
    {
        return initializer;
    }
    public void setInitializer(String value)
    {
        initializer=value;
        // The value becomes the script's result through __f__, so a function literal comes back as
        // a function object and a quoted string as a string.
        evaluated=Engine.evalGlobal("var __f__ = "+value+"; __f__;");

    }
    public String getConnector()
    {
        return connector;
    }
    public void setConnector(String value)
    {
        connector=value;
    }

    public void loadAttributes(Attributes2 atts)
    {
        // Missing attributes take defaults that differ from the field initializers: count 0 rather
        // than 10, and connector empty rather than "null".
        clocked=(Boolean)attrOrDefault(atts,"clocked",false);
        count=(Integer)attrOrDefault(atts, "count", 0);
        // Goes through setInitializer so that evaluated is recomputed from the loaded text.
        setInitializer((String)attrOrDefault(atts,"initializer","\"__Bogus__\""));
        connector=(String)attrOrDefault(atts, "connector", "");
        spotNode=(Integer)attrOrDefault(atts,"spotnode",0);
        // Only stores the model; unlike setModel it leaves the initializer untouched.
        bindModel((Model)attrOrDefault(atts,"model",null));
    }

    public void writeXml(StringBuffer sb, int level) {
        super.writeXml(sb, level);
        XmlWriter.writeAttributes(sb, new String[]{
                "width", Integer.toString(view.getViewWidth()),
                "height", Integer.toString(view.getViewHeight()),
                "count",Integer.toString(count),
                "initializer",initializer,
                "connector",connector,
                "clocked",Boolean.toString(clocked)
        });
        // spotnode is written only when non-zero, which matches the load default of 0.
        if (spotNode!=0)
            XmlWriter.writeAttributes(sb, new String[]{"spotnode",Integer.toString(spotNode)});
        if (model!=null)
           XmlWriter.writeAttributes(sb, new String[]{"model", model.getName()});
        XmlWriter.closeEmptyTag(sb);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }



    public int getSpotNode() {
        return spotNode;
    }

    public void setSpotNode(int spotNode) {
        this.spotNode = spotNode;
    }
    public AggregateKind getAggregateKind()
    {
        return AggregateKind.NET;
    }
    public BaseView getView(){
        // Returns the view as a NodeView via getNodePanel.
        return getNodePanel();
    }

}
