/*
 * Holds two Vectors of pins, picked by block type, and can list the pins' names or make a copy
 * with independent lists; getNames needs every element to be a PinBase.
 */
package nova.visual;

import java.util.Vector;

import nova.visual.doc.PinBase;

class DirectionVectors implements Cloneable {
    Vector[] vectors = new Vector[2];

    public DirectionVectors() {
        for (int i=0; i<vectors.length; ++i) {
            vectors[i] = new Vector();
        }
    }

    public Vector vectorFor(BlockType type) {
        // The index is the ordinal offset from DINPUT, so DINPUT maps to 0 and the next constant
        // to 1; other types fall outside the array.
        return vectors[type.ordinal()-BlockType.DINPUT.ordinal()];
    }

    public String[][] getNames() {
        String[][] names = new String[vectors.length][];
        for (int i=0; i<vectors.length; ++i) {
            names[i] = new String[vectors[i].size()];
            for (int j=0; j<vectors[i].size(); ++j) {
                names[i][j] = ((PinBase)vectors[i].elementAt(j)).getName();
            }
        }
        return names;
    }

    public DirectionVectors copy() {
        try {
            DirectionVectors copy = (DirectionVectors)super.clone();
            // Fresh Vectors make the copy's lists independent, though both copies still hold the
            // same pin objects.
            copy.vectors = new Vector[2];
            for(int i=0; i<vectors.length; ++i) {
                copy.vectors[i] = new Vector();
                copy.vectors[i].addAll(vectors[i]);
            } // End: for; [0..L[
            return copy;
        } catch(CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return null; // Unlikely
        } // End: catch;
    }

    public Object clone() {
        return copy();
    }
}
