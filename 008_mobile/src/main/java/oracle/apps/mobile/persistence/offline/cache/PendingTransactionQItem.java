/*
 * Holds one pending transaction for display. Its package-access fields are filled in from this
 * package, and it offers public getters only.
 */
package oracle.apps.mobile.persistence.offline.cache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PendingTransactionQItem {
    String primaryKey;
    String recordName;
    String objectName;
    String transactionStatus;
    long timestamp;
    String transactionType;
    int objectId;
    int seqNo;
    JSONObject modifiedPayload;
    String displayTimestamp;
    String exception;
    
    public PendingTransactionQItem() {
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getRecordName() {
        return recordName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public JSONObject getModifiedPayload() {
        return modifiedPayload;
    }
    
    public String getException() {
        return exception;
    }
    
    public String getDisplayTimestamp() {
        // A timestamp of zero or less gives an empty string instead of a date. A positive one is
        // formatted as abbreviated month, two-digit day and four-digit year in the default locale
        // and time zone.
        if ( timestamp > 0 ) {
            try {
                Date date = new Date(timestamp);
                // A new SimpleDateFormat is built on each call, so no instance of that
                // non-thread-safe class is shared between callers.
                DateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                return format.format(date);
            } catch ( Exception e) {
             // intentionally blank
            }
        }
        return "";
    }

}
