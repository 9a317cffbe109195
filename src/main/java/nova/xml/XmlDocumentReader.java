package nova.xml;

import java.io.BufferedReader;

import nova.visual.ModelNavigator;

/**
 * A ProjectReader whose views belong to the navigator's frame.
 */
public class XmlDocumentReader extends ProjectReader {

   public XmlDocumentReader(BufferedReader reader, ModelNavigator owner) {
      super(reader, owner, owner.getFrame());
   }
}
