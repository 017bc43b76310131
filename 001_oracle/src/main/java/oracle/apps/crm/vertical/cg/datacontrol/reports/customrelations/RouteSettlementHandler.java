/*
 * Prepares route pre-settlement data for a PDF report. The handler declares its own relationship
 * trees for three entity names, fetches the first record of the parent type, and adds a printable
 * expense-type meaning to each expense record. Expense-type labels come from a lookup map that the
 * constructor builds once per handler. A separate method copies the captured signature, the signer
 * name and today's date into EL scopes so a page can show them.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.customrelations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityRelation;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class RouteSettlementHandler extends PdfEntityHandler {
    
    
    /**
     * Maps each expense lookup code to its display meaning. It is filled once in the constructor
     * and read for every expense record, so it stays fixed for the life of the handler.
     */
    Map<String, String> expenseTypes = null;
   
    /**
     * Runs the lookup fetch as soon as the handler is built, so every new handler queries the
     * lookup source again. The base data control must already be able to fetch objects at that
     * point.
     */
    public RouteSettlementHandler() {
        super();
        expenseTypes = fetchLookupsInHashMap("ORA_ACO_EXPENSE_TYPE");
    }

    @Override
        public PdfEntityRelation createCustomEntityRelationshipProperties(String entityName) {
            PdfEntityRelation pdfEntityRelation = null;
            // Only three entity names get a custom tree. Any other name returns null, and the base
            // class then searches the application configuration for the relationship.
            if(entityName.equals("__ORACO__RoutePresettlement_c")) {
                PdfEntityRelation routePreSettlementRelation = new PdfEntityRelation("__ORACO__RoutePresettlement_c",
                                                                    "__ORACO__RoutePresettlement_cMaster",
                                                                    "__ORACO__RoutePresettlement_c", "", "default");
                PdfEntityRelation couponTransactionRelation = new PdfEntityRelation("__ORACO__CouponTransaction_c",
                                                                    "__ORACO__CouponTransaction_cMaster",
                                                                    "__ORACO__CouponTransaction_c", "", "default");
                
                // Coupon transactions and expenses hang as sibling children under the
                // pre-settlement node, so the base class can match child PDF elements of either
                // entity against them.
                routePreSettlementRelation.addChildRelationShips(couponTransactionRelation);
                
                PdfEntityRelation routePreSettlementExpenseRelation = new PdfEntityRelation("__ORACO__Expense_c",
                                                                    "__ORACO__Expense_cMaster",
                                                                    "__ORACO__Expense_c", "", "default");
                routePreSettlementRelation.addChildRelationShips(routePreSettlementExpenseRelation);
                pdfEntityRelation = routePreSettlementRelation;
            } else if(entityName.equals("Organization")) {
                // Organization is the only relation here built with "byPartyId" rather than
                // "default", and it has no children.
                PdfEntityRelation organizationRelation = new PdfEntityRelation("Organization","OrganizationDetail","Organization","","byPartyId");
                pdfEntityRelation = organizationRelation;
            } else if(entityName.equals("__ORACO__DistributeCentre_c")) {
                PdfEntityRelation distributeCenterRelation = new PdfEntityRelation("__ORACO__DistributeCentre_c","__ORACO__DistributeCentre_cDetail","__ORACO__DistributeCentre_c","","default");
                pdfEntityRelation = distributeCenterRelation;
            }
        
            // Returns null for unknown names. A non-null result that does not match the PDF
            // element's entity name makes resolution fail without falling back to the
            // configuration.
            return pdfEntityRelation;
        }

        @Override
        public PersistenceObject enrichEntityAttributeProperties(PersistenceObject persistenceObject,
                                                                 PersistenceObject parentPersistenceObject,
                                                                 String entityName) {
            // For expense records, the stored type code is looked up in expenseTypes and written
            // under __Print__ExpenseType. A code missing from the lookup stores null. A non-String
            // code throws ClassCastException at the cast.
            if("__ORACO__Expense_c".equals(entityName)) {
                persistenceObject.putXXX("__Print__ExpenseType", expenseTypes.get((String) persistenceObject.get("__ORACO__Type_c")));
            }
            return persistenceObject;
        }

        @Override
            public PersistenceObject fetchParentPersistenceObject(PdfEntityElement pdfEntityElement) {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            PersistenceObject persistenceObject = null;
            if("__ORACO__RoutePresettlement_c".equals(pdfEntityElement.getEntityName())) {
                CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
                // The pre-settlement fetch passes 0 and 1 as range arguments, while the other two
                // branches pass 0 and 499. Every branch returns only element 0 of what super.get
                // holds for the type name.
                fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                collectionOfPersistenceObjects =
                        (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
                if (collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {
                    persistenceObject = (PersistenceObject)collectionOfPersistenceObjects.get(0);
                }
            } else if("__ORACO__CouponTransaction_c".equals(pdfEntityElement.getEntityName())) {
                CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
                // This branch and the expense branch differ only in the entity name they test.
                fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                collectionOfPersistenceObjects =
                        (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
                if (collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {
                    persistenceObject = (PersistenceObject)collectionOfPersistenceObjects.get(0);
                }
            } else if("__ORACO__Expense_c".equals(pdfEntityElement.getEntityName())) {
                CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
                fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                collectionOfPersistenceObjects =
                        (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
                if (collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {
                    persistenceObject = (PersistenceObject)collectionOfPersistenceObjects.get(0);
                }
            }
           // Null when the entity name matches none of the three branches or the fetched
           // collection is empty.
           return persistenceObject;
        }

        public HashMap<String, String> fetchLookupsInHashMap(String pLookupType) {

            HashMap<String, String> mLookupCodes = new HashMap<String, String>();

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(pLookupType);
            // The lookup type is passed as the query name, and the results are read back from the
            // collection stored under "Lookups".
            fetchObjects("Lookups", queryNames, 0, 499, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mLookupCodesCop =
                (CollectionOfPersistenceObjects)super.get("Lookups");

            String label;
            String value;
            if (mLookupCodesCop != null && !mLookupCodesCop.isEmpty()) {
                for (int i = 0; i < mLookupCodesCop.size(); i++) {
                    label = (String)((PersistenceObject)mLookupCodesCop.get(i)).get("Meaning");
                    value = (String)((PersistenceObject)mLookupCodesCop.get(i)).get("LookupCode");
                    // Keyed by LookupCode with Meaning as the value. A repeated code keeps the
                    // meaning of its last occurrence.
                    mLookupCodes.put(value, label);
                }
            }
            // Never null. An empty or missing result gives an empty map.
            return mLookupCodes;
        }

        public void processRouteSettlmentSpecificSignature(String signedBy) {
            try {
                String signature = null;
                String signedPersonName = null;
                String signedDate = null;
                // Both values are read from applicationScope and must be Strings, or the casts
                // throw.
                signedPersonName =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.storeManager}");
                signature =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
                // When the value starts with the PNG data-URL prefix, cutting off as many leading
                // characters as the prefix has leaves just the base64 payload. Writing the result
                // back below means a later call finds no prefix to strip.
                if (signature != null &&
                    signature.indexOf("data:image/png;base64,") != -1) {
                    signature =
                            signature.substring("data:image/png;base64,".length());
                }
                // signedDate is always null here, so the date shown is always today's date in
                // year-month-day form.
                if (signedDate == null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    signedDate = format.format(new Date());
                }

                // The stripped signature replaces the applicationScope value. The signer name, the
                // date and the signedBy argument go into pageFlowScope for the page.
                AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}",
                                              signature);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedpersonname}",
                                              signedPersonName);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.signedDate}",
                                              signedDate);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractsignedby}",
                                              signedBy);
            } catch (Exception e) {
                throw e;
            }
        }
    }
