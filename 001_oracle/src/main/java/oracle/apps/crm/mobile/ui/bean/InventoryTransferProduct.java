/*
 * Holds one product line of an inventory transfer: a fixed id, a name, sqty and tqty, plus
 * sellableQuantity, spareSellableQuantity and totalQuantity. Every setter fires a property-change
 * event with the old and new value under the field's name, so bound views can refresh. A line's
 * identity is its product id alone.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.Objects;

import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

public class InventoryTransferProduct {
  /**
   * The only field read by equals and hashCode; it cannot change after construction.
   */
  private final long id;
  private int sqty;
  private int tqty;
  private String productName;
  private int sellableQuantity;
  private int spareSellableQuantity;
  private int totalQuantity;
  
  /**
   * Listener registry shared by all setters; views register through
   * add/removePropertyChangeListener.
   */
  private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);

  /**
   * Leaves sellableQuantity, spareSellableQuantity and totalQuantity at 0.
   */
  public InventoryTransferProduct(long productId, String productName, int transferSellableQuantity, int transferTransactionQuantity) {
    this.id = productId;
    this.productName = productName;
    this.sqty = transferSellableQuantity;
    this.tqty = transferTransactionQuantity;
  }

  public InventoryTransferProduct(long productId, String productName, int transferSellableQuantity, int transferTransactionQuantity,
                                  int sellableQuantity, int spareSellableQuantity, int totalQuantity) {
    this.id = productId;
    this.productName = productName;
    this.sqty = transferSellableQuantity;
    this.tqty = transferTransactionQuantity;
    this.sellableQuantity = sellableQuantity;
    this.spareSellableQuantity = spareSellableQuantity;
    this.totalQuantity = totalQuantity;
  }

  public long getId() {
    return id;
  }

  public void setSqty(int sqty) {
    int oldSqty = this.sqty;
    this.sqty = sqty;
    _propertyChangeSupport.firePropertyChange("sqty", oldSqty, sqty);
  }

  public int getSqty() {
    return sqty;
  }

  public void setTqty(int tqty) {
    int oldTqty = this.tqty;
    this.tqty = tqty;
    _propertyChangeSupport.firePropertyChange("tqty", oldTqty, tqty);
  }

  public int getTqty() {
    return tqty;
  }

  public void setProductName(String productName) {
    String oldProductName = this.productName;
    this.productName = productName;
    _propertyChangeSupport.firePropertyChange("productName", oldProductName, productName);
  }

  public String getProductName() {
    return productName;
  }

  public void setSellableQuantity(int sellableQuantity) {
    int oldSellableQuantity = this.sellableQuantity;
    this.sellableQuantity = sellableQuantity;
    _propertyChangeSupport.firePropertyChange("sellableQuantity", oldSellableQuantity, sellableQuantity);
  }

  public int getSellableQuantity() {
    return sellableQuantity;
  }

  public void setSpareSellableQuantity(int spareSellableQuantity) {
    int oldSpareSellableQuantity = this.spareSellableQuantity;
    this.spareSellableQuantity = spareSellableQuantity;
    _propertyChangeSupport.firePropertyChange("spareSellableQuantity", oldSpareSellableQuantity, spareSellableQuantity);
  }

  public int getSpareSellableQuantity() {
    return spareSellableQuantity;
  }

  public void setTotalQuantity(int totalQuantity) {
    int oldTotalQuantity = this.totalQuantity;
    this.totalQuantity = totalQuantity;
    _propertyChangeSupport.firePropertyChange("totalQuantity", oldTotalQuantity, totalQuantity);
  }

  public int getTotalQuantity() {
    return totalQuantity;
  }

  /**
   * Prints sqty under the label sellableQuantity and tqty under transactionQuantity. The name and
   * the other three quantities are left out.
   */
  @Override
  public String toString() {
    return "\n\tInventoryTransferProduct" +
        "{productId=" + id +
        ", sellableQuantity=" + sqty +
        ", transactionQuantity=" + tqty +
        '}';
  }

  /**
   * Two lines with the same id are equal whatever their names or quantities, so List.contains,
   * indexOf and remove on a product list match by id. For example, a line with id 42 and sqty 3
   * equals one with id 42 and sqty 10.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    InventoryTransferProduct that = (InventoryTransferProduct) o;
    return id == that.id;
  }

  @Override
  public int hashCode() {
    // Hashes only the id, consistent with equals, so a HashSet keeps at most one line per product
    // id.
    return Objects.hash(id);
  }
  
  public void addPropertyChangeListener(PropertyChangeListener l) {
    _propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    _propertyChangeSupport.removePropertyChangeListener(l);
  }
}
