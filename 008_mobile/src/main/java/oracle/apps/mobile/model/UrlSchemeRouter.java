/*
 * Turns an incoming URL of the form "<object>?<param>=<terms>" into application-scope EL values
 * and outcome strings for page navigation. parseUrl checks the object name against four supported
 * objects and the filter terms against two keys. It then rebuilds the terms into a filter string,
 * resets the matching feature, and publishes the query, the scheme id and a routing flag; on any
 * invalid input it shows an alert and returns to the Springboard feature. The URL lives in a
 * static field shared by all instances, which initializeRouting or setUrl must set before route or
 * defautlRouter runs. defautlRouter then walks the parent, child and child-detail levels, using
 * the applicationScope flags routeChild and routeChildDetail as one-shot switches so each level
 * routes forward only once.
 */
package oracle.apps.mobile.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import javax.el.ValueExpression;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

public class UrlSchemeRouter  {
    private static ADFMobileLogger logger = 
        ADFMobileLogger.createLogger(UrlSchemeRouter.class);
    /**
     * Value that handleError writes into the user name.
     */
    private static final String ERROR        = "error";
    /**
     * Object names that are concatenated into navigation outcomes such as parent + "_" + child +
     * "_list"; both must be non-null whenever a level returns a child outcome, because concat is
     * called on them.
     */
    private String parent;
    private String child;
    /**
     * Row keys offered to viewScope.rowKey when a level stays on the default outcome: the child
     * level offers parentId and the child-detail level offers childId.
     */
    private String parentId;
    private String childId;
    /**
     * Static, so the URL set by initializeRouting is shared by every instance and read by route
     * and defautlRouter.
     */
    private static String url;
    private String filterClause;
    /**
     * childNavigateTo is compared with CHILD_LIST and CHILD_DETAIL, and parentNavigateTo with
     * PARENT_LIST and PARENT_DETAIL; any other value, including null, makes the routing methods
     * fall through to DEFAULT.
     */
    private String childNavigateTo;
    private String parentNavigateTo;

    private static String invokedUser;

    /**
     * Markers compared with the navigate-to fields; DEFAULT is the outcome returned whenever no
     * specific route applies.
     */
    private static String CHILD_DETAIL = "CHILD_DETAIL";
    private static String PARENT_DETAIL = "PARENT_DETAIL";
    private static String PARENT_LIST = "PARENT_LIST";
    private static String CHILD_LIST = "CHILD_LIST";
    private static String DEFAULT = "default";

    public static final String URL_SCHEME = "oscm";
    /**
     * Only these four names are accepted before the first '?'; Account is matched ignoring case,
     * the others exactly.
     */
    public static final String OPPORTUNITY_OBJ = "Opportunity";
    public static final String CUSTOMER_OBJ = "Account";
    public static final String CONTACT_OBJ = "Contact";
    public static final String LEAD_OBJ = "Lead";
    
    /**
     * The only keys allowed to the left of ':' in a filter term; any other key rejects the whole
     * URL.
     */
    public static final String NAME_KEY = "Name";
    public static final String SALESSTAGE_KEY = "SalesStage";

    public UrlSchemeRouter() {
    }

    public static void setUrl(String url) {
        UrlSchemeRouter.url = url;
    }

    private static String getUrl() {
        return url;
    }

    private void setParent(String parent) {
        this.parent = parent;
    }

    private String getParent() {
        return parent;
    }

    private void setChild(String child) {
        this.child = child;
    }

    private String getChild() {
        return child;
    }

    private void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    private void setChildId(String childId) {
        this.childId = childId;
    }

    public String getChildId() {
        return childId;
    }

    private static void setInvokedUser(String invokedUser) {
        UrlSchemeRouter.invokedUser = invokedUser;
    }

    private static String getInvokedUser() {
        return invokedUser;
    }


    private void setFilterClause(String filterClause) {
        this.filterClause = filterClause;
    }

    private void setChildNavigateTo(String childNavigateTo) {
        this.childNavigateTo = childNavigateTo;
    }

    private String getChildNavigateTo() {
        return childNavigateTo;
    }

    private void setParentNavigateTo(String parentNavigateTo) {
        this.parentNavigateTo = parentNavigateTo;
    }

