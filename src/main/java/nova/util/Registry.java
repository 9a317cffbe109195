package nova.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import nova.visual.NVFrame;
import nova.visual.Project2;
import nova.visual.doc.CodeChipBlock;
import nova.visual.doc.CodeModel;
import nova.visual.doc.DocItem;

/**
 * The code models of a project, by normalized name, and the code chips numbered from them.
 */
public class Registry {
    private Project2 project;
    private NVFrame frame;
    /** KEY is the normalized model name; kept in the order models were added. */
    private LinkedHashMap models = new LinkedHashMap();
    private Vector chips = new Vector();

    public Registry(Project2 project, NVFrame frame) {
        this.project = project;
        this.frame = frame;
    }

    /**
     * The model of that name; a new empty one is made and added when there is none.
     */
    public CodeModel lookup(String name, NVFrame frame) {
        CodeModel model = findModel(name);
        if (model == null) {
            model = new CodeModel(NameFormatter.normalize(name), frame);
            add(model);
        }
        return model;
    }

    /**
     * Null when no model has that name.
     */
    public CodeModel findModel(String name) {
        return (CodeModel) models.get(NameFormatter.normalize(name));
    }

    /** A model already registered under that name stays. */
    public void add(CodeModel model) {
        String key = NameFormatter.normalize(model.getBaseName());
        if (!models.containsKey(key))
            models.put(key, model);
    }

    public void addChip(CodeChipBlock chip) {
        if (!chips.contains(chip))
            chips.add(chip);
    }

    /**
     * The lowest sequence number no other registered chip of the same base name (ignoring case)
     * holds while it is on a model. The item is registered as a chip.
     */
    public int nextSeqNo(DocItem item) {
        HashSet used = new HashSet();
        for (Iterator i = chips.iterator(); i.hasNext();) {
            DocItem chip = (DocItem) i.next();
            if (chip != item && chip.getParent() != null
                    && chip.getBaseName().equalsIgnoreCase(item.getBaseName()))
                used.add(Integer.valueOf(chip.getSeqNo()));
        }
        int seq = 0;
        while (used.contains(Integer.valueOf(seq)))
            seq++;
        if (!chips.contains(item))
            chips.add(item);
        return seq;
    }

    public Collection getAll() {
        return models.values();
    }

    /** Models of the other registry whose names are new here are added, and its chips. */
    public void mergeFrom(Registry other) {
        for (Iterator i = other.getAll().iterator(); i.hasNext();)
            add((CodeModel) i.next());
        for (Iterator i = other.chips.iterator(); i.hasNext();) {
            Object chip = i.next();
            if (!chips.contains(chip))
                chips.add(chip);
        }
    }

    /**
     * Files the model under its new name, which it takes as its base name.
     */
    public void renameEntry(String oldName, String newName, CodeModel model) {
        models.remove(NameFormatter.normalize(oldName));
        model.setBaseName(newName);
        models.put(NameFormatter.normalize(newName), model);
    }
}
