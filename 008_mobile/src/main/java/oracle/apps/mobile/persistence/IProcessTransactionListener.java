package oracle.apps.mobile.persistence;

public interface IProcessTransactionListener {

    /**
     * Callback from application when an object in the transaction has been
     * processed.
     *
     * @param index
     *             The index of the object that was processed.
     * @param objectKey
     *             The new objectKey of the entry.
     * @param objectId
     *             The new objectId of the entry.
     */
    void processingOfObjectComplete(int index, String objectKey, String objectId);

    /**
     * @param index The index of the transaction that was processed.
     */
    public void processingOfTransactionComplete(int index);

}
