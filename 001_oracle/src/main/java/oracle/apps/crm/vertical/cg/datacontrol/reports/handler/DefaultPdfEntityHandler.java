/*
 * Serves as the fallback PDF entity handler for entities that need no special treatment. It
 * declares no custom relationship, so the base class resolves relationships from the application
 * configuration, and it returns records unchanged from enrichment. For the parent record, it
 * fetches the element's type with the "default" query and returns the first item.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.handler;

import java.util.ArrayList;

import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class DefaultPdfEntityHandler extends PdfEntityHandler{

    public DefaultPdfEntityHandler() {
        super();
    }

    
    @Override
    public PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                             PersistenceObject parentPersistenceObject,
                                                             String typeName) {
        return persistenceObject;
    }

    @Override
    public PdfEntityRelation createCustomEntityRelationshipProperties(String entityName) {
        // Returning null makes resolveEntityRelationShip search the configured object traversal
        // instead.
        return null;
    }

    @Override
    public PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) {
        CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
        PersistenceObject persistenceObject = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Runs the "default" query with range arguments 0 and 499. The fetch source comes from the
        // upper-cased data fetch policy, which must name a DATA_FETCH_SOURCE constant or valueOf
        // throws.
        fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499,"default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        collectionOfPersistenceObjects =
                (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
        if(collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {
            persistenceObject = (PersistenceObject)collectionOfPersistenceObjects.get(0);
        }
        // Null when nothing is stored under the type name or the collection is empty.
        return persistenceObject;
    }
}
