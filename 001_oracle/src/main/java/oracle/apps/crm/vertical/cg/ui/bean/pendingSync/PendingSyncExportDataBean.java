/*
 * Carries one pending sync transaction as plain data: its sequence number, the base and object
 * types and ids, status, operation, exception text, and a map of payload attribute names to
 * values.
 */
package oracle.apps.crm.vertical.cg.ui.bean.pendingSync;

import java.util.HashMap;

/**
 * Fields are public, so callers can read or set them directly as well as through the accessors
 * below.
 */
public class PendingSyncExportDataBean {

    public int sequenceNumber;
    public String baseObjectType;
    public String baseObjectId;
    public String objectType;
    public String transactionStatus;
    public String operationName;
    public String exceptionValue;
    /**
     * Starts as an empty map, so toString works on a new instance.
     */
    public HashMap<String, String> payloadAttributeValueMap = new HashMap<>();

    public PendingSyncExportDataBean() {
        super();
    }

    @Override
    public String toString() {
        // Appends each field as name=value followed by ", ", the last one included, so output ends
        // with a trailing separator; unset strings print as null, for example "sequenceNumber=0,
        // baseObjectType=null, ...".
        StringBuilder str = new StringBuilder();
        
        str.append("sequenceNumber=" + sequenceNumber + ", ");
        str.append("baseObjectType=" + baseObjectType + ", ");
        str.append("baseObjectId=" + baseObjectId + ", ");
        str.append("objectType=" + objectType + ", ");
        str.append("transactionStatus=" + transactionStatus + ", ");
        str.append("operationName=" + operationName + ", ");
        str.append("exceptionValue=" + exceptionValue + ", ");
        // Calls toString on the map, so a null map set through the setter makes this throw
        // NullPointerException.
        str.append("payloadAttributeValueMap=" + payloadAttributeValueMap.toString() + ", ");
        
        return str.toString();
       
    }

    public void setBaseObjectType(String baseObjectType) {
        this.baseObjectType = baseObjectType;
    }

    public String getBaseObjectType() {
        return baseObjectType;
    }

    public void setBaseObjectId(String baseObjectId) {
        this.baseObjectId = baseObjectId;
    }

    public String getBaseObjectId() {
        return baseObjectId;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setExceptionValue(String exceptionValue) {
        this.exceptionValue = exceptionValue;
    }

    public String getExceptionValue() {
        return exceptionValue;
    }

    public void setPayloadAttributeValueMap(HashMap<String, String> payloadAttributeValueMap) {
        // Stores the caller's map reference, so later changes made by the caller through that
        // reference show up here.
        this.payloadAttributeValueMap = payloadAttributeValueMap;
    }

    public HashMap<String, String> getPayloadAttributeValueMap() {
        return payloadAttributeValueMap;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
