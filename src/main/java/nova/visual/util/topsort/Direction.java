package nova.visual.util.topsort;

/**
 * UP puts the models a model uses before it; DOWN puts the users first.
 */
public enum Direction {
   UP, DOWN
}
