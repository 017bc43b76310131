/*
 * Holds one product group record as plain bean properties, two numeric ids and a name, which
 * ProductRest fills by JSON deserialization through the setters and reads back through the
 * getters.
 */
package oracle.apps.crm.mobile.ui.bean.serviceRequest;

public class ProductGroup {
    public ProductGroup() {
        super();
    }

    /**
     * The long ids stay 0 and the name stays null until set, which is what toString shows for a
     * record that was never filled.
     */
    private long ProductGroupId;
    private long ProductGroupDenormId;
    private String ProductGroupName;

    public void setProductGroupId(long ProductGroupId) {
        this.ProductGroupId = ProductGroupId;
    }

    public long getProductGroupId() {
        return ProductGroupId;
    }

    public void setProductGroupDenormId(long ProductGroupDenormId) {
        this.ProductGroupDenormId = ProductGroupDenormId;
    }

    public long getProductGroupDenormId() {
        return ProductGroupDenormId;
    }

    public void setProductGroupName(String ProductGroupName) {
        this.ProductGroupName = ProductGroupName;
    }

    public String getProductGroupName() {
        return ProductGroupName;
    }

    /**
     * Builds a four-line text, a heading and then one "label: value" line per field, each ended by
     * a newline; ProductRest logs it after parsing a response.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Product Group\n");
        sb.append("product group id: " + this.ProductGroupId).append("\n");
        sb.append("product group denormalized id: " + this.ProductGroupDenormId).append("\n");    
        sb.append("product group name: " + this.ProductGroupName).append("\n");

        return sb.toString();
    }
}
