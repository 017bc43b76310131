package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Data control for consumer goods orders that recalculates order totals and taxes from the
 * persisted order lines.
 */
public class CGBaseDataControl extends BaseMobileDataControl
{
	private final Class LOG_CLASS = this.getClass();
	
	/**
	 * Recalculates the order amount and tax totals of the edited order from its
	 * lines, using the price book of the inventory account.
	 */
	public void calculateOrderAmountForDetailEdit()
	{
		final String LOG_METHOD = "calculateOrderAmountForDetailEdit()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		PersistenceObject mCurrentOrderPO;
		String mTotalPrice;
		String mListPrice;
		String mActivityAccountId;
		PersistenceObject mpriceBookItem;
		String orderLineProdId;
		String recordName;
		CollectionOfPersistenceObjects accountCollection;
		PersistenceObject activityAccountPO = null;
		ArrayList<String> queryNames2;
		ArrayList<String> queryNames4;
		String priceBookId;

		Integer integerQuantity;
		String taxRule = null;
		String fromSourceforTaxCalculation;
		String quantityStr = null;
		BigDecimal mAllTotal = BigDecimal.ZERO;
		BigDecimal mTotalPriceBD = BigDecimal.ZERO;
		CollectionOfPersistenceObjects priceBookCollection = null;
		PersistenceObject priceBookPO = null;

		try
		{
			//Making the business Object OrderDSD_cDetail accessible in here;

			CollectionOfPersistenceObjects currentOrdersCollections = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");

			// When there is no order detail, nothing is reset or recalculated.
			if (!CommonUtilBean.isEmpty(currentOrdersCollections))
			{

				//Reset all the tax values on the header to zero

				mCurrentOrderPO = (PersistenceObject)currentOrdersCollections.get(0);
				recordName = (String)mCurrentOrderPO.get("RecordName");

				// The header taxes and the total with tax are cleared before any line is
				// processed, so the header reflects only the lines handled in this pass.
				mCurrentOrderPO.put("__ORACO__Tax1_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax2_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax3_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax4_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax5_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax6_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax7_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax8_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax9_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__Tax10_c", BigDecimal.ZERO);
				mCurrentOrderPO.put("__ORACO__TotalOrderAmountWithTax_c", BigDecimal.ZERO);

				//Get all the order lines
				CollectionOfPersistenceObjects currentOrderLinesCollections = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
				if (!CommonUtilBean.isEmpty(currentOrderLinesCollections))
				{
					//Loop through all the lines and add their amount
					for (PersistenceObject mEditOrderLinePO : currentOrderLinesCollections)
					{
						//Get the total Amount
						mTotalPrice = (String)mEditOrderLinePO.get("__ORACO__TotalPrice_c");
						mListPrice = (String)mEditOrderLinePO.get("__ORACO__UnitPrice_c");
						quantityStr = (String)mEditOrderLinePO.get("__ORACO__Quantity_c");
						// A null or non-numeric quantity throws here. The catch below then stops
						// processing the remaining lines and leaves the order amount unwritten,
						// while the header taxes stay zeroed.
						integerQuantity = Integer.parseInt(quantityStr);

						orderLineProdId = (String)mEditOrderLinePO.get("__ORACO__Product_Id_c");

						// Get the inventory account ID

						mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
						//fetch the Account details for which the tax needs to be calculated
						queryNames2 = new ArrayList<String>();
						// In demo mode no named query is passed, so the fetch runs without the
						// "default" query.
						if(!isDemoMode()) queryNames2.add("default");
						// The party id is set before the fetch so it is in scope when
						// OrganizationDetail is loaded.
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", mActivityAccountId);
						fetchObjects("OrganizationDetail", queryNames2, 0, 499, "default", 
								TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
						accountCollection = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");	

						// Only the first organization record is used as the account for the line.
						activityAccountPO = (PersistenceObject) accountCollection.get(0);

						//get the pricebook Id for this acccount
						priceBookId = (String)activityAccountPO.get("OrganizationDEO___ORACO__PriceBook_Id_c");
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);
						//get the pricebook collection based on the Id
						if (!priceBookId.isEmpty())
						{	
							queryNames4 = new ArrayList<String>();
							if(!isDemoMode()) queryNames4.add("searchByPriceBookId");
							fetchObjects("priceBookHeadersMaster", queryNames4 , 0, 499, "default", 
									TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
							priceBookCollection = (CollectionOfPersistenceObjects) super.get("priceBookHeadersMaster");
							if (CommonUtilBean.isEmpty(priceBookCollection))
							{
								CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook collection was empty for account "
										+ mActivityAccountId + " for orderEdit ");
										 
							}
						}

						// The price book record is replaced only when the collection has entries.
						// Otherwise the previous line's record is reused, or it stays null.
						if ((null != priceBookCollection) && (priceBookCollection.size() > 0))
						{
							priceBookPO = (PersistenceObject)priceBookCollection.get(0);
						}
						fromSourceforTaxCalculation = "order";
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSourceforTaxCalculation);
					
						mpriceBookItem = fetchPriceBookItem(activityAccountPO, orderLineProdId);

						if ((null != mpriceBookItem) && (!mpriceBookItem.isEmpty()))
						{
							// Tax is added to the header and the line only when the price book has
							// no tax rule.
							taxRule = (String) priceBookPO.get("__ORACO__TaxRule_c");
							if (StringUtils.isEmpty(taxRule))
							{
								addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mCurrentOrderPO, mEditOrderLinePO, new BigDecimal(  mListPrice), new BigDecimal(
										mTotalPrice), fromSourceforTaxCalculation, integerQuantity);
							}

						}
						else
						{
							CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook item was not found for Order line "
									+ mEditOrderLinePO.get("Id") + " with Product Id " + orderLineProdId);
							
						}

						//Add up the total price to the OrderTotal
						mTotalPrice = (String)mEditOrderLinePO.get("__ORACO__TotalPrice_c");
						mTotalPriceBD = BigDecimal.ZERO;

						// A line with a missing or empty total contributes zero to the order
						// amount.
						if ((null != mTotalPrice) && (!mTotalPrice.isEmpty()))
						{
							mTotalPriceBD = new BigDecimal(mTotalPrice);
							//Get the order total cumulatively
							mAllTotal = mAllTotal.add(mTotalPriceBD);
						}
					}
				}
				// end loop
				populateInputOPABufferforOE(priceBookPO, activityAccountPO, currentOrderLinesCollections, recordName);		
				// The total is rounded to cents and trailing zeros are dropped. For example,
				// 12.345 becomes 12.35. A total of 100.00 becomes 1E+2, and toPlainString writes
				// it as "100".
				mAllTotal = mAllTotal.setScale(2,BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
				mCurrentOrderPO.put("__ORACO__OrderAmount_c", mAllTotal.toPlainString());
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged, and the order may be left partly recalculated.
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}
}
