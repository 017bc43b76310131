/*
 * Turns a type definition plus named queries, paging and an order name into REST query strings,
 * and derives related URLs by string edits. getURI appends each parameter with a trailing "&" and
 * always closes with onlyData=true. Query clauses come from the type's query map or from the saved
 * searches SavedSearchBean holds for the type. Each clause is told through hasQBE whether an
 * earlier clause already opened the condition. getUrlTail prefixes the type name to a child-less
 * getURI result, and the remaining methods only cut or extend a given URL string.
 */
package oracle.apps.mobile.util;

import java.util.ArrayList;
import java.util.Map;

import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.adfbc.AdfBCOrderBy;
import oracle.apps.mobile.persistence.adfbc.AdfBCQuery;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.savedSearch.SavedSearch;
import oracle.apps.mobile.ui.bean.SavedSearchBean;

/**
 * Builds the query part of REST URLs:
 * {@code ?fields=a,b&limit=25&offset=0&q=...&finder=...&orderBy=...&onlyData=true}.
 * A query name "$ss$" + name stands for the type's saved search of that name.
 */
public class UrlUtil {
    /** Rows asked for in one page of territories (the choice list is read whole). */
    private static final int TERRITORY_LIMIT = 500;

    /**
     * The query string of a collection request: the type's fields (or the shaped fields of a child),
     * paging, the named queries (q= and finder=) with their values, and the named order.
     */
    public static String getURI(TypeDefinition def, ArrayList<String> queryNames, int offset, int limit,
                                String orderBy, Map<String, String> queryValues, String childName) {
        StringBuilder sb = new StringBuilder("?");
        String fields = null;
        // Child fields are used only when childName is given and the definition maps it to a field
        // list. A named child without such an entry gets no fields parameter, because the else
        // branch requires childName to be null.
        if (childName != null && def.getChildFields() != null && def.getChildFields().get(childName) != null) {
            fields = Utility.join(def.getChildFields().get(childName), ",");
        } else if (childName == null && def instanceof AdfBCTypeDefinition) {
            fields = ((AdfBCTypeDefinition) def).getFieldQueryParameter();
        }
        if (fields != null && fields.length() > 0) {
            sb.append("fields=").append(fields).append("&");
        }
        // A limit of 0 or less sends no limit parameter.
        if (limit > 0) {
            sb.append("limit=").append(limit).append("&");
        }
        // Offset 0 is still written; only a negative offset, such as -1, drops it.
        if (offset >= 0) {
            sb.append("offset=").append(offset).append("&");
        }
        if (def instanceof AdfBCTypeDefinition) {
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) def;
            if (queryNames != null && adfbcDef.getQueryMap() != null) {
                // Later QBE clauses continue the first "q=" (calculateQueryString writes their
                // separator), so the query part is built whole and closed with one "&".
                // A saved search (its name after the "$ss$" prefix) is taken first: its finder and
                // "q=" open the query part, which the named queries' conditions then continue.
                ArrayList<String> orderedNames = new ArrayList<String>();
                for (String queryName : queryNames) {
                    // Prefixed names are inserted at index 0 and others appended, so [a, s, b],
                    // where s carries the saved-search prefix, becomes [s, a, b]. Several saved
                    // searches end up in reverse of their given order.
                    orderedNames.add(queryName.startsWith(Constants.savedSearchPrefix) ? 0 : orderedNames.size(), queryName);
                }
                StringBuilder queryPart = new StringBuilder();
                boolean hasQBE = false;
                for (String queryName : orderedNames) {
                    String queryString;
                    boolean isQBE;
                    if (queryName.startsWith(Constants.savedSearchPrefix)) {
                        Map<String, SavedSearch> savedSearches =
                            SavedSearchBean.getInstance().getSavedSearchesForShapedType(def.getTypeName());
                        SavedSearch savedSearch = savedSearches == null ? null :
                            savedSearches.get(queryName.substring(Constants.savedSearchPrefix.length()));
                        // An unknown saved search, or a type with no saved searches, is skipped
                        // rather than failing the request.
                        if (savedSearch == null) {
                            continue;
                        }
                        queryString = savedSearch.calculateSavedSearchQueryString(hasQBE, adfbcDef);
                        // Only a saved search with attributes counts as QBE; one without leaves
                        // hasQBE unchanged for the clauses after it.
                        isQBE = !savedSearch.getSearchAttributes().isEmpty();
                    } else {
                        AdfBCQuery query = adfbcDef.getQueryMap().get(queryName);
                        if (query == null) {
                            continue;
                        }
                        queryString = query.calculateQueryString(hasQBE, queryValues, adfbcDef);
                        // hasQBE stays true once set, so every later clause is told to continue
                        // the condition.
                        isQBE = query.getQbeParams() != null && !query.getQbeParams().isEmpty();
                    }
                    // An empty clause is skipped so that it adds no stray separator.
                    if (queryString.length() == 0) {
                        continue;
                    }
                    // Once a QBE clause is in, separators come from the clauses themselves. Before
                    // that, parts are joined with "&" unless the new part already starts with one.
                    if (!hasQBE && queryPart.length() > 0 && !queryString.startsWith("&")) {
                        queryPart.append("&");
                    }
                    queryPart.append(queryString);
                    hasQBE |= isQBE;
                }
                if (queryPart.length() > 0) {
                    // A leading "&" would duplicate the one already ending sb, so it is dropped.
                    sb.append(queryPart.charAt(0) == '&' ? queryPart.substring(1) : queryPart).append("&");
                }
            }
            if (orderBy != null && adfbcDef.getOrderByMap() != null) {
                AdfBCOrderBy order = adfbcDef.getOrderByMap().get(orderBy);
                // An unknown order name, or an empty order parameter, adds nothing.
                if (order != null) {
                    String orderParam = order.calculateOrderByParam();
                    if (orderParam.length() > 0) {
                        sb.append(orderParam).append("&");
                    }
                }
            }
        }
        // Written last, so the string never ends with a dangling "&"; with no fields or queries,
        // limit 25 and offset 0 give ?limit=25&offset=0&onlyData=true.
        sb.append("onlyData=true");
        return sb.toString();
    }

    /**
     * The part of a collection URL after the connection endpoint: the type name and the query
     * string. Used as the key under which the offline cache keeps the collection.
     */
    public static String getUrlTail(TypeDefinition def, ArrayList<String> queryNames, int offset, int limit,
                                    String orderBy, Map<String, String> queryValues) {
        // childName is fixed to null, so the key uses the type's own field list, and identical
        // arguments always give identical keys.
        return def.getTypeName() + getURI(def, queryNames, offset, limit, orderBy, queryValues, null);
    }

    /** The URL of a child reached through a target resource: parent/child/target. */
    public static String getURIForChildWithTargetResource(String parentUrl, String childName,
                                                          String targetResource) {
        // Returns null when there is no parent, or when neither a child nor a target is named.
        if (parentUrl == null || (childName == null && targetResource == null)) {
            return null;
        }
        // A non-empty target resource takes precedence over the child name.
        String child = targetResource != null && targetResource.length() > 0 ? targetResource : childName;
        // For example, parent .../Orders/7?onlyData=true with child Lines gives
        // .../Orders/7/child/Lines?onlyData=true.
        return removeQueryString(parentUrl) + "/child/" + child + "?onlyData=true";
    }

    /** Territory choice lists are read whole: a territories URL without a limit gets one. */
    public static String getReWrittenURLForTerritories(String url, boolean hasQueryString) {
        // URLs without the territories resource, or already carrying "limit=" anywhere, are
        // returned unchanged.
        if (url == null || !url.contains("/" + Constants.RESOURCE_NAME_FND_TERRITORIES) || url.contains("limit=")) {
            return url;
        }
        // The caller states whether a query string exists, since the URL is not checked for '?';
        // with hasQueryString false, a URL gains ?limit=500.
        return url + (hasQueryString ? "&" : "?") + "limit=" + TERRITORY_LIMIT;
    }

    /** The URL without its query string. */
    public static String removeQueryString(String url) {
        if (url == null) {
            return null;
        }
        // The URL is cut at the first '?', so one without a '?' is returned as is.
        int index = url.indexOf('?');
        return index >= 0 ? url.substring(0, index) : url;
    }
}
