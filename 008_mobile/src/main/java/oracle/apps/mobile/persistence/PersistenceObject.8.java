package oracle.apps.mobile.persistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.cache.AttachmentDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.ui.bean.Scope;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.UrlUtil;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "serial"})
  public class PersistenceObject extends HashMap<String, Object> {

	  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PersistenceObject.class);

	  private String _convertDateToServerTimeZone(Date date) throws ParseException {

	  /**
	   * Formats the date as yyyy-MM-dd; falls back to the current date's string form
	   * when the date is null or cannot be formatted.
	   */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	try {
	      if (date != null)
	        return dateFormat.format(date);
	   
	}catch(Exception e){
	      if (this.logger.isLoggable(Level.WARNING)) logger.warning(e.toString());
	    }
	 
	    // A null or unformattable date yields the current date's default string form, not
	    // yyyy-MM-dd.
	    return new Date().toString();

	  }


	  private String extractKeyContainingDoubleUnderscores(String strKey) {

	    /**
	     * Remove any portion of the Key String containing two adjacent underscores '__', but 
	     * ignore the special 'meta' keys which begin with double underscores.
	     * 
	     */
	    if (strKey != null && strKey.contains("__")) {
	      // Meta keys starting with "__" are returned whole; otherwise "Name__x" yields "Name".
	      if ( !strKey.startsWith("__") ) {
	        String[] xyz = strKey.split("__");
	        return xyz[0];
	      }
	    }
	    return strKey;

	  }

	  public boolean validate() {

	    String[] attributes = definition.getAttributeNames();
	    for (String attribute: attributes) {
	      boolean isMandatory =
	        (definition.getAttribute(attribute).isMandatory() && !definition.getAttribute(attribute).isMandatoryConditional());
	      boolean doNotSendNULLonPOST =
	        "always".equalsIgnoreCase(definition.getAttribute(attribute).isUpdatable());
	      // Only attributes that are mandatory without a condition and whose updatable setting is
	      // "always" are checked.
	      if ((isMandatory) && (doNotSendNULLonPOST)) {
                // skip mandatory check for expression based attributes -- no need to validate, this will always have a default value
	        if (!definition.getAttribute(attribute).isHasDefaultValueExpression()) {	       
				  String value = (String)get(attribute);
				  if (value == null || value.trim().length() == 0) {
				    // An empty value is written back so the field shows as required; a null value
				    // is left as is.
				    if (value != null)
				      put_internal(attribute, ""); // show field is required
				    return false;
				  }
		}
	      }
	    }
	    // check any contained children
	   for (String k : keySet()) {
	      Object currentValue = super.get(k);
	      if (currentValue instanceof java.util.ArrayList) {
	        java.util.List list = (java.util.List)currentValue;

	        for (int i = 0; i < list.size(); i++) {
	          Object o = list.get(i);
	          if (o instanceof PersistenceObject) {
	            PersistenceObject po = (PersistenceObject) o;
	            // Children of the same type as this object are skipped; only new or dirty children
	            // of other types are validated recursively.
	            if (po.getTypeDefinition() != this.definition) {
	              if (po.isNewObject() || po.isDirty() ){  
	                if (!po.validate()) { // recursively validate children
	                  return false;
	                }
	              }
	            }
	          }
	        }
	      }
	   }
	    return true;

	  }

