/*
 * Mutable holder for the name of another type and two field names that link to it, one on the
 * "from" side and one on the "to" side. Nothing is validated, and the no-argument constructor
 * leaves all three values null until the setters run.
 */
package oracle.apps.mobile.persistence;

public class AssociatedType {
    private String typeName;
    private String connectingFieldFrom;
    private String connectingFieldTo;

    public AssociatedType() {
        super();
    }
    
    public AssociatedType(String typeName, String cfFrom, String cfTo) {
        this.typeName = typeName;
        this.connectingFieldFrom = cfFrom;
        this.connectingFieldTo = cfTo;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    
    public void setConnectingFieldTo(String connectingField) {
        this.connectingFieldTo = connectingField;
    }

    public String getConnectingFieldTo() {
        return connectingFieldTo;
    }
    
    
    public String getTypeName() {
        return typeName;
    }

    public void setConnectingFieldFrom(String connectingField) {
        this.connectingFieldFrom = connectingField;
    }

    public String getConnectingFieldFrom() {
        return connectingFieldFrom;
    }
}
