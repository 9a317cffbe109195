package nova.util;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * Hands out small integer IDs that are unique within each case-insensitive name bucket.
 */
public class IdPool {
    /** KEY is lower cased name; VALUE is hashset of Integers. */
    private Hashtable idsByName;

    public IdPool() {
        this.idsByName = new Hashtable();
    }

    /**
     * Returns the lowest non-negative ID not yet in the bucket without reserving it; only register
     * records it. Example: bucket {0, 1, 3} gives 2.
     */
    public Integer nextId(String name) {
        String key = name.toLowerCase();
        HashSet idCollection = (HashSet) idsByName.get(key);
        if (idCollection == null) {
            idCollection = new HashSet();
            idsByName.put(key, idCollection);
        }
        Integer result = 0;
        while (idCollection.contains(result))
            result++;
        return result;
    }

    /** Give the requested ID if it is unused in the name bucket, else a new one. */
    public Integer claimId(String name, Integer id) {
        String key = name.toLowerCase();
        HashSet idCollection = (HashSet) idsByName.get(key);
        if (idCollection == null)
            return register(key, id);
        // A taken ID is replaced by a fresh one rather than shared.
        if (idCollection.contains(id))
            return allocateId(key);
        return register(key, id);
    }

    /** Get and assign a full valid ID by appropriate name bucket. */
    public Integer allocateId(String name) {
        return register(name, nextId(name));
    }

    /** Use anytime a new ID is to be entered into the pool. */
    final Integer register(String name, Integer id) {
        String key = name.toLowerCase();
        HashSet idCollection = (HashSet) idsByName.get(key);
        if (idCollection == null) {
            idCollection = new HashSet();
            idsByName.put(key, idCollection);
        }
        idCollection.add(id);
        return id;
    }

    /** Remove previous id from pool. */
    public void release(String name, Integer id) {
        HashSet idCollection = (HashSet) idsByName.get(name.toLowerCase());
        // Releasing from an unknown bucket, or releasing an absent ID, does nothing.
        if (idCollection != null)
            idCollection.remove(id);
    }
}