/**
   * Validates against the mandatory 
   * visibility derived from the current 
   * pageflow scope object UIHints.
   * Returns true if all the mandatory fields
   * have required values
   * @return
   */
	  public boolean UIHintsValidate() {

	    String[] attributes = definition.getAttributeNames();
	    for (String attribute: attributes) {
	      // Hint keys use triple underscores, e.g. type "Order" and attribute "Qty" give
	      // "Order___Qty___mandatory".
	      String mandatory_key = definition.getTypeName() + "___" + attribute + "___mandatory";
	      boolean mandatory_value = this.getUIHint(mandatory_key);
		if (mandatory_value) {
			String value = (String)get(attribute);
			boolean isLovSetToNull = false;
			// A list-of-values attribute holding the literal "(none)" counts as unset.
			if("(none)".equals(value) && definition.getAttribute(attribute)!=null && definition.getAttribute(attribute).getLov()!=null) {
				isLovSetToNull = true;				
	}
			if (value == null || value.trim().length() == 0 || isLovSetToNull) {
	      if (value != null)
	        put_internal(attribute, ""); // show field is required
	      return false;
	    }
	}
	  }
	    return true;

	  }
	  
	  /**
     * Getter for a UIHints key of the page flow scope, eg UIHints[key]
     * @param key
     * @return boolean whether the hint is set to true
     */
    public boolean getUIHint(String key) {

      boolean value = false;

      Object bean = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UIHints}");
      if (bean != null && bean instanceof Scope) {
          Scope scope = (Scope)bean;
          // A hint is true only when the scope holds the string "true" ignoring case; a missing
          // key gives false.
          value = (Boolean.valueOf((String) scope.get(key)));
      }
      return value;

    }
	  
	public static String _getFilePath(String documentId) {
					
		try {
		    	 
		         // On UWP this overwrites the shared attachment directory on every call, before
		         // the path is built.
		         if("UWP".equals(DeviceManagerFactory.getDeviceManager().getOs())) {
		        	 Constants.ATTACHMENT_DIRECTORY = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "/attachments/" ;
		         }
		        } catch(Exception e) {
		        	logger.warning("Something went wrong while updating ATTACHMENT_DIRECTORY for windows");
		        } 
		
		String filePath = Constants.ATTACHMENT_DIRECTORY + documentId;
		File file = new File(filePath);
		
		// Only the parent directories are created; the file itself is left for the caller to
		// write.
		if (!file.exists()) {
		   File directory = file.getParentFile();
		   directory.mkdirs();
		}
		
		return file.getAbsolutePath();
	}

	  private ArrayList<PersistenceObject> defferedDeleteList =
	    new ArrayList<PersistenceObject>();

	  private Object transientData = null;

	  private int objectId;

	private boolean local;
	
	
	  private static final Map<String, Long> childBackgroundFetchTimes = new java.util.concurrent.ConcurrentHashMap<String, Long>();
