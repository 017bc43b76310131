package oracle.apps.mobile.persistence.adfbc;

import java.util.ArrayList;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

/** The AdfBCOrderBy collects order by parameters and turns them into a
 * url OrderBy param string.
 */
public class AdfBCOrderBy {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AdfBCOrderBy.class);
    
    ArrayList<AdfBCOrderByParam> orderByParams = null;
    
    /** add an order by clause to the list of order by parameters */
    public void addOrderByClause(String paramName, String paramClause) {
        // Null or empty clauses are stored as "asc".
        String clause = (paramClause != null && paramClause.length() > 0) ? 
                        paramClause : "asc";

        AdfBCOrderByParam orderByParam = new AdfBCOrderByParam(paramName, clause);
        
        // The list is made lazily, so with no clauses added, calculateOrderByParam returns "" and
        // calculateOrderBySet returns two nulls.
        if ( orderByParams == null ) orderByParams = new ArrayList<AdfBCOrderByParam>();
        orderByParams.add(orderByParam);
    }    
    
    /** Calculate the order by param to be passed to the URL */
    public String calculateOrderByParam() {
        StringBuffer sb = new StringBuffer();
        if ( orderByParams != null ) {
            // Builds e.g. names a then b with clauses desc and none into
            // "orderBy=lower(a):desc,lower(b):asc"; every name is wrapped in lower().
            sb.append("orderBy=");
            for ( int i = 0; i < orderByParams.size(); i++ ) {
                if ( i > 0 ) sb.append(",");
                AdfBCOrderByParam param = orderByParams.get(i);
                // The name must not be null, since calculateValue calls startsWith on it.
                String operand = "lower(" + calculateValue(param.getParamName()) + ")";
                sb.append(operand);
                sb.append(":");
                // An empty clause could only come from a param set after adding, as
                // addOrderByClause already stores "asc".
                String clause = (param.getParamClause() != null && 
                                param.getParamClause().length() > 0) ? 
                                calculateValue(param.getParamClause()) : "asc";
                sb.append(clause);
            }
        }
        return sb.toString();        
    }
    
    /** Calculate the ordering pair as an array of [operand, clause], with the
      * operand in lower case. Only the last order by parameter is kept.
      */
     public String[] calculateOrderBySet() {
       return calculateOrderBySet(true); 
     }
     
     /** Calculate the ordering pair as an array of [operand, clause]
      * with a specification on whether or not the operand should be set to
      * lower case on output. Only the last order by parameter is kept.
      */
     public String[] calculateOrderBySet(boolean ignoreCase) {
         // Each pass overwrites both slots, so with params a then b the result is only b's pair.
         String[] orderBySet = new String[2];
         if ( orderByParams != null ) {
             for ( int i = 0; i < orderByParams.size(); i++ ) {
                 AdfBCOrderByParam param = orderByParams.get(i);
                 String operand = calculateValue(param.getParamName());
                 if ( ignoreCase ) operand = "lower(" + operand + ")";
                 orderBySet[0] = operand;
                 String clause = (param.getParamClause() != null && 
                                 param.getParamClause().length() > 0) ? 
                                 calculateValue(param.getParamClause()) : "asc";
                 orderBySet[1] = clause;
             }
         }
         return orderBySet;
     }
     
     /** Resolve EL expressions and replacement values; other input is returned as is. */
     protected String calculateValue(String input) {
         String retVal = input;
         // "#{" input is treated as EL and "[$" input as a replacement value; anything else passes
         // through.
         if ( input.startsWith("#{") ) {
            retVal = calculateEL(input);
         } else if ( input.startsWith("[$") ) {
            retVal = calculateReplacementValue(input);
         }
         return retVal;
     }
     
     /** Evaluate the EL expression, falling back to the input if it yields null. */
     protected String calculateEL(String input) {
         // The EL result is cast to String, so a non-String value throws ClassCastException.
         String retVal = (String)AdfmfJavaUtilities.getELValue(input);
         return ((retVal != null) ? retVal : input);
     }
     
     /** Returns the input unchanged. */
     protected String calculateReplacementValue(String input) {
         // Subclasses can override this to resolve "[$" values.
         return input;
     }
}
