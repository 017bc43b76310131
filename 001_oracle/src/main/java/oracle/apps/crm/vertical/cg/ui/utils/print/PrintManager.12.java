package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Builds the iText tables for the printout's store credit, empty container and legal text
 * sections, using data fetched through the inherited fetchObjects and get calls.
 */
public class PrintManager extends AppointmentDataControl {
    /**
     * Set to true once any account container has a current loaned balance above zero.
     * getContainerBalTable returns an empty table while this is false.
     */
    private Boolean printContainerLegal = Boolean.FALSE;

    private static ResourceBundle genresourceBundle;

    private final Class LOG_CLASS = getClass();

    /**
     * Inner class for Account Container balance sheet entries .
     */
    class AccContainerClass {
        /**
         * One row of the empty container statement. The constructor caller stores the total
         * returned quantity in transQty and the current loaned balance in closingBal.
         */
        private String accContainerName;
        private Integer openingBal;
        private Integer transQty;
        private Integer closingBal;

        void setAccContainerName(String accContainerName) {
            this.accContainerName = accContainerName;
        }

        String getAccContainerName() {
            return accContainerName;
        }

        void setOpeningBal(Integer openingBal) {
            this.openingBal = openingBal;
        }

        Integer getOpeningBal() {
            return openingBal;
        }

        void setTransQty(Integer transQty) {
            this.transQty = transQty;
        }

        Integer getTransQty() {
            return transQty;
        }

        void setClosingBal(Integer closingBal) {
            this.closingBal = closingBal;
        }

        Integer getClosingBal() {
            return closingBal;
        }

        AccContainerClass(String _accContainerName, Integer _openingBal,
                          Integer _transQty, Integer _closingBal) {
            accContainerName = _accContainerName;
            openingBal = _openingBal;
            transQty = _transQty;
            closingBal = _closingBal;
        }
    }

    /**
     * This method will generate the PDF table for the Store Credit Balance
     * @param currencyCode
     * @return TableObject
     */

