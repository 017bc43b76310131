/*
 * Supplies the entity wiring a PdfEntityHandler needs for an inventory-reload document and places
 * signature details into EL scopes. createCustomEntityRelationshipProperties returns a relation
 * tree for three entity names: a route with its route inventory as child, an organization, and a
 * distribute centre. fetchParentPersistenceObject first sets the page flow RouteId from the
 * downloaded route preference, then fetches route master records and hands back the first one.
 * enrichEntityAttributeProperties copies ten count and quantity fields from each record's
 * transient JSON onto the record. processInventoryReLoadSpecificSignature publishes one of two
 * signers, chosen by identifier.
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

public class InventoryReloadHandler extends PdfEntityHandler {
    public InventoryReloadHandler() {
        super();
    }
    
    @Override
    public PdfEntityRelation createCustomEntityRelationshipProperties(String entityName) {
        // Stays null unless entityName matches one of the three names below; a null entityName
        // throws, since equals is called on it.
        PdfEntityRelation pdfEntityRelation = null;
        if(entityName.equals("__ORACO__Route_c")){
            // The route relation is built as the root, and the route inventory relation is
            // attached beneath it; that child alone passes "Id" in the fourth position, where
            // every other relation here passes an empty string.
            PdfEntityRelation mPdfEntityRelationShip1 = new PdfEntityRelation("__ORACO__Route_c","__ORACO__Route_cMaster", "__ORACO__Route_c", "","default");
            PdfEntityRelation mPdfEntityRelationShip2 = new PdfEntityRelation("__ORACO__RouteInventory_c","__ORACO__RouteInventory_cMaster", "__ORACO__RouteInventory_c", "Id","default");

            mPdfEntityRelationShip1.addChildRelationShips(mPdfEntityRelationShip2);

            pdfEntityRelation = mPdfEntityRelationShip1;
        }
        else if(entityName.equals("Organization")){
            // Organization uses "byPartyId" as its last argument instead of "default" and has no
            // children.
            PdfEntityRelation mPdfEntityRelationShip1 = new PdfEntityRelation("Organization","OrganizationDetail", "Organization", "","byPartyId");

            pdfEntityRelation = mPdfEntityRelationShip1;
        }
        else if(entityName.equals("__ORACO__DistributeCentre_c")){
            PdfEntityRelation mPdfEntityRelationShip1 = new PdfEntityRelation("__ORACO__DistributeCentre_c","__ORACO__DistributeCentre_cDetail", "__ORACO__DistributeCentre_c", "","default");

            pdfEntityRelation = mPdfEntityRelationShip1;
        }
        
        return pdfEntityRelation;
    }

    @Override
    @SneakyThrows
    public PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                             PersistenceObject parentPersistenceObject, String entityName) {

        // The transient data is read as a JSON string; a null or empty value skips every put, and
        // the record comes back unchanged.
        String mTransientData = (String) persistenceObject.getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null != mTransientData && mTransientData.length() > 0) {
            // A parse failure, or a key missing from the JSON for get, throws. @SneakyThrows lets
            // that checked exception leave without being declared, so the puts after the failing
            // key never run.
            mTransientJson = Utility.readJsonFromString(mTransientData);
            persistenceObject.putXXX("RequiredQty", mTransientJson.get("RequiredQty"));
            persistenceObject.putXXX("ActualCount", mTransientJson.get("ActualCount"));
            persistenceObject.putXXX("AdjustmentCount", mTransientJson.get("AdjustmentCount"));
            persistenceObject.putXXX("SellableProd", mTransientJson.get("SellableProd"));
            persistenceObject.putXXX("InitialCount", mTransientJson.get("InitialCount"));
            // Five more keys, the current inventory count and the four Reload_ quantities, are
            // copied the same way and must also be present in the JSON.
            persistenceObject.putXXX("CurrentInventoryCount", mTransientJson.get("CurrentInventoryCount"));
            persistenceObject.putXXX("Reload_AdjustmentQty", mTransientJson.get("Reload_AdjustmentQty"));
            persistenceObject.putXXX("Reload_LoadQty", mTransientJson.get("Reload_LoadQty"));
            persistenceObject.putXXX("Reload_TotalUnloadQty", mTransientJson.get("Reload_TotalUnloadQty"));
            persistenceObject.putXXX("Reload_NewInventoryQty", mTransientJson.get("Reload_NewInventoryQty"));
        }
        
        return persistenceObject;
    }

    @Override
    public PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) {
        PersistenceObject mPersistenceObject = null;
        // Entities other than the route get no parent and return null.
        if("__ORACO__Route_c".equals(pdfEntityElement.getEntityName())){
            ArrayList<String> mQueryNames  = new ArrayList<String>();
            mQueryNames.add("default");
            
            // The downloaded route id from application preferences overwrites the page flow
            // RouteId before the fetch only when it is non-empty.
            String mRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            if(null != mRouteId && !mRouteId.isEmpty()){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", mRouteId);
            }
            // Fetches with the default query over rows 0 to 499, from the source whose name is the
            // handler's data fetch policy. It then takes the collection stored in the superclass
            // under the route master key and returns its first record, or null when the collection
            // is missing or empty.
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
    
    public void processInventoryReLoadSpecificSignature(String signedBy, String identifier) {
    
        try {
            String signatureByte64 = null;
            String signedperson = null;
            String date = null;
    
            // Each branch writes to the same four EL keys, so a later call replaces an earlier
            // one; an identifier that is neither first nor second, or is null, changes nothing.
            if ("first".equals(identifier)) {
    
                signedperson = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PartyName}");
                signatureByte64 = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SignatureSalesRep}");
    
                // keep only the base64 payload of the data URI
                if (signatureByte64 != null && signatureByte64.indexOf("data:image/png;base64,") != -1) {
                    // Removes as many leading characters as the prefix has, 22, so a value
                    // starting with the prefix keeps just the base64 text after it.
                    signatureByte64 = signatureByte64.substring("data:image/png;base64,".length());
                }
                // date is always null here, so it is filled from the current device date in
                // yyyy-MM-dd form.
                if (date == null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    date = simpleDateFormat.format(new Date());
                }
                AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", signatureByte64);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}", signedperson);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}", date);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}", signedBy);
    
            } else if ("second".equals(identifier)) {
    
                // For the second signer, the name comes from Manager and the image from
                // SignatureTM, instead of PartyName and SignatureSalesRep.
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
