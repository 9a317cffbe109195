package nova.xml;

/**
 * The help entry of one primitive operator or property, as read from help.xml.
 */
public class PrimopDoc {
   private final String url;

   public PrimopDoc(String url) {
      this.url = url;
   }

   public String getUrl() {
      return url;
   }
}
