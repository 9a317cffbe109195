package nova.script;

import java.util.Map;

import nova.script.host.Display;
import nova.script.host.Graph;
import nova.script.host.Table;
import nova.script.util.NSUtil;

/**
 * Generator of displays from a display schema (or a schema's name): graphs and tables get their
 * settings later from the capsule's equations, plugins from the schema, read once by the plugin
 * maker.
 */
public class DisplayGen extends Generator
{
    private Display.DisplayType displayType;
    private DisplayGen$VPluginMaker pluginMaker = null;

    public DisplayGen(Object config)
    {
        Map schema = (Map) NSUtil.toScenario(config, null);
        displayType = Display.DisplayType.valueOf(((String) schema.get("specifies")).toUpperCase());
        if (displayType == Display.DisplayType.VPLUGIN)
            pluginMaker = new DisplayGen$VPluginMaker(this, schema);
    }

    public Display newInstance(String name)
    {
        switch (displayType)
        {
        case GRAPH:
            return Graph.newGraph(name);
        case TABLE:
            return Table.newTable(name);
        default:
            return pluginMaker.newInstance(name);
        }
    }
}