    private PdfPTable getStoreCreditTable(String currencyCode) {
        // Builds one table that lists each legal entity with a positive store credit total,
        // followed by the grand total. If no entity qualifies, the table is returned with no rows.
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__StoreCredit_cMaster", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects listOfStoreCreditPO =
            (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");
        BigDecimal totalAvailBal = new BigDecimal(0);
        String oCurrencySymbol = "";
        String legalEntityId;
        ArrayList<String> legalEntityList = new ArrayList<String>();
        // Collects each distinct legal entity id once, in the order it is first seen. A null id
        // can be listed, but it never collects an amount, because the sum below requires a
        // non-null id.
        for (PersistenceObject storeCreditPO : listOfStoreCreditPO) {
            legalEntityId =
                    (String)storeCreditPO.get("__ORACO__LegalEntity_Id_c");
            if (!legalEntityList.contains(legalEntityId))
                legalEntityList.add(legalEntityId);
        }

        HashMap<String, BigDecimal> storeCreditList =
            new HashMap<String, BigDecimal>();
        for (String curLegalEntityId : legalEntityList) {
            totalAvailBal = new BigDecimal(0);
            for (PersistenceObject storeCreditPO : listOfStoreCreditPO) {
                legalEntityId =
                        (String)storeCreditPO.get("__ORACO__LegalEntity_Id_c");
                String availBalStr =
                    (String)storeCreditPO.get("__ORACO__Amount_c");
                // A missing or blank amount counts as zero. Any other text that is not a number
                // makes the BigDecimal constructor throw NumberFormatException.
                if (null == availBalStr || "".equals(availBalStr))
                    availBalStr = "0.00";
                BigDecimal availBal = new BigDecimal(availBalStr);
                // This depends only on currencyCode. If there are no store credit rows it stays
                // empty, but in that case no rows are printed either.
                oCurrencySymbol =
                        PrintUtils.getCurrencySymbol(currencyCode);
                // Example: amounts "10.50", "" and "4.25" for the same entity give a total of
                // 14.75.
                if (null != curLegalEntityId &&
                    curLegalEntityId.equals(legalEntityId))
                    totalAvailBal = totalAvailBal.add(availBal);
            }
            // Get Legal entity name
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                          curLegalEntityId);
            // The detail query reads the entity id from pageFlowScope.itemKey, so the EL value
            // must be set before this fetch. At most the first row is used.
            fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects listOfLegalEntityPO =
                (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
            String legalEntityName = "";
            if (null != listOfLegalEntityPO && listOfLegalEntityPO.size() > 0)
                legalEntityName =
                        (String)((PersistenceObject)listOfLegalEntityPO.get(0)).get("RecordName");
            // Only positive totals are printed, so entities whose total is zero or negative are
            // dropped. The map is keyed by display name, so entities with the same name, or with
            // no name found, overwrite each other and the last one wins.
            if (totalAvailBal.compareTo(BigDecimal.ZERO) > 0)
                storeCreditList.put(legalEntityName, totalAvailBal);
        }
        PdfPTable creditLineTable =
            PrintUtils.getDefaultTable(3);
        if (storeCreditList.size() > 0) {
            PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
            PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
            PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();
            // The same three cell objects are reused for every row. Colspan and phrase must be set
            // again before each addCell, or the values from the previous row carry over.
            cAlignCell.setColspan(3);
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.StoreCreditStatement"),
                                               PrintConstants.FONT));
            creditLineTable.addCell(cAlignCell);
            creditLineTable.completeRow();
            creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
            creditLineTable.completeRow();
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.StoreCredits"),
                                               PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);
            creditLineTable.completeRow();
            totalAvailBal = new BigDecimal(0);
            // HashMap iteration order is not defined, so the order of entity rows can vary. The
            // grand total is added up here from the printed values only.
            for (String legalEntityName : storeCreditList.keySet()) {
                lAlignCell.setColspan(1);
                lAlignCell.setPhrase(new Paragraph(legalEntityName,
                                                   PrintConstants.FONT));
                creditLineTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                   PrintUtils.getFormattedCurrency(storeCreditList.get(legalEntityName)),
                                                   PrintConstants.FONT));
                creditLineTable.addCell(rAlignCell);
                creditLineTable.completeRow();
                totalAvailBal =
                        totalAvailBal.add(storeCreditList.get(legalEntityName));
            }
            // Total Available Credit
            lAlignCell.setColspan(2);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.TotalStoreCredits"),
                                               PrintConstants.FONT));
            creditLineTable.addCell(lAlignCell);
            // rAlignCell still has colspan 1 from the loop, so together with the label's colspan
            // of 2 it fills all 3 columns.
            rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                               PrintUtils.getFormattedCurrency(totalAvailBal),
                                               PrintConstants.FONT));
            creditLineTable.addCell(rAlignCell);
            creditLineTable.completeRow();
            // end of credit summary table
            creditLineTable.addCell(PrintUtils.getDividerCell(creditLineTable.getNumberOfColumns()));
            creditLineTable.addCell(PrintUtils.getspacerCell());
            creditLineTable.completeRow();
        }
        return creditLineTable;
    }

    /**
     * This method will generate the PDF table for the Container Balance
     *
     * @return TableObject
     */
    private PdfPTable getContainerBalTable() {
        // Builds the empty container statement for the inventory account. It prints three blocks
        // per container class: opening balance, returned quantity and new balance.
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Collect all Account Containers for check out
        String accountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The master query reads the account id from pageFlowScope.AccountContainerClassId.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}",
                                      accountId);
        fetchObjects("__ORACO__AccContainerClass_cMaster", queryNames, 0, 499,
                             "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accContainersList =
            (CollectionOfPersistenceObjects)super.get("__ORACO__AccContainerClass_cMaster");
        ArrayList<AccContainerClass> accContainerClassList =
            new ArrayList<AccContainerClass>();
        // Create a List of Data object to hold the attributes
        // required for printout table rows
        for (PersistenceObject currContainer : accContainersList) {
            String containerClassId =
                (String)currContainer.get("__ORACO__ContainerClass_Id_c");
            String recordName =
                (String)currContainer.get("RecordName");
            String mTransientData =
                (String)currContainer.getTransientData();
            String curBalLoanedStr = "0";
            if (null != mTransientData)
                curBalLoanedStr = readJSONOfTransient("CurrentBalance",
                                                      mTransientData);
            if (null == curBalLoanedStr ||
                "".equals(curBalLoanedStr))
                curBalLoanedStr = "0";

            // A value that is not an integer, such as "3.5", makes this throw
            // NumberFormatException.
            Integer curBalLoaned = new Integer(curBalLoanedStr);
            // Switches to the transaction query for this account and container class. Both EL
            // values must be set before the fetch.
            queryNames = new ArrayList<String>();
            queryNames.add("QueryByAccountContainer");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountContainerClassId}",
                                          accountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",
                                          containerClassId);
            fetchObjects("__ORACO__ContainerClassTxn_cMaster", queryNames, 0,
                                 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects accContainerTxnList =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClassTxn_cMaster");
            Integer totalReturnQty = new Integer(0);
            // Calculate total return transaction for the day
            for (PersistenceObject curContainerTxn : accContainerTxnList) {
                String transactionType =
                    (String)curContainerTxn.get("__ORACO__TransactionType_c");
                String quantityStr =
                    (String)curContainerTxn.get("__ORACO__Quantity_c");
                if (null == quantityStr || "".equals(quantityStr))
                    quantityStr = "0";
                Integer quantity = new Integer(quantityStr);
                // Only return transactions count. Every other transaction type is ignored, but its
                // quantity must still parse as an integer.
                if ("ORA_ACO_CONTAINER_RETURN".equals(transactionType))
                    totalReturnQty +=
                            quantity;
            }
            // Example: 5 returned plus a current balance of 12 gives an opening balance of 17, a
            // returned quantity of 5 and a new balance of 12.
            Integer openingBal = totalReturnQty + curBalLoaned;
            AccContainerClass accContainerClass =
                new AccContainerClass(recordName, openingBal,
                                      totalReturnQty, curBalLoaned);
            accContainerClassList.add(accContainerClass);
            if (curBalLoaned > 0)
                printContainerLegal = true;
        } //End of FOR Loop
        PdfPTable containerBalTable =
            PrintUtils.getDefaultTable(3);
        // If no container has a positive balance, an empty 3-column table is returned and the
        // statement is skipped.
        if (!printContainerLegal)
            return containerBalTable;
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();
        if (accContainerClassList.size() > 0) {
            cAlignCell.setColspan(3);
            cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"Header.EmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(cAlignCell);
            containerBalTable.completeRow();
            //starting balance
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.Previous.PreviousEmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(lAlignCell);
            containerBalTable.completeRow();

            for (AccContainerClass accContainerClass :
                 accContainerClassList) {
                lAlignCell.setColspan(2);
                lAlignCell.setPhrase(new Paragraph(accContainerClass.getAccContainerName(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(accContainerClass.getOpeningBal().toString(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(rAlignCell);
                containerBalTable.completeRow();
            }
            
            containerBalTable.addCell(PrintUtils.getspacerCell());
            
            containerBalTable.completeRow();
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.Current.CurrentEmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(lAlignCell);
            containerBalTable.completeRow();
            for (AccContainerClass accContainerClass :
                 accContainerClassList) {
                lAlignCell.setColspan(2);
                lAlignCell.setPhrase(new Paragraph(accContainerClass.getAccContainerName(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(accContainerClass.getTransQty().toString(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(rAlignCell);
                containerBalTable.completeRow();
            }
            
            containerBalTable.addCell(PrintUtils.getspacerCell());
            containerBalTable.completeRow();
            lAlignCell.setColspan(3);
            lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,"OLabel.New.NewEmptyContainers"),
                                               PrintConstants.FONT));
            containerBalTable.addCell(lAlignCell);
            containerBalTable.completeRow();
            for (AccContainerClass accContainerClass :
                 accContainerClassList) {
                lAlignCell.setColspan(2);
                lAlignCell.setPhrase(new Paragraph(accContainerClass.getAccContainerName(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(lAlignCell);
                rAlignCell.setColspan(1);
                rAlignCell.setPhrase(new Paragraph(accContainerClass.getClosingBal().toString(),
                                                   PrintConstants.FONT));
                containerBalTable.addCell(rAlignCell);
                containerBalTable.completeRow();
            }
            containerBalTable.addCell(PrintUtils.getDividerCell(containerBalTable.getNumberOfColumns()));
            containerBalTable.addCell(PrintUtils.getspacerCell());
            containerBalTable.completeRow();
        }
        return containerBalTable;
    }

    /**
     * Returns the string stored under key in the JSON text. It returns null on any failure,
     * including a missing key (org.json throws JSONException), a value that is not a string, or
     * text that cannot be parsed.
     */
    private String readJSONOfTransient(String key, String pTransientData) {
        final String LOG_METHOD = "readJSONOfTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        String value = null;
        try {
            JSONObject mTransientJson =
                Utility.readJsonFromString(pTransientData);
            value = (String)mTransientJson.get(key);
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        return value;
    }

    /**
     * Reads the credit legal clause from the profile options string, which has the form
     * "KEY:text;". It prints the clause in small type across a 6-column row between dividers.
     */
    private PdfPTable getCreditLegalVerbiagePDFTable() {
        UserSettingsBean userSettingsBean =
            UserSettingsBean.getInstance();
          String   creditLegalVerbiage = "";
        String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
        PdfPTable modifiedPDFTable =
            PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        rAlignCell.setColspan(2);
        PdfPCell middleCell = PrintUtils.getCenterAlignCell();
        middleCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);
        // The check looks for the key without the colon. If the key appears without a colon, or no
        // ';' follows it, substring throws. The exception is caught and the clause stays empty, so
        // nothing is printed.
        if (userProfileOptions != null &&
            userProfileOptions.contains("__ORACO__CREDIT_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT")) {
            int beginIndex =
                userProfileOptions.indexOf("__ORACO__CREDIT_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:");
            int endIndex =
                userProfileOptions.indexOf(";", beginIndex);
            try {
                creditLegalVerbiage =
                        userProfileOptions.substring(beginIndex + "__ORACO__CREDIT_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:".length(),
                                                     endIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty value or the literal text "null" means no clause is set.
            if (creditLegalVerbiage != null &&
                !(creditLegalVerbiage.equalsIgnoreCase("null")) &&
                !creditLegalVerbiage.isEmpty()) {
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.completeRow();
                // A 4-point font embedded with Identity-H encoding, so any Unicode clause text can
                // be rendered.
                Font font =
                    FontFactory.getFont(PrintConstants.fontPath,
                                        BaseFont.IDENTITY_H, true, 4f);
                // The first replace turns the two-character text backslash-t into six spaces. The
                // second replace does the same for real tab characters.
                creditLegalVerbiage =
                        creditLegalVerbiage.replaceAll("\\\\t", "      ");
                creditLegalVerbiage =
                        creditLegalVerbiage.replaceAll("\t",
                                                       "      ");
                lAlignCell.setPhrase(new Paragraph((creditLegalVerbiage),
                                                   font));
                lAlignCell.setColspan(6);
                modifiedPDFTable.addCell(lAlignCell);
                modifiedPDFTable.completeRow();
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            }
        }
        return modifiedPDFTable;
    }

    /**
     * Same parsing and rules as the credit clause, but for the container legal clause. The text is
     * placed in the centre-aligned cell spanning all 6 columns.
     */
    private PdfPTable getContainerLegalVerbiagePDFTable() {
        UserSettingsBean userSettingsBean =
            UserSettingsBean.getInstance();
        String containerLegalVerbiage = "";
        String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
        PdfPTable modifiedPDFTable =
            PrintUtils.getDefaultTable(6);
        PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
        rAlignCell.setColspan(2);
        PdfPCell middleCell = PrintUtils.getCenterAlignCell();
        middleCell.setColspan(3);
        PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
        lAlignCell.setColspan(2);
        if (userProfileOptions != null &&
            userProfileOptions.contains("__ORACO__CONTAINER_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT")) {
            int beginIndex =
                userProfileOptions.indexOf("__ORACO__CONTAINER_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:");
            int endIndex =
                userProfileOptions.indexOf(";", beginIndex);
            try {
                containerLegalVerbiage =
                        userProfileOptions.substring(beginIndex + "__ORACO__CONTAINER_LEGAL_CLAUSE_FOR_MOBILE_PRINTOUT:".length(),
                                                     endIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
          
            if (containerLegalVerbiage != null &&
                !(containerLegalVerbiage.equalsIgnoreCase("null")) &&
                !containerLegalVerbiage.isEmpty()) {
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.completeRow();
                Font font =
                    FontFactory.getFont(PrintConstants.fontPath,
                                        BaseFont.IDENTITY_H, true, 4f);
                containerLegalVerbiage =
                        containerLegalVerbiage.replaceAll("\\\\t", "      ");
                containerLegalVerbiage =
                        containerLegalVerbiage.replaceAll("\t",
                                                          "      ");
                middleCell.setPhrase(new Paragraph(containerLegalVerbiage,
                                                   font));
                middleCell.setColspan(6);
                modifiedPDFTable.addCell(middleCell);
                modifiedPDFTable.completeRow();
                modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            }
        }
        return modifiedPDFTable;
    }

    /**
     * Returns a 1-column table holding the account mobile info text selected by mobileInfoField,
     * which must be "ONE", "TWO" or "THREE". Any other value gives an empty table, and a null
     * value throws NullPointerException in the string switch.
     */
    private PdfPTable getAccountMobileInfoPDFTable(PaymentInformation paymentInformation,
                                                   String mobileInfoField) {

        PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(1);
        String accMobileInfoStr = "";

        switch (mobileInfoField) {
        case "ONE":
            accMobileInfoStr =
                    paymentInformation.getAccountMobileInfo1();
            break;
        case "TWO":
            accMobileInfoStr =
                    paymentInformation.getAccountMobileInfo2();
            break;
        case "THREE":
            accMobileInfoStr =
                    paymentInformation.getAccountMobileInfo3();
            break;
        default:
            break;
        }

        // Empty text or the literal text "null" prints nothing.
        if (null != accMobileInfoStr && !"".equals(accMobileInfoStr) && !"null".equals(accMobileInfoStr)) {
            PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
            lAlignCell.setColspan(1);
            accMobileInfoStr =
                    accMobileInfoStr.replaceAll("\\\\t", "      ");
            accMobileInfoStr =
                    accMobileInfoStr.replaceAll("\t", "      ");
            // Leave a blank line before and after the Account level mobile information text
            modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
            modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            modifiedPDFTable.completeRow();
            lAlignCell.setPhrase(new Paragraph(accMobileInfoStr,
                                                   PrintConstants.FONT));
            modifiedPDFTable.addCell(lAlignCell);
            modifiedPDFTable.completeRow();
            modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
            modifiedPDFTable.addCell(PrintUtils.getspacerCell());
            modifiedPDFTable.completeRow();
        }
        return modifiedPDFTable;
    }
}
