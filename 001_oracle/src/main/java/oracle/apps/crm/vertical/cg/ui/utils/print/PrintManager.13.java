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
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

// Builds the PDF tables for the e-data legal clause and for the credit-line payments and order totals.
public class PrintManager extends AppointmentDataControl {
  private static ResourceBundle genresourceBundle;

  /***
   * Returns a table holding the e-data legal verbiage taken from the user's
   * profile options, to appear in the PDF output.
   */
  private PdfPTable getEDataLegalVerbiagePDFTable() {
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    String eDateLegalVerbiage = "";
    String userProfileOptions = (String)userSettingsBean.get("ProfileOptions");
    PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
    PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
    rAlignCell.setColspan(2);
    PdfPCell middleCell = PrintUtils.getCenterAlignCell();
    middleCell.setColspan(3);
    PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
    lAlignCell.setColspan(2);
    // Verify whether the profile options hold an e-data legal verbiage
    if (userProfileOptions != null && userProfileOptions.contains("__ORACO__E_DATA_INFO_CLAUSE_FOR_MOBILE_PRINTOUT")) {
      // The contains check above matches the key without the ':', so beginIndex can still be -1
      // here when the key appears without a colon.
      int beginIndex = userProfileOptions.indexOf("__ORACO__E_DATA_INFO_CLAUSE_FOR_MOBILE_PRINTOUT:");
      // If no ';' follows the key, endIndex is -1 and substring throws; the catch below leaves the
      // verbiage empty and nothing is printed.
      int endIndex = userProfileOptions.indexOf(";", beginIndex);
      try {
        eDateLegalVerbiage = userProfileOptions.substring(beginIndex + "__ORACO__E_DATA_INFO_CLAUSE_FOR_MOBILE_PRINTOUT:".length(), endIndex);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Replace escaped and real tab characters with spaces
      if (eDateLegalVerbiage != null && !eDateLegalVerbiage.equalsIgnoreCase("null") && !eDateLegalVerbiage.isEmpty()) {
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        modifiedPDFTable.completeRow();
        // Size 4 with IDENTITY_H and embedding, so the long clause fits as fine print and
        // non-Latin characters render with the font at fontPath.
        Font font =  FontFactory.getFont(PrintConstants.fontPath, BaseFont.IDENTITY_H, true, 4);
        // The first pattern matches a literal backslash followed by 't' (an escaped tab stored as
        // text); the second matches real tab characters. Both become six spaces.
        eDateLegalVerbiage = eDateLegalVerbiage.replaceAll("\\\\t", "      ");
        eDateLegalVerbiage = eDateLegalVerbiage.replaceAll("\t", "      "); 
        middleCell.setPhrase(new Paragraph(eDateLegalVerbiage, font));         
        // Widened to the full six columns of this table, overriding the colspan of 3 set when the
        // cell was created.
        middleCell.setColspan(6);
        modifiedPDFTable.addCell(middleCell);
        modifiedPDFTable.completeRow();
        modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
        modifiedPDFTable.addCell(PrintUtils.getspacerCell());     
      }
    }
    return modifiedPDFTable;
  }

  /***
   * Prepares a PDF table with the amounts paid against each credit line and the order total.
   * @return PdfPTable
   */
  private PdfPTable getPayForCreditLineTable(CollectionOfPersistenceObjects listOfPaymentLinesPO, CollectionOfPersistenceObjects listOfInvoicePO) {
    PdfPTable payForCLTable = PrintUtils.getDefaultTable(3);
    PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
    PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
    PdfPCell cAlignCell = PrintUtils.getCenterAlignCell();
    String oCurrencySymbol = "";
    ArrayList<String> payForCreditLineList = new ArrayList<String>();

    for(PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
      String payFor = (String)paymentLineMaster.get("__ORACO__PayFor_c");
      if("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)){
        String currentAmtStr = (String)paymentLineMaster.get("__ORACO__Amount_c");
        if(null == currentAmtStr){
          currentAmtStr = "0";
        }
        // Fails on a malformed amount
        new BigDecimal(currentAmtStr);     
        String payForCreditLine = (String)paymentLineMaster.get("__ORACO__PayToCreditLine_c");
        // Keeps first-seen order without duplicates; a null credit line is kept as its own entry.
        if(!payForCreditLineList.contains(payForCreditLine)){
          payForCreditLineList.add(payForCreditLine);
        }
      }        
    } 

    // Prepare the map of total amount paid against each credit line
    HashMap<String, BigDecimal> payForCreditLineMap = new HashMap<String, BigDecimal>();        
    BigDecimal totalAmount = BigDecimal.ZERO;
    // Each credit line is summed by rescanning every payment line, so the cost grows as distinct
    // lines times payment lines.
    for (String curPayForCreditLine : payForCreditLineList) {
      totalAmount = BigDecimal.ZERO;

      for(PersistenceObject paymentLineMaster : listOfPaymentLinesPO) {
        String currencyCode = (String)paymentLineMaster.get("CurrencyCode");
        // Reassigned on every payment line, so all rows use the symbol of the last line's currency
        // even when currencies differ.
        oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
        
        String payFor = (String)paymentLineMaster.get("__ORACO__PayFor_c");

        if("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)){
          String currentAmtStr = (String)paymentLineMaster.get("__ORACO__Amount_c");
          if(null == currentAmtStr){
            currentAmtStr = "0";
          }
          BigDecimal currentAmount = new BigDecimal(currentAmtStr);         
          String payForCreditLine = (String)paymentLineMaster.get("__ORACO__PayToCreditLine_c");
          // A null credit line never matches here, because equals is called on the list entry, so
          // its total stays zero.
          if (curPayForCreditLine.equals(payForCreditLine)) {
            totalAmount = totalAmount.add(currentAmount);
          }
        }
      }     
      payForCreditLineMap.put(curPayForCreditLine, totalAmount);
    
    }

    // Reset so that after the block below it holds the sum of all credit-line totals, or zero when
    // there are none; the order total adds it.
    totalAmount = BigDecimal.ZERO;
    if (payForCreditLineMap.size() > 0) {
      payForCLTable.addCell(PrintUtils.getDividerCell(payForCLTable.getNumberOfColumns()));

      payForCLTable.completeRow();
      cAlignCell.setColspan(3);
      cAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.CreditPayments"), PrintConstants.FONT));
      payForCLTable.addCell(cAlignCell);
      payForCLTable.completeRow();
      payForCLTable.addCell(PrintUtils.getspacerCell());
      payForCLTable.completeRow();

      // HashMap iteration order is unspecified, so credit lines may print in a different order
      // from how they were collected.
      for (String curPayForCreditLine : payForCreditLineMap.keySet()) {        
        lAlignCell.setColspan(1);
        lAlignCell.setPhrase(new Paragraph(curPayForCreditLine, PrintConstants.FONT));
        payForCLTable.addCell(lAlignCell);
        rAlignCell.setColspan(1);
        rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(payForCreditLineMap.get(curPayForCreditLine)), PrintConstants.FONT));
        payForCLTable.addCell(rAlignCell);
        payForCLTable.completeRow();
        payForCLTable.addCell(PrintUtils.getspacerCell());
        payForCLTable.completeRow();
        // For example, lines totalling 10.00 and 5.50 give a total credit payment of 15.50.
        totalAmount = totalAmount.add(payForCreditLineMap.get(curPayForCreditLine));
      }

      lAlignCell.setColspan(2);
      lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "OLabel.TotalCreditPayments"), PrintConstants.FONT));
      payForCLTable.addCell(lAlignCell);
      rAlignCell.setColspan(1);
      rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(totalAmount), PrintConstants.FONT));
      payForCLTable.addCell(rAlignCell);
      payForCLTable.completeRow();
      payForCLTable.addCell(PrintUtils.getDividerCell(payForCLTable.getNumberOfColumns()));
      payForCLTable.addCell(PrintUtils.getspacerCell());
      payForCLTable.completeRow();

    }    
    
    String discount = "";
    String subTotalStr = "";
    String totalAmtStr = "";
    // The subtotal is summed but not printed; only the total amount feeds the order total.
    BigDecimal sumOfSubTotal = new BigDecimal(0);
    BigDecimal sumOfTotalAmt = new BigDecimal(0);
    for(PersistenceObject invoicePO : listOfInvoicePO) {
      discount = (String)invoicePO.get("__ORACO__Discount_c");
      subTotalStr  = (String)invoicePO.get("__ORACO__SubtotalAmount_c");
      // Empty or missing values count as 0.00; any other non-numeric text throws
      // NumberFormatException.
      if(null == subTotalStr || "".equals(subTotalStr)){
        subTotalStr = "0.00";
      }
      BigDecimal subTotal = new BigDecimal(subTotalStr);    
      totalAmtStr  = (String)invoicePO.get("__ORACO__TotalAmount_c");
      if(null == totalAmtStr || "".equals(totalAmtStr)){
        totalAmtStr = "0.00";
      }
      BigDecimal totalAmt = new BigDecimal(totalAmtStr);    
      sumOfSubTotal = sumOfSubTotal.add(subTotal);
      sumOfTotalAmt = sumOfTotalAmt.add(totalAmt);
    }


    // The order total is the invoice totals plus the credit payments, e.g. invoices of 100.00 and
    // credits of 15.50 give 115.50.
    BigDecimal totalDue = sumOfTotalAmt.add(totalAmount);             
    lAlignCell.setColspan(2);
    lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle, "Header.Total.OrderTotal"), PrintConstants.FONT));
    payForCLTable.addCell(lAlignCell);
    // rAlignCell keeps whatever colspan it last had, 1 in every path, so this row fills 2 + 1 of
    // the three columns.
    rAlignCell.setPhrase(new Paragraph(oCurrencySymbol + PrintUtils.getFormattedCurrency(totalDue), PrintConstants.FONT));
    payForCLTable.addCell(rAlignCell);
    payForCLTable.completeRow();
    payForCLTable.addCell(PrintUtils.getDividerCell(payForCLTable.getNumberOfColumns()));
    payForCLTable.addCell(PrintUtils.getspacerCell());
    payForCLTable.completeRow();
    return payForCLTable;
  }

}
