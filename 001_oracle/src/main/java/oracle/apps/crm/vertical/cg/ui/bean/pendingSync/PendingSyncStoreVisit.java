/*
 * Groups a store visit's details with lists of pending transaction queue items, one list per kind
 * of related record such as inventory, cart and order. The class only stores values; every
 * accessor reads or assigns a field directly.
 */
package oracle.apps.crm.vertical.cg.ui.bean.pendingSync;

import java.util.ArrayList;

import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;

public class PendingSyncStoreVisit {
    /**
     * Fields have package access, so classes in this package can read and write them without the
     * accessors.
     */
    String activityId;
    String activityName;
    String activityStatus;
    String accountId;
    String activityDate;
    String storeVisitTitle;
    /**
     * The list fields start out null, and nothing here creates them.
     */
    ArrayList <PendingTransactionQItem> inventoryList;
    ArrayList <PendingTransactionQItem> cartList;
    /**
     * The shipment, note and photo lists have no accessors here, so only code in this package can
     * reach them.
     */
    ArrayList <PendingTransactionQItem> orderList;
    ArrayList <PendingTransactionQItem> shipmentList;
    ArrayList <PendingTransactionQItem> activityNoteList;
    ArrayList <PendingTransactionQItem> activityPhotoList;
    
    public PendingSyncStoreVisit() {
        super();
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityStatus(String activityStatus) {
        this.activityStatus = activityStatus;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setActivityDate(String activityDate) {
        this.activityDate = activityDate;
    }

    public String getActivityDate() {
        return activityDate;
    }

    public void setStoreVisitTitle(String storeVisitTitle) {
        this.storeVisitTitle = storeVisitTitle;
    }

    public String getStoreVisitTitle() {
        return storeVisitTitle;
    }

    /**
     * Stores the caller's list itself, so items the caller adds later appear in this visit too.
     */
    public void setInventoryList(ArrayList <PendingTransactionQItem> inventoryList) {
        this.inventoryList = inventoryList;
    }

    /**
     * Returns the stored list itself, so callers that change it change this visit's list.
     */
    public ArrayList <PendingTransactionQItem> getInventoryList() {
        return inventoryList;
    }

    public void setCartList(ArrayList <PendingTransactionQItem> cartList) {
        this.cartList = cartList;
    }

    public ArrayList <PendingTransactionQItem> getCartList() {
        return cartList;
    }

    public void setOrderList(ArrayList <PendingTransactionQItem> orderList) {
        this.orderList = orderList;
    }

    public ArrayList <PendingTransactionQItem> getOrderList() {
        return orderList;
    }
}
