package nova.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nova.util.ConnectionSet;
import nova.util.Pair;
import nova.visual.Model;
import nova.visual.ModelNavigator;
import nova.visual.NVFrame;
import nova.visual.Project2;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a project file into a Project2. The parse state below is filled by ProjectXmlHandler.
 */
public class ProjectReader {
   private BufferedReader reader;

   Project2       project;
   ModelNavigator owner;
   NVFrame        viewOwner;        // owner of the views built from the file
   Model          currentModel;
   ConnectionSet  connections;      // connections of the current model
   Vector         models;           // models in file order
   Hashtable      modelsByName;     // models already read, by name

   public ProjectReader(BufferedReader reader, ModelNavigator owner, NVFrame viewOwner) {
      this.reader = reader;
      this.owner = owner;
      this.viewOwner = viewOwner;
   }

   public Project2 read() throws IOException, SAXException, ParserConfigurationException {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(new InputSource(reader),
            new ProjectXmlHandler(this));
      return project;
   }

   /**
    * Splits an arrow end: "12" gives (12, null) and "12:3" gives (12, 3), the second being the
    * phantom id of the view.
    */
   Pair parseIdPair(String value) {
      int colon = value.indexOf(':');
      if (colon < 0) {
         return new Pair(Integer.valueOf(value.trim()), null);
      }
      return new Pair(Integer.valueOf(value.substring(0, colon).trim()),
            Integer.valueOf(value.substring(colon + 1).trim()));
   }
}