private AdfBCLink selfLink = null;
	 
	  private TypeDefinition definition = null;

	  protected JSONArray links = null;

	  public PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	  
	 public void set__LastCachedDateTime(String __lastCachedDateTime) {
	    String __oldLastCachedDateTime = this.__lastCachedDateTime; 
	    this.__lastCachedDateTime = __lastCachedDateTime;
	    propertyChangeSupport.firePropertyChange("__lastCachedDateTime", __oldLastCachedDateTime, __lastCachedDateTime);
	  }
	
	public String __lastCachedDateTime;

	  // Background task that fetches a remote child object (optionally a LOV)
	  class LOVDataFetchThread implements Runnable {
	    String url;
	    boolean isLOV;
	    boolean hasTargetResource;

	    public LOVDataFetchThread(String url, boolean isLOV) {
	      this.url = url;
	      this.isLOV = isLOV;
	      this.hasTargetResource = false;
	    }

	    public LOVDataFetchThread(String url, boolean isLOV, boolean hasTargetResource) {
	      this.url = url;
	      this.isLOV = isLOV;
	      this.hasTargetResource = hasTargetResource;
	    }

	    @Override
	    public void run() {
	      try {
	        PersistenceObject.this._getRemoteChildObject(url, isLOV, hasTargetResource);
	      } catch (Exception e) {
	        PersistenceObject.logger.warning("Something went wrong while doing a background refresh");
	        if (PersistenceObject.logger.isLoggable(Level.WARNING)) PersistenceObject.logger.warning(e.toString());
	      }
	    }
	  }

	  // url ids whose attachment download is currently running
	  private static final Set<Integer> existingAttachmentDownloads = ConcurrentHashMap.newKeySet();

	  public void downloadAttachmentInBG(int urlId, String url, String filePath, String key, String attachmentIdentifier,
	                                     boolean appendTimeStampToFilePath) {
	    // The contains-then-add pair is not atomic; two callers with the same url id at once can
	    // both start a download.
	    if (!existingAttachmentDownloads.contains(urlId)) {
	      existingAttachmentDownloads.add(urlId);
	      new AttachmentDataFetchThread(urlId, url, filePath, key, attachmentIdentifier, appendTimeStampToFilePath).start();
	    }
	  }

	  class AttachmentDataFetchThread extends Thread {
	    int urlId;
	    String url;
	    String filePath;
	    String key;
	    String attachmentIdentifier;
	    boolean appendTimeStampToFilePath;

	    public AttachmentDataFetchThread(int urlId, String url, String filePath, String key,
	                                     String attachmentIdentifier, boolean appendTimeStampToFilePath) {
	      this.urlId = urlId;
	      this.url = url;
	      this.filePath = filePath;
	      this.key = key;
	      this.attachmentIdentifier = attachmentIdentifier;
	      this.appendTimeStampToFilePath = appendTimeStampToFilePath;
	    }

	    @Override
	    public void run() {
	      try {
	        PersistenceObject.this._storeAttachmentLocally(urlId,
	            PersistenceObject.this.downloadAttachmentStream(url, UrlUtil.removeQueryString(filePath)),
	            attachmentIdentifier, appendTimeStampToFilePath);
	        OfflineCache cache = new OfflineCache();
	        String newFilePath = cache.getAttachmentFileURL(attachmentIdentifier);
	        // When the download kept the path or there was no prior path, the old value is the
	        // empty string, so listeners always see a change from old to new.
	        String oldFilePath = filePath != null && !filePath.equals(newFilePath) ? filePath : "";
	        PersistenceObject.this.putXXX(key, newFilePath);
	        // notify listeners on the framework's executor
	        MafExecutorService.execute(new Runnable() {
	          @Override
	          public void run() {
	            PersistenceObject.this.propertyChangeSupport.firePropertyChange(AttachmentDataFetchThread.this.key,
	                                                                            oldFilePath, newFilePath);
	            AdfmfJavaUtilities.flushDataChangeEvent();
	          }
	        });
	      } catch (Exception e) {
	        PersistenceObject.logger.warning("Something went wrong while doing a background fetch of attachment data.");
	        if (PersistenceObject.logger.isLoggable(Level.WARNING)) PersistenceObject.logger.warning(e.toString());
	        return;
	      } finally {
	        // Runs even after the early return in the catch, so a failed download releases its url
	        // id and a later call can retry it.
	        PersistenceObject.existingAttachmentDownloads.remove(urlId);
	      }
	    }
	  }
	  
	  private Map<String, Object> checkPointValues = new HashMap<String, Object>();

	  private boolean checkPointFlag;

	  public void checkPoint() {

	    // Earlier saved values are discarded, so only changes after this call can be rolled back.
	    checkPointValues.clear();
	    this.checkPointFlag = true;
	    checkPointChildren();

	  }

	  public boolean isCheckPointed() {
		  return checkPointFlag;
	  }


	public void resetToCheckPoint() {

	    // Saved values are written with super.put so restoring does not go through this class's
	    // put logic.
	    synchronized (checkPointValues) {
	Iterator<String> iter = checkPointValues.keySet().iterator();
      while (iter.hasNext()) {
	Object k = iter.next();
	super.put((String)k, checkPointValues.get(k));
	    }
	      checkPointValues.clear();
}
	    resetToCheckPointChildren();

	    // Clearing the shared static fetch times affects every instance, so the next child access
	    // in any object may refetch.
	    PersistenceObject.childBackgroundFetchTimes.clear();

	  }

	  public void checkPointChild(String childTypeName, String rowKey) {

	    try {
	      ArrayList<PersistenceObject> array = (ArrayList<PersistenceObject>) super.get(childTypeName);
PersistenceObject po = _getPOFromRowKey(array, rowKey);
	    if (po != null) {
	          po.checkPoint();
	      }
}
	catch (Exception e) {
	// Any failure, including a missing or non-list child entry, is only logged.
	if (logger.isLoggable(Level.WARNING))  logger.warning("XXX Exception when adding rolling back child row");
	    if (logger.isLoggable(Level.WARNING)) logger.warning(e.toString());
	    }

	}

