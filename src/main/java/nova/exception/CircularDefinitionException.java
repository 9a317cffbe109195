package nova.exception;

/**
 * Raised when a model would come to contain itself through its sub-models.
 */
public class CircularDefinitionException extends ModelException {

   public CircularDefinitionException(String message) {
      super(message);
   }
}
