/*
 * Holds the display values for one pending transaction item in the UI: its text, type, timestamp,
 * status, sequence number and exception, plus the account and object types it belongs to. Every
 * property is a private field with a plain getter and setter and no checks.
 */
package oracle.apps.crm.vertical.cg.ui.bean.pendingSync;

/**
 * This bean is a wrapper object to hold the UI pending transaction item.
 */
public class PendingSyncOthers {
    private String psDisplayText;
    private String psTransactionType;
    private String psDisplayTimestamp;
    private String psTransactionStatus;
    /**
     * An int, so it reads as 0 until set, while the string fields read as null.
     */
    private int psSeqNo;
    private String psException;
    private String accountId;
    private String objType;
    private String cgObjType;
    
    

    public void setPsDisplayText(String psDisplayText) {
        this.psDisplayText = psDisplayText;
    }

    public String getPsDisplayText() {
        return psDisplayText;
    }

    public void setPsTransactionType(String psTransactionType) {
        this.psTransactionType = psTransactionType;
    }

    public String getPsTransactionType() {
        return psTransactionType;
    }

    public void setPsDisplayTimestamp(String psDisplayTimestamp) {
        this.psDisplayTimestamp = psDisplayTimestamp;
    }

    public String getPsDisplayTimestamp() {
        return psDisplayTimestamp;
    }

    public void setPsTransactionStatus(String psTransactionStatus) {
        this.psTransactionStatus = psTransactionStatus;
    }

    public String getPsTransactionStatus() {
        return psTransactionStatus;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getObjType() {
        return objType;
    }

    public void setCgObjType(String cgObjType) {
        this.cgObjType = cgObjType;
    }

    public String getCgObjType() {
        return cgObjType;
    }

    public void setPsException(String psException) {
        this.psException = psException;
    }

    public String getPsException() {
        return psException;
    }

    /**
     * Accepts any int, negative included, as nothing is validated.
     */
    public void setPsSeqNo(int psSeqNo) {
        this.psSeqNo = psSeqNo;
    }

    public int getPsSeqNo() {
        return psSeqNo;
    }
}
