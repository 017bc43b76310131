package oracle.apps.mobile.persistence;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.microedition.io.HttpConnection;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCLov;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Data object for a row that is cached in memory
 *  and can be updated from a remote source.
 *
 *  Its based on a HashMap so it can be treated like a map too.
 */
public class PersistenceObject extends HashMap<String, Object> {


    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(PersistenceObject.class);

    private AdfBCLink selfLink = null;       
    private boolean ignoreDataSource = false;
    
    /**
     * Map used to keep track when was the last time we issued a background child fetch.
     * We use this map as a throttling mechanism so that we don't continuously keep issuing this fetch
     * when paging continuously over screens
     */
    private static final Map<String, Long> childBackgroundFetchTimes =
        new ConcurrentHashMap<String, Long>();

    protected ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);

    /**
     * Runs fetchAdditionalChildObjects on its own thread. Failures are only logged, so the caller
     * never sees them.
     */
    class ChildAdditionalRowsFetchThread implements Runnable {
        
        String url;
        Object childName;

        public ChildAdditionalRowsFetchThread(String url, Object childName) {
            this.url = url;
            this.childName = childName;
        }

        @Override
        public void run() {
            try {
                fetchAdditionalChildObjects(url, childName);
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Something went wrong while doing a background fetch for additional rows");
                }    
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(e.toString());
                }                
            }
        }
    }
    
    
    /**
     * Definition of the DataObject.
     */
    private TypeDefinition definition = null;

    protected JSONArray links = null;

    /**
     * Reads an attribute directly from the map, bypassing get().
     */
    public Object getXXX(Object key) {
        // Reads the map directly, so any logic an overriding get() adds is skipped.
        return super.get(key);
    }


    private String downloadAttachmentStream(String url,
                                            String filePath) {
       return downloadAttachmentStream(this.definition, url, filePath);
    }
    
    
    public static String downloadAttachmentStream(TypeDefinition definition, String url,
                                            String filePath) {
        try {
            RestServiceAdapterFactory factory =
                RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter =
                factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            String connectionName = definition.getConnectionName();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Faulting enclosure connection name is " +
                            connectionName);
            }
            if (connectionName != null && connectionName.length() > 0) {
                restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            url = Utility.rewriteURLForDebug(url);
            Map<String, ?> httpHeadersValue = new HashMap<String, String>();
            // In demo mode no request is made and null is returned, after the adapter has already
            // been set up.
            if (Utility.isDemoMode()) {
                return null;
            }
            
            HttpConnection conn =
                restServiceAdapter.getHttpConnection("GET",
                                                     url, httpHeadersValue);
            conn.setRequestProperty("Accept-Encoding",
                                    "identity");
            // Download goes to a sibling temp file named with the current millis, then is moved
            // over filePath, so a reader of filePath never sees a half-written file. If the copy
            // fails, the exception is only logged and filePath is still returned, so the caller
            // cannot tell a fresh download from an old or absent file.
            String tempFilePath = filePath + System.currentTimeMillis();
            try (FileOutputStream fos = new FileOutputStream(tempFilePath)) {
                try (InputStream is = conn.openDataInputStream()) {
                    int length = 4096 * 1;
                    int count;
                    byte[] byteArray = new byte[length];
                    while (true) {
                        count = is.read(byteArray);
                        if (count == -1) {
                            break;
                        }
                        fos.write(byteArray, 0, count);
                    }
                    fos.flush();
                    Files.move(Paths.get(tempFilePath), Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(e.toString());
                }
            }
            return filePath;
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(e.toString());
            }
            return null;
        }
    }


    /**
     * A null string is treated as single-valued.
     */
    private boolean isMultiValuedString(String s) {
            if(s != null)
                if(s.indexOf(',') >= 0 || s.indexOf(';') >= 0 || s.indexOf(':') >= 0 || s.indexOf(' ') >= 0)
                    return true;
        return false;
    }
    
    private PersistenceObject lowestValueInList(String lovName, ArrayList lovDataList) {

        PersistenceObject po;
        // The list is read before the null and empty checks below, so a null list throws
        // NullPointerException and an empty one IndexOutOfBoundsException; neither is caught here.
        // Callers only pass non-empty lists.
        PersistenceObject lowestLovPo = (PersistenceObject)lovDataList.get(0);
        Integer displaySequence;
        try {
            Integer lowestDisplaySequence = null;
            if (lovDataList != null && !lovDataList.isEmpty()) {

                Iterator lovDataListIterator = lovDataList.iterator();

                while (lovDataListIterator.hasNext()) {
                    final Object obj =
                        (PersistenceObject)lovDataListIterator.next();
                    po = (PersistenceObject)obj;
                    try {
                        displaySequence = (Integer)po.getXXX("DisplaySequence");
                        // A row without DisplaySequence stops the search and returns the best row
                        // found so far, which is the first row unless an earlier one had a lower
                        // sequence.
                        if(displaySequence == null)
                            return lowestLovPo;
                        // The first row seeds the minimum; later rows replace it only on a
                        // strictly lower value, so ties keep the earlier row. Example: sequences
                        // 3, 1, 1 give the second row.
                        if(lowestDisplaySequence == null) {
                            lowestDisplaySequence = displaySequence;
                            continue;
                        }
                        int i = displaySequence.compareTo(lowestDisplaySequence);
                        if(i < 0) {
                            lowestDisplaySequence = displaySequence;
                            lowestLovPo = po;
                            continue;
                        }
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("lowestValueInList error " +
                                        e.getMessage());
                            logger.info("The persistence object may not have DisplaySequence attribute or DisplaySeqence may not be an Integer, in such a case use the first value in the list.");
                        }
                        // A row whose DisplaySequence is not an Integer raises ClassCastException,
                        // and that row is returned.
                        lowestLovPo = po;
                        return lowestLovPo;
                    }
                }
                
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("lowestValueInList error " + e.getMessage());
            }
        }
        return lowestLovPo;
        
    }
    
    private boolean attributeValueExists(String lovName, Object lovData,
                                        Object currentValue) {

        PersistenceObject po = null;
        Object lovValue;
        boolean currentValueInList = false;
        try {

            Attribute attribute = definition.getAttribute(lovName);
            String source = ((AdfBCLov.AttributeMap)attribute.getLov().getAttributeMap().get(0)).getSource();
            ArrayList lovDataList = (ArrayList)lovData;
            if (lovDataList != null && !lovDataList.isEmpty()) {

                Iterator lovDataListIterator = lovDataList.iterator();

                while (lovDataListIterator.hasNext()) {
                    final Object obj =
                        (PersistenceObject)lovDataListIterator.next();
                    po = (PersistenceObject)obj;
                    lovValue = po.getXXX(source);
                    // currentValue must be non-null; a null value throws, is caught, and the
                    // method returns false.
                    if (currentValue.equals(lovValue)) {
                        currentValueInList = true;
                        break;
                    }
                }
                
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("attributeValueExists error " + e.getMessage());
            }
        }
        return currentValueInList;
        
    }
    
    private void populateLOVAttributes(String lovName, Object lovData,
                                        boolean hasValueChanged) {
        try {

            PersistenceObject po = null;
            final Attribute theAttribute = definition.getAttribute(lovName);
            String source =
                ((AdfBCLov.AttributeMap)theAttribute.getLov().getAttributeMap().get(0)).getSource();
            // The LOV rows carry the business unit under "BUId" rather than the mapped source
            // name, so the lookup key is swapped before reading the value.
            if ("BusinessUnitId".equalsIgnoreCase(source)) {
                source = "BUId";
            }
            String target =
                ((AdfBCLov.AttributeMap)theAttribute.getLov().getAttributeMap().get(0)).getTarget();
            String displayValue =
                theAttribute.getLov().getDisplayAttributes().getString(0);


            if (lovData != null) {
                ArrayList theLOVData = (ArrayList)lovData;
                if (theLOVData != null && !theLOVData.isEmpty()) {

                    if ("SalesMethodId".equals(lovName)) {
                        po = this._getDefaultPOForLOV(theLOVData, "DefaultSalesMethodFlag");
                    } else if ("PrimaryOrganizationId".equals(lovName) || "BusinessUnitId".equals(lovName) || "BUOrgId".equals(lovName) ) {
                        po = this._getDefaultPOForLOV(theLOVData, "DefaultBUFlag");
                    } else {
                        final Object currentAttributeValue = super.get(lovName);
                        // Falls back to the lowest DisplaySequence row only when the current value
                        // is a non-empty, single-valued string that is absent from the list and is
                        // not the literal text "null". Any value containing a comma, semicolon,
                        // colon or space is treated as multi-valued and takes the first row
                        // instead.
                        if (currentAttributeValue != null && currentAttributeValue.toString().length() > 0 && !isMultiValuedString(currentAttributeValue.toString()) && !attributeValueExists(lovName, lovData, currentAttributeValue)  && !"null".equals(currentAttributeValue.toString())) {
                            po = lowestValueInList(lovName, theLOVData);
                            if (po == null)
                                po = (PersistenceObject)theLOVData.get(0);                           
                        } else {
                            po = (PersistenceObject)theLOVData.get(0);
                        }
                    }
                    if (po != null && !po.isEmpty()) {
                        Object lovValue = po.getXXX(source);
                        if (hasValueChanged) {
                            // On a user change, an optional nullable attribute is cleared rather
                            // than defaulted, so the user is not handed a value they did not pick.
                            if (!theAttribute.isMandatory() &&
                                theAttribute.isNullable()) {
                                this.put_internal(target, null);
                            } else {
                                this.put_internal(target, lovValue);
                            }
                        } else {

                            // On initial population a default is filled in only when the target is
                            // still null; existing values are kept unless they are missing from
                            // the LOV data (checked below).
                            if (this.getXXX(target) == null) {
                                if (!theAttribute.isMandatory() &&
                                    theAttribute.isNullable()) {
                                    // putXXX is used instead of put_internal on initial
                                    // population.
                                    this.putXXX(target, null);
                                } else {
                                    this.putXXX(target, lovValue);
                                    // Stores the display text next to the value under the key
                                    // target + "_lov", for example "StatusCode_lov".
                                    this.putXXX(target+"_lov", po.getXXX(displayValue));
                                }
                            } else {
                                if (super.get(lovName) != null && super.get(lovName).toString().length() > 0 && !isMultiValuedString(super.get(lovName).toString()) && !attributeValueExists(lovName, lovData, super.get(lovName)) && !"null".equals(super.get(lovName).toString())) {
                                    this.put_internal(target, lovValue);
                                }
                            }
                        }

                    }
                } else if (theLOVData == null || theLOVData.isEmpty()) {
                    if (hasValueChanged) {
                        // A "Meaning" target gets the translated "NoneSelected" text; any other
                        // target gets the literal "(none)".
                        if("Meaning".equalsIgnoreCase(target)) {
                            this.put_internal(target, Utility.getTranslatedString("NoneSelected"));
                        } else {
                            this.put_internal(target, "(none)");
                        }
                    } else {
                        if (this.getXXX(target) == null) {
                            this.putXXX(target, null);
                        }
                    }
                }
            } else if (lovData == null) {
                if (hasValueChanged) {
                    if("Meaning".equalsIgnoreCase(target)) {
                        this.put_internal(target, Utility.getTranslatedString("NoneSelected"));
                    } else {
                        this.put_internal(target, "(none)");
                    }
                } else {
                    if (this.getXXX(target) == null) {
                        this.putXXX(target, null);
                    }
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
    }    
    
    private PersistenceObject _getDefaultPOForLOV(ArrayList theLOVData, String defaultValueAttribute) {
        
        PersistenceObject po = null;
        // With a null or empty flag name the method returns null without looking at the list.
        if(defaultValueAttribute != null && defaultValueAttribute.length() > 0)
        {
            Iterator theLOVDataIterator = theLOVData.iterator();
            boolean foundDefault = false;
            while (theLOVDataIterator.hasNext()) {
                po = (PersistenceObject)theLOVDataIterator.next();
                Object obj = po.get(defaultValueAttribute);
                // A flag counts as set only when its string form parses as true with
                // Boolean.valueOf, that is "true" in any case; "Y" or "1" does not count. Without
                // a flagged row the first row is used.
                if (obj != null && Boolean.valueOf(obj.toString())) {
                    foundDefault = true;
                    break;
                }
            }
            if (!foundDefault) {
                po =
                        (PersistenceObject)theLOVData.get(0);
            }
        }
        return po;
    }    

    public void addNewChildRow(String childTypeName) {
        try {
            AdfBCTypeDefinition adfbcDef =
                (AdfBCTypeDefinition)this.definition;

            Map<String, AdfBCTypeDefinition> childTypes =
                adfbcDef.getChildTypes();
            AdfBCTypeDefinition childType = childTypes.get(childTypeName);
            JSONObject empty = Utility.readJsonFromString("{}");

            PersistenceObject p =
                new PersistenceObject(childType, empty, true, this.definition);
            p.setNewObject(true);
            ArrayList<PersistenceObject> array =
                (ArrayList<PersistenceObject>)super.get(childTypeName);
            if (array == null) {
                array = new CollectionOfPersistenceObjects();
                super.put(childTypeName, array);
            }
            // The new row goes at the head of the child collection so it shows first. The
            // collection is created on first use.
            array.add(0, p);
            if (Utility.isWriteEnabled()) {
                String primaryKey =
                    ((AdfBCTypeDefinition)(p.definition)).getPrimaryKey();
                String localId =
                    "((" + this.getObjectId() + p.getKey() + "))";
                if (primaryKey != null && localId != null) {
                    p.put_internal(primaryKey, localId);
                }
                SimpleDateFormat sdf =
                    new SimpleDateFormat(OfflineCache.getTimeFormat());
                p.set__LastCachedDateTime(sdf.format(new Date()));
            }
            providerChangeSupport.fireProviderRefresh(childTypeName);
            // Publishes the new row's key so the page flow can navigate to it.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", p.getKey());
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when adding new child row");
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
    }

    public void rollbackChild(String childTypeName, String rowKey) {
        try {
            ArrayList<PersistenceObject> array =
                (ArrayList<PersistenceObject>)super.get(childTypeName);
            PersistenceObject po = _getPOFromRowKey(array, rowKey);
            if (po != null) {
                // A checkpointed row reverts to its checkpoint. Otherwise a new row is removed and
                // a dirty row is reset. Clean rows are left unchanged and no refresh is fired.
                if (po.isCheckPointed()) {
                    po.resetToCheckPoint();
                    providerChangeSupport.fireProviderRefresh(childTypeName);
                    AdfmfJavaUtilities.flushDataChangeEvent();
                } else if (po.isDirty() || po.isNewObject()) {
                    if(po.isNewObject()) {
                        array.remove(po);
                    } else {
                        po.reset();
                    }
                    providerChangeSupport.fireProviderRefresh(childTypeName);
                    AdfmfJavaUtilities.flushDataChangeEvent();
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when adding rolling back child row");
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
    }
    
    private PersistenceObject _getPOFromRowKey(ArrayList<PersistenceObject> pos, String rowKey) {

        if(pos == null)
            return null;
                        
        for(int i = 0; i < pos.size(); i++) {
            PersistenceObject po = pos.get(i);
            // getKey() must be non-null for every row; the first row whose key matches wins.
            if(po.getKey().equals(rowKey))
                return po;
        }
        return null;
    }

    public PersistenceObject deleteChild(String childTypeName, String rowKey) {
        try {
            ArrayList<PersistenceObject> array =
                (ArrayList<PersistenceObject>)super.get(childTypeName);
            PersistenceObject po = _getPOFromRowKey(array, rowKey);
            if (array != null && po != null && array.contains(po)) {
                array.remove(po);
            } else {
                return null;
            }
            providerChangeSupport.fireProviderRefresh(childTypeName);
            AdfmfJavaUtilities.flushDataChangeEvent();
            // Returns null for a new row that was never stored on the server, so callers have
            // nothing to delete remotely; otherwise the removed row is returned.
            if (po.isNewObject()) {
                return null;
            } else {
                return po;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when adding rolling back child row");
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
        return null;        
    }
    
    public PersistenceObject deleteChild(String childTypeName, String rowKey, boolean deffered) {
       PersistenceObject childPO = deleteChild(childTypeName, rowKey);
       //collect the removed child for deferred processing
       if(deffered && childPO != null) {
            collectDeferredObjects(childPO);
       }
       return childPO;
    }    


    /**
     * Static utility method that populates the LOVs of an attribute.
     */
    public static void fetchLOV(TypeDefinition def, String url, Attribute attribute, String dependent) {
        PersistenceObject po = null;
        Boolean tempIgnoreDataSource = null;
        try {
            po = new PersistenceObject(def);
            // ignoreDataSource is turned on while LOVs are fetched and restored in finally, even
            // when the fetch returns early.
            tempIgnoreDataSource = po.ignoreDataSource;
            po.ignoreDataSource = true;
            url = oracle.apps.mobile.util.UrlUtil.getReWrittenURLForTerritories(url, (url.contains("?")));
            OfflineCache cache = new OfflineCache();
            UrlDescrip existingUrlDescrip = cache.findUrl(url);
            // When offline mode is on and the URL is already in the cache, nothing is fetched.
            if (Utility.isOfflineEnabled() && existingUrlDescrip.getUrl() != null) return;            
            
            String[] dependencies = null;            
            JSONArray depArray = null;
            // Dependencies come from the explicit array first, then from a comma-separated
            // "Dependencies" property, then from the cascading parent list; only the first source
            // found is used.
            if(attribute.getDependencies() != null) {
                depArray = attribute.getDependencies();
                dependencies = new String[depArray.length()];
                for(int i = 0; i < depArray.length(); i++) {
                    dependencies[i] = depArray.getString(i);
                }
            } else if(attribute.getProperties() != null) {
                if(attribute.getProperties().has("Dependencies"))
                    dependencies = attribute.getProperties().getString("Dependencies").split(",");
                else if(attribute.getProperties().has("CascadingParentChoiceList"))
                    dependencies = Utility.getCascadingParentChoiceList(attribute, def.getAttributes());
            }
            
            try {
                Object lovData = new ArrayList<PersistenceObject>();
                lovData = po.populateLOVs(attribute.getLov().getLovResourcePath(), dependencies, (attribute.isNullable() && !attribute.isMandatory()), null);
            }
            catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXXXX: Something went wrong in processing dependent LOVs :" +
                                   attribute.getName());
                }                
             }                    
        } catch (Exception ex) {
            if(logger.isLoggable(Level.INFO));
        } finally
        {
            if(po != null && tempIgnoreDataSource != null)
                po.ignoreDataSource = tempIgnoreDataSource;
        }
    }

    private String fetchEnclosureAsString(String url) {
        try {
            RestServiceAdapterFactory factory =
                RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter =
                factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            String connectionName = definition.getConnectionName();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Faulting enclosure connection name is " +
                            connectionName);
            }
            if (connectionName != null && connectionName.length() > 0) {
                restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            url = Utility.rewriteURLForDebug(url);
            Map<String, ?> httpHeadersValue = new HashMap<String, String>();
            HttpConnection conn =
                restServiceAdapter.getHttpConnection("GET",
                                                     url, httpHeadersValue);
            conn.setRequestProperty("Accept-Encoding",
                                    "identity");
            InputStream is = restServiceAdapter.getInputStream(conn);
            String result = Utility.readAsString(is);
            is.close();
            return result;
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when faulting in url " + url + ": " +
                               e.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
        // Any failure returns an empty string rather than null.
        return "";
    }


    public void fetchChildObjects(String key) {
        if (links != null) {
            AdfBCTypeDefinition adfbcTypeDef =
                (AdfBCTypeDefinition)this.definition;
            Map<String, AdfBCTypeDefinition> childDefinitions =
                adfbcTypeDef.getChildTypes();
            if (childDefinitions != null &&
                childDefinitions.containsKey(key)) {
                // The child collection URL is built as the self link href plus "/child/" plus the
                // key, and selfLink must be non-null here. For example, href ".../opportunities/1"
                // and key "Notes" give ".../opportunities/1/child/Notes".
                AdfBCLink link =
                    new AdfBCLink(new JSONObject("{\n" + "    \"rel\" : \"child\",\n" +
                                                 "    \"href\" : \"" + selfLink.getHref() +
                                                 "/child/" + key + "\",\n" +
                                                 "    \"name\" : \"" + key +
                                                 "\",\n" +
                                                 "    \"kind\" : \"collection\"\n" +
                                                 "  }"));
                ModelStats.getInstance().startTransaction("Fault in child additional rows" + key); 
                try {
                    String url = link.getHref();
                    // Throttle: a background fetch for the same child URL starts at most once
                    // every 15 seconds (15*1000 ms). The map is static and shared by all rows, so
                    // two rows with the same self link share one window; entries are never
                    // removed.
                    if(!childBackgroundFetchTimes.containsKey(url) || ((new Date().getTime()) - (childBackgroundFetchTimes.get(url))) > 15*1000) {
                        Thread childAdditionalRowsFetchTherad = new Thread(new ChildAdditionalRowsFetchThread(url, key));
                        childAdditionalRowsFetchTherad.start();
                        // The time is recorded after start(), so two callers racing past the check
                        // can both start a thread for the same URL.
                        childBackgroundFetchTimes.put(url, new Long((new Date()).getTime()));
                    }
                    
                    // This is logged when the fetch is started or skipped by the throttle, not
                    // when it finishes.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("XXX Successfully faulted in additional rows for " + key);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("XXX Exception when faulting in " + key +
                                       ": " + e.toString());
                    }
                } 
            } 
        }
    }

}
