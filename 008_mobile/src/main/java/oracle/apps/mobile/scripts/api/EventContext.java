package oracle.apps.mobile.scripts.api;

import oracle.apps.mobile.scripts.exception.EventHandlerException;

public interface EventContext {

  /**
  * Returns the type of the object resulting from the operation on the given leaf feature
  * name. The format of the leaf feature is defined by the invoked operation, for orchestrated
  * calls the format is the root-feature name followed by a dot (.) separated list of collection
  * feature names.
  */
    String getTypeForOperationOnFeature(final String leafFeatureName,
                                        final String operationId) throws EventHandlerException;
  /** Return the operation type for this insert / update */
    String getOperation();
    /**
     * Values accepted by setOperation are the constants below.
     */
    String OPERATION_CREATE = "OPERATION_CREATE";
    String OPERATION_QUERY = "OPERATION_QUERY";
    String OPERATION_EDIT = "OPERATION_EDIT";
  
    /**
     * Sets the operation later returned by getOperation.
     */
    void setOperation(final String operation);
}
