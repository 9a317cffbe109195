package nova.visual.util.topsort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import nova.visual.Model;

/**
 * Topological sort of models by the sub-models they use.
 */
public class TopSort {

   /**
    * Returns a new list of the given models. UP (the default) puts each model after the models of
    * the collection it depends on; DOWN, asked for through an Ordering, puts it before them.
    * Otherwise the collection's own order is kept. A cycle does not stop the sort.
    */
   public static List sort(Collection models) {
      HashSet members = new HashSet(models);
      HashSet visited = new HashSet();
      List result = new ArrayList();
      for (Iterator i = models.iterator(); i.hasNext(); ) {
         visit((Model) i.next(), members, visited, result);
      }
      if ((models instanceof Ordering)
            && ((Ordering) models).getDirection() == Direction.DOWN) {
         Collections.reverse(result);
      }
      return result;
   }

   private static void visit(Model model, HashSet members, HashSet visited, List result) {
      if (!visited.add(model)) {
         return;
      }
      for (Iterator i = model.getDependencies().iterator(); i.hasNext(); ) {
         Object dep = i.next();
         if (members.contains(dep)) {
            visit((Model) dep, members, visited, result);
         }
      }
      result.add(model);
   }
}
