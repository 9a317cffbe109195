package nova.visual.view.display;

/**
 * A display that draws points in three dimensions.
 */
public interface Drawable3D {

    /**
     * The points drawn: element 0 holds x, y, z and w (1) of each point in turn.
     */
    public float[][] getVertices();
}
