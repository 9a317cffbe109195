package nova.exception;

/**
 * Raised when a model cannot take an item or a change.
 */
public class ModelException extends RuntimeException {

   public ModelException(String message) {
      super(message);
   }
}
