/*
 * Reads and writes the data behind generated PDF reports through an offline data control that is
 * shared as one instance. Each lookup first puts query inputs into EL scope variables. It then
 * runs fetchObjects for a type name under the configured fetch policy and reads the resulting
 * collection back with super.get, so the scope values must be set before each fetch. Template
 * lookups supply the table wrap count and the header, body and footer contents, while record
 * lookups fetch parent and child printable records and apply the handler's enrichments and filter.
 * Generated PDFs are stored Base64-encoded under the attachment directory and linked by a
 * $$-wrapped relative name on a print document record, whose signature status is set on save,
 * checked later and decoded again on read.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.reports.handler.PdfEntityHandler;
import oracle.apps.crm.vertical.cg.datacontrol.reports.pdfelements.PdfEntityElement;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCQuery;
import oracle.apps.mobile.persistence.adfbc.AdfBCQueryParam;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Extends the base mobile data control, so fetchObjects, get, put and commitType all act on the
 * collections this object holds per type name.
 */
public class PdfPersistenceObjectHandler extends BaseMobileDataControl {
    private static final long serialVersionUID = 1L;
    private final Class LOG_CLASS = this.getClass();
    /**
     * Type definitions are looked up here when persistPdfToAttachment has to build a print
     * document record or collection from scratch.
     */
    private TypeLibrary tlib = TypeLibrary.getInstance();
    /**
     * The write path and the $$-relative names both resolve against this directory;
     * fetchPdfDocumentFromAttachment reads the same Constants value directly.
     */
    public static final String ATTACHMENT_DIRECTORY = Constants.ATTACHMENT_DIRECTORY;
    /**
     * Empty JSON used as the starting attribute data for a newly created print document record.
     */
    private JSONObject empty = Utility.readJsonFromString("{}");

    /**
     * Private, so the eagerly created instance below is the only one.
     */
    private PdfPersistenceObjectHandler() {
    }

    /**
     * Created at class load; every caller of getInstance shares this object and therefore the
     * collections it holds under each type name.
     */
    private static PdfPersistenceObjectHandler pdfPersistenceObjectHandler = new PdfPersistenceObjectHandler();

    public static PdfPersistenceObjectHandler getInstance() {
        return pdfPersistenceObjectHandler;
    }

