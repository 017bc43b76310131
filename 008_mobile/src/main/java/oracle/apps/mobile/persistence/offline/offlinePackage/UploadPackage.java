/*
 * Gathers offline transactions in the "package_pending" state and uploads them. For each
 * configured upload package it keeps the ones whose object types belong to that package, turns
 * them into one Base64-encoded XML document and posts it as a child record of a server object.
 * processPackages reads the package configuration and finds that holding object, and
 * processUploadPackages takes its connection name and self link. processUploadPackagesFor then
 * orders the descriptors by type, merges consecutive changes to the same object into single
 * actions, posts, and marks the descriptors as sent. The optional callback hears the process ended
 * on every path except the offline early return.
 */
package oracle.apps.mobile.persistence.offline.offlinePackage;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQDescrip;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.DataMerger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UploadPackage
{
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(UploadPackage.class);

  /**
   * Optional listener; the no-argument constructor leaves it null, and then completion is not
   * reported to anyone.
   */
  private IUploadPackageCallback callback = null;
  /**
   * Filled from the package configuration on each processPackages run and written as the root
   * element's version attribute; it stays empty until a configuration is read.
   */
  private String packageVersionToUse = "";
  private DataMerger _dataMerger = new DataMerger();

  public UploadPackage()
  {
  }

  public UploadPackage(IUploadPackageCallback callback)
  {
    this.callback = callback;
  }

  /**
   * Entry point: validates configuration, fetches the object that holds packages, uploads, then
   * notifies the callback.
   */
  public void processPackages()
  {
    try
    {
      // This return sits inside the try, so it also skips the uploadProcessComplete call after the
      // catch; the callback is not notified while offline.
      if (Utility.isOffline())
        return;

      ApplicationConfiguration.getInstance();
      ApplicationConfiguration.PackageConfig packageConfig = (ApplicationConfiguration.PackageConfig)ApplicationConfiguration.offlineSettings.get("packageConfig");
      if (packageConfig == null)
      {
        uploadProcessComplete();
        if (logger.isLoggable(Level.INFO)) logger.info("UploadPackage.processPackages() no packageConfig");
        return;
      }

      packageVersionToUse = packageConfig.getVersion();

      String targetType = packageConfig.getTargetType();
      ArrayList<ApplicationConfiguration.UploadPackage> uploadPackages = packageConfig.getUploadPackages();
      // An empty upload package list is treated like a missing one: nothing is sent and the
      // callback is notified at once.
      if (targetType == null || uploadPackages == null || uploadPackages.size() == 0)
      {
        uploadProcessComplete();
        if (logger.isLoggable(Level.SEVERE)) logger.severe("UploadPackage.processPackages() cannot find targetType or upload packages in app configuration");
        return;
      }

      // A null result means there is no parent object to post packages under, so the run ends
      // without uploading.
      PersistenceObject po = PackageUtilities.fetchObjectHoldingPackages(targetType);
      if (po == null)
      {
        uploadProcessComplete();
        return;
      }
      
      processUploadPackages(po, uploadPackages);
    }
    catch (Exception e)
    {
        if (logger.isLoggable(Level.SEVERE)) logger.severe("UploadPackage.processPackages() " + e.toString());
        if (logger.isLoggable(Level.SEVERE)) e.printStackTrace();
    }
    // Reached after a normal run or a caught exception; together with the early returns above, the
    // callback fires once on every path except offline.
    uploadProcessComplete();
  }

  /**
   * The connection name is taken only from an AdfBC type definition; any other type, or an empty
   * name, throws and is logged as a warning, so no package is sent. Packages are then processed in
   * configuration order against the same self link.
   */
  private void processUploadPackages(PersistenceObject po, ArrayList<ApplicationConfiguration.UploadPackage> uploadPackages)
  {
    try
    {
      String connectionName = "";
      TypeDefinition tdef = po.getTypeDefinition();
      if (tdef instanceof AdfBCTypeDefinition)
      {
        AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)tdef;
        connectionName = adfbcDef.getConnectionName();
      }
      if (connectionName == null || connectionName.length() == 0)
        throw new Exception("connectionName not found");

      AdfBCLink objectSelfLink = po.getSelfLink();

      for (int i=0; i<uploadPackages.size(); i++)
      {
        ApplicationConfiguration.UploadPackage upConfig = uploadPackages.get(i);
        processUploadPackagesFor(objectSelfLink, connectionName, upConfig);
      }
    }
    catch (Exception e)
    {
        if (logger.isLoggable(Level.WARNING)) logger.warning("UploadPackage.processUploadPackages() " + e.toString());
        if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
    }
  }

  /**
   * Builds and posts one upload for a single package configuration; the new OfflineCache instance
   * is used both to read the queue and to mark entries as sent.
   */
  private void processUploadPackagesFor(AdfBCLink selfLink, String connectionName, ApplicationConfiguration.UploadPackage upConfig)
  {
    ArrayList<PendingTransactionQDescrip> transactionsToSend = new ArrayList<PendingTransactionQDescrip>();
    OfflineCache cache = new OfflineCache();

    // call the offline cache to get the pending items queue
    String[] transactionStates = {"package_pending"};
    List<PendingTransactionQDescrip> ptqDescrips = cache.getPendingTransactionQ(transactionStates);
    // An empty or null queue ends the method before any XML is built or posted.
    if (ptqDescrips == null || ptqDescrips.size() == 0)
      return;

    String currentlyProcessingObjectType = null;
    // Holds the object types already collected by earlier passes, so each type is gathered only
    // once.
    HashMap alreadyHandled = new HashMap();
    
    boolean doneProcessingPTQs = false;
    // Process just one type, ignoring all others. Then reprocess
    while (true)
    {
      // Each pass collects, in queue order, the entries of the first type not yet handled. For a
      // queue A1, B1, A2, C1 with only A and B in the package, pass one takes A1 and A2, pass two
      // takes B1, and pass three finds nothing and stops, giving A1, A2, B1.
      for (int i=0; i<ptqDescrips.size(); i++)
      {
        PendingTransactionQDescrip ptqDescrip = ptqDescrips.get(i);
        if (isDescripInPackage(ptqDescrip, upConfig))
        {
          // Focus on one type at a time. Don't want objects from other tables entering this
          if (!alreadyHandled.containsKey(ptqDescrip.getObjectType()))
          {
            // This type match is case-sensitive, unlike the case-insensitive package and target
            // checks elsewhere.
            if (currentlyProcessingObjectType == null ||
                currentlyProcessingObjectType.equals(ptqDescrip.getObjectType()))
            {
              System.out.println("XXX Found something to put in upload " + ptqDescrip.getObjectType());
              System.out.println("XXX Payload: " + ptqDescrip.getModifiedPayload());
              transactionsToSend.add(ptqDescrip);
              currentlyProcessingObjectType = ptqDescrip.getObjectType();
            }
            else
            {
              System.out.println("XXX Skipping type " + ptqDescrip.getObjectType() + " currently processing " + currentlyProcessingObjectType);
            }
          }
          else
          {
            System.out.println("XXX Skipping type " + ptqDescrip.getObjectType() + " currently processing " + currentlyProcessingObjectType);
          }
        }
        else
          System.out.println("XXX Skipping type in upload: " + ptqDescrip.getObjectType());
      }
    
      // A pass that collected nothing means every packaged type has been handled.
      if (currentlyProcessingObjectType == null)
        break;
      
      alreadyHandled.put(currentlyProcessingObjectType, "1");
      currentlyProcessingObjectType = null;
    }

    System.out.println("XXX transactionsToSend.size() is " + transactionsToSend.size());
    // A working copy is consumed by the collapse loop below, while transactionsToSend keeps the
    // full list for marking entries as sent after the post.
    ArrayList<PendingTransactionQDescrip> transactionsToCollapseAndSend = new ArrayList<PendingTransactionQDescrip>(transactionsToSend);

    // Now have a set of descriptors that are packaged in transactionsToSend
    // Take them and upload them...
    if (transactionsToCollapseAndSend.size() > 0)
    {

      Document xmlDoc = null;
      try
      {
        DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuildFactory.newDocumentBuilder();

        // Create the root elements
        xmlDoc = docBuilder.newDocument();
        Element rootElement = xmlDoc.createElement("upload");
        rootElement.setAttribute("version", packageVersionToUse) ;
        rootElement.setAttribute("locale", java.util.Locale.getDefault().getLanguage());
        xmlDoc.appendChild(rootElement);

        // The context element is always written, with no children.
        Element contextElement = xmlDoc.createElement("context");
        rootElement.appendChild(contextElement);

        // Loop through each send and add to appropriate area
        currentlyProcessingObjectType = null;
        AdfBCTypeDefinition tdef = null;
        Element currentTargetElement = null;
        
        // the head of the list is removed by each collapse, so the index stays at 0
        for (int i=0; i<transactionsToCollapseAndSend.size(); )
        {
          // The loop index stays at 0 because each iteration removes the entries it collapsed, so
          // the head is always the next unprocessed descriptor.
          PendingTransactionQDescrip ptqDescrip = transactionsToCollapseAndSend.get(i);
          // Locate collections for this item
          if (!ptqDescrip.getObjectType().equalsIgnoreCase(currentlyProcessingObjectType))
          {
            // add new target
            currentlyProcessingObjectType = ptqDescrip.getObjectType();
            
            // fetch the type def and find the collection for this
            tdef = (AdfBCTypeDefinition)TypeLibrary.getInstance().getTypeDefinition(currentlyProcessingObjectType);
            
            currentTargetElement = xmlDoc.createElement("target");
            currentTargetElement.setAttribute("servicePath", constructServicePath(tdef.getConnectionName()));
            currentTargetElement.setAttribute("apiName", currentlyProcessingObjectType);
            rootElement.appendChild(currentTargetElement);
          
          }
  
          Element actionElement = xmlDoc.createElement("action");
          actionElement.setAttribute("id", "action_" + ptqDescrip.getSeqNo());
          
          // Operation codes c, u and d map to create, update and delete; any other code, including
          // b, is written as UNKNOWN.
          String action = "UNKNOWN";
          if ("c".equalsIgnoreCase(ptqDescrip.getType()))
            action = "create";
          if ("u".equalsIgnoreCase(ptqDescrip.getType()))
            action = "update";
          if ("d".equalsIgnoreCase(ptqDescrip.getType()))
            action = "delete";
            
          actionElement.setAttribute("operation", action);
          
          Element keysElement = xmlDoc.createElement("keys");
          actionElement.appendChild(keysElement);

          // put in the key field
          String primaryKey = tdef.getPrimaryKey();  // get the primary key attribute name
          if (primaryKey != null && primaryKey.length() > 0)
          {
            Element pkElement = xmlDoc.createElement(primaryKey);
            String pk = ptqDescrip.getPrimaryKey();
            // A value wrapped in double parentheses, such as ((ABC)), is flagged as type name; any
            // other value, including null, is flagged as type id.
            if (pk != null && pk.startsWith("((") && pk.endsWith("))"))
              pkElement.setAttribute("type", "name");
            else
              pkElement.setAttribute("type", "id");
            pkElement.setTextContent(pk);
            keysElement.appendChild(pkElement);
          }
          
          currentTargetElement.appendChild(actionElement);
  
          Element fieldsElement = xmlDoc.createElement("fields");
  
          // add the serialized json for fields here
          JSONObject jo = ptqDescrip.getModifiedPayload();
          
          // The collapsed list always starts with the head itself, so its payload is merged first,
          // then each later change to the same object in queue order.
          List<PendingTransactionQDescrip> ptqDescripsToCollapse = _getTransactionsToCollapse(transactionsToCollapseAndSend);

          for (PendingTransactionQDescrip ptqDescripToCollapse : ptqDescripsToCollapse)
            jo = Utility.mergeData(ptqDescripToCollapse.getModifiedPayload(), jo, tdef);

          if (jo != null)
          {
            Iterator<String> it = jo.keys();
            while (it.hasNext())
            {
              String k = it.next();
              // The primary key is skipped because it is already written under keys.
              if (!k.equalsIgnoreCase(primaryKey))
              {
                // Each remaining JSON key becomes an element name; a key that is not a valid XML
                // name throws here, and the whole package is dropped.
                Element fieldElement = xmlDoc.createElement(k);
  
                // check for reference value
                
                String fieldContent = jo.get(k).toString();
                if (fieldContent != null && fieldContent.startsWith("((") && fieldContent.endsWith("))"))
                  fieldElement.setAttribute("type", "name");
  
                fieldElement.setTextContent(fieldContent);
  
                fieldsElement.appendChild(fieldElement);
              }
            }
          }
  
          // Although several queued changes may be merged into this one action, its operation and
          // id still come from the head descriptor only.
          actionElement.appendChild(fieldsElement);
          
          // after a collapse, check for next one
          transactionsToCollapseAndSend.removeAll(ptqDescripsToCollapse);
        }
  
        // Output to string
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The document is serialized with indentation, turned into bytes with the platform default
        // charset and then Base64-encoded.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        DOMSource source = new DOMSource(xmlDoc);
        StringWriter xmlWriter = new StringWriter();
        StreamResult sr = new StreamResult(xmlWriter);
        transformer.transform(source, sr);

        byte[] encodedByteArray = Base64.getEncoder().encode(xmlWriter.getBuffer().toString().getBytes());
        String encodedValue = new String(encodedByteArray);
                
        // Now upload this one using the package collection
        String notePayload = 
          "{\"__ORACO__TypeCode_c\" : \"" + upConfig.getCompletedTypeCode() + "\", \"__ORACO__SourceObjectCode_c\" : \"__ORACO__ROUTE_C\", \"__ORACO__PackageText_c\" : \"" + encodedValue + "\"}";
          
        RestBasedProvider.getResponseFromPost(selfLink.getHref() + "/child/__ORACO__PackageCollection_c", connectionName,
                                              notePayload, "application/vnd.oracle.adf.resourceitem+json");

        // mark all as sent
        for (int sentIndex=0; sentIndex<transactionsToSend.size(); sentIndex++)
          cache.markPackagePendingTransactionAsSent(transactionsToSend.get(sentIndex));
      }
      catch (Exception e)
      {
          // On any failure nothing in this package is marked as sent.
          if (logger.isLoggable(Level.WARNING)) logger.warning("UploadPackage.processUploadPackagesFor() " + e.toString());
          if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
          System.out.println("XXX Exception in processUploadPackagesFor " + e.toString());
      }
    }
  }

  private String constructServicePath(String connectionName)
  {
     try
     {
        RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
        RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
        String endpoint = restServiceAdapter.getConnectionEndPoint(connectionName);
        
        String[] pathParts = endpoint.split("/");
        
        StringBuilder sb = new StringBuilder();
        // An endpoint with three or fewer parts yields an empty path.
        for (int i=3; i<pathParts.length; i++)
        {
          if (sb.length() > 0)
            sb.append("/");
          sb.append(pathParts[i]);
        }
        return sb.toString();
     }
     catch (Exception e)
     {
        if (logger.isLoggable(Level.SEVERE)) logger.severe("Unable to construct service path correctly " + e.toString());
        if (logger.isLoggable(Level.SEVERE)) e.printStackTrace();
     }
     // Reached only after an exception, such as a null endpoint; the connection name itself is
     // returned in place of a path.
     return connectionName;          
  }

  // Determine if the object descripted by this PTQDescrip is in the package defined by upConfig
  private boolean isDescripInPackage(PendingTransactionQDescrip ptqDescrip, ApplicationConfiguration.UploadPackage upConfig)
  {
    // A package with no upload types matches nothing, so nothing from the queue is sent for it.
    ArrayList<String> types = upConfig.getUploadTypes();
    if (types == null || types.size() == 0)
      return false;
    
    String type = ptqDescrip.getObjectType();
    for (int i=0; i<types.size(); i++)
    {
      // Type names are compared without case.
      if (types.get(i).equalsIgnoreCase(type))
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Exceptions from the callback are swallowed so that they cannot escape processPackages.
   */
  private void uploadProcessComplete()
  {
    try
    {
      if (callback != null)
        callback.endedUploadProcess();      
    }
    catch (Exception e)
    {
    }
  }


  /**
   * Returns the head of the list plus later entries with the same object id, stopping at the first
   * later entry of type b, which is excluded. Entries for other objects are skipped, not treated
   * as a stop. For X(obj 5, u), Y(obj 7, c), Z(obj 5, u), W(obj 5, b), the result is X and Z,
   * leaving Y and W for later rounds.
   */
  private List<PendingTransactionQDescrip> _getTransactionsToCollapse(List<PendingTransactionQDescrip> listOfPendingTransactions) {

    List<PendingTransactionQDescrip> ptqDescrips = new ArrayList<PendingTransactionQDescrip>();

    for (PendingTransactionQDescrip ptqDescrip : listOfPendingTransactions) {

      // The first element is always added unconditionally; it becomes the reference whose object
      // id later entries must match.
      if (ptqDescrips.size() > 0) {
        if (ptqDescrips.get(0).getObjId() == ptqDescrip.getObjId()) {
          
          if ("b".equalsIgnoreCase(ptqDescrip.getType())) {
            break;
          } else {
            
             boolean hasDependency = false;  //TODO: Check for cross transaction integrity
             if (hasDependency) {
               break;
             }    
          }
        } else {
          continue;
        }
      }
      ptqDescrips.add(ptqDescrip);

      // A b entry ends the group after it is added, so a b at the head is collapsed alone.
      if ("b".equalsIgnoreCase(ptqDescrip.getType())) {
        break;
      }
    }
    
    return ptqDescrips;
  }


}
