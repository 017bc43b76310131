/*
 * Unchecked exception that carries the id of a refused feature so a catcher can tell which one.
 */
package oracle.apps.crm.mobile.ui.bean.voice.exception;

public class FeatureNotAuthorizedException extends RuntimeException {
    private String featureId;
    public FeatureNotAuthorizedException(String featureId) {
        this.featureId = featureId;
    }

    public String getFeatureId() {
        return featureId;
    }
}
