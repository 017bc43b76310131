/*
 * Transfer transaction type codes 1, 2, 4 and 5, with no code 3. valueOf(int) checks every
 * constant and returns null for any other code, such as 0 or 3.
 */
package oracle.apps.crm.mobile.ui.bean;

public enum InventoryTransferTransactionType {
  INVENTORY_TRANSACTION_TRANSFER_STARTED(1),
  INVENTORY_TRANSACTION_TRANSFER_FINISHED(2),
  INVENTORY_TRANSACTION_RECEIVE_STARTED(4),
  INVENTORY_TRANSACTION_RECEIVE_FINISHED(5);
  private int index;

  InventoryTransferTransactionType(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public static InventoryTransferTransactionType valueOf(int index) {
    for (InventoryTransferTransactionType type : InventoryTransferTransactionType.values()) {
      if (type.index == index) {
        return type;
      }
    }
    return null;
  }
}
