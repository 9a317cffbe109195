package nova.xml;

/**
 * The help entry of one primitive operator or property, as read from help.xml.
 */
public class PrimopDoc {
   private final String name;
   private final String url;

   public PrimopDoc(String name, String url) {
      this.name = name;
      this.url = url;
   }

   public String getName() {
      return name;
   }

   public String getUrl() {
      return url;
   }
}
