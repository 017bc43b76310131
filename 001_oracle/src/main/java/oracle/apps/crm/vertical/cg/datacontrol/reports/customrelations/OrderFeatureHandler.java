/*
 * Supplies the order-specific hooks a PdfEntityHandler uses to print an order. These cover the
 * relation tree for an order and its lines, standalone organization, distribution centre and route
 * relations, the parent order fetch, and enrichment of the order record. Enrichment rewrites
 * RecordName to the derived order number and keeps that value in orderName.
 * processOrderSpecificSignature then matches orderName against route attachment titles, so
 * enrichment must come first.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations;

import com.itextpdf.text.Image;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfPersistenceObjectHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityRelation;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Constants;

/**
 * Used by Order PDF print flow, handles fetching the signature and other print related attrs.
 */
public class OrderFeatureHandler extends PdfEntityHandler {

  /**
   * Derived order number from the last enriched order. While it is null, fetchChildObject returns
   * null and no signature is set.
   */
  private String orderName = null;

  private static ResourceBundle genresourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

  public OrderFeatureHandler() {
    super();
  }

  @Override
  public PdfEntityRelation createCustomEntityRelationshipProperties(String entityName) {
    PdfEntityRelation pdfEntityRelation = null;
    // The order loads by searchByOrderNumber, with its lines attached as a child keyed by Id. An
    // unknown entity name returns null.
    if (entityName.equals("__ORACO__OrderDSD_c")) {
      PdfEntityRelation orderDsdRelation =
        new PdfEntityRelation("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cMaster", "__ORACO__OrderDSD_c", "",
                              "searchByOrderNumber");
      PdfEntityRelation orderLineRelation =
        new PdfEntityRelation("__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cMaster", "__ORACO__OrderLineDSD_c",
                              "Id", "default");
      orderDsdRelation.addChildRelationShips(orderLineRelation);
      pdfEntityRelation = orderDsdRelation;
    }
    else if (entityName.equals("Organization")) {
      PdfEntityRelation organizationRelation =
        new PdfEntityRelation("Organization", "OrganizationDetail", "Organization", "", "byPartyId");
      pdfEntityRelation = organizationRelation;
    }
    else if (entityName.equals("__ORACO__DistributeCentre_c")) {
      PdfEntityRelation distributeCenterRelation =
        new PdfEntityRelation("__ORACO__DistributeCentre_c", "__ORACO__DistributeCentre_cDetail",
                              "__ORACO__DistributeCentre_c", "", "default");
      pdfEntityRelation = distributeCenterRelation;
    }
    else if (entityName.equals("__ORACO__Route_c")) {
      PdfEntityRelation routeRelation =
        new PdfEntityRelation("__ORACO__Route_c", "__ORACO__Route_cMaster", "__ORACO__Route_c", "", "default");
      pdfEntityRelation = routeRelation;
    }

    return pdfEntityRelation;
  }

  /**
   * Publishes the signer name, the date, the signedBy value and the Base64 signature text through
   * EL when a matching attachment and its file are found. Otherwise it returns without setting
   * them. File, decoding and image errors reach the caller.
   */
  public void processOrderSpecificSignature(String signedBy) throws Exception {
      Image image=null;

    ArrayList<String> defaultQueryNames = new ArrayList<String>();
    try {

      defaultQueryNames.add("default");
      CollectionOfPersistenceObjects collectionOfPersistenceObjects =
        PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster",
                                                                       defaultQueryNames);

      // An empty route collection leaves no signature to print.
      if (collectionOfPersistenceObjects.isEmpty())
        return;
      PersistenceObject routePO = (PersistenceObject)collectionOfPersistenceObjects.get(0);
      if (routePO == null)
        return;
      // If no attachment title matches, no attachment is returned and no signature is used.
      PersistenceObject attachmentPO = fetchChildObject(routePO, "Attachment", orderName, "Title");
      if (attachmentPO == null)
        return;

      /*
     Need flow scope (in Java) to be set with values of 

     pageFlowScope.contractsignedby
     pageFlowScope.signedpersonname
     pageFlowScope.signedDate
    */

      String manager =
        PrintUtils.getManagerFromAttachDesc((String)attachmentPO.get("Description"));
      String signDate = PrintUtils.getDateFromAttachTitle((String)attachmentPO.get("Title"));
      String signBase64 = (String)attachmentPO.get("FileContents");
      if (signBase64 == null || "".equals(signBase64.trim()))
        return;

      // The separator is quoted because split takes a regular expression in which $ is an anchor.
      // The second segment names the file; for example, "x$$sig.txt" gives sig.txt.
      String[] payloadSegments = signBase64.split(Pattern.quote("$$"));

      //Read the signature from attachment path and set the signature into session.

      if (payloadSegments.length < 2)
        return;

      // The file's bytes are Base64 text. They are decoded for Image.getInstance, while the
      // undecoded text is what goes into applicationScope.Signature.
      byte[] encoded =
        Files.readAllBytes(Paths.get(Constants.ATTACHMENT_DIRECTORY + payloadSegments[1]));
      byte[] decoded = Base64.getDecoder().decode(encoded);

      image = Image.getInstance(decoded);

      AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", new String(encoded));
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}", manager);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}", signDate);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}", signedBy);
      return;

    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Returns null when cPO or queryParam is null, or when no child matches.
   */
  protected PersistenceObject fetchChildObject(PersistenceObject cPO,
                                               String childName,
                                               String queryParam,
                                               String childKey) {
    PersistenceObject childObject = null;
    if (null != cPO && queryParam != null) {
      ArrayList<PersistenceObject> childObjects = (ArrayList<PersistenceObject>)cPO.get(childName);
      // Matches by substring, and the first match in list order wins, so an order number contained
      // in a longer title still matches.
      for (int i = 0; i < childObjects.size(); i++) {
        childObject = (PersistenceObject)childObjects.get(i);
        String child = (String)childObject.get(childKey);
        if (child != null && child.contains(queryParam)) {
          return childObject;
        }
      }
    }
    return null;
  }

  @Override
  public PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                           PersistenceObject parentPersistenceObject,
                                                           String entityName) {
    if ("__ORACO__OrderDSD_c".equals(entityName)) {
      // The stored RecordName is replaced by the derived order number, and the same value is kept
      // for the signature lookup.
      orderName = (String)persistenceObject.get("RecordName");
      orderName = (String)__ORACO__OrderDSD_cBean.getDerivedOrderNumber(orderName);
      persistenceObject.put("RecordName", orderName);
      // A null or empty CreationDate falls back to the requested date, so the printed order has a
      // date whenever one was requested.
      if((persistenceObject.get("CreationDate")==null)||("".equals(persistenceObject.get("CreationDate"))))
      {
          persistenceObject.put("CreationDate", persistenceObject.get("__ORACO__RequestedDate_c"));
      }
    }
    return persistenceObject;
  }

  @Override
  public PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) {
    PersistenceObject persistenceObject = null;
    // Only the order entity has a parent: the first result of searchByOrderNumber, with up to 499
    // records fetched. Any other element returns null.
    if ("__ORACO__OrderDSD_c".equals(pdfEntityElement.getEntityName())) {
      CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("searchByOrderNumber");
      fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      collectionOfPersistenceObjects =
          (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
      if (collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {
          persistenceObject =
                  (PersistenceObject)collectionOfPersistenceObjects.get(0);// Only get 1st in list. We only expect one order
      }
    }
    return persistenceObject;
  }


}
