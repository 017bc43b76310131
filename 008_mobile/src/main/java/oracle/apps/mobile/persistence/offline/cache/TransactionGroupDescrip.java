/*
 * Mutable holder for a transaction group's id, long timestamp and status string; each field has a
 * plain setter and getter with no checks, and package-private fields let same-package code set
 * them directly.
 */
package oracle.apps.mobile.persistence.offline.cache;

public class TransactionGroupDescrip {
    int groupId;
    long timestamp;
    String groupStatus;

    public TransactionGroupDescrip() {
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setGroupStatus(String groupStatus) {
        this.groupStatus = groupStatus;
    }

    public String getGroupStatus() {
        return groupStatus;
    }
}
