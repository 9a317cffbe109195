/*
 * Wraps a list of models as a read-only collection that also carries a sort direction; forward
 * gives UP and backward gives DOWN.
 */
package nova.visual.util.topsort;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list of models together with the direction TopSort is to sort them in.
 */
public class Ordering extends AbstractCollection {
   private List items;
   private Direction direction;

   /**
    * Instances come only through the static factories.
    */
   private Ordering(List items, Direction direction) {
      this.items = items;
      this.direction = direction;
   }

   public static Collection forward(List items) {
      return order(items, Direction.UP);
   }

   public static Collection backward(List items) {
      return order(items, Direction.DOWN);
   }

   public static Collection order(List items, Direction direction) {
      return new Ordering(items, direction);
   }

   public Direction getDirection() {
      return direction;
   }

   /**
    * The list is kept as given, not copied, so later changes to it show here.
    */
   public Iterator iterator() {
      return items.iterator();
   }

   public int size() {
      return items.size();
   }
}
