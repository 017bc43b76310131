/*
 * Supplies the invoice-specific hooks a PdfEntityHandler uses to print an invoice. It declares
 * which related entities to load and under which queries, picks the single parent record, and adds
 * derived "__Print__" attributes to records as they are enriched. Enriching the invoice record
 * also stores its RecordName in invoiceNumber. processInvoiceSpecificSignature later uses that
 * value to find the matching signature attachment on the first route, so the invoice must be
 * enriched before the signature step. Several steps write a value into page flow scope just before
 * a fetch, then read the results back with super.get under the same type name.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations;

import com.itextpdf.text.Image;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.PdfPersistenceObjectHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityRelation;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Constants;

public class InvoiceFeatureHandler extends PdfEntityHandler {  
    /**
     * Record name of the last invoice enriched. It stays null until
     * enrichEntityAttributeProperties sees an invoice, and while it is null no attachment can
     * match in processInvoiceSpecificSignature.
     */
    private String invoiceNumber = null;
  /**
   * Class passed to CommonLoggingUtils when the order date conversion fails.
   */
  private final Class LOG_CLASS = this.getClass();

  public InvoiceFeatureHandler() {
        super();
    }
    
    @Override
    public PdfEntityRelation createCustomEntityRelationshipProperties(String entityName){
        // Stays null, and is returned as null, for any entity name not handled below.
        PdfEntityRelation pdfEntityRelation = null;
        // The invoice relation is the root of a small tree loaded with invoiceIdQuery. Its lines
        // are attached as a child keyed by Id, and its legal entity as a child keyed by the
        // invoice's __ORACO__LegalEntity_Id_c attribute.
        if(entityName.equals("__ORACO__InvoiceDSD_c")){
          PdfEntityRelation invoiceDsdRelation =
              new PdfEntityRelation("__ORACO__InvoiceDSD_c", "__ORACO__InvoiceDSD_cMaster",
                                    "__ORACO__InvoiceDSD_c", "", "invoiceIdQuery");
          PdfEntityRelation invoiceLineRelation =
              new PdfEntityRelation("__ORACO__InvoiceLineDSD_c", "__ORACO__InvoiceLineDSD_cMaster",
                                    "__ORACO__InvoiceLineDSD_c", "Id", "default");
          PdfEntityRelation legalEntityDsdRelation =
              new PdfEntityRelation("__ORACO__LegalEntity_c", "__ORACO__LegalEntity_cDetail",
                                    "__ORACO__LegalEntity_c", "__ORACO__LegalEntity_Id_c", "default");
          invoiceDsdRelation.addChildRelationShips(invoiceLineRelation);
          invoiceDsdRelation.addChildRelationShips(legalEntityDsdRelation);
          pdfEntityRelation = invoiceDsdRelation;
        }else if(entityName.equals("Organization")){
            // The organization, distribution centre and route relations stand alone, with no
            // children and no key attribute. The organization loads by byPartyId, which
            // fetchParentPersistenceObject prepares by setting pageFlowScope.partyId.
            PdfEntityRelation organizationRelation = new PdfEntityRelation("Organization",
                                                                                   "OrganizationDetail",
                                                                                   "Organization",
                                                                                   "", "byPartyId");
          pdfEntityRelation = organizationRelation;
           
        }
        else if(entityName.equals("__ORACO__DistributeCentre_c")){
          PdfEntityRelation distributeCenterRelation =
              new PdfEntityRelation("__ORACO__DistributeCentre_c", "__ORACO__DistributeCentre_cDetail",
                                    "__ORACO__DistributeCentre_c", "", "default");
          pdfEntityRelation = distributeCenterRelation;
        }
        else if(entityName.equals("__ORACO__Route_c")){
          PdfEntityRelation routeRelation =
              new PdfEntityRelation("__ORACO__Route_c", "__ORACO__Route_cMaster",
                                    "__ORACO__Route_c", "", "default");
          pdfEntityRelation = routeRelation;
        }
        
        return pdfEntityRelation;
    }


    @Override
    public PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                             PersistenceObject parentPersistenceObject,
                                                             String entityName) {
        final String LOG_METHOD = "enrichEntityAttributeProperties()";
        // Only three entity names are enriched; for any other name the record is returned
        // unchanged.
        if("__ORACO__InvoiceDSD_c".equals(entityName)){
        String legalEntityId = 
        (String)persistenceObject.get("__ORACO__LegalEntity_Id_c");
        // A null or empty legal entity id is replaced by the fixed value -1000, so the legal
        // entity child relation, which keys on this attribute, always has a value to look up.
        if(legalEntityId==null || legalEntityId.isEmpty())
        {
          persistenceObject.put("__ORACO__LegalEntity_Id_c","-1000");
        }
        
            String orderNumber =
                (String)persistenceObject.get("__ORACO__OrderNumber_c");
            // The order number is placed in page flow scope ahead of the searchByOrderNumber fetch
            // below; keep the two steps in this order.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderNumber}",
                                              orderNumber);

            // Fetch order details
            PersistenceObject orderPO = null;
            ArrayList<String> orderDSDQueryNames = new ArrayList<String>(Arrays.asList("searchByOrderNumber"));
            // By definition of this query, returned results should e at most 1 order.
            fetchObjects("__ORACO__OrderDSD_cMaster", 
                         orderDSDQueryNames, 0, 1, null, 
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            // fetchObjects keeps its result on the handler, so the order is read back with
            // super.get under the same type name. A missing or empty collection leaves orderPO
            // null and skips the order date entirely.
            CollectionOfPersistenceObjects currentOrders =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
            if (!CommonUtilBean.isEmpty(currentOrders)) {
                orderPO =
                        (PersistenceObject)currentOrders.get(0); // Only get 1st in list. We only expect one order
            }

            // Fill in order date
            String orderDate = null;
            if (orderPO != null) {
            // CreationDate wins when it is present and non-empty; otherwise the requested date is
            // used, which may itself be null.
            if((orderPO.get("CreationDate")!=null)&&(!"".equals(orderPO.get("CreationDate"))))
            {
                orderDate = (String)orderPO.get("CreationDate");
            }
            else
            {
                orderDate = (String)orderPO.get("__ORACO__RequestedDate_c");
            }
                if (orderDate != null) {
                    // The stored string is parsed as yyyy-MM-dd and rewritten in the user's date
                    // format. If parsing fails, the exception is logged and the unconverted string
                    // is kept.
                    try {
                        // Java String date is in server format so must convert
                        // to mobile format for readability
                        orderDate =
                                DateUtils.convertDateString(orderDate, "yyyy-MM-dd",
                                                            CommonUtilBean.getUserDateFormat());
                    } catch (ParseException e) {
                      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,e);
                    }
                }
                // Set only when an order was found, even if the date is still null.
                persistenceObject.putXXX("__Print__OrderDate", orderDate);
            }
            ArrayList<String> defaultQuery = new ArrayList<String>(Arrays.asList("default"));
        // Loads up to 499 invoice lines, and only the lines returned count toward the total below.
        fetchObjects("__ORACO__InvoiceLineDSD_cMaster", defaultQuery, 0,
                     499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects invoiceLines = 
        (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");
        // Get sum of qty listed in the invoice lines
        int totalQuantity = 0;
            // Each line's quantity string is parsed as a whole number and added to the total; for
            // example, lines with "3" and "5" give 8. A non-numeric quantity throws
            // NumberFormatException out of this method.
            if (invoiceLines != null && !invoiceLines.isEmpty()) {
                for (PersistenceObject invoiceLine : invoiceLines) {
                    Integer quantity =
                            Integer.valueOf((String)invoiceLine.get("__ORACO__Quantity_c"));
                    totalQuantity += quantity;
                }
            }
        persistenceObject.putXXX("__Print__TotalQuantity",totalQuantity);

            // Attrs used by invoice PDF
            BigDecimal totalDue =
                new BigDecimal((String)persistenceObject.get("__ORACO__TotalAmount_c"));
            // The discount starts at zero. If __ORACO__Discount_c is missing or is not a number,
            // the exception is printed and the zero is kept.
            BigDecimal totalDiscounts = new BigDecimal(0);
            try {
                totalDiscounts =
                        new BigDecimal((String)persistenceObject.get("__ORACO__Discount_c"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The pre-discount total is the amount due plus the discount, rounded half up to two
            // places; for example, 90.00 + 10.5 gives 100.50.
            BigDecimal noDiscountAmt = totalDue.add(totalDiscounts);
            noDiscountAmt = noDiscountAmt.setScale(2, BigDecimal.ROUND_HALF_UP);
            persistenceObject.putXXX("__Print__TotalAmountWithoutDiscount",
                                     noDiscountAmt);
            
            // Record name is invoice's name
            invoiceNumber =(String)persistenceObject.get("RecordName");
         }
        else if("__ORACO__InvoiceLineDSD_c".equals(entityName))
        {
            
            // For an invoice line, a null or empty discount counts as zero, and only a discount
            // above CommonConstants.ZERO triggers the order line lookup.
            String currDisc = (String)persistenceObject.get("__ORACO__DiscountAmount_c");
            BigDecimal disc = new BigDecimal(0);
            if(currDisc!=null && !currDisc.isEmpty())
            {
                disc = new BigDecimal(currDisc);
            }
            if(disc.compareTo(CommonConstants.ZERO) > 0)
            {
                String ordLineId = (String)persistenceObject.get("__ORACO__OrderLine_Id_c");
                // The line's order line id goes into page flow scope ahead of the queryByLineId
                // fetch, which asks for at most one order line.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineId}",
                                                  ordLineId);
                
                // Fetch order line details
                ArrayList<String> orderLineIdQuery = new ArrayList<String>(Arrays.asList("queryByLineId"));
                // By definition of this query, returned results should be at most 1 order line.
                fetchObjects("__ORACO__OrderLineDSD_cMaster", 
                             orderLineIdQuery, 0, 1, "default", 
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects orderLines = 
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
                // Promotion id and name are copied from the first order line found. When none is
                // found, the invoice line gets no promotion attributes.
                if(orderLines!=null && !orderLines.isEmpty())
                {
                    PersistenceObject orderLine = (PersistenceObject)orderLines.get(0);
                    String promoId = (String)orderLine.get("__ORACO__Promotion_Id_c");
                    String promoName = (String)orderLine.get("__ORACO__PromotionName_c");
                    persistenceObject.putXXX("__Print__PromotionId", promoId);
                    persistenceObject.putXXX("__Print__PromotionName", promoName);
                }
            }
            
        }else if("Organization".equals(entityName))
        {
            // For an organization, the PrimaryAddress collection is replaced, under the same key,
            // by the FormattedAddress string of its first entry. Later reads of PrimaryAddress
            // therefore get text rather than a collection. An empty collection is left as it is.
            CollectionOfPersistenceObjects primaryAddressColl = 
            (CollectionOfPersistenceObjects)persistenceObject.get("PrimaryAddress");
            if(!primaryAddressColl.isEmpty())
            {
              PersistenceObject primaryAddressPO = (PersistenceObject)primaryAddressColl.get(0);
              String formattedAddress = (String)primaryAddressPO.get("FormattedAddress");
              persistenceObject.putXXX("PrimaryAddress", formattedAddress);
            }
        }
        return persistenceObject;
    }
  /**
   * Returns the first child whose key attribute contains queryParam. Null is returned when none
   * matches, when there are no children, or when cPO or queryParam is null.
   */
  protected PersistenceObject fetchChildObject(PersistenceObject cPO,
                                             String childName,
                                             String queryParam,
                                             String childKey) {
        PersistenceObject childObject = null;
        if (null != cPO && queryParam != null) {
          // The named child attribute is cast to a list of records. Matching uses a substring of
          // the childKey value, not equality, and the first match in list order is returned; for
          // example, a queryParam of INV7 matches a Title of SIGN_INV7_A.
          ArrayList<PersistenceObject> childObjects = (ArrayList<PersistenceObject>)cPO.get(childName);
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

  /**
   * Looks up the signature for the enriched invoice and publishes it, with the signer details,
   * through EL. It returns without setting any scope value when the route, a matching attachment,
   * the file contents or the file name is missing. Errors from reading the file, decoding it or
   * building the image reach the caller.
   */
  public void processInvoiceSpecificSignature(String signedBy) throws Exception {
      Image image=null;

    ArrayList<String> defaultQueryNames = new ArrayList<String>();
    try {

      defaultQueryNames.add("default");
      CollectionOfPersistenceObjects collectionOfPersistenceObjects =
        PdfPersistenceObjectHandler.getInstance().getPersisteceObjects("__ORACO__Route_cMaster",
                                                                       defaultQueryNames);

      // Only the first route from the default query is used.
      PersistenceObject routePO = (PersistenceObject)collectionOfPersistenceObjects.get(0);
      if (routePO == null)
        return;
        // Finds the route attachment whose Title contains the invoice number recorded during
        // enrichment.
        PersistenceObject attachmentPO =
            fetchChildObject(routePO, "Attachment", invoiceNumber, "Title");
        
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
      // The signer name comes from the attachment's Description and the signing date from its
      // Title, both through PrintUtils.
      String signDate = PrintUtils.getDateFromAttachTitle((String)attachmentPO.get("Title"));
      String signBase64 = (String)attachmentPO.get("FileContents");
      if (signBase64 == null || "".equals(signBase64.trim()))
        return;

      // split takes a regular expression in which $ is an anchor, so the separator is quoted to
      // split on the literal "$$". For example, "x$$sig.txt" gives "x" and "sig.txt", and the
      // second segment is the file name.
      String[] payloadSegments = signBase64.split(Pattern.quote("$$"));

      //Read the signature from attachment path and set the signature into session.

      if (payloadSegments.length < 2)
        return;

      // The file under the attachment directory holds Base64 text. It is decoded to bytes for
      // Image.getInstance, which throws if those bytes are not a readable image.
      byte[] encoded =
        Files.readAllBytes(Paths.get(Constants.ATTACHMENT_DIRECTORY + payloadSegments[1]));
      byte[] decoded = Base64.getDecoder().decode(encoded);

      image = Image.getInstance(decoded);

      // The signature is published as the Base64 text read from the file, not as the decoded
      // bytes. The signer name, the date and the caller's signedBy value follow it.
      AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", new String(encoded));
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}", manager);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}", signDate);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}", signedBy);
      return;


    } catch (Exception e) {
      throw e;
    }
  }

    @Override
    public PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) {
        PersistenceObject persistenceObject = null;       
        // The invoice parent is fetched with invoiceIdQuery, and the first result is used. The
        // organization branch is chosen by type name rather than by entity name, and any other
        // element yields null.
        if("__ORACO__InvoiceDSD_c".equals(pdfEntityElement.getEntityName())){
            CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
            ArrayList<String> queryNames = new ArrayList<String>();  
            queryNames.add("invoiceIdQuery");   
            fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default", 
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
            collectionOfPersistenceObjects = (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
            if(collectionOfPersistenceObjects!=null && !collectionOfPersistenceObjects.isEmpty())
            {
                persistenceObject =
                        (PersistenceObject)collectionOfPersistenceObjects.get(0);// Only get 1st in list. We only expect one Invoice
            }
        }else if("OrganizationDetail".equals(pdfEntityElement.getTypeName())){
            CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
            ArrayList<String> queryNames = new ArrayList<String>(); 
            queryNames.add("byPartyId");
            // The account id from application scope becomes pageFlowScope.partyId before the
            // byPartyId fetch.
            String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                          accountId);          
            fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default", 
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
            collectionOfPersistenceObjects = (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
            if(collectionOfPersistenceObjects!=null && !collectionOfPersistenceObjects.isEmpty())
            {
                persistenceObject =
                        (PersistenceObject)collectionOfPersistenceObjects.get(0);// Only get 1st in list. We only expect one organization
            }           
        }
        return persistenceObject;
    }    
}
