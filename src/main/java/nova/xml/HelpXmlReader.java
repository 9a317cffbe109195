package nova.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the help index: &lt;topic key="..." url="..."/&gt; entries give the help page of a part of
 * the program, &lt;primop name="..." url="..."/&gt; entries the page of a primitive.
 */
public class HelpXmlReader extends DefaultHandler {
   private Hashtable urlMap = new Hashtable();
   private Hashtable primopEntries = new Hashtable();

   public HelpXmlReader(BufferedReader reader) throws IOException, SAXException, ParserConfigurationException {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), this);
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attrs) {
      String url = attrs.getValue("url");
      if (qName.equalsIgnoreCase("topic")) {
         urlMap.put(attrs.getValue("key"), url);
      }
      else if (qName.equalsIgnoreCase("primop")) {
         primopEntries.put(attrs.getValue("name"), new PrimopDoc(url));
      }
   }

   public Hashtable getUrlMap() {
      return urlMap;
   }

   public Hashtable getPrimopEntries() {
      return primopEntries;
   }
}