    private String getParentNavigateTo() {
        return parentNavigateTo;
    }

    /**
     * Only stores the URL; parsing happens later, when route runs.
     */
    public static void initializeRouting(String url) {
        setUrl(url);
    }

    /**
     * Sets routeChild to "true" before parsing, so the next defautlRouter("child") call routes
     * forward once. The return value is always DEFAULT; the parsed result reaches pages only
     * through the application-scope values that parseUrl sets.
     */
    public String route() {

        ValueExpression ve1 = AdfmfJavaUtilities.getValueExpression("#{applicationScope.routeChild}", String.class);
        ve1.setValue(AdfmfJavaUtilities.getELContext(), "true");
        parseUrl(url);

        return DEFAULT;
    }
    
    /**
     * Returns DEFAULT when no URL is stored, the level is null, or the level names no known level.
     * "parent" is only lower-cased, while "child" and "childdetail" are also trimmed.
     */
    public String defautlRouter(String level) {
         if(url != null && level != null) {
            if( "parent".equals(level.toLowerCase())) {
                return routeParent();
             } else if( "child".equals(level.trim().toLowerCase())) {
                 return routeChild();
             } else if("childdetail".equals(level.trim().toLowerCase())) {
                 return routeChildDetail();
             }
         }
        return DEFAULT;
    }
    
    /**
     * Sets routeChild again on every call with a non-empty URL, then picks the parent list or
     * detail outcome; for example, parent "Lead" with PARENT_DETAIL gives "Lead_detail".
     */
    private String routeParent() {
        if(url != null && !"".equals(url)) {
            ValueExpression ve1 = AdfmfJavaUtilities.getValueExpression("#{applicationScope.routeChild}", String.class);
            ve1.setValue(AdfmfJavaUtilities.getELContext(), "true");
             if(PARENT_LIST.equals(getParentNavigateTo())) {
                  return getParent().concat("_list");
             } else if(PARENT_DETAIL.equals(getParentNavigateTo())) {
                  return getParent().concat("_detail");
             }         
        }
        return DEFAULT;
        
    }
    
    /**
     * routeChild works as a one-shot flag: the first call after it was set clears it and sets
     * routeChildDetail, so the child-detail level gets its turn next.
     */
    private String routeChild() {
        ValueExpression ve = AdfmfJavaUtilities.getValueExpression("#{applicationScope.routeChild}", String.class);
         String routeChild = (String) ve.getValue(AdfmfJavaUtilities.getELContext());
         if("true".equals(routeChild)) {
             ve.setValue(AdfmfJavaUtilities.getELContext(), "false");
             ValueExpression ve1 = AdfmfJavaUtilities.getValueExpression("#{applicationScope.routeChildDetail}", String.class);
                         ve1.setValue(AdfmfJavaUtilities.getELContext(), "true");
             // Both child targets first land on the child list, and the child-detail level then
             // decides whether to go on to the detail page; for example, parent "Opportunity" with
             // child "Contact" gives "Opportunity_Contact_list".
             if(CHILD_LIST.equals(getChildNavigateTo()) || CHILD_DETAIL.equals(getChildNavigateTo())) {                
                 return getParent().concat("_").concat(getChild()).concat("_list");
             } else if(PARENT_DETAIL.equals(parentNavigateTo)) {
                 setRowKeyInViewScope(getParentId());
                 return getParent().concat("_detail");
             }              
         }
         // Reached when the flag was not "true" or no target matched; the parent id becomes the
         // row key only if none is set yet.
         setRowKeyInViewScope(getParentId());
        return DEFAULT;
    }
    
