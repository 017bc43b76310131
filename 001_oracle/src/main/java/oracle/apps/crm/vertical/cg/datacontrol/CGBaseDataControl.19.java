package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control base that assembles the order-entry input buffer from a price book, an account and
 * order lines; exceptions inside the builder are logged, not rethrown, so callers see only a
 * missing or partial buffer.
 */
public class CGBaseDataControl extends BaseMobileDataControl
{
  private final Class        LOG_CLASS        = getClass();

  /**
   * Builds the input buffer for order entry, copying price book tax data and
   * per-line pricing values into the buffer.
   */
  public void populateInputOPABufferforOE(PersistenceObject priceBookPO,
                                          PersistenceObject curAccount,
                                          CollectionOfPersistenceObjects mOrderLineCollection,
                                          String recordName)

  {
    final String LOG_METHOD = "populateInputOPABufferforOE()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      PersistenceObject mpriceBookItem = null;
      // Without a price book there is no tax data to copy, so nothing is built and the input
      // buffer is left untouched.
      if (null == priceBookPO || priceBookPO.isEmpty())
      {
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                  "*********** Pricebook PO is empty *********** for Account ");
        return;
      }
      CollectionOfPersistenceObjects inputBufferOPA =
        (CollectionOfPersistenceObjects)super.get("__ORACO__InputOPABuffer_c");
      if (null == inputBufferOPA)
      {
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the query list is left empty, so the fetch runs with no named query.
        if (!isDemoMode())
        {
          queryNames.add("default");
        }
        // Fetches rows 0 through 499 only, so at most 500 existing buffer records are loaded.
        fetchObjects("__ORACO__InputOPABuffer_cMaster", queryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        // Re-read after the fetch; if the fetch produced nothing this stays null and the method
        // exits without building a buffer.
        inputBufferOPA =
            (CollectionOfPersistenceObjects)super.get("__ORACO__InputOPABuffer_cMaster");
      }
      if (inputBufferOPA != null)
      {
        // The new object starts from an empty JSON body and is flagged new, so every field it
        // carries is set explicitly below.
        JSONObject empty = Utility.readJsonFromString("{}");
        TypeLibrary tlib = TypeLibrary.getInstance();
        PersistenceObject inputOPABufferPO =
          new PersistenceObject(tlib.getTypeDefinition("__ORACO__InputOPABuffer_cMaster"),
                                empty, true);
        inputOPABufferPO.setNewObject(true);
        // The caller-supplied record name tags the header row; line rows may get their own record
        // name from the promotion id.
        inputOPABufferPO.putXXX("RecordName", recordName);

        // Add tax info for Pricebook
        inputOPABufferPO.putXXX("__ORACO__Tax1Code_c",
                                (String)priceBookPO.get("__ORACO__Tax1Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax1Method_c",
                                (String)priceBookPO.get("__ORACO__Tax1Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax2Code_c",
                                (String)priceBookPO.get("__ORACO__Tax2Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax2Method_c",
                                (String)priceBookPO.get("__ORACO__Tax2Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax3Code_c",
                                (String)priceBookPO.get("__ORACO__Tax3Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax3Method_c",
                                (String)priceBookPO.get("__ORACO__Tax3Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax4Code_c",
                                (String)priceBookPO.get("__ORACO__Tax4Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax4Method_c",
                                (String)priceBookPO.get("__ORACO__Tax4Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax5Code_c",
                                (String)priceBookPO.get("__ORACO__Tax5Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax5Method_c",
                                (String)priceBookPO.get("__ORACO__Tax5Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax6Code_c",
                                (String)priceBookPO.get("__ORACO__Tax6Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax6Method_c",
                                (String)priceBookPO.get("__ORACO__Tax6Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax7Code_c",
                                (String)priceBookPO.get("__ORACO__Tax7Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax7Method_c",
                                (String)priceBookPO.get("__ORACO__Tax7Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax8Code_c",
                                (String)priceBookPO.get("__ORACO__Tax8Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax8Method_c",
                                (String)priceBookPO.get("__ORACO__Tax8Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax9Code_c",
                                (String)priceBookPO.get("__ORACO__Tax9Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax9Method_c",
                                (String)priceBookPO.get("__ORACO__Tax9Method_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax10Code_c",
                                (String)priceBookPO.get("__ORACO__Tax10Code_c"));
        inputOPABufferPO.putXXX("__ORACO__Tax10Method_c",
                                (String)priceBookPO.get("__ORACO__Tax10Method_c"));
        inputOPABufferPO.putXXX("__ORACO__TaxRule_c",
                                (String)priceBookPO.get("__ORACO__TaxRule_c"));
        //Now get pricing data for each product in the order line
        if (!CommonUtilBean.isEmpty(mOrderLineCollection))
        {
          for (PersistenceObject mOrderLinePO : mOrderLineCollection)
          {
            //get the pricebook entry for this order line product
            String orderLineProdId =
              (String)mOrderLinePO.get("__ORACO__Product_Id_c"); //order line item product id
            String orderLinePromoId =
              (String)mOrderLinePO.get("__ORACO__Promotion_Id_c");
            // The price book item is looked up per line product for the current account; lines
            // with no matching item are skipped and get no input row, so the buffer may hold fewer
            // lines than the order.
            mpriceBookItem = fetchPriceBookItem(curAccount, orderLineProdId);
            if (null != mpriceBookItem && !mpriceBookItem.isEmpty())
            {
              inputOPABufferPO.addNewChildRow("__ORACO__InputLineOPABufferCollection_c");
              ArrayList<PersistenceObject> inputLineOPABufferArrayList =
                (ArrayList)inputOPABufferPO.get("__ORACO__InputLineOPABufferCollection_c");
              // If the child collection cannot be read back, the line is silently skipped.
              if (null != inputLineOPABufferArrayList)
              {
                PersistenceObject mNewInputLineOPARow =
                  inputLineOPABufferArrayList.get(0);
                // A missing or empty units value defaults to "1" for each of the ten taxes, so
                // downstream tax math never sees a blank unit count; amounts and percentages are
                // copied as-is and may be null.
                String tax1Units = (String)mpriceBookItem.get("__ORACO__Tax1Units_c");
                if (StringUtils.isEmpty(tax1Units))
                {
                  tax1Units = "1";
                }
                String tax2Units = (String)mpriceBookItem.get("__ORACO__Tax2Units_c");
                if (StringUtils.isEmpty(tax2Units))
                {
                  tax2Units = "1";
                }
                String tax3Units = (String)mpriceBookItem.get("__ORACO__Tax3Units_c");
                if (StringUtils.isEmpty(tax3Units))
                {
                  tax3Units = "1";
                }
                String tax4Units = (String)mpriceBookItem.get("__ORACO__Tax4Units_c");
                if (StringUtils.isEmpty(tax4Units))
                {
                  tax4Units = "1";
                }
                String tax5Units = (String)mpriceBookItem.get("__ORACO__Tax5Units_c");
                if (StringUtils.isEmpty(tax5Units))
                {
                  tax5Units = "1";
                }
                String tax6Units = (String)mpriceBookItem.get("__ORACO__Tax6Units_c");
                if (StringUtils.isEmpty(tax6Units))
                {
                  tax6Units = "1";
                }
                String tax7Units = (String)mpriceBookItem.get("__ORACO__Tax7Units_c");
                if (StringUtils.isEmpty(tax7Units))
                {
                  tax7Units = "1";
                }
                String tax8Units = (String)mpriceBookItem.get("__ORACO__Tax8Units_c");
                if (StringUtils.isEmpty(tax8Units))
                {
                  tax8Units = "1";
                }
                String tax9Units = (String)mpriceBookItem.get("__ORACO__Tax9Units_c");
                if (StringUtils.isEmpty(tax9Units))
                {
                  tax9Units = "1";
                }
                String tax10Units = (String)mpriceBookItem.get("__ORACO__Tax10Units_c");
                if (StringUtils.isEmpty(tax10Units))
                {
                  tax10Units = "1";
                }

                // The promotion id replaces the line's record name only when present, so promoted
                // and plain lines can be told apart by RecordName.
                if (!StringUtils.isEmpty(orderLinePromoId))
                {
                  mNewInputLineOPARow.putXXX("RecordName", orderLinePromoId);
                }
                mNewInputLineOPARow.putXXX("__ORACO__Tax1Units_c", tax1Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax1Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax1Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax1Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax1Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax2Units_c", tax2Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax2Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax2Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax2Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax2Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax3Units_c", tax3Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax3Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax3Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax3Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax3Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax4Units_c", tax4Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax4Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax4Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax4Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax4Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax5Units_c", tax5Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax5Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax5Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax5Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax5Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax6Units_c", tax6Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax6Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax6Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax6Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax6Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax7Units_c", tax7Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax7Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax7Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax7Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax7Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax8Units_c", tax8Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax8Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax8Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax8Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax8Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax9Units_c", tax9Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax9Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax9Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax9Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax9Percentage_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax10Units_c", tax10Units);
                mNewInputLineOPARow.putXXX("__ORACO__Tax10Amount_c",
                                           mpriceBookItem.get("__ORACO__Tax10Amount_c"));
                mNewInputLineOPARow.putXXX("__ORACO__Tax10Percentage_c",
                                           mpriceBookItem.get("__ORACO__Tax10Percentage_c"));
                // The inventory item id and list price come from the price book item, while
                // quantity comes from the order line itself, so a price book change does not alter
                // ordered quantities.
                mNewInputLineOPARow.putXXX("__ORACO__InventoryItemId_c",
                                           mpriceBookItem.get("InvItemId"));

                mNewInputLineOPARow.putXXX("__ORACO__ListPrice_c",
                                           mpriceBookItem.get("ListPrice"));
                mNewInputLineOPARow.putXXX("__ORACO__Quantity_c",
                                           mOrderLinePO.get("__ORACO__Quantity_c"));
              }
            }
          }
        }
        // The new buffer object goes to position 0 of the collection, ahead of any buffers already
        // held, so readers that take the first entry get the most recent one.
        inputBufferOPA.add(0, inputOPABufferPO);
        // The collection is stored under the Master key even when it was first found under the
        // plain key, so after the first call both keys may be populated and later calls still read
        // the plain key first.
        super.put("__ORACO__InputOPABuffer_cMaster", inputBufferOPA);

      }
    }
    catch (Exception e)
    {
      // Any failure, including a ClassCastException from a non-String tax field, ends the build
      // here; a buffer that was partly filled is not added to the collection.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