public String getParentType() {

	    if (parentTypeDefinition == null)
	      return "";
	    else
	      return parentTypeDefinition.getTypeName();

	  }

	  private TypeDefinition parentTypeDefinition = null;

	

	  public String loadFileContent(String key) {
	    String filePath = "";
	    boolean isAttachment = "FileContents".equals(key);
	    // "FileContents" maps to the Attachment child; any other key becomes its own child path
	    // segment.
	    String linkURL = selfLink.getHref() + (isAttachment ? "/child/Attachment" : ("/child/" + key));
	    AdfBCLink link = new AdfBCLink(
	        new JSONObject("{\n" + "    \"rel\" : \"" + (isAttachment ? "self" : "child") + "\",\n" + "    \"href\" : \"" +
	                       linkURL + "\",\n" +
	                       "    \"name\" : \"" + (isAttachment ? "attachment" : key) + "\",\n" +
	                       "    \"kind\" : \"item\"\n" + "  }"));
	    // Only the FileContents case builds a self link with an attachment name, so other keys
	    // return an empty path.
	    if (link.getName().toLowerCase().contains("attachment") && "self".equalsIgnoreCase(link.getRelationship())) {
	              
	         String url = link.getHref() + "/enclosure/" + key;
		      if (logger.isLoggable(Level.INFO))
	          logger.info("XXX3 Faulting in enclosure for key " + key + ", url: " + url);
	      

		      String attachmentIdentifier = Utility.generateAttachmentId(url );
	      OfflineCache cache = new OfflineCache();
	      UrlDescrip existingUrlDescrip = cache.findUrl(url);

	      // A cached url returns the stored local path without any network access.
	      if (existingUrlDescrip.getUrl() != null) { // previously downloaded
	        AttachmentDescrip attachmentDescrip = cache.getAttachment(existingUrlDescrip.getId());
			        filePath = attachmentDescrip.getFilePath();
	        // file already in the local store
	        putXXX(key, filePath);
	        return filePath;
	      }

	      // When offline and not cached the empty path is returned and nothing is stored.
	      if (!Utility.isOffline()) {
	        if (logger.isLoggable(Level.INFO))
	          logger.info("/nxxx Store attachment locally: " + url + ", to: " + filePath);
		        filePath = _getFilePath(attachmentIdentifier);
	        _storeAttachmentLocally(_storeUrlLocally(url), downloadAttachmentStream(url, filePath),attachmentIdentifier);
	        putXXX(key, filePath);
	      
	        }
	}

	      return filePath;

	  }
	  

	/**
	   * While storing the data related to collection, if any attachment is a part of the collection 
	   * it is handled separately by this method
	   * 
	   * Most of the portion of this method is a duplicate of existing loadFileContent method but for 
	   * the url related portion. This url specific portion is modified to handle the collection 
	   * attachment.
	   * 
	   * @param key
	   * @return
	   */
		public String loadChildAttachment(String key) {
	    // take the first child that has a self link whose name matches the key
	    Object o = super.get(key);
	    if (o instanceof CollectionOfPersistenceObjects) {
	      CollectionOfPersistenceObjects co = (CollectionOfPersistenceObjects)o;
	      for (PersistenceObject po : co) {
	        if (po.links != null) {
	          String url = null;
	          for (int i = 0; i < po.links.length(); i++) {
	            AdfBCLink link = new AdfBCLink(po.links.getJSONObject(i));
	            if (key.equals(link.getName()) && "self".equals(link.getRelationship())) {
				              url = link.getHref() + "/enclosure/FileContents";
	              break;
	}
	}
	          if (url != null) {
	           if (logger.isLoggable(Level.INFO)){
				                  logger.info("XXX Faulting in enclosure for key " + key + ", url: " + url);
				}
	            // check url exists in Url Cache, if not call get
			    String attachmentIdentifier = Utility.generateAttachmentId(url);
	            OfflineCache cache = new OfflineCache();
	            UrlDescrip existingUrlDescrip = cache.findUrl(url);
	            String filePath = null;
	            
	            // Unlike loadFileContent, a cached hit does not return here; when online the
	            // attachment is downloaded again and the path replaced.
	            if (existingUrlDescrip.getUrl() != null) { // previously
			        // downloaded
	              AttachmentDescrip attachmentDescrip = cache.getAttachment(existingUrlDescrip.getId());
			            filePath = attachmentDescrip.getFilePath();
	              // file already in the local store
	              putXXX(key, filePath);
	            }

				if(Utility.isOffline()==false) {
						if (logger.isLoggable(Level.INFO))
							logger.info("/nxxx Store attachment locally: " + url + ", to: " + filePath);
						filePath = _getFilePath(attachmentIdentifier);		
						_storeAttachmentLocally(_storeUrlLocally(url), downloadAttachmentStream(url, filePath),attachmentIdentifier);
						
						putXXX(key, filePath);
	            }
	            // Only the first child with a matching self link is handled; later children are
	            // not looked at.
	            return filePath;
	          }
	        }
	      }
	    }

	    return null;

	  }
	
	 /**
	  * @param key for the field to handle
	  * @param newValue picture attachment data in the format $$<filename>$$
	  * @return true if key was a picture attachment else false
	  */
	private boolean _storeLocallyIfPictureAttachment(String key, String newValue) {
	    // Only values wrapped in "$$" on both ends for the FileContents key are treated as a
	    // picture to store.
	    if ("FileContents".equalsIgnoreCase(key) && newValue != null && newValue.startsWith("$$") &&
	        newValue.endsWith("$$") && links != null) {
	      for (int i = 0; i < links.length(); i++) {
	
	        AdfBCLink link = new AdfBCLink(links.getJSONObject(i));
	        if (link.getName().toLowerCase().contains("pictureattachment") &&
	            "self".equalsIgnoreCase(link.getRelationship())) {
	          String url = link.getHref() + "/enclosure/" + key;
	          String decodedFilePath = Utility.decodeOfflineAttachment(newValue);
	          String attachmentIdentifier = Utility.generateAttachmentId(url);
			          String filePath = _getFilePath(attachmentIdentifier);
	          try {
	            Files.copy(Paths.get(decodedFilePath), Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
	          } catch (IOException ioe) {
	            ioe.printStackTrace();
	            return false;
	          }
	          OfflineCache cache = new OfflineCache();
	          UrlDescrip existingUrlDescrip = cache.findUrl(url);
	          // The url is registered only if not already cached, reusing the existing id
	          // otherwise.
	          if (existingUrlDescrip.getUrl() == null)
	            existingUrlDescrip.id = _storeUrlLocally(url);
	          _storeAttachmentLocally(existingUrlDescrip.getId(), filePath, attachmentIdentifier, true);
	          return true;
	        }
	      }
	    }
	    return false;
	  }

private void checkPointChildren() {
	Iterator<String> iter = keySet().iterator();
	    while (iter.hasNext()) {
		      Object k = iter.next();
	      Object currentValue = super.get(k);
	      if (currentValue instanceof java.util.ArrayList) {
	        java.util.List list = (java.util.List)currentValue;
	        // Children are visited last to first; each one keeps its own checkpoint.
	        for (int i = list.size()-1; i >= 0; i--) {
	          Object o = list.get(i);
	          if (o instanceof PersistenceObject) {
	            PersistenceObject po = (PersistenceObject) o;
	            po.checkPoint();
	          }
	        }
	      }
	    }
	}

	public Map<String, Object> getCheckPointValues() {
    	return checkPointValues;
	  }

	  
	  	 
	private class POEntry implements Entry<String, Object> {
	    private Entry<String, Object> _wrappedEntry;


	POEntry(Entry<String, Object> wrapped) {
	      this._wrappedEntry = wrapped;
}

	    public String getKey() {
	      return this._wrappedEntry.getKey();
	}

	    public Object getValue() {
	      // Reads through this object's get rather than the stored entry, so any overriding lookup
	      // is applied to iteration as well.
	      return PersistenceObject.this.get(_wrappedEntry.getKey());
	    }

	    public Object setValue(Object newValue) {
	      // Writes go to the underlying map entry directly, skipping this class's put logic and
	      // change events.
	      return this._wrappedEntry.setValue(newValue);
	    }
}

	  @Override
	  public Set<Entry<String,Object>> entrySet() {
	    // The returned set is a new copy of wrapped entries plus synthetic meta entries; adding or
	    // removing through it never changes this map.
	    Set<Entry<String,Object>> entries = super.entrySet();
	    Set<Entry<String,Object>> result = new HashSet<Entry<String,Object>>(entries.size());
	    for (Entry<String,Object> entry : entries) {
	      result.add(new POEntry(entry));
	    }
	    if (this.__lastCachedDateTime != null) {
	      result.add(new POEntry(new MyEntry<String, Object>("__lastCachedDateTime",
	                                                                this.__lastCachedDateTime)));
	    }
	    if (this.getTransientData() != null) {
	      result.add(new POEntry(new MyEntry<String, Object>("__transientData", getTransientData())));
	    }
	    // The object id and local flag are always added, so the set is never empty and its size is
	    // at least two more than the map's.
	    result.add(new POEntry(new MyEntry<String, Object>("__objectId", getObjectId())));
	    // The local flag is exposed as the string "true" or "false", not as a Boolean.
	    result.add(new POEntry(new MyEntry<String, Object>("__local", isLocal() + "")));
	    return result;
	  }

	protected boolean hasPrimaryKey(PersistenceObject po) {
	    if (po != null && po.getTypeDefinition() instanceof AdfBCTypeDefinition) {
	      AdfBCTypeDefinition temp = (AdfBCTypeDefinition) po.getTypeDefinition();
	      String primaryKey = temp.getPrimaryKey();
	      if (primaryKey != null && primaryKey.length() > 0)
	        return true;
	    }
	    return false;
	  }

	protected void collectDeferredObjects(PersistenceObject po) {
	    // New objects are never queued, since they have nothing on the server to delete.
	    if (po.isNewObject())
	      return;
defferedDeleteList.add(po);
	

	  }

private void clearDefferedObjects() {
			if (this.containsDefferedObjects()) {
		this.defferedDeleteList.clear();
			}
		}

public boolean containsDefferedObjects() {
	    return !defferedDeleteList.isEmpty();
  }
  
public ArrayList<PersistenceObject> getDefferedObjects() {
	    return this.defferedDeleteList;
	  }
	
	/**
	   * Creates a delete payload part for each deffered delete object, skipping the
	   * objects in objectsToSkip and those whose primary key is local.
	   * @param payloads
	   * @param partNumber
	   * @param baseHref
	   * @param objectsToSkip
	   */
	  protected void createDefferedObjectsPayload(ArrayList<String> payloads, int partNumber,
	                                              String baseHref, ArrayList<PersistenceObject> objectsToSkip) {
	    ArrayList<PersistenceObject> poList = this.defferedDeleteList;    
	    for (PersistenceObject childDefferedPO : poList) {
	            if (objectsToSkip != null && objectsToSkip.contains(childDefferedPO)) {
	              continue;
	            }
	            // if this object's key is local, skip
	            AdfBCTypeDefinition childDef = (AdfBCTypeDefinition)childDefferedPO.getTypeDefinition();
	            if (childDef != null) {
	              String primaryKeyName = childDef.getPrimaryKey();
	              if (primaryKeyName != null) {
	                Object childKeyValue = childDefferedPO.getXXX(primaryKeyName);
	                if (childKeyValue != null) {
	                  String childKeyValueString = childKeyValue.toString();
	                  // Objects whose key is still a locally generated one are skipped, as they
	                  // were never sent to the server.
	                  if (Utility.isLocalPrimaryKey(childKeyValueString))
	                    continue;
	                }
	              }
	            }
	            String defferedPayloadString =
	              createBatchPayloadForDeletePart(childDefferedPO, partNumber++, baseHref +
	              						"/child/" + childDefferedPO.getTypeDefinition().getTypeName());
	            payloads.add(defferedPayloadString);
	  }
	   
	  }
	  protected String createBatchPayloadForDeletePart(PersistenceObject po, int partNumber, String href) {
	    String childSelfUrl = po.selfLink.getHref();
	    // The id is the last path segment of the child's self link, e.g. ".../child/Lines/42"
	    // gives "42".
	    String id = childSelfUrl.substring(childSelfUrl.lastIndexOf("/") + 1);
      
      String relativeUrl = href + "/" + id;
      
	    StringBuffer sb = new StringBuffer();
	    // Each part is one delete operation, e.g. id "part3" with path href + "/42".
	    sb.append("\n  { " + "\"id\": \"" + "part" + partNumber + "\", " + "\"path\": \"" + relativeUrl +
	              "\", \"operation\": \"delete\" }");
	    return sb.toString();
	  }

	  public void setTransientData(Object transientData) {
	    this.transientData = transientData;
	  }

public Object getTransientData() {
	    return transientData;
	  }

	public void setObjectId(int objectId) {
	    this.objectId = objectId;
	  }

	public int getObjectId() {
	    return objectId;
	  }

  public void setLocal(boolean local) {
    boolean oldLocal = this.local;
	    this.local = local;
    // Both "local" and "__local" are fired so listeners on either name are told.
    propertyChangeSupport.firePropertyChange("local", oldLocal, local);
	    propertyChangeSupport.firePropertyChange("__local", oldLocal, local);
  }

  

  public boolean isLocal() {
    return this.local;

  }

  private static class ParentObject {
private PersistenceObject _po;
    private TypeDefinition _def;

	ParentObject(PersistenceObject po) {
      this._po = po;
    }

    ParentObject(TypeDefinition def) {
      this._def = def;
    }

    PersistenceObject getPersistenceObject() {
      if (this._po != null) {
        return this._po;
} else {
	        // With only a type definition, a fresh empty object is built on each call.
	        return new PersistenceObject(this._def);
}
	
}

    TypeDefinition getTypeDefinition() {
      if (this._po != null) {
        return this._po.getTypeDefinition();
      } else {
        return this._def;
      }

    }
	
}

  private final class Pair<T,U> {
    public final T first;
    public final U second;

    public Pair(T t, U u) {
      this.first = t;
      this.second = u;
    }
  }


 private final class MyEntry<K, V> implements Entry<K, V> {

    private final K key;
    private V value;

    public MyEntry(K key, V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public V getValue() {
      return value;
    }

    @Override
    public V setValue(V value) {
      V old = this.value;
      this.value = value;
      return old;
    }
  }
}
