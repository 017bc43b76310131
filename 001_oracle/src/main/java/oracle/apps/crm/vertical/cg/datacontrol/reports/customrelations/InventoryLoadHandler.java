/*
 * Supplies the entity wiring a PdfEntityHandler needs for an inventory-load document and publishes
 * signature values for it. createCustomEntityRelationshipProperties answers with a relation tree
 * for three known entity names. fetchParentPersistenceObject loads the first route master record
 * as the parent, after copying the downloaded route id into the page flow.
 * enrichEntityAttributeProperties moves count fields out of each record's transient JSON into real
 * attributes. processInventoryLoadSpecificSignature copies a signer's name, signature payload, the
 * current date and the signedBy argument into shared EL scopes.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import lombok.SneakyThrows;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityRelation;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class InventoryLoadHandler extends PdfEntityHandler  {
    public InventoryLoadHandler() {
        super();
    }
    
    @Override
    public PdfEntityRelation createCustomEntityRelationshipProperties(String entityName) {
        // Any name other than the three matched below yields null, and entityName must not be null
        // because equals is called on it.
        PdfEntityRelation pdfEntityRelation = null;
        if(entityName.equals("__ORACO__Route_c")){
            // The route relation is the root and carries the route inventory relation as its
            // child; only the child passes "Id" in the fourth position, where the root and the
            // other two relations pass an empty string.
            PdfEntityRelation mPdfEntityRelationShip1 = new PdfEntityRelation("__ORACO__Route_c","__ORACO__Route_cMaster", "__ORACO__Route_c", "","default");
            PdfEntityRelation mPdfEntityRelationShip2 = new PdfEntityRelation("__ORACO__RouteInventory_c","__ORACO__RouteInventory_cMaster", "__ORACO__RouteInventory_c", "Id","default");

            mPdfEntityRelationShip1.addChildRelationShips(mPdfEntityRelationShip2);

            pdfEntityRelation = mPdfEntityRelationShip1;
        }
        else if(entityName.equals("Organization")){
            // Organization passes "byPartyId" in the last position where the others pass
            // "default", and it gets no child relations.
            PdfEntityRelation mPdfEntityRelationShip1 = new PdfEntityRelation("Organization","OrganizationDetail", "Organization", "","byPartyId");

            pdfEntityRelation = mPdfEntityRelationShip1;
        } else if(entityName.equals("__ORACO__DistributeCentre_c")){
            PdfEntityRelation mPdfEntityRelationShip1 = new PdfEntityRelation("__ORACO__DistributeCentre_c","__ORACO__DistributeCentre_cDetail", "__ORACO__DistributeCentre_c", "","default");

            pdfEntityRelation = mPdfEntityRelationShip1;
        }
        
        return pdfEntityRelation;
    }

    @Override
    @SneakyThrows
    public PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                             PersistenceObject parentPersistenceObject, String entityName) {

        // Transient data is expected to hold a JSON string; when it is null or empty, the object
        // is returned with no attributes added.
        String mTransientData = (String) persistenceObject.getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null != mTransientData && mTransientData.length() > 0) {
            mTransientJson = Utility.readJsonFromString(mTransientData);
            // JSONObject.get throws when a key is absent, and @SneakyThrows lets that or a parse
            // failure escape without a throws clause, so one missing count stops enrichment
            // partway and keeps the fields already copied.
            persistenceObject.putXXX("RequiredQty", mTransientJson.get("RequiredQty"));
            persistenceObject.putXXX("ActualCount", mTransientJson.get("ActualCount"));
            persistenceObject.putXXX("AdjustmentCount", mTransientJson.get("AdjustmentCount"));
            persistenceObject.putXXX("SellableProd", mTransientJson.get("SellableProd"));
            persistenceObject.putXXX("InitialCount", mTransientJson.get("InitialCount"));
        }
        
        return persistenceObject;
    }

    @Override
    public PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) {
        PersistenceObject mPersistenceObject = null;
        // Only a route element gets a parent; every other entity name yields null.
        if("__ORACO__Route_c".equals(pdfEntityElement.getEntityName())){
            ArrayList<String> mQueryNames  = new ArrayList<String>();
            mQueryNames.add("default");
            
            // The preference value is copied into the page flow's RouteId before the fetch; when
            // it is null or empty, whatever RouteId the page flow already held is left in place.
            String mRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            if(null != mRouteId && !mRouteId.isEmpty()){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", mRouteId);
            }
            // Asks for rows 0 through 499 of the route master with the default query, from the
            // source named by the handler's data fetch policy. The result is then read back from
            // the superclass under the same key, and only its first record is kept.
            fetchObjects("__ORACO__Route_cMaster",mQueryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects mCollectionOfPersistenceObject = 
                (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
            if(mCollectionOfPersistenceObject!= null && !mCollectionOfPersistenceObject.isEmpty() ){
                mPersistenceObject = (PersistenceObject)mCollectionOfPersistenceObject.get(0);
            }
        } 
    return mPersistenceObject;
    }
    
    public void processInventoryLoadSpecificSignature(String signedBy, String identifier) {
    
        try {
            String signatureByte64 = null;
            String signedperson = null;
            String date = null;
    
            // Both branches write the same four EL keys, so whichever identifier is processed last
            // decides what is published; any other identifier, null included, writes nothing.
            if ("first".equals(identifier)) {
    
                signedperson = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}");
                signatureByte64 = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureSalesRep}");
    
                // keep only the base64 payload of the data URI
                if (signatureByte64 != null && signatureByte64.indexOf("data:image/png;base64,") != -1) {
                    // The cut is made at the prefix length, 22 characters, so a value that begins
                    // with the prefix keeps only the characters after it.
                    signatureByte64 = signatureByte64.substring("data:image/png;base64,".length());
                }
                // date is always null at this point, so the date comes from the device clock as a
                // four-digit year, month and day joined by hyphens.
                if (date == null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    date = simpleDateFormat.format(new Date());
                }
                AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", signatureByte64);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}", signedperson);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}", date);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}", signedBy);
    
            } else if ("second".equals(identifier)) {
    
                // The second signer is read from Manager with the SignatureTM image, in place of
                // PartyName with SignatureSalesRep.
                signedperson = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.Manager}");
                signatureByte64 = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureTM}");
                if (signatureByte64 != null && signatureByte64.indexOf("data:image/png;base64,") != -1) {
                    signatureByte64 = signatureByte64.substring("data:image/png;base64,".length());
                }
                if (date == null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    date = simpleDateFormat.format(new Date());
                }
    
                AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", signatureByte64);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}", signedperson);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}", date);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}", signedBy);
    
            }
    
        } catch (Exception e) {
            throw e;
        }
    
    }
}
