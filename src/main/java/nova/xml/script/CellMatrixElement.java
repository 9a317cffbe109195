/*
 * Describes a cell matrix for the capsule schema: its ports are its model's input pins, then its
 * output pins, and spec gives its schema entry.
 */
package nova.xml.script;

import java.util.Vector;

/**
 * A cell matrix: rows x cols instances of a model (hexagonally laid out when hex).
 */
class CellMatrixElement extends InitializerElement {

    ModelElement model;
    final int rows, cols;
    final boolean hex;

    CellMatrixElement(int id, String base, String seqNo, String x, String y, String w, String h,
            int rows, int cols, boolean hex) {
        super(id, base, seqNo);
        this.rows = rows;
        this.cols = cols;
        this.hex = hex;
    }

    @Override
    ElementKind getKind() {
        return ElementKind.CELLMATRIX;
    }

    @Override
    Vector inPorts() {
        // With no model the matrix has no ports, so portName gives null for every pin.
        return pins(model, true);
    }

    @Override
    Vector outPorts() {
        return pins(model, false);
    }

    @Override
    String spec() {
        String cell = member(initializer, model);
        // With no usable initializer and no model, ModelElement.initialize skips this aggregate.
        if (cell == null) {
            return null;
        }
        return "{specifies: \"CELLMATRIX\", dimension: {rows: " + rows + ", cols: " + cols
                + "}, layout: " + (hex ? "\"hexagonal\"" : "\"rectangular\"") + ", cell: " + cell + "}";
    }
}
