/*
 * Holds one inventory transfer transaction for a route: its id, type code, date, time, optional
 * transfer route id and its list of InventoryTransferProduct lines. A new transaction is built
 * from the route id alone and stamped with the current date and time. A stored one is rebuilt with
 * the full constructor. Only replacing the product list fires a property-change event.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;

public class InventoryTransferObjectBean {
  /**
   * Id, date, time and route id are fixed at construction; type, transfer route id and products
   * can change afterwards.
   */
  private final String trsId; //trs - abbreviation for transaction
  private int trsType;
  private final LocalDate trsDate;
  private final String trsTime;
  private final String routeId;

  private String transferRouteId;

  private List<InventoryTransferProduct> products;

  private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);

  /**
   * Leaves trsType at 0, which matches no InventoryTransferTransactionType index, so valueOf(0)
   * returns null. Leaves transferRouteId null until its setter is called.
   */
  public InventoryTransferObjectBean(String routeId) {
    String recordName = AppUtilBean.generateShortRecordName();
    SecureRandom random = new SecureRandom("\u091c\u092f \u092c\u093e\u0939\u0941\u092c\u0932\u0940".getBytes());

    // The id is the short record name followed by a random int. nextInt can be negative, so the
    // suffix may begin with a minus sign.
    this.trsId = recordName + random.nextInt();
    this.trsDate = LocalDate.now();
    this.trsTime = DateUtils.currentTimeToString();
    this.routeId = routeId;

    products = new ArrayList<>();
  }

  /**
   * Keeps the products list as passed, so later changes the caller makes to that list show up in
   * this object.
   */
  public InventoryTransferObjectBean(String transactionId, int transactionType, LocalDate transactionDate, String transactionTime, String routeId, String transferRouteId, List<InventoryTransferProduct> products) {
    this.trsId = transactionId;
    this.trsType = transactionType;
    this.trsDate = transactionDate;
    this.trsTime = transactionTime;
    this.routeId = routeId;
    if(transferRouteId != null) {
      this.transferRouteId = transferRouteId;
    }

    this.products = products;
  }

  public void setTrsType(int trsType) {
    this.trsType = trsType;
  }

  public void setTransferRouteId(String transferRouteId) {
    this.transferRouteId = transferRouteId;
  }


  public String getTrsId() {
    return trsId;
  }

  public int getTrsType() {
    return trsType;
  }

  public LocalDate getTrsDate() {
    return trsDate;
  }

  public String getTrsTime() {
    return trsTime;
  }

  public String getRouteId() {
    return routeId;
  }

  public String getTransferRouteId() {
    return transferRouteId;
  }

  public List<InventoryTransferProduct> getProducts() {
    return products;
  }

  public void setProducts(List<InventoryTransferProduct> products) {
    List<InventoryTransferProduct> oldProducts = this.products;
    this.products = products;
    _propertyChangeSupport.firePropertyChange("products", oldProducts, products);
  }

  @Override
  public String toString() {
    return "InventoryTransferObjectBean" +
        "{\n\ttransactionId=" + trsId +
        ", transactionType=" + trsType +
        ", transactionDate=" + trsDate +
        ", transactionTime=" + trsTime +
        ", \n\trouteId=" + routeId +
        ", transferRouteId=" + transferRouteId +
        ", \n\tproducts=" + products +
        '}';
  }

  /**
   * Equality leaves out transferRouteId, so two transactions differing only in transfer route are
   * equal. hashCode uses the same fields, which keeps the two consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    InventoryTransferObjectBean that = (InventoryTransferObjectBean) o;
    // Products are compared with List.equals, which relies on InventoryTransferProduct.equals and
    // so checks product ids in order. For example, lists with ids [7, 9] match whatever their
    // quantities, but [9, 7] does not match [7, 9].
    return Objects.equals(trsId, that.trsId) && trsType == that.trsType && Objects.equals(routeId, that.routeId) && Objects.equals(trsDate, that.trsDate) && Objects.equals(trsTime, that.trsTime) && Objects.equals(products, that.products);
  }

  @Override
  public int hashCode() {
    return Objects.hash(trsId, trsType, trsDate, trsTime, routeId, products);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    _propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    _propertyChangeSupport.removePropertyChangeListener(l);
  }
}