    /**
     * Returns how many table columns a print template allows before wrapping, read from
     * __ORACO__MaxTableColumns_c on the first matching template detail, or 7 when there is no
     * record or no value. For example, a stored value of 5 gives 5, while 5.5 or text fails
     * Integer.parseInt, is logged as a warning and leaves 7.
     */
    protected int getPdfTableWrapCount(String printTemplateId) {
        final String LOG_METHOD = "isTableWrappingRequired()";
        int tableWrapCount = 7;
        // The template id goes into page flow scope before the fetch so the query run next can
        // read it.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.printTemplateId}", printTemplateId);
        ArrayList<String> printTemplateQueryNames = new ArrayList<String>();
        printTemplateQueryNames.add("findByTemplateId");
        // getDataFetchPolicy upper-cases the policy, which must then match a DATA_FETCH_SOURCE
        // constant name, otherwise Enum.valueOf throws IllegalArgumentException; every fetch in
        // this class depends on this.
        this.fetchObjects("__ORACO__CGContractPrintTpt_cDetail", printTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects printTemplateDetails =
            (CollectionOfPersistenceObjects)super.get("__ORACO__CGContractPrintTpt_cDetail");
        if (printTemplateDetails != null && printTemplateDetails.size() > 0) {
            // Only the first detail record is consulted when several match.
            PersistenceObject printTemplatePO = (PersistenceObject)printTemplateDetails.get(0);
            if (printTemplatePO.get("__ORACO__MaxTableColumns_c") != null) {
                try {
                    tableWrapCount =
                            Integer.parseInt(printTemplatePO.get("__ORACO__MaxTableColumns_c").toString());
                } catch (Exception e) {
                    CommonLoggingUtils.logWarning(this.LOG_CLASS, LOG_METHOD, "Failed to parse the Table Wrap count. Value : " +
                                                  printTemplatePO.get("__ORACO__MaxTableColumns_c") +
                                                  ", details : " + e);
                }
            }
        }
        CommonLoggingUtils.logMethodExit(this.LOG_CLASS, LOG_METHOD);
        return tableWrapCount;
    }

    /**
     * This method gets the print template files stored in the offline database
     */
    public String[] getPrintTemplateFiles(String printTemplateId) {
        // Looks up the template file records for the template id and returns their contents as
        // header, body and footer.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.printTemplateId}", printTemplateId);
        ArrayList<String> printTemplateQueryNames = new ArrayList<String>();
        printTemplateQueryNames.add("queryByTemplateId");
        this.fetchObjects("__ORACO__TemplateFile_cDetail", printTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects printTemplateDetails =
            (CollectionOfPersistenceObjects)super.get("__ORACO__TemplateFile_cDetail");
        PersistenceObject printTemplatePO = null;
        String bodyElement = null;
        String headerElement = null;
        String footerElement = null;
        // Each record is classified by __ORACO__Type_c and contributes the FileContents of its
        // first attachment. Records of other types or with no attachments are skipped, and a later
        // record of the same type overwrites an earlier one.
        if (printTemplateDetails != null && printTemplateDetails.size() > 0) {
            for (int i = 0; i < printTemplateDetails.size(); i++) {
                printTemplatePO = (PersistenceObject)printTemplateDetails.get(i);
                if (printTemplatePO != null) {
                    List<PersistenceObject> childObjects =
                        (List)printTemplatePO.get("Attachment");
                    if (childObjects != null && childObjects.size() != 0) {
                        if ("ORA_ACO_PRINT_TMPL_M_BODY".equals(printTemplatePO.get("__ORACO__Type_c"))) {
                            bodyElement = (String)childObjects.get(0).get("FileContents");
                        } else if ("ORA_ACO_PRINT_TMPL_M_FOOTER".equals(printTemplatePO.get("__ORACO__Type_c"))) {
                            footerElement = (String)childObjects.get(0).get("FileContents");
                        } else if ("ORA_ACO_PRINT_TMPL_M_HEADER".equals(printTemplatePO.get("__ORACO__Type_c"))) {
                            headerElement = (String)childObjects.get(0).get("FileContents");
                        }
                    }
                }
            }
        }
        // The positions are fixed as header, body, footer, and a slot stays null when no matching
        // record supplied it, so callers must index by position and allow nulls.
        return new String[]{ headerElement, bodyElement, footerElement };
    }

    /**
     * This method gets the printable entity details from the offline mobile brain
     *
     * @param pdfEntityElement PdfEntityElement object
     * @param parentEntityObject Persistence object instance of parent record
     * @param typeDef AdfBCTypeDefinition reference
     * @param pdfEntityHandler PdfEntityHandler reference
     * @return the printable records in collection of persistence object format.
     * @throws Exception
     */
    protected CollectionOfPersistenceObjects fetchPrintableRecords(PdfEntityElement pdfEntityElement,
                                                                   PersistenceObject parentEntityObject,
                                                                   AdfBCTypeDefinition typeDef,
                                                                   PdfEntityHandler pdfEntityHandler) throws Exception {

        String query = pdfEntityElement.getQuery();

        // If the query name is available in PdfEntityElemen, fetch it. Otherwise, already pre-fetched details
        // would be available in DataControl.
        if (query != null && !query.isEmpty()) {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(query);

            // The query definition is looked up by name in the type's query map to get its QBE
            // parameters; their values name the EL variables that receive the parent's key values.
            AdfBCQuery adfBCQuery = (AdfBCQuery)typeDef.getQueryMap().get(pdfEntityElement.getQuery());
            // Get the parent id values to be set in parent foreign key flow scope variables.
            List<AdfBCQueryParam> queryParam = adfBCQuery.getQbeParams();

            String parentId = pdfEntityElement.getParentId();
            String[] parentIds = null;
            int parentIdsSize = 0;

            // parentId is a comma-separated list of attribute names on the parent record, matched
            // in order to the query parameters whose value is an EL expression.
            if (parentId != null && !parentId.isEmpty()) {
                parentIds = parentId.split(",");
                parentIdsSize = parentIds.length;

                int parentIdIndex = 0;

                String parentFlowScopeValue = null;
                // Parameters whose value does not start with "#{" are passed over without using up
                // a parent id. For example, params "#{pageFlowScope.a}", "x", "#{pageFlowScope.b}"
                // with parentId "OrgId,AcctId" set a to the parent's OrgId and b to its AcctId.
                for (int i = 0; i < queryParam.size(); i++) {
                    parentFlowScopeValue = queryParam.get(i).getParamValue();
                    if (parentIdIndex >= parentIdsSize) {
                        break;
                    }
                    if (parentIds[parentIdIndex] != null && !parentIds[parentIdIndex].isEmpty() &&
                        parentFlowScopeValue != null && parentFlowScopeValue.startsWith("#{")) {
                        // Set the value of parent Id attribute to the param.
                        AdfmfJavaUtilities.setELValue(parentFlowScopeValue,
                                                      parentEntityObject.get(parentIds[parentIdIndex]));
                        parentIdIndex += 1;
                    }
                }
            }

            // The fetch runs only after every parent value has been placed in scope.
            this.fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        }

        // The same collection object is read whether or not a fetch ran here, and it is the one
        // filtered in place and returned.
        CollectionOfPersistenceObjects collectionOfPersistenceObjects =
            (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());

        Predicate<PersistenceObject> filterCondition = pdfEntityElement.getFilterCondition();

        if (collectionOfPersistenceObjects != null) {
            // Enrichments run on every record before filtering, so the filter predicate sees the
            // enriched values.
            for (PersistenceObject persistenceObject : collectionOfPersistenceObjects) {
                pdfEntityHandler.performCustomEnrichments(persistenceObject, parentEntityObject,
                                                          pdfEntityElement.getEntityName());
            }
        }

        // Matches are copied to a new list, and then the collection is cleared and refilled, so
        // the object held by the data control shrinks as well. For example, 10 records with 3
        // matching leave 3.
        if (filterCondition != null && collectionOfPersistenceObjects != null) {
            List<PersistenceObject> result =
                (List)collectionOfPersistenceObjects.stream().filter(filterCondition).collect(Collectors.toList());
            collectionOfPersistenceObjects.clear();
            collectionOfPersistenceObjects.addAll(result);
        }
        return collectionOfPersistenceObjects;
    }

    /**
     * This method gets the parent printable entity details from the offline mobile brain
     *
     * @param pdfEntityHandler PdfEntityHandler reference
     * @return the parent printable record as a persistence object.
     * @throws Exception
     */
    protected PersistenceObject fetchParentPrintableRecords(PdfEntityHandler pdfEntityHandler,
                                                            PdfEntityElement pdfEntityElement) throws Exception {

        CollectionOfPersistenceObjects collectionOfPersistenceObjects = null;
        PersistenceObject persistenceObject = null;

        ArrayList<String> queryNames = new ArrayList<String>();
        // The handler gets the first chance to supply the parent; only an object it returns is
        // enriched, and it is enriched with no parent of its own.
        persistenceObject = pdfEntityHandler.fetchParentPersistenceObject(pdfEntityElement);
        if (persistenceObject != null) {
            pdfEntityHandler.performCustomEnrichments(persistenceObject, null, pdfEntityElement.getEntityName());
        } else if ("OrganizationDetail".equals(pdfEntityElement.getTypeName())) {
            queryNames.add("byPartyId");
            String accountId =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            this.fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            collectionOfPersistenceObjects =
                    (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
            if (collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {
                persistenceObject = (PersistenceObject)collectionOfPersistenceObjects.get(0);
            }
        } else if ("__ORACO__Route_cMaster".equals(pdfEntityElement.getTypeName()) ||
                   "__ORACO__DistributeCentre_cDetail".equals(pdfEntityElement.getTypeName())) {
            // Route and distribute centre parents need fetchDistributeCentreObjects to set the
            // route and centre scope values first; the requested type is then fetched again and
            // its first record used. Any other type name that the handler does not supply gives
            // null.
            queryNames.add("default");
            this.fetchDistributeCentreObjects();
            this.fetchObjects(pdfEntityElement.getTypeName(), queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            collectionOfPersistenceObjects =
                    (CollectionOfPersistenceObjects)super.get(pdfEntityElement.getTypeName());
            if (collectionOfPersistenceObjects != null && !collectionOfPersistenceObjects.isEmpty()) {
                persistenceObject = (PersistenceObject)collectionOfPersistenceObjects.get(0);
            }
        }

        return persistenceObject;
    }

    /**
     * This method fetches the distribute centre under which the route corresponding record falls.
     *
     */
    protected String fetchDistributeCentreObjects() {

        // Sets page flow and application scope values from the downloaded route, the user settings
        // and the profile options. It then fetches the route master and, last, the distribute
        // centre detail, so DistributionCentreId and Manager from the first route are already in
        // scope for that fetch.
        final String LOG_METHOD = "fetchDistributeCentreObjects()";
        CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);
        String value = null;

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        String distributeCentreId = null;

        String downloadedRouteId =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        // A missing or empty downloaded route id leaves whatever RouteId value page flow scope
        // already held.
        if (null != downloadedRouteId && !"".equals(downloadedRouteId)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                          downloadedRouteId);
        }
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        // PartyName is written even when the user settings hold none, so the scope value can
        // become null.
        Object PartyName = userSettingsBean.get("PartyName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}",
                                      PartyName);

        // Read the privacy policy from the user's profile options and expose it in application scope.
        String privacyPolicy = "";
        String userProfileOptions = (String)userSettingsBean.get("ProfileOptions");
        // The privacy policy in application scope is written only when the profile options mention
        // the key; otherwise any earlier value remains.
        if (userProfileOptions != null &&
            userProfileOptions.contains("__ORACO__PRIVACY_POLICY")) {
            // The value runs from just after "__ORACO__PRIVACY_POLICY:" up to the next ";", or to the end. For
            // example, "X:1;__ORACO__PRIVACY_POLICY:abc;Y:2" yields "abc".
            int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
            int endIndex = userProfileOptions.indexOf(";", beginIndex);
            if (endIndex < 0) {
                endIndex = userProfileOptions.length();
            }
            privacyPolicy =
                    userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(), endIndex);
            AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}",
                                          privacyPolicy);
        }

        this.fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRoute =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");

        // Only the first route record supplies the centre id and the territory manager; with no
        // route these scope values are left unchanged.
        if (curRoute != null && curRoute.size() > 0) {
            PersistenceObject en = (PersistenceObject)curRoute.get(0);
            distributeCentreId = (String)en.get("__ORACO__DistributionCentre_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}",
                                          distributeCentreId);
            String terrManager = (String)en.get("__ORACO__TerritoryManager_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.Manager}",
                                          terrManager);
        }
        this.fetchObjects("__ORACO__DistributeCentre_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CommonLoggingUtils.logMethodExit(this.LOG_CLASS, LOG_METHOD);
        return value;

    }

    /**
     * This method saves the generated pdf document to a file and links it as an attachment of the print document record.
     *
     */
    protected void persistPdfToAttachment(PersistenceObject parentObject, String parentKeyScopeVariable,
                                          String parentKeyAttribute, byte[] pdfDoc) throws Exception {
        // Writes the PDF under a name built from the parent's RecordName with all whitespace
        // removed. It then finds or creates the parent's print document record and an attachment
        // row with that file name, and commits. For example, "Order 12 A" is written to
        // ATTACHMENT_DIRECTORY + "Order12A.pdf" and stored in FileContents as "$$Order12A.pdf$$".
        final String LOG_METHOD = "persistPdfToAttachment()";
        CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);
        String recordName = (String)parentObject.get("RecordName");
        String parentKey = (String)parentObject.get("Id");
        recordName = recordName.replaceAll("\\s", "");
        String title = recordName + ".pdf";
        String fileName = title;
        try {
            String filePath = PdfPersistenceObjectHandler.ATTACHMENT_DIRECTORY + fileName;
            this.savePdfDocumentAttachment(filePath, pdfDoc);
            // The directory prefix is stripped and the name is wrapped in $$ so that
            // fetchPdfDocumentFromAttachment resolves it against the attachment directory and
            // Base64-decodes the file.
            filePath = filePath.substring(ATTACHMENT_DIRECTORY.length());
            filePath = "$$" + filePath + "$$";

            // Signature fields still present in the document mean it is only partially signed
            List<String> signatureFields = PdfReportManager.getInstance().extractSignatureFields(pdfDoc);

            // Set the value of parent Id attribute to the param.
            AdfmfJavaUtilities.setELValue(parentKeyScopeVariable, parentKey);

            // The default query is run after the parent key has been placed in the scope variable
            // the caller named, so it returns that parent's print document.
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            this.fetchObjects("__ORACO__PrintDocument_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            CollectionOfPersistenceObjects printDocumentCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PrintDocument_cDetail");

            PersistenceObject printDocumentPO = null;

            // When no collection is held, an empty one is built from the type definition so the
            // create branch below has something to add to.
            if (printDocumentCollection == null) {
                printDocumentCollection =
                        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__PrintDocument_cDetail"));
            }

            // A new record is flagged as new and linked to the parent through parentKeyAttribute;
            // otherwise the first existing record is updated.
            if (printDocumentCollection.isEmpty()) {
                printDocumentPO =
                        new PersistenceObject(tlib.getTypeDefinition("__ORACO__PrintDocument_cDetail"), this.empty,
                                              true);
                printDocumentPO.setNewObject(true);
                printDocumentPO.put(parentKeyAttribute, parentKey);
                printDocumentPO.put("RecordName",
                                    parentObject.get("RecordName"));
                printDocumentCollection.add(printDocumentPO);
            } else {
                printDocumentPO = (PersistenceObject)printDocumentCollection.get(0);
            }

            // Set status of print document based on signature fields
            if (signatureFields != null && !signatureFields.isEmpty()) {
                // Any signature field still in the PDF marks the document partially signed; none
                // marks it signed, and isPrintDocumentSignatureCaptureEnabled later reads this
                // status.
                printDocumentPO.put("__ORACO__SignatureCaptureStatus_c",
                                    "ORA_ACO_PRNT_PARTIALLY_SIGNED");
            } else {
                printDocumentPO.put("__ORACO__SignatureCaptureStatus_c",
                                    "ORA_ACO_PRNT_SIGNED");
            }

            ArrayList<PersistenceObject> attachmentList =
                (ArrayList<PersistenceObject>)printDocumentPO.get("Attachment");

            PersistenceObject attachmentPo = null;

            // A row with the same file name is reused, so regenerating a record's PDF overwrites
            // that row's FileContents instead of adding a second attachment.
            if (attachmentList != null && !attachmentList.isEmpty()) {
                for (PersistenceObject po : attachmentList) {
                    if (po != null &&
                        po.get("FileName") != null && fileName.equals(po.get("FileName"))) {
                        attachmentPo = po;
                        break;
                    }
                }
            }

            // A new attachment row is created only when no row carries this file name, and it gets
            // the title, PDF content type and record name as description.
            if (attachmentPo == null) {
                printDocumentPO.addNewChildRow("Attachment");
                attachmentList =
                        (ArrayList<PersistenceObject>)printDocumentPO.get("Attachment");
                attachmentPo = attachmentList.get(0);
                attachmentPo.put("FileName", fileName);
                attachmentPo.put("Title", title);
                attachmentPo.put("UploadedFileContentType", "application/pdf");
                attachmentPo.put("Description",
                                 parentObject.get("RecordName"));
            }
            // FileContents is set on both new and reused rows; the collection is then put back and
            // committed so the change is persisted for the type.
            attachmentPo.put("FileContents", filePath);
            super.put("__ORACO__PrintDocument_cDetail", printDocumentCollection);
            super.commitType("__ORACO__PrintDocument_cDetail");
        } catch (Exception e) {
            throw e;
        }
        CommonLoggingUtils.logMethodExit(this.LOG_CLASS, LOG_METHOD);
    }