    /**
     * Consumes the routeChildDetail flag that routeChild set.
     */
    private String routeChildDetail() {
        ValueExpression ve1 = AdfmfJavaUtilities.getValueExpression("#{applicationScope.routeChildDetail}", String.class);
        String routeChildDetail = (String) ve1.getValue(AdfmfJavaUtilities.getELContext());
        if("true".equals(routeChildDetail)) {
            ve1.setValue(AdfmfJavaUtilities.getELContext(), "false");     
            if(CHILD_DETAIL.equals(getChildNavigateTo())) {
               if(null != getParent() && null != getChild()) {
                    return getParent().concat("_").concat(getChild()).concat("_detail");
               }              
            } else if (CHILD_LIST.equals(getChildNavigateTo())) {
                return getParent().concat("_").concat(getChild()).concat("_list");
            }
            
        } else if(!"false".equals(routeChildDetail)) {
            if(CHILD_DETAIL.equals(getChildNavigateTo())) {
               if(null != getParent() && null != getChild()) {
                    return getParent().concat("_").concat(getChild()).concat("_detail");
               }              
            }
        }
        // Falling through keeps the current page and offers the child id as its row key.
        setRowKeyInViewScope(getChildId());
            return DEFAULT;
    }


    /**
     * url must be non-null and contain a non-delimiter character, otherwise the tokenizer or
     * nextToken throws before any check runs. Tokens are split on every '?', so
     * "Lead?q=Name:Smith" gives schemeId "Lead" and one query parameter. Each later token is read
     * as key=value, and a token without '=' makes substring throw.
     */
    public void parseUrl(String url) {
        String schemeId = null;
        StringBuffer sb = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(url, "?");

        int tokenCount = tokenizer.countTokens();
        schemeId = tokenizer.nextToken();
        // Cleared by any unknown key or any decoded value that contains ';'. It is checked only
        // after all terms are read, so one bad term rejects the whole URL.
        boolean validKeys = true;
        if(!(schemeId.equals(OPPORTUNITY_OBJ) || schemeId.equalsIgnoreCase(CUSTOMER_OBJ) || schemeId.equals(CONTACT_OBJ) ||
        schemeId.equals(LEAD_OBJ))) {
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Springboard", "navigator.notification.alert",
                                                                                  new Object[] { "No matching object found : " + schemeId, null, "Error", "OK" });
            AdfmfContainerUtilities.gotoFeature("Springboard");
        } else {
            // Starts at 1 because the first token was already consumed as schemeId.
            for(int i = 1; i < tokenCount; i++){
                String queryParam = tokenizer.nextToken();
                String key = queryParam.substring(0,queryParam.indexOf("="));
                String value = queryParam.substring(queryParam.indexOf("=")+1,queryParam.length());
                value = value.substring(0,value.length());
                // "key:value" terms joined by "+" (OR) or "++" (AND)
                while(!"".equals(value)) {
                   // Example: value "Name:Acme++SalesStage:Won" yields "++" first, so sb becomes
                   // "Name = Acme ; " and value shrinks to "SalesStage:Won"; the NOP branch then
                   // appends "SalesStage = Won".
                   String theOp = getTheOp(value);
                   String paramValue = null;
                   if(theOp != "NOP") {
                       paramValue = value.substring(0, value.indexOf(theOp));
                       // Each term needs a ':'; without one, substring receives -1 and throws
                       // StringIndexOutOfBoundsException.
                       key = paramValue.substring(0, paramValue.indexOf(":"));
                       if(!(key.equals(NAME_KEY) || key.equals(SALESSTAGE_KEY))){
                           validKeys = false;
                       }
                       String val = paramValue.substring(paramValue.indexOf(":")+1,paramValue.length());
                       sb.append(key);
                       sb.append(" = ");
                      try {
                        // Decoding happens after the term was split on '+', so a literal plus
                        // inside a value must arrive percent-encoded, and a decoded '+' no longer
                        // acts as a separator.
                        val = URLDecoder.decode(val,"UTF-8");
                      }catch(UnsupportedEncodingException e) {
                      }
                       // A ';' inside a value could not be told apart from the " ; " written for
                       // "++", so such a value marks the URL invalid.
                       if(val.indexOf(';') != -1) {
                           validKeys = false;
                       }

                       sb.append(val);
                       if(theOp.equals("++")){
                           sb.append(" ; ");
                       } else {
                           sb.append(" OR ");
                       }
                       // Skips the term and its operator; an operator at the very end leaves value
                       // empty, which ends the loop with a trailing separator in sb.
                       value = value.substring(paramValue.length()+theOp.length(), value.length());
                   } else {
                       paramValue = value;
                       key = paramValue.substring(0, paramValue.indexOf(":"));
                       if(!(key.equals(NAME_KEY) || key.equals(SALESSTAGE_KEY))){
                           validKeys = false;
                       }
                       String val = paramValue.substring(paramValue.indexOf(":")+1,paramValue.length());
                      try {
                        val = URLDecoder.decode(val,"UTF-8");
                      }catch(UnsupportedEncodingException e) {
                      }
                       if(val.indexOf(';') != -1) {
                           validKeys = false;
                       }
                       value = "";
                       sb.append(key);
                       sb.append(" = ");
                       sb.append(val);
                   }
                }

            }
            if(!validKeys) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Springboard", "navigator.notification.alert",
                                                                          new Object[] { "Invalid query parameters for : " + schemeId, null, "Error", "OK" });
                AdfmfContainerUtilities.gotoFeature("Springboard");
                return;
            }
            // Resets the feature named after the object before the new query values are published.
            if(schemeId.equals(OPPORTUNITY_OBJ)) {
                AdfmfContainerUtilities.resetFeature("Opportunity");
            } if(schemeId.equals(CONTACT_OBJ)) {
                AdfmfContainerUtilities.resetFeature("Contact");
            } if(schemeId.equals(CUSTOMER_OBJ)) {
                AdfmfContainerUtilities.resetFeature("Account");
            } if(schemeId.equals(LEAD_OBJ)) {
                AdfmfContainerUtilities.resetFeature("Lead");
            }
            ValueExpression errorExp = 
                AdfmfJavaUtilities.getValueExpression("#{applicationScope.urlRouterQueryParams}", String.class);
            // tokenCount 1 means the URL has no '?' part, so an empty query is published;
            // otherwise the rebuilt filter gets the prefix "?q=", whatever key the URL used before
            // '='.
            if(tokenCount == 1){
                errorExp.setValue(AdfmfJavaUtilities.getELContext(), "");
            } else {
                errorExp.setValue(AdfmfJavaUtilities.getELContext(), "?q=" + sb.toString());
            }
            errorExp=AdfmfJavaUtilities.getValueExpression("#{applicationScope.urlSchemeId}",String.class);
            errorExp.setValue(AdfmfJavaUtilities.getELContext(),schemeId);
            // Set last, after the query and the scheme id are in place.
            errorExp=AdfmfJavaUtilities.getValueExpression("#{applicationScope.urlRouting}",String.class);
            errorExp.setValue(AdfmfJavaUtilities.getELContext(),"true");
        }
    }
    
    /**
     * Picks the operator at the first '+': "++" if that plus starts a double plus, "+" otherwise,
     * and "NOP" if there is no plus. Example: "a+b++c" has its first plus at 1 and its first "++"
     * at 3, so the result is "+".
     */
    private String getTheOp(String uri){
        int Or = uri.indexOf("+");
        int And = uri.indexOf("++");
        
        if((Or == -1) && (And == -1))
            return "NOP";
        else if((Or == -1))
            return "++";
        else if((And == -1))    
            return "+";
        else if(Or == And)
            return "++";
        else if (Or > And)
            return "++";
        else 
            return "+";
    }

    /**
     * Overwrites #{securityContext.userName} with ERROR and switches to the UrlRouter feature.
     */
    static void handleError() {
        ValueExpression errorExp = 
            AdfmfJavaUtilities.getValueExpression("#{securityContext.userName}", String.class);
        errorExp.setValue(AdfmfJavaUtilities.getELContext(), ERROR);
        AdfmfContainerUtilities.gotoFeature("UrlRouter");
    }
    
    /**
     * Writes the key only when viewScope.rowKey is null or blank, so a row key already chosen on
     * the page is never overwritten.
     */
    private void setRowKeyInViewScope(String key) {
        ValueExpression rowKeyExp = 
               AdfmfJavaUtilities.getValueExpression("#{viewScope.rowKey}", String.class);
           String rowKey = (String)rowKeyExp.getValue(AdfmfJavaUtilities.getELContext());
           if(null == rowKey || "".equals(rowKey.trim()) ){
           rowKeyExp.setValue(AdfmfJavaUtilities.getELContext(),key);
           }
    }
}
