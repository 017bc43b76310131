/*
 * Serves persistence collections from JSON files stored under the demo directory of the active
 * storage location. getInstance lazily builds one shared instance. Its constructor reads the
 * "demo_file_list" index into static lists and maps, and getInstance then fills a table of weekday
 * dates. getCollection turns a request url into a data file by trying a url-prefix match, then a
 * detail id, then a type name. It builds persistence objects from the file's items and then
 * applies the url's q= filter and orderBy sort. readDataFile rewrites day and date placeholders
 * for files listed under subByDay or subByDate. cleanup empties all shared state and drops the
 * instance, so the next getInstance reloads everything.
 */
package oracle.apps.mobile.persistence.demo;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoAction {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DemoAction.class);

    /**
     * Path relative to the active storage directory; readDataFile appends the file name and
     * ".json".
     */
    private static final String DEMO_DIR = ".adf/META-INF/testData/";
    private static final String TYPE = "type";
    private static final String DETAIL = "detail";
    private static final String URL = "url";
    private static final String QUERY = "query";
    private static final String SUBBYDAY = "subByDay";
    private static final String SUBBYDATE = "subByDate";

    /**
     * Type-named data files loaded from the "type" array; searchMasterPageByType matches a
     * resource name or a finder= clause against these entries.
     */
    private static List<String> _masterFileList        = new ArrayList<String>();
    /**
     * Detail ids loaded from the "detail" array; searchDetailPageById picks the first entry whose
     * text occurs anywhere in the url, so list order decides ties.
     */
    private  static List<String> _detailDataList       = new ArrayList<String>();
    private static List<String> _subByDay              = new ArrayList<String>(); //substitution by week subByDay files
    private static List<String> _subByDate             = new ArrayList<String>(); //substitution by date subByDate files

    /**
     * Filled from "query" entries written as key::filename, in the same way as the url map.
     */
    private static Map<String, String> _queryToFilenameMap = new HashMap<String, String>();
    /**
     * Url-prefix to file-name pairs from "url" entries written as key::filename; searchByUrl
     * compares lowercased keys against the start of the lowercased request.
     */
    private static Map<String, String> _urlToFilenameMap   = new HashMap<String, String>();

    /**
     * Keys "mon", "tue", "wed", "thr" and "fri" mapped to yyyy-MM-dd dates; getInstance fills it
     * and subByDay reads it, so it is empty between cleanup and the next getInstance.
     */
    private static Map<String, String> _calenderDatesMap   = new HashMap<String, String>();  //weekly sub

    private String CacheDirectory = "";

    /**
     * Per-instance store keyed by primary key text: deletePersistenceObject removes entries, and
     * addUserCreatedItem merges each entry's JSON row into a result's items.
     */
    private Map<String, StoredPo> _storedPO = new HashMap<String, StoredPo>();
    private List<PoDescription> _poDescription = new ArrayList <PoDescription>();

    /**
     * Counter behind nextPrimaryId; each call returns the current value and then increments it, so
     * the first id handed out is 1000.
     */
    private static int primaryId = 1000;

    /**
     * Single-method interface so each Query constant can carry its test as a lambda.
     */
    public interface IQuery {
        public boolean eval(String op1, String val2);
    }

    /**
     * Operators for filterByQuery. EQ and NEQ compare without regard to case, while LIKE is a
     * case-sensitive substring test. filterByQuery lowercases both sides before calling, so in
     * practice all three ignore case.
     */
    public enum Query {
        EQ("=",
            (op1, value) -> op1.equalsIgnoreCase(value)),
        NEQ("!=",
            (op1, value) -> !op1.equalsIgnoreCase(value)),
        LIKE("LIKE",
            (op1, value) -> op1.contains(value));

        private String _symbol;
        private transient IQuery _evaluator;

        Query(String symbol, IQuery evaluator) {
            _symbol = symbol;
            _evaluator = evaluator;
        }

        /**
         * Linear case-insensitive scan of the symbols; returns null when no operator matches.
         */
        public static Query forSymbol(String symbol) {
            for (Query op : values()) {
                if (op._symbol.equalsIgnoreCase(symbol)) {
                    return op;
                }
            }

            return null;
        }

        public boolean eval(String op1, String value) {
            return _evaluator.eval(op1, value);
        }

        public String getSymbol() {
            return _symbol;
        }
    }

    /**
     * Synchronized lazy creation. Only the first call, or the first call after cleanup, builds the
     * instance and recomputes the weekday dates, so the dates are fixed at that moment.
     */
    public static synchronized DemoAction getInstance() {
        if (_instance == null) {
            _instance = new DemoAction();

            SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd");

            Calendar cal = Calendar.getInstance();
            // Setting DAY_OF_WEEK moves the calendar within its current week. For example, on a
            // Wednesday the Monday date is two days earlier and the Friday date is two days later.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            _calenderDatesMap.put("mon", dt1.format(cal.getTime()));

            cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            _calenderDatesMap.put("tue", dt1.format(cal.getTime()));

            cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            _calenderDatesMap.put("wed", dt1.format(cal.getTime()));

            cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            _calenderDatesMap.put("thr", dt1.format(cal.getTime()));

            cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            _calenderDatesMap.put("fri", dt1.format(cal.getTime()));

            //weekdays already past in the current week get their dates from the upcoming week
            cal = Calendar.getInstance();
            // Adding seven days keeps the weekday and lands in next week. The switch then replaces
            // the weekdays before today with next week's dates. The cases fall through: Saturday
            // resets fri, thr, wed, tue and mon, while Thursday resets only wed, tue and mon.
            // Sunday, Monday and other days take the default branch and keep the current week.
            cal.add(Calendar.DATE, 7);
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.TUESDAY:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    _calenderDatesMap.put("mon", dt1.format(cal.getTime()));
                    break;
                case Calendar.SATURDAY:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                    _calenderDatesMap.put("fri", dt1.format(cal.getTime()));
                case Calendar.FRIDAY:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                    _calenderDatesMap.put("thr", dt1.format(cal.getTime()));
                case Calendar.THURSDAY:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                    _calenderDatesMap.put("wed", dt1.format(cal.getTime()));
                case Calendar.WEDNESDAY:
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                    _calenderDatesMap.put("tue", dt1.format(cal.getTime()));
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    _calenderDatesMap.put("mon", dt1.format(cal.getTime()));
                    break;
                default:
                    break;
            }
        }
        return _instance;
    }

    /** construct a CollectionOfPersistenceObjects from the demo data matching the url
     * @param def
     * @param url
     * @return
     * @throws Exception
     */
    public CollectionOfPersistenceObjects getCollection(AdfBCTypeDefinition def, String url) throws Exception {
        // Returned empty when nothing matches and returned as-is if any step throws.
        CollectionOfPersistenceObjects pos = new CollectionOfPersistenceObjects(def);

        String url_lowerCase = url.toLowerCase();

        // The base type name, when set, is used so that subtypes read their base type's data.
        String resource = (def.getBaseTypeName() == null) ? def.getTypeName() : def.getBaseTypeName();

        JSONObject result = null;

        // Lowercasing here and on the url makes the file lookups case-insensitive on the request
        // side.
        resource = resource.toLowerCase();

        //prioritize url over type to ensure query is read from the correct file
        try {
            //search by url for the following type of querys:
            //opportunitiesV1?fields=Id&limit=25&offset=0&q=StatusWonLost=%27Open%27
            //configurableattachments?finder=ConfigurableAttachmentsAll;AttachedDocumentAttr=%27N%27&onlyData=true&fields=DocumentName,DocumentDescription
            result = searchByUrl(resource + url_lowerCase);

            //search by id for the following type of query:
            //childaccounts/3040/child/childaccount/32395/fileattachments/3040;entityid=32395;entityname=childAccount
            if(result == null) {
                result = searchDetailPageById(url_lowerCase);
            }

            //search by type
            if(result == null) {
                result = searchMasterPageByType(resource, url_lowerCase);
            }

            //if not found -- return the empty collection
            if(result == null) {
                return pos;
            }

            //if only one child object is queried, return it immediate
            //the following type of queries:
            //childaccounts/3060/child/childaccount/49025
            JSONArray items = result.optJSONArray("items");

            // Without an "items" array the file holds a single row, which is wrapped alone with no
            // cache timestamp, paging values, filter or sort.
            if(items == null) {
                Object o = def.getRuntimeConstructor2().newInstance(def.getProvider(), result, false);
                PersistenceObject po = (PersistenceObject) o;
                pos.add(po);

                return pos;
            }

            //process normal queries
            SimpleDateFormat sdf = new SimpleDateFormat(OfflineCache.getTimeFormat());
            String currentTimeFormatted = sdf.format(new Date());

            for (int i=0; i<items.length(); i++) {
                Object o = def.getRuntimeConstructor2().newInstance(def.getProvider(), items.get(i), false);
                PersistenceObject po = (PersistenceObject) o;
                po.set__LastCachedDateTime(currentTimeFormatted);
                pos.add(po);
            }

            // Paging values fall back when absent. Count and limit default to the number of rows
            // read, hasMore defaults to false and offset defaults to 0.
            pos.setCount(result.optInt("count", items.length()));
            pos.setHasMore(result.optBoolean("hasMore", false));
            pos.setLimit(result.optInt("limit", items.length()));
            pos.setOffset(result.optInt("offset", 0));

            ModelStats.getInstance().endEvent();

            // Both steps get the original-case url and reorder or shrink pos in place. Filtering
            // comes first, so the sort only sees surviving rows.
            filterByQuery(pos, url);
            sortPersistenaceObject(pos, url);

            return pos;
        } catch(Exception e){
        }

        return pos;
    }

    /**
     * Returns the given object as is; no demo file or stored entry changes.
     */
    public PersistenceObject createPersistenceObject(String typeName, PersistenceObject po, ArrayList<String> queryNames, int offset, int limit, String orderBy) throws Exception {
        return po;
    }

    public PersistenceObject updatePersistenceObject(String typeName, PersistenceObject po, ArrayList<String> queryNames, int offset, int limit, String orderBy) throws Exception {
        return po;
    }

    public int deletePersistenceObject(String typeName, PersistenceObject po) {
        return deletePersistenceObject(typeName, po, null);
    }

    /**
     * The primary key attribute name comes from the type library, and its value's text is the
     * _storedPO key. The method returns 1 whether or not an entry existed.
     */
    public int deletePersistenceObject(String typeName, PersistenceObject po, PersistenceObject parentPO) {
        AdfBCTypeDefinition def = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition(typeName);
        String primaryKey = po.get(def.getPrimaryKey()).toString();
        _storedPO.remove(primaryKey);

        return 1;
    }

    public PersistenceObject getPersistenceObject(String typeName, String key) {
        AdfBCTypeDefinition def = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition(typeName);
        Object retObj = _storedPO.get(key);

        if (retObj != null) {
            return (PersistenceObject)retObj;
        }

        return null;
    }

    public PersistenceObject batchUpdatePersistenceObject(String typeName, PersistenceObject po, ArrayList<String> queryNames, int offset, int limit, String orderBy) {
        return po;
    }

    public void batchDeletePersistenceObject(String typeName, CollectionOfPersistenceObjects pos) {
    }

    /**
     * Uses only the last path segment. For example, ".../child/contacts" looks up "contacts" first
     * as a url prefix and then as a type name.
     */
    public JSONObject getRemoteChildObject(String url) {
        String endpoint = url.substring(url.lastIndexOf('/') + 1);

        JSONObject retVal = searchByUrl(endpoint.toLowerCase());
        if (retVal == null) {
            // The type lookup gets the segment in its original case. The type match ignores case,
            // but the finder= check inside it does not.
            retVal = searchMasterPageByType(endpoint, endpoint);
        }

        return retVal;
    }

    /**
     * Clears every static list and map as well as the instance store, then drops the instance.
     * Clearing matters because loadDataToList and loadDataToMap skip reloading when sizes already
     * match.
     */
    public synchronized void cleanup() {
        for (String obj : _queryToFilenameMap.values()) {
            obj = null;
        }
        _queryToFilenameMap.clear();

        for (String obj : _urlToFilenameMap.values()) {
            obj = null;
        }
        _urlToFilenameMap.clear();

        for (String obj : _calenderDatesMap.values()) {
            obj = null;
        }
        _calenderDatesMap.clear();

        for (StoredPo obj : _storedPO.values()) {
            obj = null;
        }
        _storedPO.clear();

        _masterFileList.clear();
        _detailDataList.clear();
        _subByDay.clear();
        _subByDate.clear();

        _instance = null;
    }

    /**
     * Loading failures leave the affected lists and maps as they were; the instance is still
     * created.
     */
    private DemoAction() {
        try {
            loadDemoFileList();
        } catch (Exception e) {
        }
    }

    /**
     * Reads each array in its own try, so a missing key in the index file leaves only that
     * collection unchanged.
     */
    private void loadDemoFileList() {
        try {
            JSONObject json = readDataFile("demo_file_list");

            try {
                JSONArray jsonArray = json.getJSONArray("type");
                loadDataToList(jsonArray, _masterFileList);
            } catch (Exception e) {

            }
            try {
                JSONArray jsonArray = json.getJSONArray("detail");
                loadDataToList(jsonArray, _detailDataList);
            } catch (Exception e) {

            }

            try {
                JSONArray jsonArray = json.getJSONArray("url");
                loadDataToMap(jsonArray, _urlToFilenameMap);
            } catch (Exception e) {

            }

            try {
                JSONArray jsonArray = json.getJSONArray("query");
                loadDataToMap(jsonArray, _queryToFilenameMap);
            } catch (Exception e) {
            }

            try {
                JSONArray jsonArray = json.getJSONArray("subByDay");
                loadDataToList(jsonArray, _subByDay);
            } catch (Exception e) {
            }

            try {
                JSONArray jsonArray = json.getJSONArray("subByDate");
                loadDataToList(jsonArray, _subByDate);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null array clears the list. Otherwise the list is reloaded only when its size differs, so
     * a list holding three old names is kept as is when the new array also has three entries.
     */
    private void loadDataToList(JSONArray jsonArray, List<String> dataList) {
        //clear list before loading list
        if (jsonArray == null) {
            synchronized (dataList) {
                dataList.clear();
            }

            return;
        }

        int size = jsonArray.length();
        if (dataList.size() != size) {
            synchronized (dataList) {
                dataList.clear();
                for (int i = 0; i < size; ++i) {
                    dataList.add((String)jsonArray.get(i));
                }
            }
        }
    }

    /**
     * Each entry splits on "::" into key and file name; for example, "a::b" maps a to b. Entries
     * that do not split into exactly two parts are skipped. Duplicate keys collapse, so the map
     * can stay smaller than the array and be rebuilt on every load.
     */
    private void loadDataToMap(JSONArray jsonArray, Map<String, String> dataMap)  {
        //clear map before loading map
        if (jsonArray == null) {
            synchronized (dataMap) {
                dataMap.clear();
            }

            return;
        }

        int size = jsonArray.length();
        if (dataMap.size() != size) {
            synchronized (dataMap) {
                dataMap.clear();
                for (int i = 0; i < size; ++i) {
                    String[] keyToFilename = ((String)jsonArray.get(i)).split("::");
                    if (keyToFilename.length == 2) {
                        synchronized (dataMap) {
                            dataMap.put(keyToFilename[0], keyToFilename[1]);
                        }
                    }
                }
            }
        }
    }


    private JSONObject searchDetailPageById(String url) {
        if (url == null) {
            return null;
        }

        try {
            for (String id : _detailDataList) {
                if (url.contains(id)) {
                    return readDataFile(id);
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * When several keys are prefixes of the url, the one returned depends on HashMap iteration
     * order.
     */
    private JSONObject searchByUrl(String url){
        try {
            for (String key : _urlToFilenameMap.keySet() ) {
                String keyLowerCase = key.toLowerCase();
                if (url.startsWith(keyLowerCase)) {
                    JSONObject po = readDataFile(_urlToFilenameMap.get(key));

                    return po;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Tries an exact, case-insensitive type name first. It then looks for "finder=" followed by a
     * listed name anywhere in the url. Because getCollection lowercases the url, that second match
     * only succeeds for names listed in lowercase.
     */
    private JSONObject searchMasterPageByType(String type, String url) {
        JSONObject result = null;

        try {
            for (String typeName : _masterFileList) {
                if (typeName.equalsIgnoreCase(type)) {
                    result = readDataFile(typeName);
                    break;
                }
            }

            if (result == null) {
                String finder = "finder=";

                for (String typeName : _masterFileList) {
                    if (url.contains(finder + typeName)) {
                        result = readDataFile(typeName);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    //filter the collection by the q= conditions of the url; supports the =, != and LIKE operators
    private CollectionOfPersistenceObjects filterByQuery(CollectionOfPersistenceObjects pos, String url) {
        String[] q;

        if (url.indexOf("q=") < 0) {
            return pos;
        }

        try {
            //get run time query data
            String query = url.substring(url.indexOf("q=") + "q=".length());

            if(query.contains("=")) {
                query = query.replace("=", "+=+");
            }

            if(query.contains("!=") || query.contains("!+=+")) {
                query = query.replace("!=", "+!=+");
                query = query.replace("!+=+", "+!=+");
            }

            // Splitting on & and ; yields one condition per clause. A trailing parameter such as
            // "limit+=+5" also becomes a condition, which the row loop skips when rows lack that
            // attribute.
            q = query.split("&|;");

            String[] key = new String[q.length];
            String[] value = new String[q.length];
            Query[] operator = new Query[q.length];

            for (int i = 0; i < q.length; i++) {
                // A limit of three keeps any further plus signs in the value. For example,
                // "Name+=+Big+Deal" gives key "Name", operator "=" and value "big deal" once the
                // later replacement turns pluses into spaces.
                String[] tokens = q[i].split("\\++",3);

                key[i] = tokens[0];
                value[i] = "";

                if(tokens.length > 2) {
                    if(tokens[2] != null) {
                        value[i] = tokens[2].toLowerCase();
                    }
                }

                operator[i] = null;

                if(tokens.length > 1 && tokens[1] != null) {
                    if(Query.EQ.getSymbol().equals(tokens[1])) {
                        operator[i] = Query.EQ;
                    } else if(Query.NEQ.getSymbol().equals(tokens[1])) {
                        operator[i] = Query.NEQ;
                    } else if(Query.LIKE.getSymbol().equalsIgnoreCase(tokens[1])) {
                        operator[i] = Query.LIKE;

                        // Asterisks are stripped so that "*acme*" becomes a plain substring test
                        // for "acme".
                        value[i] = value[i].replaceAll("\\*", "");
                    } else {
                        // An unknown operator ends filtering and returns the collection
                        // unfiltered.
                        return pos;
                    }
                } else {
                    // A clause with no operator token also returns the collection unfiltered.
                    return pos;
                }

                value[i] = value[i].replaceAll("\\+", " ");
            }

            //get each PO from the file
            Iterator<PersistenceObject> iter = pos.iterator();
            // Removal goes through the iterator so the collection can shrink during the walk. A
            // row leaves at the first failed condition. A null or list-valued attribute counts as
            // a match, and a row that throws is kept.
            while (iter.hasNext()) {
                try {
                    PersistenceObject po = iter.next();

                    for (int i = 0; i < q.length; i++) {
                        Object attr = po.get(key[i]);

                        if(attr != null && !(attr instanceof List)) {
                            if(!operator[i].eval(attr.toString().toLowerCase(), value[i])) { //does not match
                                iter.remove();

                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return pos;
    }

    private CollectionOfPersistenceObjects sortPersistenaceObject(CollectionOfPersistenceObjects pos, String url) {
        try {
            int index = url.indexOf("orderBy=");
            if(index < 0) {
                return pos;
            }

            // Only the text between "orderBy=" and the next & or ; is read, split on ":" into
            // attribute and direction.
            String[] arg = url.substring(index + "orderBy=".length()).split("&|;",2);

            String[] orderby = arg[0].split(":");
            // Drops the first six characters and the last one of the attribute part. A value
            // without ":" throws here or below and leaves the collection unsorted.
            orderby[0] = orderby[0].substring(6, orderby[0].length() - 1);

            Comparator<PersistenceObject> comp = null;

            // Only "asc", in any case, sorts ascending; every other direction sorts descending.
            if("asc".equalsIgnoreCase(orderby[1])) {
                comp = new PoAscComparator(orderby[0]);
            } else {
                comp = new PoDscComparator(orderby[0]);
            }

            Collections.sort(pos, comp);
        } catch (Exception e) {
        }

        return pos;
    }

    private void showAlert(String message) {
        // Button and header texts are read as EL values and passed with the message to the
        // container's createAlert script function.
        String successOk = AdfmfJavaUtilities.getELValue("OK").toString();
        String header = AdfmfJavaUtilities.getELValue("Sorry").toString();
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
            "createAlert",
            new Object[]{message, header, successOk});
    }

    /**
     * Needs a non-empty items array, since only row 0 is checked for the key. For each stored
     * entry with the same key name, the first row with an equal key text is removed and the stored
     * row is appended. A failure part way leaves items partly merged.
     */
    private void addUserCreatedItem(AdfBCTypeDefinition def, JSONObject result) {
        try {
            JSONArray jsonItems = (JSONArray) result.get("items");
            String primaryKey = def.getPrimaryKey();

            JSONObject oj = jsonItems.getJSONObject(0); //any row will have the pk
            if (oj.get(primaryKey) == null) {
                return;
            }

            for (StoredPo item : _storedPO.values()) {
                if (item.getPrimaryKeyName().equalsIgnoreCase(primaryKey)) {
                    String primaryValue = item.getPo().get(primaryKey).toString();

                    for (int i = 0; i < jsonItems.length(); ++i) {
                        oj = jsonItems.getJSONObject(i);
                        if (jsonItems.getJSONObject(i).get(primaryKey).toString().equals(primaryValue)) {
                            //remove any existing record from the array
                            jsonItems.remove(i);
                            break;
                        }
                    }

                    //add newly created/updated PO to the array
                    jsonItems.put(item.getPo());
                }
            }

            result.put("items", jsonItems);
        } catch(Exception e) {
        }
    }

    void updateCurrentInfo(JSONObject obj) {
        // The "-07:00" suffix is literal text and is not computed from the device time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-07:00'");
        Date now = new Date();
        obj.put("CreationDate", formatter.format(now));
        obj.put("LastUpdateDate", formatter.format(now));
    }

    static synchronized int nextPrimaryId() {
        return primaryId++;
    }

    /**
     * Pairs a primary key attribute name with the JSON row stored under it.
     */
    public class StoredPo {
        private String _primaryKeyName;
        private JSONObject _po;

        public StoredPo(String primaryKeyName, JSONObject obj) {
            _primaryKeyName = primaryKeyName;
            _po = obj;
        }

        public String getPrimaryKeyName() {
            return _primaryKeyName;
        }

        public JSONObject getPo() {
            return _po;
        }
    }

    // Describes a persistence object by its primary key.
    public class PoDescription {
        private String _primaryKey;

        public PoDescription(String primaryKey) {
            _primaryKey = primaryKey;
        }
    }

    /**
     * Shared base for the sort comparators: the attribute to read and a "M/dd/yy" date parser
     * owned by each comparator instance.
     */
    public abstract class PoComparator implements Comparator<PersistenceObject> {
            String _attr;

            public PoComparator(String attr) {
                _attr = attr;
            }

            /**
             * Throws ParseException for text that is not a date, which sends compare on to its
             * numeric fallback.
             */
            long toDate(String strDate) throws ParseException {
                    Date date = _formatter.parse(strDate);
                    return date.getTime();
            }

            SimpleDateFormat _formatter = new SimpleDateFormat("M/dd/yy");
    }

    public class PoAscComparator extends PoComparator {
            public PoAscComparator(String attr) {
                super(attr);
            }

            @Override
            public int compare(PersistenceObject o1, PersistenceObject o2) {
                if(o1 == o2) {
                    return 0;
                }

                Object val1 = o1.get(_attr);
                Object val2 = o2.get(_attr);

                if(val1 == null || val2 == null) {
                    return 0;
                }

                long d1;
                long d2;

                try {
                    d1 = toDate(val1.toString());
                    d2 = toDate(val2.toString());
                    if(d1 == d2) {
                        return 0;
                    }

                    return d1 > d2? 1 : -1;
                } catch(Exception ex) {
                    try {
                        Double d1lt = Double.parseDouble(val1.toString());
                        Double d2lt = Double.parseDouble(val2.toString());

                        if(d1lt.doubleValue() == d2lt.doubleValue()) {
                            return 0;
                        }

                        return d1lt > d2lt? 1: -1;
                    } catch(Exception ex2) {
                        try {
                            Comparable c1 = (Comparable) val1;
                            Comparable c2 = (Comparable) val2;

                            return c1.compareTo(c2);
                        } catch(Exception ex1) {
                            return val1.toString().compareTo(val2.toString());
                        }
                    }
                }
            }
    }

    public class PoDscComparator extends PoComparator {
            public PoDscComparator(String attr) {
                super(attr);
            }

            @Override
            public int compare(PersistenceObject o1, PersistenceObject o2) {
                if(o1 == o2) {
                    return 0;
                }

                Object val1 = o1.get(_attr);
                Object val2 = o2.get(_attr);

                if(val1 == null || val2 == null) {
                    return 0;
                }

                long d1;
                long d2;

                try {
                    d1 = toDate(val1.toString());
                    d2 = toDate(val2.toString());
                    if(d2 == d1) {
                        return 0;
                    }

                    return d2 > d1? 1 : -1;
                } catch(Exception ex) {
                    try {
                        Double d1lt = Double.parseDouble(val1.toString());
                        Double d2lt = Double.parseDouble(val2.toString());

                        if(d2lt.doubleValue() == d1lt.doubleValue()) {
                            return 0;
                        }

                        return d2lt > d1lt? 1: -1;
                    } catch(Exception ex2) {
                        try {
                            Comparable c1 = (Comparable) val1;
                            Comparable c2 = (Comparable) val2;

                            return c2.compareTo(c1);
                        } catch(Exception ex1) {
                            return val1.toString().compareTo(val2.toString());
                        }
                    }
                }
            }
    }

    /**
     * Returns null when no stream is found. Placeholder substitution applies only when the exact
     * file name, without ".json", is listed under subByDay or subByDate.
     */
    public static JSONObject readDataFile(String filename) throws Exception {
        InputStream fis = Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() + "/" + DEMO_DIR + filename + ".json");
        if (fis != null) {
            JSONObject result = oracle.apps.mobile.util.Utility.readJson(fis);

            if(_subByDay.contains(filename)) {
                result = subByDay(result);
            }

            if(_subByDate.contains(filename)) {
                result = subByDate(result);
            }

            return result;
        }

        return null;
    }

    private static JSONObject subByDay(JSONObject file) {
        try {
            String fileStr = file.toString();

            if(fileStr.contains("<@day")) {
                fileStr = fileStr.replace("<@day1>", _calenderDatesMap.get("mon"));
                fileStr = fileStr.replace("<@day2>", _calenderDatesMap.get("tue"));
                fileStr = fileStr.replace("<@day3>", _calenderDatesMap.get("wed"));
                fileStr = fileStr.replace("<@day4>", _calenderDatesMap.get("thr"));
                fileStr = fileStr.replace("<@day5>", _calenderDatesMap.get("fri"));
            }

            JSONObject json = new JSONObject(fileStr);

            return json;
        } catch (Exception e) {}

        return null;
    }

    /**
     * Matches placeholders of the form "<" + non-digits + signed number + ">". For "<today+7>",
     * group 1 is "today" and group 2 is "+7", so seven days are added.
     */
    private static JSONObject subByDate(JSONObject file) {
        try {
            String fileStr = file.toString();

            // placeholders like <today+7> are replaced by the date shifted by that many days
            Pattern p1 = Pattern.compile("\\<(\\D+)([+-]\\d+)\\>");
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            Matcher m1 = p1.matcher(fileStr);
            String dateStr = "";
            int n = 0;

            while(m1.find()) {
                // The test looks at the whole remaining text rather than the match. Any matched
                // placeholder is therefore shifted from today while some "<today" text remains.
                if(fileStr.contains("<today")) {
                    dateStr = "";
                    n = Integer.parseInt(m1.group(2));

                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, n);

                    // do not let the date fall on Sat and Sun
                    if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        c.add(Calendar.DATE, -1);
                    } else if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        c.add(Calendar.DATE, -2);
                    }

                    dateStr = "<" + m1.group(1) + m1.group(2) + ">";
                    if (dateStr != "") {
                        // Every occurrence of the exact placeholder is replaced at once, while the
                        // matcher keeps scanning the original text.
                        fileStr = fileStr.replace(dateStr,  dt.format(c.getTime()));
                    }
                }
            }

            JSONObject json = new JSONObject(fileStr);

            return json;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Shared instance, created by getInstance and dropped by cleanup.
     */
    private static DemoAction _instance = null;
}
