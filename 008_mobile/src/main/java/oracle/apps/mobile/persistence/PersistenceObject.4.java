package oracle.apps.mobile.persistence;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCLov;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.cache.AttachmentDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A map of attribute values for one row; get() is overridden so that a missing value can be
 * computed, cached, or faulted in from the server or the offline cache on first read.
 */
public class PersistenceObject extends HashMap<String, Object> {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PersistenceObject.class);


  /**
   * Runs one background fetch of the additional rows for a child collection; any failure is only
   * logged, so the caller is never told.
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
   * Listeners registered here are notified when populating a list of values changes an attribute
   * value.
   */
  public PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  private AdfBCLink selfLink = null;
  public JSONObject persistenceObject = null;
  private boolean local;
  /**
   * Shared by all instances and keyed by child collection URL; each value is the time in
   * milliseconds when the last background fetch for that URL was started, and is used to throttle
   * repeat fetches.
   */
  private static final Map<String, Long> childBackgroundFetchTimes =
    new ConcurrentHashMap<String, Long>();

  private TypeDefinition definition = null;
  protected JSONArray links = null;
  /**
   * Returned as is for the pseudo-key "__lastCachedDateTime".
   */
  public String __lastCachedDateTime;


  @Override
  public Object get(Object key) {
    try {
      // These keys are answered before the null check, so they never reach the stored map.
      if ("key".equals(key) || "rowKey".equals(key)) {
        return getKey();
      }
      String strKey;
      String[] attributeSet;
      Map<String, Attribute> attributes;
      Object result;
      // A null or empty key yields null. A key that is not a String makes the cast throw, and the
      // outer catch then returns null.
      if (key == null || "".equals((String)key)) {
        return null;
      }      
      strKey = (String)key;
      
      // Reserved pseudo-keys are matched case-insensitively and never read the stored map.
      if (strKey.equalsIgnoreCase("__lastCachedDateTime")) {
        return __lastCachedDateTime;
      }

      if (strKey.equalsIgnoreCase("__transientData")) {
        return getTransientData();
      }
      
      if (strKey.equalsIgnoreCase("__objectId")) {
        return getObjectId();
      }

      if (strKey.equalsIgnoreCase("__local")) {
        try {
          return String.valueOf(isLocal());
        } catch (Exception e) {
          // On failure this returns Boolean false, not the string "false" that the normal path
          // returns.
          return false;
        }
      }

      result = getXXX(key);
      // A key of the form "child__attr" that getXXX and handleMMRelationship cannot resolve is
      // read from the first row of that child collection. For example, "Contacts__Name" reads Name
      // from Contacts.get(0).
      if (result == null && strKey.contains("__") && !strKey.startsWith("__")) {
        logger.info("xxx trying to handle MM");
       result = handleMMRelationship(key);
      }
      if (result == null && strKey.contains("__") && !strKey.startsWith("__")) {
        // Only parts[0] and parts[1] are used, so any text after a second "__" is ignored.
        String[] parts = strKey.split("__");
        String childCollectionName = parts[0];
        boolean hasChildType = false;
        
        if (definition instanceof AdfBCTypeDefinition) {
          AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)definition;        
          Map<String, AdfBCTypeDefinition> childTypes = adfbcTypeDef.getChildTypes();
          
          if (childTypes != null && childTypes.containsKey(childCollectionName)) {
            hasChildType = true;
          }
        }
        // Resolving the collection may fault it in from the server.
        if (hasChildType) {
          Object obj = get(childCollectionName);
          
          if (obj instanceof ArrayList) {
            ArrayList children = (ArrayList)obj;
            
            if (children.size() > 0) {
              PersistenceObject child = (PersistenceObject)children.get(0);
              // The flattened value is stored under the full key, with "" standing in for null.
              // The value returned is still the child's own value, which may be null.
              if (child.get(parts[1]) == null ){
                super.put(strKey, "");
              } else {
                super.put(strKey, child.get(parts[1]));
              }
              return child.get(parts[1]);              
            } else {
              return null;
            }
          } else return (null);
        }
      }

      // For "compositeKey:A:B" this joins the stored values of A and B with ':'. For example, A=1
      // and B=X give "1:X". A missing attribute contributes the text "null".
      if (result == null && strKey.startsWith("compositeKey:")) {
        String[] tokens = strKey.split(":");
        String retVal = "";

        for (int i = 1; i < tokens.length; i++) {
          if (i > 1) {
            retVal = retVal + ":";
          }
          retVal = retVal + super.get(tokens[i]);
        }

        return (retVal);
      }

      if (result == null) {
        // The key is assumed to end in "_lov". The last four characters are dropped to get the
        // attribute name, so "DeptId_lov" becomes "DeptId". If a mapping exists for that name, it
        // replaces the name.
        if (strKey.contains("_lov")) {
          String realLOVAttribute = strKey.substring(0, strKey.length() - 4);
          if (getLOVMapping(realLOVAttribute) != null) {
            realLOVAttribute = getLOVMapping(realLOVAttribute);
          }
          // Data in the backing JSON row is preferred. The stored map value is used only when the
          // JSON has no value. putLOV stores the list under the key, and the key is read back
          // afterwards.
          if (null != persistenceObject && null != realLOVAttribute && !persistenceObject.isNull(realLOVAttribute)) {
            putLOV(definition.getAttribute(realLOVAttribute), persistenceObject, persistenceObject.get(realLOVAttribute),
                   false, getLOVMapping(realLOVAttribute) != null ? realLOVAttribute
                                                                  : null);
          } else if (super.get(realLOVAttribute) != null) {
            putLOV(definition.getAttribute(realLOVAttribute), persistenceObject, super.get(realLOVAttribute),
                   false,
                   getLOVMapping(realLOVAttribute) !=
                   null ? realLOVAttribute : null);
          }
          return (super.get(strKey));
        }

        attributes = definition.getAttributes();
        attributeSet = definition.getAttributeNames();

        for (String theAttributeName : attributeSet) {
          Attribute theAttribute = attributes.get(theAttributeName);

          if (theAttribute.getLov() != null) {
            AdfBCLov theLov = theAttribute.getLov();

            // This handles a key that names the child reference of some attribute's list of
            // values. The list is fetched from its resource path using the parent attributes it
            // depends on.
            if (key.equals(theLov.getChildRef())) {
              if (theLov.getLovResourcePath() != null) {
                String[] dependencies = (String[])null;

                // Dependency sources in priority order: the CascadingParentChoiceList property,
                // then the dependencies array, then the comma-separated "Dependencies" property.
                // If none is present, the dependencies stay null.
                if (theAttribute.getProperties() != null &&
                    theAttribute.getProperties().has("CascadingParentChoiceList") &&
                    theAttribute.getProperties().getString("CascadingParentChoiceList") != null) {
                  dependencies =
                    Utility.getCascadingParentChoiceList(theAttribute, attributes);
                } else {
                  if (theAttribute.getDependencies() != null) {
                    JSONArray depArray = theAttribute.getDependencies();

                    dependencies = new String[depArray.length()];

                    for (int i = 0; i < depArray.length(); i++) {
                      dependencies[i] = (String)depArray.getString(i);
                    }
                  } else if (theAttribute.getProperties() != null &&
                             theAttribute.getProperties().has("Dependencies") &&
                             theAttribute.getProperties().getString("Dependencies") != null) {
                    dependencies =
                        theAttribute.getProperties().getString("Dependencies").split(",");
                  }
                }

                // A blank entry is allowed only when the attribute is nullable and not mandatory.
                Object lovData =
                  this.populateLOVs(theLov.getLovResourcePath(), dependencies,
                                    theAttribute.isNullable() && !theAttribute.isMandatory(),
                                    null);

                putXXX((String)key, lovData); // write in the original key - otherwise we will re-fetch it next time.
                // The old value is captured before populateLOVAttributes changes it, so that the
                // change event carries both the old and the new value.
                Object theAttributeValueOld = super.get(theAttributeName);
                this.populateLOVAttributes(theAttributeName, lovData, false);
                propertyChangeSupport.firePropertyChange(theAttributeName,
                                                         theAttributeValueOld,
                                                         super.get(theAttributeName));

                return (Object)lovData;
              } else {
                if (logger.isLoggable(Level.WARNING)) {
                  logger.warning("XXXXX Something went wrong trying to figure out the lov url");
                }
              }
            }
          }
        }

        // A new row has no server links yet, so each declared child collection starts as an empty
        // stored list. Later reads then return that list without contacting the server.
        if (this.links == null && this.isNewObject()) {
          if (definition instanceof AdfBCTypeDefinition) {
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)definition;
            Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();

            if (childTypes != null) {
              AdfBCTypeDefinition childType = (AdfBCTypeDefinition)childTypes.get(key);

              if (childType != null) {
                if (logger.isLoggable(Level.FINE)) {
                  logger.fine("XXXXX get() trying to create new row for child " +
                              key);
                }

                ArrayList<PersistenceObject> fakeArray =
                  new ArrayList<PersistenceObject>();

                putXXX((String)key, fakeArray);

                return super.get(key);
              }
            }
          }
        } else {
          // Local rows are never faulted in from the server. For them, the method goes on to the
          // result handling and returns null.
          if (!local) {
            if (this.links != null) {
              for (int i = 0; i < this.links.length(); i++) {
                JSONObject item = this.links.getJSONObject(i);
                AdfBCLink link = new AdfBCLink(item);
              // Only the self link of an attachment resource is used to fault in enclosure
              // content. Other links fall through to the lookup by link type below.
              if (link.getName().toLowerCase().contains("attachment") &&
                  "self".equalsIgnoreCase(link.getRelationship())) { 
                  // really want to check for prefetch content key
                  key = strKey.contains("_prefetchedURL")?strKey.substring(0, strKey.indexOf("_prefetchedURL")):key;
                  // nothing to fault in without a key
                  if ((key == null) || "".equals(key)) {
                    continue;
                  }
                  if (logger.isLoggable(Level.INFO)) {
                    logger.info("XXX Faulting in enclosure for key " + key);
                  }
                  String url = link.getHref() + "/enclosure/" + key;
                  String filePath = "";
                  OfflineCache cache = new OfflineCache();
                  UrlDescrip existingUrlDescrip = cache.findUrl(url);
                  /*check if url already exists in urllocator table*/
                  if(existingUrlDescrip.getUrl()!=null){
                     // For a prefetched key the file path is looked up by attachment id, and the
                     // value is stored under the full prefetched key.
                     if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                      key = strKey; //use this key instead                     
                      String attachmentIdentifier =
                        Utility.generateAttachmentId(url);
                      filePath =
                          cache.getAttachmentFileURL(attachmentIdentifier);
                      if (logger.isLoggable(Level.INFO)) {
                        logger.info("TRC : Reconstructed Key :" + key +
                                    " : attachmentIdentifier " +
                                    attachmentIdentifier + " filePath =" +
                                    filePath);
                      }
                     
                     } else {
                     AttachmentDescrip attachmentDescrip =
                       cache.getAttachment(existingUrlDescrip.getId());
                     filePath = attachmentDescrip.getFilePath();
                       /* Handling Picture Attachments by downloading the latest one in background and return the existing url*/
                       if (!Utility.isOffline() && attributes.containsKey(key)) {
                         Attribute attrDef = (Attribute)attributes.get(key);
                         if ("attachment".equals(attrDef.getType()) &&
                         "FileContents".equalsIgnoreCase(strKey)) {                
                          String attachmentIdentifier =
                           Utility.generateAttachmentId(url); 
                         if(filePath == null ||
                             "".equals(filePath)) { 
                           filePath =
                             this._getFilePath(attachmentIdentifier);              
                          // Picture attachments download in the background, and "" is returned for
                          // this read.
                          if("pictureattachment".equalsIgnoreCase(link.getName())) {
                          downloadAttachmentInBG(existingUrlDescrip.getId(),
                                                              url,
                                                              filePath, strKey,
                                                              attachmentIdentifier,
                                                              true);
                             return "";
                          }else {                          
                             //prefetch thumbnail
                              this._storeAttachmentLocally(this._storeUrlLocally(url),
                                                           this.downloadAttachmentStream(url,filePath),
                                                           attachmentIdentifier);
                              putXXX(strKey, filePath);
                             return filePath;
                          }                  
                         }else {
                          // A cached picture older than 60 * 1000 = 60000 ms is downloaded again
                          // in the background. The existing path is served until the download
                          // completes.
                          if("pictureattachment".equalsIgnoreCase(link.getName()) &&
                            attachmentDescrip.getTimestamp()>0 &&
                             new Date().getTime()-attachmentDescrip.getTimestamp()>(60*1000)){                     
                             String newFilePath = this._getFilePath(attachmentIdentifier);                        
                             downloadAttachmentInBG(existingUrlDescrip.getId(),
                                                           url,
                                                           newFilePath,
                                                           strKey,
                                                           attachmentIdentifier,
                                                           true);
                             return filePath; //return the old filePath for now
                          }
                        } 
                       } 
                      
                    }
                   
                  }
                  // Only a non-empty path is cached, but the path is returned even when it is
                  // empty or null.
                  if(filePath!=null && !"".equals(filePath)){
                     putXXX((String)key, filePath);
                  }
                  return  filePath; 
                  }
                    
                  // Cache miss while online.
                  if (!Utility.isOffline()) {                    
                     filePath = null;
                     if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                      key = strKey; //use this key instead
                      String attachmentIdentifier =
                        Utility.generateAttachmentId(url);
                     filePath =
                      cache.getAttachmentFileURL(attachmentIdentifier);
                     // If the cache has no file for this attachment, the offline copy named by the
                     // row's FileName is used when one exists.
                     if (null == filePath || filePath.isEmpty()) { 
                         String mFileName = (String)super.get("FileName");
                         String mFileNameForDecodeImage = Utility.retreiveOfflineDecodeAttachment(mFileName);
                         // fall back to the offline copy named by FileName
                         if (null != mFileNameForDecodeImage) {
                           filePath = mFileNameForDecodeImage;
                         }
                     } 
                     if (logger.isLoggable(Level.INFO)) {
                       logger.info("TRC : Reconstructed Key -:" + key +
                                   " : attachmentIdentifier " +
                                   attachmentIdentifier + " filePath =" +
                                   filePath);
                     }
                   } else if (attributes.containsKey(key)) {                                
                        Attribute attrDef = (Attribute)attributes.get(key);
                        if ("attachment".equals(attrDef.getType()) &&
                          "FileContents".equalsIgnoreCase(strKey)) {                
                         String attachmentIdentifier =
                           Utility.generateAttachmentId(url);
                         if (filePath == null ||
                             "".equals(filePath)) {
                            filePath =
                            this._getFilePath(attachmentIdentifier);              
                         } 
                         if ("pictureattachment".equalsIgnoreCase(link.getName())) {
                         downloadAttachmentInBG(this._storeUrlLocally(url),
                                              url, filePath, (String)key,
                                              attachmentIdentifier, true);
                         return "";
                        }else{
                         this._storeAttachmentLocally(this._storeUrlLocally(url),
                                                      this.downloadAttachmentStream(url,
                                                                                    filePath),
                                                      attachmentIdentifier);
                        putXXX(strKey, filePath);
                        return filePath;
                       }
                     }
                   }
                 if(filePath!=null && !"".equals(filePath)){
                   putXXX((String)key, filePath);                   
                 }
                return filePath;
               }
              
                }
                else {
                // For a link that is not an attachment, the kind of resource is chosen by key in
                // this order: list of values, child collection, then an attachment attribute's
                // enclosure. If none applies, collectionType stays empty and nothing is fetched.
                AdfBCTypeDefinition adfbcTypeDef =
                  (AdfBCTypeDefinition)this.definition;
                Map<String, AdfBCLink> lovLinks = adfbcTypeDef.getLovLinks();
                Map<String, AdfBCTypeDefinition> childDefinitions =
                  adfbcTypeDef.getChildTypes();
                String collectionType = "";
                String kind = "";
                String rel = "";
                if (lovLinks != null && lovLinks.containsKey(key)) {
                  collectionType = "/lov/";
                  kind = "collection";
                  rel = "lov";
                } else {
                  if (childDefinitions != null &&
                      childDefinitions.containsKey(key)) {
                    collectionType = "/child/";
                    kind = "collection";
                    rel = "child";
                  } else {
                      /*
                       * enclosure added by body - we need to fault it in using the enclosure.
                       */
                    Attribute attribute =
                      adfbcTypeDef.getAttribute(key.toString());
                    if (attribute != null &&
                        "attachment".equalsIgnoreCase(attribute.getType())) {
                      collectionType = "/enclosure/";
                      kind = "other";
                      rel = "enclosure";
                    }
                  }
                }

                ModelStats.getInstance().startTransaction("Fault in child " +
                                                          key);
                try {
                  if (collectionType.length() > 0) {
                    // A link of the same shape as a server link is built from the row's self link,
                    // for example selfHref + "/child/" + key.
                    item =
                        new JSONObject("{\n    \"rel\" : \"" + rel + "\",\n" +
                                        "    \"href\" : \"" + selfLink.getHref() + collectionType + key + "\",\n" + 
                                        "    \"name\" : \"" + key + "\",\n" +
                                        "    \"kind\" : \"" + kind + "\"\n" +
                                        "  }");
                    link = new AdfBCLink(item);
                    String url = link.getHref();

                    // An attribute key is read as enclosure text. A key that is not an attribute
                    // is read as a collection.
                    if (attributes.containsKey(key)) {
                      Attribute attrDef = (Attribute)attributes.get(key);

                      if ("attachment".equals(attrDef.getType())) {
                        if (logger.isLoggable(Level.INFO)) {
                          logger.info("XXX2 Faulting in enclosure for key " +
                                      key);
                        }

                        if (this.containsKey(key.toString())) {
                          // shouldn't get here, but if does, we can't overwrite an existing value with an empty string.
                          return null; // don't override existing value in this case.
                        }
                        String enclosureText =
                          fetchEnclosureAsString(url);
                        putXXX((String)key, enclosureText);
                        return (enclosureText);
                      } else {
                        if (logger.isLoggable(Level.WARNING)) {
                          logger.warning("XXX Attempting to fault in an unknown type.... Return empty string... key is " +
                                         key + " type is " +
                                         attrDef.getType());
                        }

                        return ("");
                      }
                    }

                    AdfBCTypeDefinition lovTypeDef =
                      (AdfBCTypeDefinition)definition;
                    boolean isLOV = "lov".equalsIgnoreCase(link.getRelationship());
                    ArrayList<PersistenceObject> fakeArray =
                      this.getChildObjects(url, key, isLOV, false);
                    ModelStats.getInstance().endTransaction();

                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX Successfully faulted in key " + key);
                    }

                    putXXX((String)key, fakeArray);

                    // The fetched rows are stored, so the next read of this key returns them
                    // without another request.
                    return fakeArray;
                  }

                } catch (Exception e) {
                  if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXX Exception when faulting in " + key +
                                   ": " + e.toString());
                  }
                }
                }
              }
            } else if (!isNewObject() && this.selfLink != null) {
              boolean isAttachment = strKey.contains("FileContents");
              String linkURL =
                this.selfLink.getHref() + (isAttachment ? "/child/Attachment" : ("/child/" + key));
              JSONObject item =
                new JSONObject("{\n    \"rel\" : \"" + (isAttachment ? "self" : "child") + "\",\n    \"href\" : \"" +
                               linkURL +
                               "\",\n    \"name\" : \"" + (isAttachment ? "attachment" : key) + "\",\n" +
                               "    \"kind\" : \"item\"\n  }");
              AdfBCLink link = new AdfBCLink(item);
              if ((link.getName().toLowerCase()).contains("attachment") &&
                "self".equalsIgnoreCase(link.getRelationship())) { 
                // really want to check for prefetch content key
                key = strKey.contains("_prefetchedURL")?strKey.substring(0, strKey.indexOf("_prefetchedURL")):key;
                if (logger.isLoggable(Level.INFO)) {
                  logger.info("XXX3 Faulting in enclosure for key " + key);
                }
                String url = link.getHref() + "/enclosure/" + key;
                String filePath = ""; 
                String attachmentIdentifier =
                  Utility.generateAttachmentId(url);
                OfflineCache cache = new OfflineCache();
                UrlDescrip existingUrlDescrip = cache.findUrl(url);
                // On a cache hit the value is always stored and returned, even when it is empty.
                if(existingUrlDescrip.getUrl()!=null){
                   if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                    key = strKey; //use this key instead
                    filePath = 
                             cache.getAttachmentFileURL(attachmentIdentifier);
                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("TRC : Reconstructed Key. :" + key +
                                  " : attachmentIdentifier " +
                                  attachmentIdentifier + " filePath =" +
                                  filePath);
                    }                 
                  } else {
                  AttachmentDescrip attachmentDescrip =
                    cache.getAttachment(existingUrlDescrip.getId());
                  filePath = (String)attachmentDescrip.getFilePath();
                 }
                 putXXX((String)key, filePath); 
                 return filePath;              
                } 
                // While offline and on a cache miss, the method falls through to the result
                // handling.
                if (!Utility.isOffline()) {
                 if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                       key = strKey; //use this key instead
                       filePath =
                               cache.getAttachmentFileURL(attachmentIdentifier);
                   if (logger.isLoggable(Level.INFO)) {
                     logger.info("TRC : Reconstructed Key. -:" + key +
                                 " : attachmentIdentifier " +
                                 attachmentIdentifier + " filePath =" +
                                 filePath);
                   }                 
                 } else {
                   logger.info("/nxxx Store attachment locally: " + url +
                               ", to: " + filePath);
                   // The target path is computed before the download, so the stored value names
                   // the file that the download writes.
                   filePath = _getFilePath(attachmentIdentifier);
                   this._storeAttachmentLocally(this._storeUrlLocally(url),
                                                this.downloadAttachmentStream(url,
                                                                              filePath),
                                                attachmentIdentifier);
                 }
                  putXXX((String)key, filePath);                  
                  return filePath;
                }
              } else if (key.equals(link.getName())) {
                ModelStats.getInstance().startTransaction("Fault in child " +
                                                          key);
                try {
                  String url = link.getHref();

                  if (attributes.containsKey(key)) {
                    Attribute attrDef = (Attribute)attributes.get(key);

                    if ("attachment".equals(attrDef.getType())) {
                      if (logger.isLoggable(Level.INFO)) {
                        logger.info("XXX4 Faulting in enclosure for key " +
                                    key);
                      }

                      if (this.containsKey(key.toString())) {
                        // shouldn't get here, but if does, we can't overwrite an existing value with an empty string.
	                        return null; // don't override existing value in this case.
                      }

                      String enclosureText =
                        fetchEnclosureAsString(url);
                      putXXX((String)key, enclosureText);

                      return (enclosureText);
                    } else {
                      if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("XXX2 Attempting to fault in an unknown type.... Return empty string... key is " +
                                       key + " type is " +
                                       attrDef.getType());
                      }

                      return ("");
                    }
                  }

                  AdfBCTypeDefinition def =
                    (AdfBCTypeDefinition)definition;

                  if (def.getChildTypes() != null &&
                      def.getChildTypes().containsKey(key)) {
                    boolean isLOV =
                      "lov".equalsIgnoreCase(link.getRelationship());
                    ArrayList<PersistenceObject> fakeArray =
                      this.getChildObjects(url, key, isLOV, false);
                    ModelStats.getInstance().endTransaction();

                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX5 Successfully faulted in key " + key);
                    }

                    putXXX((String)key, (Object)fakeArray);

                    return (Object)fakeArray;
                  }
                } catch (Exception e) {
                  if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXX2 Exception when faulting in " + key +
                                   ": " + e.toString());
                  }
                }
              }
            }

            if (logger.isLoggable(Level.FINE)) {
              logger.fine("XXX Did not find child link for " + key);
            }
          }
        }
      }

      // The values computed above are returned directly. The following handles a value that was
      // already stored.
      if (result != null) {
        if (result instanceof CollectionOfPersistenceObjects) {
          CollectionOfPersistenceObjects collection =
            (CollectionOfPersistenceObjects)result;
          // A collection marked as having more rows triggers at most one background fetch of the
          // rest.
          if(collection.isHasMore() && this.links != null) {

            String url = this.selfLink.getHref() + "/child/" + key;
            AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)this.definition;
            Map<String, AdfBCLink> lovLinks = adfbcTypeDef.getLovLinks();
            //No need to trigger background fetch process when we are trying to get more lov links
            if (lovLinks != null && !lovLinks.containsKey(key) && url != null) {
              ModelStats.getInstance().startTransaction("Fault in child additional rows" +
                                                        key);
                try {
                  // hasMore is cleared first, so later reads of the same collection do not start
                  // another fetch.
                  collection.setHasMore(false);
                  // The throttle is 15000 ms per URL. A read 10 s after the last start does not
                  // fetch; a read 16 s after does.
                  if (!childBackgroundFetchTimes.containsKey(url) || new Date().getTime() - childBackgroundFetchTimes.get(url).longValue() > 15000) {
                    Thread childAdditionalRowsFetchTherad = new Thread(new ChildAdditionalRowsFetchThread(url, key));
                    childAdditionalRowsFetchTherad.start();
                    childBackgroundFetchTimes.put(url, Long.valueOf(new Date().getTime()));
                  }
                  if (logger.isLoggable(Level.INFO)) {
                    logger.info("XXX Successfully faulted in additional rows for " + key);
                  }
                  return result;
                } catch (Exception e) {
                  if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXX Exception when faulting in " + key + ": " + e.toString());
                  }
                  return result;
                }

            }
          }
          return result;
        } else if (result instanceof ArrayList) {
          return result;
        } else if ("null".equals(result.toString())) {
          super.put(strKey, "");
          return "";
        } 
        else {
          if (definition.attributes.containsKey(strKey) && result != null && result instanceof String) {
                String attributeType = this.definition.getAttribute(strKey).getType();
                if (attributeType != null) {
                    if ("string".equals(attributeType)) {
                        // Escaped sequences in string attributes are turned back into characters.
                        // A doubled backslash becomes one backslash first, then the text "\n"
                        // becomes a newline and the text "\r" becomes a carriage return.
                        result =
                                ((String)result).replaceAll(Matcher.quoteReplacement("\\\\"), Matcher.quoteReplacement("\\"));
                        result =
                                ((String)result).replaceAll(Matcher.quoteReplacement("\\n"), Matcher.quoteReplacement("\n"));
                        result =
                                ((String)result).replaceAll(Matcher.quoteReplacement("\\r"), Matcher.quoteReplacement("\r"));
                    } else if ("date".equals(attributeType)) {
                        // Non-empty dates are shifted to the local time zone and formatted with an
                        // ISO offset such as "+05:30". An empty value is returned unchanged.
                        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");                        
                        result = result.toString().isEmpty() ? result : dateTimeFormat.format(_convertDateToLocalTimeZone(result)); //convert to the local time zone
                    } else if ("attachment".equals(attributeType)) {
                        String fileContentURL = result.toString();
                        // A value enclosed in "$$" on both ends is an offline-encoded attachment
                        // and is decoded before it is returned.
                        if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
                            return Utility.decodeOfflineAttachment(fileContentURL);
                        }
                    }
                }
            }
          // Every other stored value is returned as a String.
          return result.toString();
        }
      }

      // Past this point only "_prefetchedURL" keys are resolved from local data, and only when
      // writing is enabled. Every other unresolved key yields null.
      if (!Utility.isWriteEnabled() || !strKey.contains("_prefetchedURL")) {
        return null;
      }
      // offline: resolve the prefetched url from the stored attachment value
      strKey = strKey.substring(0, strKey.indexOf("_prefetchedURL"));
      result = super.get(strKey);
      if (result != null && result instanceof String) {
        String fileContentURL = result.toString();
        // Only an encoded "$$...$$" value resolves here. Any other stored string yields null.
        if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
          result = Utility.decodeOfflineAttachment(fileContentURL);
          if (logger.isLoggable(Level.INFO)) {
            logger.info("XXX Offline _prefetchedURL key : " + strKey + " value : " + result);
          }
          return result;
        }
        return null;
      }
      // With no stored value, the offline copy named by FileName is returned, or null.
      String mFileName = (String)super.get("FileName");
      String mFileNameForDecodeImage = Utility.retreiveOfflineDecodeAttachment(mFileName);
      if (null == mFileNameForDecodeImage) {
        return null;
      }
      return mFileNameForDecodeImage;
    } catch (Exception e) { // returns null
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
      return null;
    }
  }

}
