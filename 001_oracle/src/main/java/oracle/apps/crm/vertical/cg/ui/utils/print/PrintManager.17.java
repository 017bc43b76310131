package oracle.apps.crm.vertical.cg.ui.utils.print;

import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class PrintManager extends AppointmentDataControl {

      private static ResourceBundle genresourceBundle;
      /**
       * Builds a 6-column table holding a privacy policy heading and text, taken from the
       * "__ORACO__PRIVACY_POLICY:" entry of the ProfileOptions user setting. The entry runs up to
       * the next ";". If there is no usable policy, the table is returned with no rows.
       */
      private PdfPTable getPrivacyPolicyPDFTable() {

          UserSettingsBean userSettingsBean =
          UserSettingsBean.getInstance();
          String privacyPolicy = "";
          String userProfileOptions =
              (String)userSettingsBean.get("ProfileOptions");
          PdfPTable modifiedPDFTable =
              PrintUtils.getDefaultTable(6);
          PdfPCell rAlignCell =
              PrintUtils.getRightAlignCell();
          rAlignCell.setColspan(2);
          PdfPCell middleCell =
              PrintUtils.getCenterAlignCell();
          middleCell.setColspan(3);
          PdfPCell lAlignCell =
              PrintUtils.getLefttAlignCell();
          lAlignCell.setColspan(2);
          if ((null != userProfileOptions) &&
             (userProfileOptions.contains("__ORACO__PRIVACY_POLICY"))) {
             int beginIndex =
              userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
              int endIndex = userProfileOptions.indexOf(";", beginIndex);
              try {
                  // A missing ";" after the key leaves endIndex at -1, so substring throws; the
                  // catch then leaves privacyPolicy as "" and no privacy rows are added.
                  privacyPolicy =
                      userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(),
                                                 endIndex);
              } catch (Exception e) {
                  e.printStackTrace();
              }
              // The profile value can hold the literal text "null", which is treated the same as
              // an absent policy.
              if (null != privacyPolicy &&
                  !privacyPolicy.equalsIgnoreCase("null") &&
                  !privacyPolicy.isEmpty()) {
                  middleCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                             "OLabel.PrivacyPolicy") +
                                                   " ",
                                                   PrintConstants.FONT));
                  // The colspan of 3 set above is widened here so the heading fills the whole
                  // 6-column row.
                  middleCell.setColspan(6);
                  modifiedPDFTable.addCell(middleCell);
                  modifiedPDFTable.completeRow();
                  modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                  modifiedPDFTable.completeRow();
                  
                  // The policy text is embedded with Identity-H encoding so non-Latin characters
                  // print. At 4 points it is much smaller than the heading font, which lets long
                  // policies fit.
                  Font font = 
                      FontFactory.getFont(PrintConstants.fontPath, 
                      "Identity-H", 
                      true,
                      4.0F);
                  lAlignCell.setPhrase(new Paragraph(privacyPolicy, font));
                  // Full row width, overriding the colspan of 2 set above.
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
       * Groups credit line payment lines by legal entity and then by the credit line id held in
       * each line's transient JSON. Several payments to the same credit line id are merged into
       * one CreditLine. A legal entity with no matching credit line payments gets no map entry, so
       * the result can be empty but is never null.
       */
      private Map<LegalEntity,List<CreditLine>> populateLegalEntityToCreditLineMap(List<String> legalEntities) {
        try {
          Map<LegalEntity, List<CreditLine>> legalEntityToCreditLineMap = new HashMap<LegalEntity, List<CreditLine>>();
          CollectionOfPersistenceObjects listOfPaymentLinesPO = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

          for(String legalEntityId:  legalEntities) {

              LegalEntity legalEntity = getLegalEntityDetails(legalEntityId);
              Map<String, CreditLine> creditLines = new HashMap<String, CreditLine>();
              List<String> creditLineIds = new ArrayList<String>();
              // Collect the credit line payments of this legal entity
              for(PersistenceObject paymentLinesPO: listOfPaymentLinesPO) {
                  // A null or empty legal entity id on a payment line becomes "-1000". This keeps
                  // the comparison below non-null, and the line is then matched only if a
                  // requested id is "-1000".
                  String paymentLinelegalEntityId = (((String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c")) != null && ((!((String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c")).equals(""))))? (String)paymentLinesPO.get("__ORACO__LegalEntity_Id_c"):"-1000";
                  boolean isCreditLinePayment = ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals((String)paymentLinesPO.get("__ORACO__PayFor_c")));

                  // Ids are compared ignoring case. Only lines paid for a credit line
                  // ("ORA_ACO_PAYMENT_LINE_FOR_CR") are counted.
                  if(null != paymentLinelegalEntityId && paymentLinelegalEntityId.equalsIgnoreCase(legalEntityId) && isCreditLinePayment) {
                      // Now, parse credit line
                     String mTransientData = (String) paymentLinesPO.getTransientData();
                    JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                    // The id comes from the transient data, not from a persisted field. Lines
                    // whose transient JSON has no such key all group under a null id.
                    String creditLineId = (String) mTransientJson.get("Trans_CreditLineId");
                      // Check if already existing
                      if(creditLineIds.contains(creditLineId)) {
                          // There is an increase in payment to existing credit line
                          // Update
                          String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                          String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");
                          String creditNote = (String)paymentLinesPO.get("__ORACO__PayToCreditNote_c");
                          CreditLine updatedCreditLine = creditLines.get(creditLineId);
                          updatedCreditLine.updatePaymentAmount(paymentType, amount, creditNote);
                        // refresh the updatedCreditLine object in the creditlines map
                        creditLines.put(creditLineId, updatedCreditLine);
                      } else {
                          // This is a new credit line. Add to list and also create object
                          String creditLineName = (String)paymentLinesPO.get("__ORACO__PayToCreditLine_c");
                          String creditNote = (String)paymentLinesPO.get("__ORACO__PayToCreditNote_c");
                          CreditLine creditLine = new CreditLine(creditLineName);
                          String paymentType = (String)paymentLinesPO.get("__ORACO__Type_c");
                          String amount = (String)paymentLinesPO.get("__ORACO__Amount_c");
                          creditLine.updatePaymentAmount(paymentType, amount, creditNote);
                          creditLineIds.add(creditLineId);
                          creditLines.put(creditLineId, creditLine);
                      }
                  }

              }
              //Once list is created, add to map
              if(creditLines.values().size()>0)
                legalEntityToCreditLineMap.put(legalEntity, new ArrayList<CreditLine>(creditLines.values()));
              // Both collections are cleared here, but they are recreated at the top of each loop
              // pass anyway.
              creditLineIds.clear();
              creditLines.clear();
          }
          return legalEntityToCreditLineMap;
        } catch (Throwable thrown) {
          // Checked exceptions pass through unwrapped, so callers see the original exception type
          // even though none is declared.
          throw rethrow$(thrown);
        }
      }

      
      /**
       * Builds a 6-column table listing one credit line: its number, one row per credit note with
       * its amount, then the sum of those amounts. With no credit notes, the total row shows zero.
       */
      private PdfPTable getCreditLineToPDFTable(CreditLine creditLine,
                                                  String currencyCode) {
                  String oCurrencySymbol = PrintUtils.getCurrencySymbol(currencyCode);
                  BigDecimal totalCreditPayment = BigDecimal.ZERO;
                  PdfPTable modifiedPDFTable = PrintUtils.getDefaultTable(6);
                  PdfPCell rAlignCell = PrintUtils.getRightAlignCell();
                  rAlignCell.setColspan(2);
                  PdfPCell lAlignCell = PrintUtils.getLefttAlignCell();
                  lAlignCell.setColspan(4);
                  // The label and value cells are reused for every row. This relies on addCell
                  // adding a copy, so each later setPhrase changes only rows added afterwards.
                  lAlignCell.setPhrase(new Paragraph(PrintUtils.getMessageFailSafe(genresourceBundle,
                                                             "OLabel.CreditLineNumber") +
                                                   ":" + creditLine.getCreditLineNumber(),
                                                   PrintConstants.FONT));
                  modifiedPDFTable.addCell(lAlignCell);
                  modifiedPDFTable.completeRow();
                  lAlignCell.setPhrase(new Paragraph("Credit payments:", PrintConstants.FONT));
                  modifiedPDFTable.addCell(lAlignCell);
                  modifiedPDFTable.completeRow();
                  if(creditLine.getCreditNotesMap().size()>0) {
                      Iterator creditNotesIter = creditLine.getCreditNotesMap().entrySet().iterator();
                      while(creditNotesIter.hasNext()) {
                          Map.Entry noteEntry = (Map.Entry)creditNotesIter.next();
                          String creditNoteName = (String)noteEntry.getKey();
                          BigDecimal creditNoteAmount = (BigDecimal)noteEntry.getValue();
                          // A one-column blank cell indents each credit note row.
                          modifiedPDFTable.addCell(PrintUtils.getLefttAlignCell(1));
                          lAlignCell.setPhrase(new Paragraph(creditNoteName,
                                                             PrintConstants.FONT));
                          rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                             PrintUtils.getFormattedCurrency(creditNoteAmount.toString()),
                                                             PrintConstants.FONT));
                          modifiedPDFTable.addCell(lAlignCell);
                          modifiedPDFTable.addCell(rAlignCell);
                          modifiedPDFTable.completeRow();
                          // BigDecimal addition keeps the exact decimal amounts. For example,
                          // 10.10 + 0.20 gives 10.30, with no binary rounding.
                          totalCreditPayment =
                               totalCreditPayment.add(creditNoteAmount);
                      }
                  }
                  
                  lAlignCell.setPhrase(new Paragraph("Total Credit payments:", PrintConstants.FONT));
                  rAlignCell.setPhrase(new Paragraph(oCurrencySymbol +
                                                     PrintUtils.getFormattedCurrency(totalCreditPayment.toString()),
                                                     PrintConstants.FONT));
                  modifiedPDFTable.addCell(lAlignCell);
                  modifiedPDFTable.addCell(rAlignCell);
                  modifiedPDFTable.completeRow();
                  modifiedPDFTable.addCell(PrintUtils.getDividerCell(6));
                
                  return modifiedPDFTable;
              }

      // Rethrows any throwable without declaring it
      private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
          throw (T) thrown;
      }

      /**
       * Holds one account container's row values. The class only stores them and does not check
       * that the opening balance plus the transaction quantity equals the closing balance.
       */
      class AccContainerClass {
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

          AccContainerClass(String accContainerName, Integer openingBal, Integer transQty, Integer closingBal)
          {
          this.accContainerName=accContainerName;
          this.openingBal=openingBal;
          this.transQty=transQty;
          this.closingBal=closingBal;

          }

          }
      class DistributionCentreHeader {
         private String _routeNumber;
        private String _routeType;	
        private String _territoryManagerName;
         private String _distributionCentreName;
         private String _distributionCentreAddress;
         private String _distributionCentrePhoneNumber;
         private String _salesPersonName;
        DistributionCentreHeader(String routeNumber,String routeType, String territoryManagerName,
                                 String distributionCentreName, String distributionCentreAddress,
                                 String distributionCentrePhoneNumber,
                                 String salesPersonName) {
           this._routeNumber = routeNumber; 
          this._routeType=routeType;
           this._territoryManagerName = territoryManagerName;
           this._distributionCentreName = distributionCentreName;
           this._distributionCentreAddress = distributionCentreAddress;
          this._distributionCentrePhoneNumber = distributionCentrePhoneNumber;
          this._salesPersonName = salesPersonName;
          }
          /**
           * The route type is not included in this text.
           */
          public String toString() {
            return "Route number: " + _routeNumber + "\nTerr manager name: " +
                 _territoryManagerName + "\nDistribution Centre Name: "+_distributionCentreName+"\nDistribution Centre Address: "+_distributionCentreAddress+"\nDistribution Centre Phone Number: "+
                 _distributionCentrePhoneNumber+"\nSales Person Name: "+_salesPersonName+"\n";
          }
        String getRouteNumber() {
          return _routeNumber;
         }
          String getTerritoryManagerName() {
            return _territoryManagerName;
          }
          String getDistributionCentreName() {
            return _distributionCentreName;
          }
        String getDistributionCentreAddress() {
          return _distributionCentreAddress;
              
            } 
          String getDistributionCentrePhoneNumber() {
            return _distributionCentrePhoneNumber;
           }  
          String getSalesPersonName() {
              return _salesPersonName;
             } 
        void setRouteType(String _routeType) { 
                this._routeType = _routeType;
            } 

        String getRouteType() {
          return _routeType;
         }
         }

      /**
       * Only the setters for address lines 1 and 2, country, state, city, postal code and address
       * number notify listeners. The other setters change the field without firing any event.
       */
      class PaymentInformation {
          /*
          * Class representing a payment info
          * Gets used during PDF generation
          */
          private String _paymentRecordNumber;
          private String _paymentDate;
          private String _account;
          private String _accountAddress;
         private String _accountTaxId;
         private String _accountMobileInfo1;
         private String _accountMobileInfo2;
         private String _accountMobileInfo3;
         private String _accountProdAssortId;
         private String _accountCustomerId;
         private String _accountTaxpayerName;
         private String _accountStoreType;
          private String _accountAddressLine1;
          private String _accountAddressLine2;
          private String _accountAddressLine3;
          private String _accountAddressAttr3;
          private String _accountCountry;
          private String _accountState;
          private String _accountCity;
          private String _accountPostalCode;
          private String _accountAddressNumber;
          private PropertyChangeSupport _propertyChangeSupport =
          new PropertyChangeSupport(this);
          private String _currencyCode;
          /**
           * The list passed in is stored as given, so later changes made by the caller show
           * through getLegalEntities.
           */
          private List<String> _legalEntities;

      PaymentInformation(String paymentRecordNumber, String paymentDate,
                    String account, String accountAddress, String accountTaxId,
                    String accountMobileInfo1, String accountMobileInfo2,
                    String accountMobileInfo3, String accountProdAssortId,
                    String accountCustomerId,
                    String accountTaxpayerName, String accountStoreType,
                     String accountAddressLine1, String accountAddressLine2,
                     String accountAddressLine3, String accountAddressAttr3,
                     String accountCountry, String accountState,
                     String accountCity, String accountPostalCode,
                     String accountAddressNumber, String currencyCode, List<String> legalEntities) {
         
          this._paymentRecordNumber = paymentRecordNumber;
          this._paymentDate = paymentDate;
          this._account = account;
          this._accountAddress = accountAddress;
          this._accountTaxId = accountTaxId;
          this._accountMobileInfo1 = accountMobileInfo1;
          this._accountMobileInfo2 = accountMobileInfo2;
          this._accountMobileInfo3 = accountMobileInfo3;
          this._accountProdAssortId = accountProdAssortId;
          this._accountCustomerId = accountCustomerId;
          this._accountTaxpayerName = accountTaxpayerName;
          this._accountStoreType = accountStoreType;	 
            this._accountAddressLine1 = accountAddressLine1;
            this._accountAddressLine2 = accountAddressLine2;
            this._accountAddressLine3 = accountAddressLine3;
            this._accountAddressAttr3 = accountAddressAttr3;
            this._accountCountry = accountCountry;
            this._accountState = accountState;
            this._accountCity = accountCity;
            this._accountPostalCode = accountPostalCode;
            this._accountAddressNumber = accountAddressNumber;
            this._currencyCode = currencyCode;
			this._legalEntities = legalEntities;

            }
          public String toString() {
          return "Payment Record number: " + _paymentRecordNumber +
          "\nPayment Date: " + _paymentDate +
          "\nAccount name: " + _account +
          "\nAccount address: " + _accountAddress +
          "\nCurrency code: " + _currencyCode+"\n";
           }
          
          String getPaymentRecordNumber() {
          return _paymentRecordNumber;
          }
          /**
           * The date is parsed again on every call, and a new SimpleDateFormat is made each time
           * because that class is not thread-safe. The pattern needs a "T" separator and an ISO
           * offset such as "+05:30" or "Z". The stored string is kept, so getPaymentDate always
           * reflects it.
           */
          Date getPaymentDate() {
          return PrintUtils.convertStringToDate(_paymentDate, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"));
          }
          String getAccount() {
          return _account;
          }
          String getAccountAddress() {
          return _accountAddress;
          }
          String getCurrencyCode() {
          return _currencyCode;
          }
          
          void setAccountAddressLine1(String _accountAddressLine1) {
          String oldAccountAddressLine1 = this._accountAddressLine1;
          this._accountAddressLine1 = _accountAddressLine1;
          _propertyChangeSupport.firePropertyChange("accountAddressLine1",
          oldAccountAddressLine1,
          _accountAddressLine1);
          }
          String getAccountAddressLine1() {
          return _accountAddressLine1;
          }
          void setAccountAddressLine2(String _accountAddressLine2) {
          String oldAccountAddressLine2 = this._accountAddressLine2;
          this._accountAddressLine2 = _accountAddressLine2;
          _propertyChangeSupport.firePropertyChange("accountAddressLine2",
          oldAccountAddressLine2,
          _accountAddressLine2);
          }
          String getAccountAddressLine2() {
          return _accountAddressLine2;
          }
          void setAccountAddressLine3(String _accountAddressLine3) {
          this._accountAddressLine3 = _accountAddressLine3;
          }
          String getAccountAddressLine3() {
          return _accountAddressLine3;
          }
          void setAccountAddressAttr3(String _accountAddressAttr3) {
          this._accountAddressAttr3 = _accountAddressAttr3;
          }
          String getAccountAddressAttr3() {
          return _accountAddressAttr3;
          }
          void setAccountCountry(String _accountCountry) {
          String oldAccountCountry = this._accountCountry;
          this._accountCountry = _accountCountry;
          _propertyChangeSupport.firePropertyChange("accountCountry",
          oldAccountCountry,
          _accountCountry);
          }
          String getAccountCountry() {
          return _accountCountry;
          }
          void setAccountState(String _accountState) {
          String oldAccountState = this._accountState;
          this._accountState = _accountState;
          _propertyChangeSupport.firePropertyChange("accountState",
          oldAccountState,
          _accountState);
         }
         void setAccountTaxId(String _accountTaxId) {
                   this._accountTaxId = _accountTaxId;
               } 
           
           
           String getAccountTaxId() {
           return _accountTaxId;
               }
         void setAccountMobileInfo1(String _accountMobileInfo1) {
                  this._accountMobileInfo1 = _accountMobileInfo1;
              } 
          
          
          String getAccountMobileInfo1() {
          return _accountMobileInfo1;
              }
         void setAccountMobileInfo2(String _accountMobileInfo2) {
                  this._accountMobileInfo2 = _accountMobileInfo2;
              } 
           
           
           String getAccountMobileInfo2() {
           return _accountMobileInfo2;
               }    
         void setAccountMobileInfo3(String _accountMobileInfo3) {
                  this._accountMobileInfo3 = _accountMobileInfo3;
              } 
           
           
           String getAccountMobileInfo3() {
           return _accountMobileInfo3;
               } 
         void setAccountProdAssortId(String _accountProdAssortId) {
                  this._accountProdAssortId = _accountProdAssortId;
              } 
           
           
           String getAccountProdAssortId() {
           return _accountProdAssortId;
               } 
           
         void setAccountCustomerId(String _accountCustomerId) {
                  this._accountCustomerId = _accountCustomerId;
              } 
           
           
           String getAccountCustomerId() {
           return _accountCustomerId;
               }
            void setAccountTaxpayerName(String _accountTaxpayerName) {
                     this._accountTaxpayerName = _accountTaxpayerName;
                 } 
              
              
              String getAccountTaxpayerName() {
              return _accountTaxpayerName;
                  }
            void setAccountStoreType(String _accountStoreType) {
                     this._accountStoreType = _accountStoreType;
                 } 
              
              
              String getAccountStoreType() {
              return _accountStoreType;
                  }   
          
          String getAccountState() {
          return _accountState;
          }
          void setAccountCity(String _accountCity) {
          String oldAccountCity = this._accountCity;
          this._accountCity = _accountCity;
          _propertyChangeSupport.firePropertyChange("accountCity",
          oldAccountCity,
          _accountCity);
          }
          String getAccountCity() {
          return _accountCity;
          }
          void setAccountPostalCode(String _accountPostalCode) {
          String oldAccountPostalCode = this._accountPostalCode;
          this._accountPostalCode = _accountPostalCode;
          _propertyChangeSupport.firePropertyChange("accountPostalCode",
          oldAccountPostalCode,
          _accountPostalCode);
          }
          String getAccountPostalCode() {
          return _accountPostalCode;
          }
          void setAccountAddressNumber(String _accountAddressNumber) {
          String oldAccountAddressNumber = this._accountAddressNumber;
          this._accountAddressNumber = _accountAddressNumber;
          _propertyChangeSupport.firePropertyChange("accountAddressNumber",
          oldAccountAddressNumber,
          _accountAddressNumber);
          }
          String getAccountAddressNumber() {
          return _accountAddressNumber;
          }
          public void addPropertyChangeListener(PropertyChangeListener l) {
          _propertyChangeSupport.addPropertyChangeListener(l);
            }
          public void removePropertyChangeListener(PropertyChangeListener l) {
          _propertyChangeSupport.removePropertyChangeListener(l);
          }

            List<String> getLegalEntities() {
                return _legalEntities;
            }

          }

      /**
       * Quantity, price and total are kept as the strings supplied. Nothing here checks that the
       * total equals the quantity times the price.
       */
      class InvoiceLine {
      private String _id;
      private String _productName;
      private String _quantity;
      private String _price;
      private String _currencyCode;
      private String _total;
      public InvoiceLine(String id, String productName, String quantity,
      String price, String currencyCode, String total) {
      this._id = id;
      this._productName = productName;
      this._quantity = quantity;
      this._price = price;
      this._currencyCode = currencyCode;
      this._total = total;
      }
      public String toString() {
      return "ID :" + _id + "    Product : " + _productName + "    Quantity : " +
          _quantity + "    Price : " + _price + "    Total : " + _total;
      }
      String getProductName() {
      return _productName;
      }
      String getQuantity() {
      return _quantity;
      }
      String getPrice() {
      return _price;
      }
      String getTotal() {
      return _total;
      }
      String getId() {
      return _id;
      }
      String getCurrencyCode() {
      return _currencyCode;
      }
      }
}
