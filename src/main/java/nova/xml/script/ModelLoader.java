package nova.xml.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nova.util.Pair;
import nova.visual.NVFrame;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a project file into a ProjectElement for capture. ModelXmlHandler fills the fields below
 * as it goes.
 */
public class ModelLoader {

    private final BufferedReader reader;
    /** The frame captured from; the project element keeps it. */
    final Object context;
    ProjectElement project;
    ModelElement currentModel;
    Vector models;
    Hashtable modelsByName;

    public ModelLoader(BufferedReader reader, NVFrame frame) {
        this.reader = reader;
        this.context = frame;
    }

    public ProjectElement load() throws IOException, SAXException, ParserConfigurationException {
        ComponentBase.codeModels.clear();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader),
                new ModelXmlHandler(this));
        return project;
    }

    /**
     * Splits an arrow end id into the element id and the phantom (extra view) id: "12" gives
     * (12, null) and "12:3" gives (12, 3).
     */
    Pair parseId(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) {
            return new Pair(Long.valueOf(id.trim()), null);
        }
        return new Pair(Long.valueOf(id.substring(0, colon).trim()),
                Integer.valueOf(id.substring(colon + 1).trim()));
    }
}
