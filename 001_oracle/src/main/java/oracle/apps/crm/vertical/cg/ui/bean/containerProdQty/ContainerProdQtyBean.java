/*
 * Holds a product id and a running quantity; setQuantity replaces the count while updateQuantity
 * adds to it.
 */
package oracle.apps.crm.vertical.cg.ui.bean.containerProdQty;

public class ContainerProdQtyBean {
    String prodId;
    int quantity;

    public ContainerProdQtyBean() {
    }

    public ContainerProdQtyBean(String prodId , int quantity) {
        this.prodId = prodId;
        this.quantity = quantity;
    }

    /**
     * Adds the argument: a quantity of 3 after updateQuantity(2) is 5, and a negative argument
     * lowers it.
     */
    public void updateQuantity(int currQuantity) {
       this.quantity += currQuantity;
   }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getProdId() {
        return prodId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }
}
