package nova.visual;

import java.util.HashMap;

/**
 * Typed attribute values of one loaded element, by attribute name.
 */
public class Attributes2 {
   private HashMap values = new HashMap();

   public Attributes2() {
   }

   public void reset() {
      values.clear();
   }

   public void set(String name, Object value) {
      values.put(name, value);
   }

   /**
    * Null when the attribute is absent.
    */
   public Object get(String name) {
      return values.get(name);
   }
}