    /**
     * This method obtains actual pdf document corresponding to the pdf document fetched from the offline database
     *
     * @param parentObject PersistenceObject object reference
     * @param parentKeyScopeVariable input paramter for the query.
     * @return byte array of the pdf document
     * @throws Exception
     */
    protected byte[] fetchPdfDocumentFromAttachment(PersistenceObject parentObject,
                                                    String parentKeyScopeVariable) throws Exception {

        // Rebuilds the same whitespace-free file name as persistPdfToAttachment to find the
        // attachment row, then reads the file its FileContents points to. It returns null when no
        // record, matching row or file exists.
        final String LOG_METHOD = "fetchPdfDocumentFromAttachment()";
        CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);

        String recordName = (String)parentObject.get("RecordName");
        String parentKey = (String)parentObject.get("Id");
        recordName = recordName.replaceAll("\\s", "");
        String title = recordName + ".pdf";
        String fileName = title;

        String attachmentPath = null;
        File attachmentFile = null;

        byte[] attachmentFileBytes = null;

        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            // Set the value of parent Id attribute to the param.
            AdfmfJavaUtilities.setELValue(parentKeyScopeVariable, parentKey);
            this.fetchObjects("__ORACO__PrintDocument_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects printDocumentCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PrintDocument_cDetail");

