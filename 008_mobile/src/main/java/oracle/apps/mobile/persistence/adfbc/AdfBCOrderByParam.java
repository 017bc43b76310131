/*
 * Holds one sort column and its direction for AdfBCOrderBy, where paramName must be non-null and a
 * null or empty paramClause is treated as "asc".
 */
package oracle.apps.mobile.persistence.adfbc;

public class AdfBCOrderByParam {
    private String paramName; 
    private String paramClause;

    public AdfBCOrderByParam() {
    }
    
    public AdfBCOrderByParam(String paramName, String paramClause) {
        this.paramName = paramName;
        this.paramClause = paramClause;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamClause(String paramClause) {
        this.paramClause = paramClause;
    }

    public String getParamClause() {
        return paramClause;
    }
}
