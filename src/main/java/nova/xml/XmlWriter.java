package nova.xml;

import nova.visual.Project2;

/**
 * Writes the XML of a project. The static methods add pieces of elements to a buffer; attributes
 * are given as alternating names and values, and a null value leaves its pair out. Children are
 * written at the parent's indent + 3.
 */
public class XmlWriter {

   /**
    * The whole project document.
    */
   public String write(Project2 project) {
      // writeXml marks each model written; the marks start cleared.
      project.clearFlags();
      StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      project.writeXml(sb, 0);
      return sb.toString();
   }

   public static String indent(int indent) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < indent; i++) {
         sb.append(' ');
      }
      return sb.toString();
   }

   /**
    * Starts an element and its attributes, leaving the start tag open.
    */
   public static void openTag(StringBuffer sb, int indent, String name, String... kv) {
      sb.append(indent(indent)).append('<').append(name);
      writeAttributes(sb, kv);
   }

   /**
    * Adds attributes to the open start tag.
    */
   public static void writeAttributes(StringBuffer sb, String... kv) {
      for (int i = 0; i + 1 < kv.length; i += 2) {
         if (kv[i + 1] == null) {
            continue;
         }
         sb.append(' ').append(kv[i]).append("=\"").append(escape(kv[i + 1])).append('"');
      }
   }

   /**
    * Closes the open start tag; children follow.
    */
   public static void closeStartTag(StringBuffer sb) {
      sb.append(">\n");
   }

   /**
    * Closes the open start tag as an empty element.
    */
   public static void closeEmptyTag(StringBuffer sb) {
      sb.append("/>\n");
   }

   public static void writeEndTag(StringBuffer sb, int indent, String name) {
      sb.append(indent(indent)).append("</").append(name).append(">\n");
   }

   /**
    * A whole empty element with its attributes.
    */
   public static void writeElement(StringBuffer sb, int indent, String name, String... kv) {
      openTag(sb, indent, name, kv);
      closeEmptyTag(sb);
   }

   /**
    * Line breaks and tabs are written as character references, so that the parser gives them back
    * instead of spaces.
    */
   private static String escape(String value) {
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\n': sb.append("&#10;"); break;
         case '\r': sb.append("&#13;"); break;
         case '\t': sb.append("&#9;"); break;
         default: sb.append(c);
         }
      }
      return sb.toString();
   }
}
