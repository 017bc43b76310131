package oracle.apps.mobile.persistence;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.microedition.io.HttpConnection;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.demo.DemoAction;
import oracle.apps.mobile.persistence.offline.cache.AttachmentDescrip;
import oracle.apps.mobile.persistence.offline.cache.CacheException;
import oracle.apps.mobile.persistence.offline.cache.LOVDescrip;
import oracle.apps.mobile.persistence.offline.cache.ManyToManyRelDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.UrlUtil;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistenceObject extends HashMap<String, Object> {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PersistenceObject.class);
  private AdfBCLink selfLink = null;
  
  private TypeDefinition parentTypeDefinition = null;

  public JSONObject persistenceObject = null;

  private String changeIndicator = "";
  private boolean ignoreDataSource = false;
  private static final Map<String, Long> childBackgroundFetchTimes = new ConcurrentHashMap<String, Long>();

  protected ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);

  private TypeDefinition definition = null;
  protected JSONArray links = null;

  /**
   * Background runner for a refresh. Failures are only logged, so the caller's cached result stays
   * in place.
   */
  class LOVDataFetchThread implements Runnable {
    String url;
    boolean isLOV;
    boolean hasTargetResource;

    public LOVDataFetchThread(final String url, final boolean isLOV) {
      this.url = url;
      this.isLOV = isLOV;
      this.hasTargetResource = false;
    }
    
    public LOVDataFetchThread(final String url, final boolean isLOV, final boolean hasTargetResource) {
      this.url = url;
      this.isLOV = isLOV;
      this.hasTargetResource = hasTargetResource;
    }

    @Override
    public void run() {
      try {
        _getRemoteChildObject(url, isLOV, hasTargetResource);
      } catch (Exception e) {
        logger.warning("Something went wrong while doing a background refresh");
        if (logger.isLoggable(Level.WARNING))
          logger.warning(e.toString());
      }
    }
  }

  private final class Pair<T, U> {
    public final T first;
    public final U second;

    public Pair(final T t, final U u) {
      this.first = t;
      this.second = u;
    }
  }
  
  /**
   * Handles keys of the form Type__Field that name a grandchild value reached through a parent's
   * "relationship" child property. Returns null when there is no parent definition or no matching
   * property.
   */
  private Object handleMMRelationship(final Object key) {
    TypeDefinition parentTypeDef = parentTypeDefinition;
    if (parentTypeDef == null)
      return null;

    if (parentTypeDef.getChildProperties() != null) {
      String strKey = String.valueOf(key);
      final Pair<String, HashMap<String, String>> childFound = findGrandChildProperties(parentTypeDef, strKey);
      if (childFound != null) {
        if (childFound.first != null && childFound.second.size() > 0) {
          return getMMRelationshipObject(childFound.second, childFound.first, strKey);
        }
      }
    }

    return null;
  }
  
  /**
   * Returns the first child property whose "target" equals the part of the key before the double
   * underscore and whose type is "relationship". Returns null if none matches. Map iteration order
   * decides which one wins when several match.
   */
  private Pair<String,HashMap<String, String>> findGrandChildProperties(TypeDefinition parentTypeDef, String grandChildName) {
    if (parentTypeDef.getChildProperties() != null) {
      for (String childPropertyName : parentTypeDef.getChildProperties().keySet()) {
        HashMap<String, String> childProperty =
                                                (HashMap<String, String>)parentTypeDef.getChildProperties().get(childPropertyName);
        if (childProperty != null && childProperty.size() > 0 && childProperty.get("target") != null &&
            childProperty.get("target").equals(extractKeyContainingDoubleUnderscores(grandChildName)) &&
            "relationship".equalsIgnoreCase(childProperty.get("type"))) {
          Pair<String, HashMap<String, String>> retVal =
                                                new Pair<String, HashMap<String, String>>(childPropertyName, childProperty);
          return retVal;
        }
      }
    }
    return null;
  }


  /**
   * Fetches the target relation's rows and finds the row whose primary key matches this object's
   * own primary key, compared case-insensitively as strings. It takes the first grandchild item's
   * field, stores it under grandChildName, and fires a refresh for childName. Every failure ends
   * in null.
   */
  private Object getMMRelationshipObject(HashMap<String, String> properties, String childName, 
                                         String grandChildName) {

    try {
      if (properties != null) {
        String childPropertyType = properties.get("type");
        String targetName = properties.get("target");
        
        if ("relationship".equalsIgnoreCase(childPropertyType) &&
            targetName.equals(extractKeyContainingDoubleUnderscores(grandChildName))) {
          if (logger.isLoggable(Level.INFO)) {
            logger.info("**** : childName: " + childName);
            logger.info("**** : grandChildName: " + grandChildName);
            logger.info("**** : targetName : " + targetName);
          }

          JSONArray grandChildData = _populateChildWithTargetRelation(childName, targetName);

          // Keys starting with "__" are skipped. After split only the first two parts are used, so
          // "A__B__C" reads field B.
          if (grandChildName != null && grandChildData != null &&
              grandChildName.contains("__") && ! grandChildName.startsWith("__")) {
            String[] xyz = grandChildName.split("__");
            String grandChildType = xyz[0];
            String grandChildFieldName = xyz[1];
            AdfBCTypeDefinition childDef = (AdfBCTypeDefinition)getTypeDefinition();
            String childPrimaryKey = childDef.getPrimaryKey();
            Object childPrimaryKeyValue = getXXX(childPrimaryKey);

            if (logger.isLoggable(Level.INFO)) {
              logger.info("**** : JSON current childPrimaryKey : " + childPrimaryKey);
              logger.info("**** : current childPrimaryKeyValue : " + childPrimaryKeyValue);

              logger.info("**** : current grandChildFieldName : " + grandChildFieldName);
              logger.info("**** : current childData size : " + grandChildData.length());
              logger.info("**** : grand child Type : " + grandChildType);
            }

            for (int index = 0; index < grandChildData.length(); index++) {
              JSONObject gandChildJson = grandChildData.getJSONObject(index);
              // The grandchild row is looked up by the child definition's primary key name, so
              // both sides must share that attribute name.
              Object primaryKeyValue = gandChildJson.get(childDef.getPrimaryKey());
              if (logger.isLoggable(Level.INFO)) {
                logger.info("**** : Checking child JSON: " + gandChildJson.names());
                
                for (int ii = 0; ii < gandChildJson.names().length(); ii++) {
                  String key = gandChildJson.names().getString(ii);
                  logger.info("key: " + key + ", value: " + gandChildJson.get(key));
                }
                logger.info("**** : Checking primaryKeyValue: " + String.valueOf(primaryKeyValue));
              }

              // if the current child entry primary key value equals this grand child primary key value
              if (childPrimaryKeyValue != null && primaryKeyValue != null &&
                  childPrimaryKeyValue.toString().equalsIgnoreCase(primaryKeyValue.toString())) {
                logger.info("**** : Matched child primary key value");
                try {
                  // get the grand child type and check for the relevant field
                  JSONArray grandChildItems = (JSONArray)gandChildJson.get(grandChildType);

                  if (grandChildItems != null && grandChildItems.length() > 0) {
                    JSONObject grandChildItem = grandChildItems.getJSONObject(0);
                    putXXX(grandChildName, grandChildItem.get(grandChildFieldName));
                      providerChangeSupport.fireProviderRefresh(childName);
                    return grandChildItem.get(grandChildFieldName);
                  }
                } catch (Exception ex) {
                  // this indicates that the value in this JSON field was not a child's table
                  logger.info("**** childJson not type: " + grandChildType);
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.INFO)) {
        e.printStackTrace();
      }
    }
    logger.info("xxxx Did not find grand child object");
    return null;
  }
  
 
  class ChildAdditionalRowsFetchThread implements Runnable {
    String url;
    Object childName;

    public ChildAdditionalRowsFetchThread(final String url, final Object childName) {
      this.url = url;
      this.childName = childName;
    }

    @Override
    public void run() {
      try {
          fetchAdditionalChildObjects(url, childName);
      } catch (Exception e) {
        if (logger.isLoggable(Level.WARNING))
          logger.warning("Something went wrong while doing a background fetch for additional rows");
        if (logger.isLoggable(Level.WARNING))
          logger.warning(e.toString());
      }
    }
  }

  /**
   * Fetches up to 500 further rows (offset 0) for childName and replaces the cached child
   * collection under that key. It then schedules a UI refresh. It does nothing when offline or
   * when the policy is LOCAL.
   */
  private void fetchAdditionalChildObjects(String url, final Object childName) {
    try {
      if (childName == null)
        return;

      JSONObject result = new JSONObject();

      if (!Utility.isOffline() && (TypeLibrary.DATA_FETCH_SOURCE.LOCAL !=
          TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()))) {
        url = url + UrlUtil.getURI(definition, null, 0, 500, null, null, (String)childName);
        if (logger.isLoggable(Level.FINEST))
          logger.finest("VIK : fetchAdditionalChildObjects final url = " + url);
        result = getRemoteChildObject(url, false);

        if (result != null) {
          JSONArray items = result.optJSONArray("items");
          CollectionOfPersistenceObjects fakeArray = new CollectionOfPersistenceObjects();
          if (items != null && items.length() > 0) {
            for (int ii = 0; ii < items.length(); ii++) {
              Object itemObject = items.get(ii);
              if (itemObject instanceof JSONObject) {
                PersistenceObject p = null;
                if (childName != null) {
                  if (definition instanceof AdfBCTypeDefinition) {
                    AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)definition;
                    Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();
                    if (childTypes != null) {
                      JSONObject jsonObject = (JSONObject)itemObject;
                      AdfBCTypeDefinition childType = childTypes.get(childName);
                      p = new PersistenceObject(childType, jsonObject, false, definition);
                    }
                  }
                }
                
                if (p != null) {
                  fakeArray.add(p);
                }
              }
            }
          }
          ModelStats.getInstance().endTransaction();
          // super.put bypasses any overridden put in this class, so the stored collection is not
          // routed through it.
          super.put(childName.toString(), fakeArray);
          MafExecutorService.execute(new UIDataRefreshThread(childName.toString()));
        }
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("XXX Exception when faulting in url " + url + ": " + e.toString());
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
    }
  }
  
  class UIDataRefreshThread implements Runnable {
      String key;
      
      public UIDataRefreshThread(String key){
        this.key = key;
      }

      public void run() {
          logger.finest("VIK : UIDataRefreshThread : fireProviderRefresh called for " + key);
          if (key != null) {
              providerChangeSupport.fireProviderRefresh(key);
              AdfmfJavaUtilities.flushDataChangeEvent();
          }
      }
  }

  private JSONObject fetchChildObject(final String url, final boolean isLOV) throws Exception {

    return fetchChildObject(url, isLOV, false);
  }

  /**
   * Picks one JSON result by priority. A cached LOV or many-to-many copy comes first, then the
   * network when online and the fetch policy allows. The network is also tried under the LOCAL
   * policy, but only for LOVs whose URL contains "/child/". Returns an empty JSONObject when
   * neither source applies, so callers see no items rather than null.
   */
  private JSONObject fetchChildObject(String url, final boolean isLOV, final boolean hasTargetResource) {
    // rewrite the URL for territories
    url = UrlUtil.getReWrittenURLForTerritories(url, url.contains("?"));

    OfflineCache cache = new OfflineCache();
    UrlDescrip existingUrlDescrip = cache.findUrl(url);
    JSONObject result = new JSONObject();

    // first priority: show the locally cached value
    if (isLOV && Utility.isOfflineEnabled() && (existingUrlDescrip.getUrl() != null)) {
      final LOVDescrip lovDescrip = cache.getLOV(existingUrlDescrip.getId());
      result = lovDescrip.getData();
    } else if (hasTargetResource && Utility.isOfflineEnabled() && (existingUrlDescrip.getUrl() != null)) {
      final ManyToManyRelDescrip childRelationshipDescrip = cache.getManyToManyRelation(existingUrlDescrip.getId());
      result = childRelationshipDescrip.getData();
    }

    // Only go to the network when online and the fetch policy allows it
    if (!Utility.isOffline() &&
        (ignoreDataSource || (TypeLibrary.DATA_FETCH_SOURCE.LOCAL !=
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy())) || 
        (TypeLibrary.DATA_FETCH_SOURCE.LOCAL == 
         TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy())) && isLOV &&
        url.contains("/child/"))) {// second priority is to hit the network to get
      // the latest data
      if (result != null && result.length() > 0) {
        if (hasTargetResource) {
          result = _getRemoteChildObject(url, false, true);
        } else if (!childBackgroundFetchTimes.containsKey(url) ||
                   ((new Date().getTime() - (childBackgroundFetchTimes.get(url)).longValue()) > 15 *
                    1000)) {
          final Thread dataFetchThread = new Thread(new LOVDataFetchThread(url, isLOV));
          dataFetchThread.start();
          // The time is recorded after start(), so two callers racing on the same URL can both
          // start a refresh before either records it.
          childBackgroundFetchTimes.put(url, new Long(new Date().getTime()));
        }
      } else {
        // third priority is to simply to do a blocking call and fetch the data
        if (hasTargetResource) {
          result = _getRemoteChildObject(url,false,true);
        }else {
          result = getRemoteChildObject(url, isLOV);
        }
      }
    }

    return result;
  }

  // Builds the child rows (optionally led by an empty "none" row) from the fetched JSON
  private ArrayList<PersistenceObject> getChildObjects(final String url, final Object childName,
                                                       final boolean isLOV, boolean isNullable) {
    try {

      JSONObject result = fetchChildObject(url, isLOV);
      if (result == null) {
        return new CollectionOfPersistenceObjects();
      }

      JSONArray items = result.optJSONArray("items");
      CollectionOfPersistenceObjects fakeArray = new CollectionOfPersistenceObjects();
      if (items != null && items.length() > 0) {
        for (int ii = 0; ii < items.length(); ii++) {
          Object itemObject = items.get(ii);
          if (itemObject instanceof JSONObject) {
            PersistenceObject p = null;
            // Rows for a named child are built from that child's type definition. Without a child
            // name, the rows are LOV rows of this object's own definition, filled key by key, and
            // they carry the self link and change indicator.
            if (childName != null) {
              if (definition instanceof AdfBCTypeDefinition) {
                AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)definition;
                Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();
                if (childTypes != null) {
                  JSONObject jsonObject = (JSONObject)itemObject;
                  AdfBCTypeDefinition childType = childTypes.get(childName);
                  p = new PersistenceObject(childType, jsonObject, false, definition);
                }
              }
            } else {
              p = new PersistenceObject(definition, null, false);
              // set the property values into the object
              JSONObject jsonObject = (JSONObject)itemObject;
              try {
                p.persistenceObject = jsonObject;
                if (jsonObject != null && jsonObject.has("links")) {
                  Object o = jsonObject.get("links");
                  if (o instanceof JSONArray) {
                    JSONArray array = (JSONArray)o;
                    p.links = array;
                    if (array != null) {
                      for (int i = 0; i < array.length(); i++) {
                        AdfBCLink link = new AdfBCLink(array.getJSONObject(i));
                        if ("self".equals(link.getRelationship())) {
                          // adding the selfLink info to each PO instance
                          p.selfLink = link;
                          JSONObject properties = link.getProperties();
                          if (properties != null && properties.has("changeIndicator")) {
                            p.changeIndicator = properties.getString("changeIndicator");
                          }
                          // Only the first "self" link is used.
                          break;
                        }
                      }
                    }
                  }
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING))
                  logger.warning("Unable to set self link while getting child objects");
              }
              Iterator<String> it = jsonObject.keys();
              while (it.hasNext()) {
                String k = it.next();
                p.putXXX(k, jsonObject.get(k));
              }
              if (p != null && ii == 0 && isNullable) {
                PersistenceObject emptyPO = new PersistenceObject(definition, null, false);
                Iterator<String> it1 = jsonObject.keys();
                while (it1.hasNext()) {
                  String k = it1.next();
                  if (!(jsonObject.get(k) instanceof JSONArray))
                    if ("Meaning".equalsIgnoreCase(k))
                      emptyPO.putXXX(k, Utility.getTranslatedString("NoneSelected"));
                    else
                      emptyPO.putXXX(k, "(none)");
                  else
                    emptyPO.putXXX(k, new JSONArray());
                }
                if (emptyPO != null) {
                  fakeArray.add(0, emptyPO);
                }
              }
            }
            if (p != null) {
              fakeArray.add(p);
            }
          }
        }
      }
      // The transaction is closed only on success. Exceptions skip endTransaction.
      ModelStats.getInstance().endTransaction();
      return fakeArray;
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("XXX Exception when faulting in url " + url + ": " + e.toString());
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the "items" array of a many-to-many fetch, or null when the fetch gives no result or
   * fails.
   */
  private JSONArray _getChildObjectWithTargetResource(final String url) {
    try {
      logger.info("xxx _getChildObjectWithTargetResource xxx Target url: " + url);
      JSONObject result = fetchChildObject(url, false, true);
      if (result == null) {
        return null;
      }

      JSONArray items = result.optJSONArray("items");
      return items;

    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("XXX Exception when faulting in url " + url + ": " + e.toString());
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
    }
    return null;
  }

  private JSONObject getRemoteChildObject(final String url, final boolean isLOV) {
    // forward call
    return _getRemoteChildObject(url, isLOV, false);
  }

  /**
   * Does the blocking GET for a child or LOV URL and returns the parsed body. Returns null when
   * there is no connection name or no input stream. Any failure is rethrown as CacheException, so
   * background runners must catch it.
   */
  private JSONObject _getRemoteChildObject(String url, final boolean isLOV, final boolean hasTargetResource) {

    // If in demo mode, forward call to DemoAction
    if (Utility.isDemoMode()) {
      return (DemoAction.getInstance().getRemoteChildObject(url));
    }

    RestBasedResponse response = null;
    RestServiceAdapter restServiceAdapter =
      RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
    // The adapter may carry properties from an earlier request, so they are cleared before this
    // one is built.
    restServiceAdapter.clearRequestProperties(); // Clear request properties from last
     String connectionName= definition.getConnectionName();
     if (logger.isLoggable(Level.INFO))
     {
       logger.info("XXX Faulting child connection name is " + connectionName);
       logger.info("XXX is LOV - " + isLOV + ", url: " + url);
     }      
     if (connectionName != null && connectionName.length() > 0) {
       try {
  restServiceAdapter.getConnectionEndPoint(connectionName);
         
  url = Utility.rewriteURLForDebug(url);
  // do a REST call to fetch the remote data
  final HashMap httpHeadersValue = new HashMap();        

  if(logger.isLoggable(Level.INFO))
    logger.info("getRemoteChildObject url: " + url);
        
  HttpConnection conn = restServiceAdapter.getHttpConnection("GET", url, httpHeadersValue);
  // Asks for an uncompressed body, because the stream is handed straight to the JSON reader.
  conn.setRequestProperty("Accept-Encoding", "identity");
  Locale locale = Locale.getDefault();
  // Turns the Java locale form into the HTTP language-tag form, so en_US is sent as en-US.
  conn.setRequestProperty("Accept-Language", locale.toString().replace('_', '-'));
  final InputStream is = restServiceAdapter.getInputStream(conn);
  
  JSONObject result = null;
  
  if (is != null) {
    result = Utility.readJson(is);
    is.close();
    
    // cache LOVs and many-to-many relationships locally
    if (isLOV && Utility.isOfflineEnabled() && !Utility.isOffline()) {
      _storeLOVLocally(_storeUrlLocally(url), result);
    } else if (hasTargetResource && Utility.isOfflineEnabled() && !Utility.isOffline()) {
      _storeChildRelationshipLocally(_storeUrlLocally(url), result);
    }
  } else {
    if (logger.isLoggable(Level.INFO))
      logger.info("XXX: Unable to fetch child objects remotely for url: " + url);
  }
    
  return result;
       } catch (Exception e) {
         if (logger.isLoggable(Level.SEVERE))
    logger.stackTrace(e);
         throw new CacheException("XXX: Unable to fetch child objects remotely");
       }
     }
    return null;
  }

  private int _storeUrlLocally(final String url) {
    OfflineCache cache = new OfflineCache();
    UrlDescrip urlDescrip = new UrlDescrip();
    urlDescrip.url = url;
    int urlId = cache.addUrl(urlDescrip);
    return urlId;
  }

  private void _storeLOVLocally(final int urlId, final JSONObject result) {
    OfflineCache cache = new OfflineCache();
    LOVDescrip lovDescrip = new LOVDescrip();
    lovDescrip.setUrlId(urlId);
    lovDescrip.setData(result);
    cache.addLOV(lovDescrip);
  }

  private void _storeChildRelationshipLocally(final int urlId, final JSONObject result) {
    OfflineCache cache = new OfflineCache();
    ManyToManyRelDescrip cChildRelationshipDescrip = new ManyToManyRelDescrip();
    cChildRelationshipDescrip.setUrlId(urlId);
    cChildRelationshipDescrip.setData(result);
    cache.addManyToManyRelation(cChildRelationshipDescrip);
  }

  private void _storeAttachmentLocally(final int urlId, final String filePath, final String documentId) {
    _storeAttachmentLocally(urlId, filePath, documentId, false);
  }

  /**
   * Does nothing when filePath is null. The timestamp flag is passed on to the cache's
   * addAttachment.
   */
  private void _storeAttachmentLocally(final int urlId, final String filePath, final String documentId,
                                       boolean appendTimeStampToFilePath) {
    if (filePath != null) {
      OfflineCache cache = new OfflineCache();
      AttachmentDescrip attachmentDescrip = new AttachmentDescrip();
      attachmentDescrip.setDocumentId(documentId);
      attachmentDescrip.setFilePath(filePath);
      attachmentDescrip.setUrlId(urlId);
      cache.addAttachment(attachmentDescrip, appendTimeStampToFilePath);
    }
  }
}
