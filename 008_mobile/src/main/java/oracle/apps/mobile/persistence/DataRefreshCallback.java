package oracle.apps.mobile.persistence;

import java.util.ArrayList;

public interface DataRefreshCallback {
    /**
     * Delivers refreshed data for the given key together with the collection's action names and
     * paging position.
     */
    public void updatedData(String dataKey, CollectionOfPersistenceObjects collection, boolean isSameList, ArrayList<String> actionNames, int count,
                            int offset);
    /** Use this to show an alert to the user. */
    public void showAlert(String message, String title,String primaryButtonLabel, String secondaryButtonLabel, String classToCallBack);
}
