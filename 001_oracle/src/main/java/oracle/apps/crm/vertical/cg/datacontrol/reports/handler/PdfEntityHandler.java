/*
 * Links a tree of PDF entity elements to entity relationship definitions, so each element learns
 * its id, query, parent id and type. resolveEntityRelationShip first asks the subclass for a
 * custom PdfEntityRelation tree and uses it if one exists; otherwise it searches the configured
 * object traversal for a RelatedEntity with that id. Either tree is then walked together with the
 * element tree, and table headers left null are filled with labels. Subclasses supply the fetch of
 * the parent record and per-record enrichment. performCustomEnrichments stores a flag on each
 * record so enrichment runs once per record.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.handler;

import java.util.List;

import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfElement;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfTableElement;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.Entity;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.ObjectTraversal;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.RelatedEntity;

public abstract class PdfEntityHandler extends BaseMobileDataControl{
    
    /**
     * Static, so every handler instance shares one label lookup bean.
     */
    private static CommonUtilBean utilBean = new CommonUtilBean();
    /**
     * Holds the runtime subclass, so log lines name the concrete handler.
     */
    private final Class LOG_CLASS = getClass();
        
    protected boolean enrichRelationShipProperties(RelatedEntity relatedEntity, PdfEntityElement pdfEntityElement) {
        // A match requires the configured id to equal the element's entity name. On a mismatch
        // nothing is changed and false is returned, which lets the caller try the next sibling.
        if(relatedEntity.getId().equals(pdfEntityElement.getEntityName())) {
            pdfEntityElement.enrichProperties(relatedEntity.getId(), relatedEntity.getQuery(), relatedEntity.getParentId(), relatedEntity.getTypeName());
            List<RelatedEntity> childRelatedEntities = relatedEntity.getRelatedEntities();
            List<PdfElement> pdfChildEntities = pdfEntityElement.getPdfChildElements();
            if(pdfChildEntities != null && !pdfChildEntities.isEmpty()) {
                for(PdfElement pdfElement : pdfChildEntities){
                    // Child elements typed 'E' are entity elements and are matched recursively.
                    // Elements typed 'T' are tables whose headers may need labels. Other types are
                    // left untouched.
                    if('E' == pdfElement.getElementType()) {
                        PdfEntityElement pdfChildEntityElement = (PdfEntityElement)pdfElement;
                        if(childRelatedEntities != null) {
                            // Each child element takes the first sibling relation that matches.
                            // Later siblings are not tried once one succeeds.
                            for(RelatedEntity childRelatedEntity : childRelatedEntities) {
                                boolean status = enrichRelationShipProperties(childRelatedEntity, pdfChildEntityElement);
                                if(status)
                                    break;
                            }
                        }
                    } else if('T' == pdfElement.getElementType()) {
                        PdfTableElement tableElement = (PdfTableElement)pdfElement;
                        List<String> headerAttributes = tableElement.getHeaderAttributesList();
                        List<String> attributesList = tableElement.getAttributesList();
                        if(headerAttributes != null && attributesList != null) {
                            // Walks the header list by index and reads the attribute at the same
                            // index, so the attribute list must be at least as long as the header
                            // list.
                            for(int index = 0; index < headerAttributes.size(); index++){
                                if(headerAttributes.get(index) == null) {
                                    // Labels are looked up with the parent entity element's type
                                    // name, read after enrichProperties has run on it above.
                                    headerAttributes.set(index, utilBean.getLabel(pdfEntityElement.getTypeName(),
                                                                                  attributesList.get(index)));
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } else{
            return false;
        }
    }

    /**
     * Works like the RelatedEntity overload, but walks a subclass-built PdfEntityRelation tree and
     * logs both the attempt and the match.
     */
    protected boolean enrichRelationShipProperties(PdfEntityRelation entityRelation, PdfEntityElement pdfEntityElement) {
        final String LOG_METHOD = "printPdfElements()";
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Going to enrich relationship for the app config entity name :"+entityRelation.getEntityName() +" and pdf entity name :"+pdfEntityElement.getEntityName());
        
        if(entityRelation.getEntityName().equals(pdfEntityElement.getEntityName())) {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "entity match found, for the app config entity name :"+entityRelation.getEntityName() +" and pdf entity name :"+pdfEntityElement.getEntityName());
            pdfEntityElement.enrichProperties(entityRelation.getId(), entityRelation.getQuery(), entityRelation.getParentId(), entityRelation.getTypeName());
            List<PdfEntityRelation> childRelatedEntities = entityRelation.getChildEntityRelationShips();
            List<PdfElement> pdfChildEntities = pdfEntityElement.getPdfChildElements();
            if(pdfChildEntities != null && !pdfChildEntities.isEmpty()) {
                for(PdfElement pdfElement : pdfChildEntities){
                    if('E' == pdfElement.getElementType()) {
                        PdfEntityElement pdfChildEntityElement = (PdfEntityElement)pdfElement;
                        // Unlike the RelatedEntity overload, the child relation list is not
                        // checked for null before this loop.
                        for(PdfEntityRelation childEntityRelation : childRelatedEntities) {
                            boolean status = enrichRelationShipProperties(childEntityRelation, pdfChildEntityElement);
                            if(status)
                                break;
                        }
                    } else if('T' == pdfElement.getElementType()) {
                        PdfTableElement tableElement = (PdfTableElement)pdfElement;
                        List<String> headerAttributes = tableElement.getHeaderAttributesList();
                        List<String> attributesList = tableElement.getAttributesList();
                        if(headerAttributes != null && attributesList != null) {
                            for(int index = 0; index < headerAttributes.size(); index++){
                                //Replace the label with the label from label bundle, only for those which are not set.
                                if(headerAttributes.get(index) == null) {
                                    headerAttributes.set(index, utilBean.getLabel(pdfEntityElement.getTypeName(),
                                                                                  attributesList.get(index)));
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } else{
            return false;
        }
    }
    
    /**
     * Searches each configured entity's related-entity trees depth first and returns the first
     * node whose id equals entityId, or null. The offline settings must hold an ObjectTraversal
     * under "objectTraversal".
     */
    private RelatedEntity getRequiredParentEntity(String entityId){
        //for the selected object traverse the AppConfig entities to get the entity and set it.
        ApplicationConfiguration.getInstance();
        TypeLibrary.getInstance();
        ObjectTraversal objectTraversal = (ObjectTraversal)ApplicationConfiguration.offlineSettings.get("objectTraversal");
        List<Entity> appEntities = objectTraversal.getEntities();
        
        //find the relatedEntity for the selected Type
        RelatedEntity parentRelatedEntity = null;
        List<RelatedEntity> relatedEntities;
        for(Entity appEntity : appEntities) {
            relatedEntities = appEntity.getRelatedEntities();
            if(relatedEntities != null) {
                for(RelatedEntity relatedEntity : relatedEntities){
                    // Only the related entities of each top-level entity are searched; the
                    // top-level entity's own id is never compared.
                    parentRelatedEntity = getRelatedEntitity(relatedEntity, entityId);
                    if(parentRelatedEntity != null)
                        return parentRelatedEntity;
                }
            }
        }
        //not found
        return parentRelatedEntity;
    }
    
    private RelatedEntity getRelatedEntitity(RelatedEntity relatedEntity, String entityId) {
        // Checks the node itself before its children, so a matching ancestor wins over a matching
        // descendant.
        if(entityId.equals(relatedEntity.getId())) {
            return relatedEntity;
        } else{
            List<RelatedEntity> relatedEntities = relatedEntity.getRelatedEntities();
            RelatedEntity resultantRelatedEntity = null;
            if(relatedEntities != null) {
                for(RelatedEntity childRelatedEntity : relatedEntities) {
                    resultantRelatedEntity = getRelatedEntitity(childRelatedEntity, entityId);
                    if(resultantRelatedEntity != null)
                        return resultantRelatedEntity;
                }
            }
        }
        //not found
        return null;
    }
        
    public PdfEntityElement resolveEntityRelationShip(String entityName, PdfEntityElement pdfEntityElement) throws Exception{
        boolean status = false;
        // A custom relation takes precedence. If it exists but its entity name differs from the
        // element's, the configured traversal is not consulted and null is returned.
        PdfEntityRelation pdfEntityRelation = createCustomEntityRelationshipProperties(entityName);
        if(pdfEntityRelation != null) {
            status = enrichRelationShipProperties(pdfEntityRelation, pdfEntityElement);
        } else{
            RelatedEntity relatedEntity = getRequiredParentEntity(entityName);
            if(relatedEntity != null) {
                status = enrichRelationShipProperties(relatedEntity, pdfEntityElement);
            }
        }
        if (status) {
            return pdfEntityElement;
        } else{
            // Null means no relation matched the element at the root. The element may still have
            // been left unchanged.
            return null;
        }
    }
    
    public abstract PdfEntityRelation createCustomEntityRelationshipProperties(String entityName) throws Exception;
    
    public abstract PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) throws Exception;
    
    protected String getDataFetchPolicy() {
        ApplicationConfiguration applicationConfiguration = ApplicationConfiguration.getInstance();
        // Defaults to "both" when the setting is absent, not a String, or empty.
        String dataFetchPolicy = "both";
        if(applicationConfiguration != null && ApplicationConfiguration.offlineSettings != null &&
           ApplicationConfiguration.offlineSettings.containsKey("dataFetchPolicy")) {
            Object dataFetchPolicyObject = ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");
            if(dataFetchPolicyObject != null && dataFetchPolicyObject instanceof String) {
                dataFetchPolicy = (String)dataFetchPolicyObject;
            }
            if(dataFetchPolicy.length() == 0) {
                dataFetchPolicy = "both";
            }
        }        
        // Upper-cased because callers pass the result to DATA_FETCH_SOURCE.valueOf, which needs
        // the exact constant name; for example, "local" becomes "LOCAL".
        return dataFetchPolicy.toUpperCase();
    }
    
    public abstract PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                                      PersistenceObject parentPersistenceObject,
                                                                      String typeName)  throws Exception;

    public PersistenceObject performCustomEnrichments(PersistenceObject persistenceObject,
                                                      PersistenceObject parentPersistenceObject,
                                                      String entityName)  throws Exception{
        // The flag lives on the record itself, so a record that is already enriched is skipped on
        // later calls, even when reached through another parent.
        Boolean status = (Boolean)persistenceObject.getXXX("__Print__CustEnrichStatus");
                            if(status == null || !status) {
                                persistenceObject = enrichEntityAttributeProperties(persistenceObject,
                                                                                        parentPersistenceObject,
                                                                           entityName);
                                // The flag is set on the object returned by the subclass, which
                                // becomes the result of this method.
                                persistenceObject.putXXX("__Print__CustEnrichStatus", true);
                            }
                            
                            
        return persistenceObject;
    }
}