            // Only the first print document of the parent is searched for the attachment.
            if (null != printDocumentCollection && !printDocumentCollection.isEmpty()) {
                PersistenceObject printDocumentPO = (PersistenceObject)printDocumentCollection.get(0);
                ArrayList<PersistenceObject> attachmentList =
                    (ArrayList<PersistenceObject>)printDocumentPO.get("Attachment");

                if (attachmentList != null && !attachmentList.isEmpty()) {
                    for (PersistenceObject po : attachmentList) {
                        if (po != null &&
                            po.get("FileName") != null && fileName.equals(po.get("FileName"))) {
                            attachmentPath = (String)po.get("FileContents");
                            break;
                        }
                    }
                }
            }
            if (attachmentPath != null && !attachmentPath.isEmpty()) {
                // A path wrapped in $$ is relative to the attachment directory and holds Base64-encoded content
                int index = attachmentPath.indexOf("$$");
                if (index >= 0) {
                    attachmentPath = attachmentPath.replace("$$", "");
                    attachmentPath = Constants.ATTACHMENT_DIRECTORY + attachmentPath;
                    attachmentFile = new File(attachmentPath);
                    if (attachmentFile.exists()) {
                        byte[] encoded = Files.readAllBytes(Paths.get(attachmentFile.getAbsolutePath()));
                        attachmentFileBytes = Base64.getDecoder().decode(encoded);
                    }
                } else {
                    // Without $$, the value is taken as a full path and the file's bytes are
                    // returned as they are, without Base64 decoding.
                    attachmentFile = new File(attachmentPath);
                    if (attachmentFile.exists()) {
                        attachmentFileBytes = Files.readAllBytes(Paths.get(attachmentFile.getAbsolutePath()));
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }

        CommonLoggingUtils.logMethodExit(this.LOG_CLASS, LOG_METHOD);
        return attachmentFileBytes;
    }

    /**
     * This method checks whether signature capture is still required for the print document of the parent record
     *
     * @param parentObject PersistenceObject object reference
     * @param parentKeyScopeVariable input paramter for the query.
     * @return boolean if signature capture is required or not.
     * @throws Exception
     */
    protected boolean isPrintDocumentSignatureCaptureEnabled(PersistenceObject parentObject,
                                                             String parentKeyScopeVariable) throws Exception {
        // Returns true when the parent's first print document has status partially signed or not
        // signed, or when no print document exists. Any other status, or a null status, gives
        // false.
        final String LOG_METHOD = "isPrintDocumentSignatureCaptureEnabled()";
        CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);
        String parentKey = (String)parentObject.get("Id");
        boolean signatureCaptureRequired = false;
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            // Set the value of parent Id attribute to the param.
            AdfmfJavaUtilities.setELValue(parentKeyScopeVariable, parentKey);
            this.fetchObjects("__ORACO__PrintDocument_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects printDocumentCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PrintDocument_cDetail");
            if (printDocumentCollection != null && !printDocumentCollection.isEmpty()) {
                PersistenceObject printDocumentPO = (PersistenceObject)printDocumentCollection.get(0);
                String printDocumentStatus =
                    (String)printDocumentPO.get("__ORACO__SignatureCaptureStatus_c");

                if (printDocumentStatus != null && !printDocumentCollection.isEmpty()) {
                    if ("ORA_ACO_PRNT_PARTIALLY_SIGNED".equals(printDocumentStatus) ||
                        "ORA_ACO_PRNT_NOT_SIGNED".equals(printDocumentStatus)) {
                        signatureCaptureRequired = true;
                    } else {
                        signatureCaptureRequired = false;
                    }
                }
            } else {
                //Document entry is not available, return true so that pdf can be generated
                signatureCaptureRequired = true;
            }

        } catch (Exception e) {
            throw e;
        }
        return signatureCaptureRequired;
    }

    /**
     * Replaces any existing file at the path and writes the PDF Base64-encoded, so the file holds
     * text that must be decoded on read.
     */
    private void savePdfDocumentAttachment(String filePath, byte[] pdfBytes) throws Exception {
        final String LOG_METHOD = "saveSignatureAttachment()";
        CommonLoggingUtils.logMethodEntry(this.LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logFine(this.LOG_CLASS, LOG_METHOD, "File Path Location :: " + filePath);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }

            // When the attachment directory is missing, the parent directories of the file path
            // are created, which covers it because filePath is built inside that directory.
            if (!(new File(ATTACHMENT_DIRECTORY)).exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                Files.write(Paths.get(filePath), Base64.getEncoder().encode(pdfBytes));
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }

        CommonLoggingUtils.logMethodExit(this.LOG_CLASS, LOG_METHOD);
    }

    /**
     * This method returns the data fetch policy configured on offline portion.
     *
     * @return String
     */
    protected String getDataFetchPolicy() {
        ApplicationConfiguration applicationConfiguration = ApplicationConfiguration.getInstance();
        // Falls back to "both" when the setting is absent, not a string or empty. The result is
        // upper-cased, so "both" is returned as "BOTH", to match the DATA_FETCH_SOURCE constant
        // names used with valueOf.
        String dataFetchPolicy = "both";
        if (applicationConfiguration != null && ApplicationConfiguration.offlineSettings != null &&
            ApplicationConfiguration.offlineSettings.containsKey("dataFetchPolicy")) {
            Object dataFetchPolicyObject = ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");
            if (dataFetchPolicyObject != null && dataFetchPolicyObject instanceof String) {
                dataFetchPolicy = (String)dataFetchPolicyObject;
            }

            if (dataFetchPolicy.length() == 0) {
                dataFetchPolicy = "both";
            }
        }
        return dataFetchPolicy.toUpperCase();
    }

    /**
     * This methods gets the collection of persistence object for the passed query against the shape mentioned.
     *
     * @param shapeType Shape type against which persistence object need to  be fetched. This Shape
     * type should be exposed in offline brain.
     * @param queryNames List of queries to be queried against the shape type.
     * @return CollectionOfPersistenceObjects of the passed shape type.
     *
     */
    public CollectionOfPersistenceObjects getPersisteceObjects(String shapeType, ArrayList<String> queryNames) {
        // Runs the given queries for the type and returns whatever the data control then holds
        // under that type name, which can be null.
        this.fetchObjects(shapeType, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        return (CollectionOfPersistenceObjects)super.get(shapeType);
    }

}
