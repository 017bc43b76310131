/*
 * Collects UI helpers for a mobile app. Action handlers read a location or URL through an EL
 * expression and ask the container's launchDefaultApp JavaScript function to open it. Map wrappers
 * whose get is overridden let EL pages format promotion discounts and labels. Static generators
 * build SourceSystem numbers and base-36 record names from preferences in the shared offline
 * cache. cacheComplete runs after data is cached: it resets type metadata, stores route details as
 * preferences, derives and stores SourceSystem, and queues background jobs on the shared thread
 * pool according to a user profile option. The record-name generators parse the cached
 * SourceSystem as a decimal number, so they expect cacheComplete to have stored it first. Other
 * helpers parse profile options, switch or reset features, unzip archives inside a target folder,
 * clear attachment folders, compute distances and read the offline write settings.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ThreadPoolExecutor;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.CacheOrderStatus;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.print.PrintConstants;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.TypeInfoBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class AppUtilBean {
  /**
   * One bundle is loaded when the class loads and shared by every caller; getPromoLabel and
   * getMessageFailSafe both look their keys up in it.
   */
  public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  /**
   * One cache instance is shared by all static methods, so the preferences written here
   * (SourceSystem, SourceSystemNumber, DownloadedAlternativeRouteId, the route keys and
   * ROUTE_CATEGORY) are the same ones the generators and getters read back.
   */
  public static final OfflineCache offlineCache = new OfflineCache();

  /**
   * Holds the runtime class of the instance; static methods cannot read an instance field, so each
   * of them declares its own local LOG_CLASS.
   */
  private final Class LOG_CLASS = this.getClass();

  /**
   * Reads the bound Location attribute and passes it to launchDefaultApp with the kind "MAPS" when
   * DEVICE_OS contains "IOS" in any letter case, and "GMAPS" otherwise. A null location is passed
   * on unchanged.
   */
  public void launchMapForAppt(ActionEvent actionEvent) {
    String mLocation = (String) AdfmfJavaUtilities.getELValue("#{bindings.Location.inputValue}");
    if (CommonConstants.DEVICE_OS.toUpperCase().contains("IOS")) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "MAPS", mLocation });
    } else {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "GMAPS", mLocation });
    }
  }

  /**
   * Same OS switch as launchMapForAppt, but the location comes from pageFlowScope.currentLocation
   * instead of a page binding.
   */
  public void launchMapFromApptList(ActionEvent actionEvent) {
    String mLocation = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentLocation}");
    if (CommonConstants.DEVICE_OS.toUpperCase().contains("IOS")) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "MAPS", mLocation });
    } else {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "GMAPS", mLocation });
    }
  }

  /**
   * Sends the Location attribute with the kind "URL", with no operating-system check, so the same
   * call is made on every platform.
   */
  public void launchUrlForAppt(ActionEvent actionEvent) {
    String mLocation = (String) AdfmfJavaUtilities.getELValue("#{bindings.Location.inputValue}");
    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                              "URL", mLocation });
  }

  /**
   * Same OS switch as the appointment handlers, using the account's FormattedAddress binding as
   * the location.
   */
  public void launchMapForAcct(ActionEvent actionEvent) {
    String mLocation = (String) AdfmfJavaUtilities.getELValue("#{bindings.FormattedAddress.inputValue}");
    if (CommonConstants.DEVICE_OS.toUpperCase().contains("IOS")) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "MAPS", mLocation });
    } else {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "GMAPS", mLocation });
    }
  }


  /**
   * The returned map is never filled; only get is overridden, so a two-step EL lookup such as
   * map['0.05']['10'] becomes getPromoDiscountQtyPercent("0.05", "10") and yields "5% off 10
   * items". Methods such as containsKey or size still see an empty map.
   */
  public Map<Object, Map<Object, Object>> getPromoDiscountQtyPercent() {
    return new HashMap<Object, Map<Object, Object>>() {
        @Override
        public Map<Object, Object> get(final Object promoDisc) {
            // The inner map captures promoDisc, so the second key completes the two-argument call.
            // A new inner map is built on every first-level lookup.
            return new HashMap<Object, Object>() {
                @Override
                public Object get(final Object promoQty) {
                    return getPromoDiscountQtyPercent(promoDisc,promoQty);
                }
            };
        }
    };
  }

  /**
   * This method is used to get the discount text of the product.
   * @param promoDisc, promoQty - Object - Promotion Product Discount and Quantity.
   * @return formattedPromoDisc - String - discount and quantity text of the product from promotion.
   */

  public Object getPromoDiscountQtyPercent(Object promoDisc, Object promoQty){

      // A null or empty discount becomes "0", so the percentage branch prints "0% off ..." instead
      // of failing. The String cast below sits outside the try, so a non-String argument throws
      // ClassCastException to the caller.
      if (null == promoDisc || "".equals(promoDisc)) {
        promoDisc = "0";
      }
      String promoProdDisc = (String) promoDisc;

      String promoProdQty = null;

      // Only null is replaced here. An empty quantity stays empty and gives text with a gap, for
      // example "5% off  items".
      if (null == promoQty) {
        promoQty = "0";
      }
      promoProdQty = (String) promoQty;

      // Both branches fill this one template. The tokens are replaced as plain text, not through
      // the resource bundle.
      String tokenString = "{DISCOUNT_PER}% off {QUANTITY} items";
      /**
       * Format the message for views entirely based on the type of discount (amount or percentage).
       */
      String formattedPromoDisc = null;
      try {
          // Amount discounts drop the "{DISCOUNT_PER}%" part entirely. Trace: "{DISCOUNT_PER}% off
          // {QUANTITY} items" becomes " off {QUANTITY} items" and then " off 10 items", keeping
          // the leading space.
          if("AMT".equals(promoProdDisc)){
              tokenString = tokenString.replace("{DISCOUNT_PER}%","");

              tokenString = tokenString.replace("{QUANTITY}", promoProdQty);

              formattedPromoDisc = tokenString;
          }else{
              //Percentage might be formatted like .05, so multiply by 100 to get 5%.
              BigDecimal discDec = new BigDecimal(promoProdDisc);
              // Scales the fraction to a percentage. intValue then drops any fraction, so "0.125"
              // gives 12.5 and then 12. Text such as "abc" already fails in the BigDecimal
              // constructor, and the catch below handles it.
              discDec = discDec.multiply(new BigDecimal("100"));
              Integer discountPercent = discDec.intValue();

              if (null == promoProdQty) {
                promoProdQty = "0";
              }

              // Trace: discount "0.05" and quantity "10" give 5.00, then 5, then "5% off 10
              // items".
              tokenString = tokenString.replace("{DISCOUNT_PER}", discountPercent.toString());

              tokenString = tokenString.replace("{QUANTITY}", promoProdQty);

              formattedPromoDisc = tokenString;
          }

          return formattedPromoDisc;
      } catch (Exception e) {
          // Any failure inside the try, such as an unparsable discount, yields an empty string, so
          // the page shows no discount text instead of an error.
          return "";
      }
  }

  /**
   * Same overridden-get pattern: an EL lookup map['someKey'] calls getPromoLabel("someKey").
   */
  public Map<Object, Object> getPromoLabel() {
    return new HashMap<Object, Object>() {
        @Override
        public Object get(final Object stringId) {
            return getPromoLabel(stringId);
        }
    };
  }

  /**
   * Looks the id up in the shared bundle and strips the {PRODUCT_QTY} token, so the label reads
   * without a quantity. Nothing is caught here: a missing key makes ResourceBundle.getString throw
   * MissingResourceException, and a null key makes it throw NullPointerException.
   */
  public String getPromoLabel(Object stringId) {

      String stringIdStr = (String)stringId;
      String tokenString = resourceBundle.getString(stringIdStr);

      return tokenString.replace("{PRODUCT_QTY}","");
  }

    /**
     * Overridden-get wrapper so a single EL key lookup calls getPromoProductDiscount with that
     * key.
     */
    public Map<Object, Object> getPromoProductDiscount() {
      return new HashMap<Object, Object>() {
          @Override
          public Object get(final Object promoDisc) {
              return getPromoProductDiscount(promoDisc);
          }
      };
    }
  /**
   * This method is used to get the discount percentage of the product.
   * @param promoDisc - Object - Promotion Product Discount.
   * @return promoProdDisc-String- discount percentage of the product from promotion.
   */

  public String getPromoProductDiscount(Object promoDisc){

      // The cast runs inside the method but is not caught by a matching handler: a non-String
      // argument raises ClassCastException, which the generic handler below turns into "0". A null
      // discount makes the BigDecimal constructor throw, which also ends in "0".
      String promoProdDisc = (String)promoDisc;
      String formattedPromoDisc = null;

      try{

          //Percentage might be formatted like .05, so multiply by 100 to get 5%.
          BigDecimal discDec = new BigDecimal(promoProdDisc);
          discDec = discDec.multiply(new BigDecimal("100"));
          // Truncates toward zero: "0.075" becomes 7.5 and then "7"; "0.05" becomes "5".
          Integer discountPercent = discDec.intValue();

          formattedPromoDisc = discountPercent.toString();

          return formattedPromoDisc;
      }catch (NumberFormatException e) {
        // Both handlers return "0", so unparsable text and any other failure read as no discount.
        return "0";
      }
      catch (Exception e) {
            return "0";
        }
  }
  /**
   * This method is used to get source system value from offline cache.
   * @param - None
   * @return sourceSystem - String
   */
  public static String getSourceSystem() {
      // Returns the decimal digit string that cacheComplete stores under SourceSystem, or whatever
      // the cache returns when nothing was stored.
      return offlineCache.getPreference("SourceSystem");
  }
  /**
   * This method is used to get source system number value from attributes of persistence object.
   * @param po - Persistence Object
   * @return SourceSystemNumber - String
   *
   * This method is deprecated, better use generateSourceSystemNumber(), to generate SourceSystemNumber
   */
  @Deprecated
  public static String getSourceSystemNumber(PersistenceObject po) {
      // Fetch __objectId attribute of persistence object to set SourceSystemNumber attribute value
      return String.valueOf(po.get("__objectId"));
  }

  /**
   * Generates the next SourceSystemNumber, increasing the cached value by 1.
   * @param - None
   * @return SourceSystemNumber - int
   */
  public  static synchronized int generateSourceSystemNumber() {
    // Static and synchronized on the class, so callers going through this class each get a
    // distinct number. The counter lives in the offline cache as a decimal string. Non-numeric
    // text makes Integer.valueOf throw NumberFormatException, and past Integer.MAX_VALUE the
    // increment wraps to a negative number.
    String ssn = offlineCache.getPreference("SourceSystemNumber");
    if (ssn == null) {
      // Set value 1, as it is the origin value for SourceSystemNumber.
      offlineCache.addPreference("SourceSystemNumber", "1");
      // First use stores "1" and returns 1, so numbering starts at 1, not 0.
      return 1;
    } else {
      // Increase by 1
      Integer ssnNumber = Integer.valueOf(ssn);
      // Pre-increment writes the new value before returning it: a stored "5" becomes "6" and 6 is
      // returned, so the next caller continues from 6.
      offlineCache.addPreference("SourceSystemNumber", ++ssnNumber + "");
      return ssnNumber;
    }
  }

  /**
   * Generate Record Name for Cumulative Promotion
   * Format SS_SSN_RN_PromotionId
   * @param orderSS, orderSSN, orderRN, promotionId - String
   * @return Composite RecordName - String
   */
  public  synchronized String generateRecordNameForCumulativePromo(String orderSS, String orderSSN, String orderRN, String promotionId) {
    // Generate Composite Record Name
    return orderSS + "_" + orderSSN + "_" + orderRN + "_" + promotionId;
  }

  /**
   * This method is used to generate Record Name value in base 36 number system.
   * @param ssn - Object - source system number
   * @param revision - int
   * @return base36RecordName - String
   */
  public static synchronized String generateRecordName(Object ssn, int revision) {
    // Joins the SourceSystem digits, the ssn text and the revision into one decimal number, writes
    // it in base 36, then adds "-revision". Trace: SourceSystem "12", ssn 7 and revision 1 give
    // "1271". Since 1271 = 35*36 + 11, base 36 gives "zb", which becomes "ZB-1". Any non-digit in
    // these parts throws NumberFormatException.
    String ss = offlineCache.getPreference("SourceSystem");
    // BigInteger is needed because the joined digits can be longer than a long can hold.
    BigInteger bigInteger = new BigInteger(ss + ssn + revision);
    String base36String = bigInteger.toString(36);

    // Upper-casing keeps the letter digits in one case, whatever BigInteger.toString(36) returns.
    base36String = base36String.toUpperCase();
    // The revision is added again in plain decimal after a dash. getDerivedRecordName cuts at the
    // last dash, so the base-36 part contains no dash of its own.
    base36String = base36String + '-' + revision;
    return base36String;
  }

  public static synchronized String generateShortRecordName(Object ssn, int revision) {
    // The alternate route id is read from the offline cache first and from preference scope
    // second; cacheComplete writes both places.
    String alternateRouteId = offlineCache.getPreference("DownloadedAlternativeRouteId");
    if(null==alternateRouteId || alternateRouteId.isEmpty()) {
      alternateRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedAlternativeRouteId}");
    }
    // A missing, empty or "0" alternate route id falls back to the long SourceSystem-based name.
    if(null==alternateRouteId || alternateRouteId.isEmpty() || "0".equals(alternateRouteId))
    return generateRecordName(ssn,revision);

    long currentTimeMilli = System.currentTimeMillis();
    // Subtracts a fixed millisecond offset and divides by 1000, truncating to whole seconds; the
    // result is written in base 36. Trace: 46656 seconds gives "1000", so route id "AR" and
    // revision 2 give "AR1000-2". The ssn plays no part in this branch: the text depends only on
    // the route id, the current second and the revision.
    BigInteger bigInteger = new BigInteger(""+(currentTimeMilli-1451586600000L)/1000);
    String base36String = bigInteger.toString(36);
    base36String = base36String.toUpperCase();
    base36String =alternateRouteId+ base36String + '-' + revision;
    return base36String;
  }

  /**
   * This method is used to generate Record Name value in base 36 number system.
   * @param  None
   * @return base36RecordName - String
   */
  public static synchronized String generateRecordName() {
    // Each call consumes the next SourceSystemNumber, so every call advances the cached counter.
    // No revision suffix is added. Trace: SourceSystem "12" and number 5 give "125" = 3*36 + 17,
    // which is "3h" and then "3H".
    String ss = offlineCache.getPreference("SourceSystem");
    // generateSourceSystemNumber also locks the class; Java monitors are reentrant, so calling it
    // from this synchronized method does not block.
    String ssn = String.valueOf(generateSourceSystemNumber());
    BigInteger bigInteger = new BigInteger(ss + ssn);
    String base36String = bigInteger.toString(36);

    base36String = base36String.toUpperCase();
    return base36String;
  }

  /**
   * Short variant with no revision: it uses the same route-id fallback and the same seconds-based
   * base-36 suffix. Only the fallback path advances the SourceSystemNumber counter.
   */
  public static synchronized String generateShortRecordName() {
    String alternateRouteId = offlineCache.getPreference("DownloadedAlternativeRouteId");
    if(null==alternateRouteId || alternateRouteId.isEmpty()) {
      alternateRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedAlternativeRouteId}");
    }
    if(null==alternateRouteId || alternateRouteId.isEmpty() || "0".equals(alternateRouteId))
    return generateRecordName();

    long currentTimeMilli = System.currentTimeMillis();
    BigInteger bigInteger = new BigInteger(""+(currentTimeMilli-1451586600000L)/1000);
    String base36String = bigInteger.toString(36);
    base36String = alternateRouteId +base36String.toUpperCase();
    return base36String;
  }


  /**
   * This method is used to generate Record Name value using Revision Number.
   * @param  currentVersionRecordName - Object
   * @param revision - int
   * @return RecordName with revision - String
   */
  public static String generateRecordNameRevision(Object currentVersionRecordName, int revision) {

    // Keeps the base before the last dash and adds the new revision: "ZB-1" with 2 gives "ZB-2". A
    // null name gives null here, and concatenation turns that into "null-2".
    String recName = getDerivedRecordName(currentVersionRecordName);
    return recName + '-' + revision;
  }

  public static String getDerivedRecordName(Object currentVersionRecordName) {

    // Null returns null. A non-String argument fails the cast below with ClassCastException.
    if (currentVersionRecordName == null) return null;

    String sRecordName = (String)currentVersionRecordName;

    // The last dash is the split point, so "A-B-3" gives "A-B", and a name with no dash comes back
    // unchanged.
    int index = sRecordName.lastIndexOf("-");

    if (index >= 0) {
      sRecordName = sRecordName.substring(0, index);
    }

    return sRecordName;
  }

  /**
   * This method is used to clear values from the applicationScope binding referred in TypeInfoBean
   * @param  None
   * @return void
   */
  public static void clearTypeInfoBeanApplicationScopeValues(){
    try {
      // The cast expects application scope to be a HashMap. The TypeLibrary and TypeInfoBean
      // resets run only when the scope map is non-null. Any exception is printed and swallowed, so
      // callers such as cacheComplete carry on.
      Map<Object, Object> applicationScopeData = (HashMap<Object, Object>)AdfmfJavaUtilities.getELValue("#{applicationScope}");

      if(applicationScopeData != null){

        if(applicationScopeData.containsKey("TypeInfoBean")) {
          CommonLoggingUtils.logSevere(AppUtilBean.class, "clearTypeInfoBeanApplicationScopeValues", "Removing TypeInfoBean from applicationScope");
          // Locks the scope map itself, which excludes only other code that synchronizes on the
          // same map object.
          synchronized(applicationScopeData){
            applicationScopeData.remove("TypeInfoBean");
          }
        }

        CommonLoggingUtils.logSevere(AppUtilBean.class, "clearTypeInfoBeanApplicationScopeValues", "Reset TypeLibrary ...");
        // Removes the singleton and creates it again at once, so later lookups get a newly built
        // library instead of the old instance.
        TypeLibrary.removeInstance();
        TypeLibrary.getInstance();

        TypeInfoBean.reset();

        CommonLoggingUtils.logSevere(AppUtilBean.class, "clearTypeInfoBeanApplicationScopeValues", "Reset TypeInfoBean ...");
      }

    }catch(Exception e){
      e.printStackTrace();
    }
  }


  /**
   * Runs once caching finishes: it resets type data, records the route and derives SourceSystem.
   * It optionally accepts the route, empties the print folder, queues background cache jobs
   * according to ORA_ACO_STAMP_LOGIN, and may open the contacts app. An exception anywhere in the
   * main try skips all later steps but is only logged.
   */
  public static void cacheComplete() {
      final String LOG_METHOD = "cacheComplete()";
      CommonLoggingUtils.logMethodEntry(AppUtilBean.class, LOG_METHOD);

      // Runs before the data control below is created, so that control is built after TypeLibrary
      // and TypeInfoBean have been reset.
      clearTypeInfoBeanApplicationScopeValues();
      String routeId = null;
      String routeNum = null;
      String alternateRouteId = null;

      try {
          // The formatted timestamp has non-digits such as the offset's sign and colon removed,
          // leaving only digits that can be joined to the route id and parsed as a BigInteger
          // below.
          String timeNumbers = DateUtils.datetimeToString("yyyyMMddHHmmssSSSXXX");
          timeNumbers = StringUtils.removeNonNumericChars(timeNumbers);
          // routeId starts from getRouteId and is replaced by the Id of the first cached route row
          // when one exists.
          AppointmentDataControl apptDataControl = new AppointmentDataControl("__ORACO__Route_cMaster", "Detail");
          routeId = apptDataControl.getRouteId();
          CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)apptDataControl.get("__ORACO__Route_cMaster");
          // Only the first row of the route collection is read; any further rows are ignored for
          // these preferences.
          if (curRouteInventory != null && !curRouteInventory.isEmpty()) {
              routeId = (String)((PersistenceObject)curRouteInventory.get(0)).get("Id");
              routeNum = (String)((PersistenceObject)curRouteInventory.get(0)).get("RecordName");
              String routeCategory = (String)((PersistenceObject)curRouteInventory.get(0)).get("__ORACO__ProductCategory_c");
              // The alternate route id goes to both the offline cache and preference scope, the
              // two places generateShortRecordName checks, in that order.
              if(((PersistenceObject)curRouteInventory.get(0)).get("__ORACO__AlternateRouteId_c") != null) {
                alternateRouteId = (String)((PersistenceObject)curRouteInventory.get(0)).get("__ORACO__AlternateRouteId_c");
                offlineCache.addPreference("DownloadedAlternativeRouteId", alternateRouteId);
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedAlternativeRouteId}", alternateRouteId);
              }
              //set the team id if exists
              if(((PersistenceObject)curRouteInventory.get(0)).get("__ORACO__Team_Id_c")!=null && !((String)((PersistenceObject)curRouteInventory.get(0)).get("__ORACO__Team_Id_c")).isEmpty()) {
                String teamId = (String)((PersistenceObject)curRouteInventory.get(0)).get("__ORACO__Team_Id_c");
                //Setting team id in preference scope on download
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteTeamId}", teamId);
              }else {
                // Writes an empty string so a team id left from an earlier download does not
                // remain set.
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteTeamId}", "");
              }
              // Route id, record name and category are cached for later reads, such as
              // getCurrentRouteCategory reading ROUTE_CATEGORY. A null category is stored as
              // given.
              offlineCache.addPreference("__ORACO__Route_Id_c", routeId);
              offlineCache.addPreference("__ORACO__Route_c", routeNum);
              offlineCache.addPreference("ROUTE_CATEGORY", routeCategory);
              AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteId}", routeId);
              AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteName}", routeNum);
              // Marks the route as downloaded in preference scope alongside its id and name.
              AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}", "DOWNLOADED");
          }

          BigInteger bigInteger;
          // SourceSystem is the route id digits followed by the timestamp digits: route id "300"
          // and digits "4567" give 3004567. Without a route id, PartyId takes its place. A
          // non-numeric id throws NumberFormatException, and the outer catch then skips everything
          // that follows.
          if (routeId != null) {
              bigInteger = new BigInteger(routeId + "" + timeNumbers);
          } else {
            //Generate source system value using the party id
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String partyId = (String)userSettingsBean.get("PartyId");
            CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD, "************* Route ID not available. Using PartyId to generate SourceSystem *************");
            bigInteger = new BigInteger(partyId + "" + timeNumbers);
          }
          String base36String = bigInteger.toString(36);
          // Stores the decimal form. The record-name generators concatenate that text and do their
          // own base-36 encoding.
          offlineCache.addPreference("SourceSystem", bigInteger.toString());

          // The Boolean is unboxed in the if. A null value fails unboxing, and the outer catch
          // then skips the remaining steps.
          Boolean autoDownload = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.autoDownload}");
          if(autoDownload) {
            CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD, "autoDownload: TRUE - Invoking acceptRoute() ...");
            // After acceptRoute, the party id and name are copied into preference scope,
            // initiateFullSync is cleared and syncDownloadAction is set to false.
            apptDataControl.acceptRoute();
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String partyId = (String)userSettingsBean.get("PartyId");
            String partyName = (String)userSettingsBean.get("PartyName");

            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRoutePartyName}", partyName);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRoutePartyId}", partyId);

            AdfmfJavaUtilities.setELValue("#{applicationScope.initiateFullSync}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.syncDownloadAction}", false);
            CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD, "acceptRoute() Completed ...");
          }

          //Clean the print directory
          File printDir = new File(PrintConstants.DEST);
          // listFiles returns null when the folder is missing, and the loop then throws. The local
          // catch only logs this, so cacheComplete continues.
          try {
              //deletes all files in the directory
              for (File file : printDir.listFiles()) file.delete();
          } catch (Exception e) {
              CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD, e);
          }
        // getUserProfileValue returns an upper-cased value or an empty string, and the checks
        // below compare ignoring case.
        String poValue = getUserProfileValue("ORA_ACO_STAMP_LOGIN");

        //Populate the cached data unless login stamping is set to 'restrict'
        if(!"restrict".equalsIgnoreCase(poValue)){
            // Each call below only queues a job on the shared thread pool and returns, so the jobs
            // run concurrently and cacheComplete does not wait for them. They are skipped only for
            // "restrict".
            populatePriceBookForAllAccounts();
            populateMandatoryPromotionForAccount();
            populateOrderStatusAsTransient();
            populateShoppingCartFromTemplate();
            populateAccountContainerBalance();
            createMerchShoppingCart();
            populateRequiredQty();
            populateActivityLocation();
        }

        // "Y" or "restrict" also queue the mobile login log job. With "restrict" the cache jobs
        // above are skipped but the log is still written; an empty value populates the caches
        // without logging.
        if("Y".equalsIgnoreCase(poValue) || "restrict".equalsIgnoreCase(poValue))
          populateMobileLogWithUser();

          // listFiles is called again for the count. A missing print folder makes this throw, and
          // the outer catch then skips the contacts steps.
          CommonLoggingUtils.logInfo(AppUtilBean.class, LOG_METHOD, "Print directory cleaned. Number of files in "+ PrintConstants.DEST +": "+printDir.listFiles().length);

          // The value is already upper-cased by getUserProfileValue, so the "NULL" check matches
          // the text null in any case.
          String uriContactProfileVal = getUserProfileValue("__ORACO__URI_CONTACTS");
          CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD, "uriContactProfileVal:: "+uriContactProfileVal);
          AdfmfJavaUtilities.setELValue("#{applicationScope.uriContactProfileVal}", uriContactProfileVal);
          // showInContactsApp is true only for a non-empty value other than "NULL". The same test
          // guards the launch below.
          if(null!=uriContactProfileVal && !"".equals(uriContactProfileVal) && !"NULL".equals(uriContactProfileVal))
            AdfmfJavaUtilities.setELValue("#{applicationScope.showInContactsApp}", true);
          else
            AdfmfJavaUtilities.setELValue("#{applicationScope.showInContactsApp}", false);
          if(null!=uriContactProfileVal && !"".equals(uriContactProfileVal) && !"NULL".equals(uriContactProfileVal)){
            String accountNumberList = apptDataControl.getAccountNumberList();

            String urlText = uriContactProfileVal+"?action=download&"+"resourceName="+"accounts"+
            "&onReturn=cg://"+"&resourceNumber="+accountNumberList;

            CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD, "urlText: "+urlText);

            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchContactApp", new Object[] {
                                                                      urlText });

          }
      } catch (Exception ex) {
          // The exit log below still runs after a logged failure, because nothing is rethrown.
          CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD, ex);
      }

      CommonLoggingUtils.logMethodExit(AppUtilBean.class, LOG_METHOD);
  }

  /**
   * This method is used to populate SourceSystemNumber attribute of Collection of Persistence Objects.
   * @param sourceSystemAttr - String
   * @param cop - CollectionOfPersistenceObjects
   * @return void
   *
   * This method is deprecated,use generateSourceSystemNumber(), to generate SourceSystemNumber
   */
  @Deprecated
  public static void populateSourceSystemNumber(String sourceSystemAttr,
                                                CollectionOfPersistenceObjects cop) {
      // Writes each object's __objectId text into the given attribute.
      final String LOG_METHOD = "populateSourceSystemNumber()";
      CommonLoggingUtils.logMethodEntry(AppUtilBean.class, LOG_METHOD);
     
      try {
          // Returning here skips the exit log at the end of the method. A null attribute name or
          // collection leaves the objects untouched.
          if (sourceSystemAttr == null || cop == null) return;

          // The attribute value comes from each object's own __objectId, so values are as unique
          // as those ids are.
          cop.forEach(po -> po.put(sourceSystemAttr, getSourceSystemNumber(po)));

      } catch (Exception ex) {
          CommonLoggingUtils.logException(AppUtilBean.class,
                                          LOG_METHOD, ex);
      }
      
      CommonLoggingUtils.logMethodExit(AppUtilBean.class, LOG_METHOD);
  }

    /**
     * This method is used to Cache Status attribute of Order. Order object will not be persisted on device.
     * @param void
     * @return void
     */
    public static void populateOrderStatusAsTransient() {
        // Hands a CacheOrderStatus job to the shared thread pool and returns. Only failures while
        // creating or submitting the job reach this catch; errors inside the job do not.
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "populateOrderStatusAsTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CacheOrderStatus cacheOrderStatus =
                new CacheOrderStatus();
            ThreadPoolExecutor threadPool =
                ThreadPoolExecutor.getInstance();
            threadPool.executeThread(cacheOrderStatus);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                            e);

        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
  /**
   * This method is used to populate the current geo location of an activity
   * @param pShapeType, pPrimaryKey, pLongitudeAttr, pLattitudeAttr - String
   * @return void
   */

  public static void populateCurrentGeoLocation(String pShapeType,
                                                String pPrimaryKey,
                                                String pLongitudeAttr,
                                                String pLattitudeAttr) {

      // Runs on the calling thread, unlike the populate helpers that queue jobs. The data
      // control's status string is logged, and the method returns nothing.
      final Class LOG_CLASS = AppUtilBean.class;
      final String LOG_METHOD = "populateCurrentGeoLocation()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, Thread.currentThread().getName() + "************* is currently running  *************");
      AppointmentDataControl apptDataControl =
          new AppointmentDataControl(pShapeType, "List");
      String mStatus =
          apptDataControl.populateGeoLocationForActivity(pShapeType, pPrimaryKey, pLongitudeAttr,
                                                         pLattitudeAttr);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "API call Success :: " + mStatus);

      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);


  }

 /**
   * This method is used to populate shopping cart picker items
   * @param  None
   * @return void
   */

  public static void populateShoppingCartFromTemplate() {

      // Queues one job that builds the account DSD shopping carts and then the template items for
      // the picker.
      final Class LOG_CLASS = AppUtilBean.class;
      final String LOG_METHOD = "populateShoppingCartFromTemplate()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, Thread.currentThread().getName() + "************* is currently running  *************");

      // Both calls sit in one job, so DSD carts for accounts are always populated before the
      // picker items.
      Runnable mPopulateShoppingCart = () -> {
          AppointmentDataControl apptDataControl =
              new AppointmentDataControl("__ORACO__ShoppingCartTmpl_cMaster", "List");
          apptDataControl.populateShoppingCartDSDForAccounts();
          apptDataControl.populateShoppingCartTmplItemsForPicker();


      };
      ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
      threadPool.executeThread(mPopulateShoppingCart);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

 /**
   * This method is used to populate Mandatory Items for Selected Account
   * @param  None
   * @return void
   */

  public static void populateMandatoryPromotionForAccount() {

      final Class LOG_CLASS = AppUtilBean.class;
      final String LOG_METHOD = "populateMandatoryPromotionForAccount()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, Thread.currentThread().getName() + "************* is currently running  *************");

      // The job runs on the pool, so mandatory promotion products may still be loading when this
      // method returns.
      Runnable mPopulateMandatoryPromotionProducts = () -> {
          AppointmentDataControl apptDataControl =
              new AppointmentDataControl("__ORACO__Promotion_cMaster", "List");
          apptDataControl.populateMandatoryPromotionProductsForAcount();


      };
      ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
      threadPool.executeThread(mPopulateMandatoryPromotionProducts);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

 /**
   * This method is used to populate price book items for all accounts
   * @param  None
   * @return void
   */

  public static void populatePriceBookForAllAccounts() {

      final Class LOG_CLASS = AppUtilBean.class;
      final String LOG_METHOD = "populatePriceBookForAllAccounts()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, Thread.currentThread().getName() + "************* is currently running  *************");

      // Price-book items for accounts are fetched in the background through a promotion master
      // data control.
      Runnable populatePriceBook = () -> {
          AppointmentDataControl apptDataControl =
              new AppointmentDataControl("__ORACO__Promotion_cMaster", "List");
          apptDataControl.fetchPriceBookItemsForAccount();

      };
      ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
      threadPool.executeThread(populatePriceBook);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


    /**
     * This method is used to populate the container balance in account container classes
     * @param  None
     * @return void
     */

    public static void populateAccountContainerBalance() {

        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "populateAccountContainerBalance()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     Thread.currentThread().getName() +
                                     "************* is currently running  *************");

        // Container balances are computed on the pool thread; the caller does not wait for them.
        Runnable mPopulateShoppingCart = () -> {
            AppointmentDataControl apptDataControl =
                new AppointmentDataControl("__ORACO__AccContainerClass_cMaster", "List");
            apptDataControl.populateContainerBalanceInAccountContainerClass();
        };

        ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
        threadPool.executeThread(mPopulateShoppingCart);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * This method is used to calculate Required Qty for all route inventories and upsert the qty
     * @param  None
     * @return void
     */
    public static void populateRequiredQty() {

        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "populateRequiredQty()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, Thread.currentThread().getName() + "************* is currently running  *************");

        // Route inventory objects are fetched in the background, which per the method's own
        // description computes and saves required quantities.
        Runnable mPopulateRequiredQty = () -> {
            AppointmentDataControl apptDataControl =
                new AppointmentDataControl("__ORACO__Route_cMaster", "Detail");
            apptDataControl.fetchRouteInventoryObjects();
        };
        ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
        threadPool.executeThread(mPopulateRequiredQty);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * This method populates the CheckInTimefirst activity in route level as a current date/time and
     * also populates geolocation details at the time of check-in
     * @param pShapeType
     * @param pPrimaryKey
     * @param pLongitudeAttr
     * @param pLattitudeAttr
     */
    public static void populateCurrentGeoLocationCheckInRoute(String pShapeType, String pPrimaryKey,
                                                              String pLongitudeAttr, String pLattitudeAttr) {
        // Runs synchronously with a Detail data control for the given shape and logs the returned
        // status.
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "populateCurrentGeoLocationCheckInRoute()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, Thread.currentThread().getName() + "************* is currently running  *************");
        AppointmentDataControl apptDataControl =
            new AppointmentDataControl(pShapeType, "Detail");
        String mStatus =
            apptDataControl.populateGeoLocationForCheckInRoute(pShapeType, pPrimaryKey,
                                                               pLongitudeAttr, pLattitudeAttr);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "API call Success :: " + mStatus);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Sets the signed date when a signature is present
     */
    public static void processSignDateParams() {
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "processSignDateParams()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Only a non-null Signature sets signedDate. The date is today's, reduced by setMinTime.
        // If formatting throws ParseException, the error is logged and null is stored.
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        if (null != signature) {
            Date todayDate = DateTimeUtil.setMinTime(new Date());
            String todayDateString = null;
            try {
                todayDateString = DateTimeUtil.datetimeToString(todayDate);
            } catch (ParseException e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", todayDateString);
        }
    }

    /**
     * Returns the key itself when lookup fails, so a missing translation shows as its key instead
     * of throwing. Only the entry is logged; neither path writes an exit log.
     */
    public static String getMessageFailSafe(String i18nKey) {
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "getMessageFailSafe()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            return resourceBundle.getString(i18nKey);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                            LOG_METHOD, e);
            return i18nKey;
        }
    }

    /**
     * This method is used to get Route Category value from offline cache.
     * @return - category - String
     */
    public static String getCurrentRouteCategory() {
        // Returns the category that cacheComplete stored from the first route row.
        return offlineCache.getPreference("ROUTE_CATEGORY");
    }

    /**
     * Stores the task id and code in application scope, then switches from the current feature to
     * featureId. If the scope writes or the feature-id lookup fail, CheckInTask is set to false
     * and an alert is shown. resetNewFeatureAndDisableOldFeature shows its own alert for errors
     * inside its try.
     */
    public static void resetFeature(String featureId, Boolean navigate, String mTaskId,
                                    String mTaskCode) {

        try {
            AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", mTaskId);
            AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedCode}", mTaskCode);
            resetNewFeatureAndDisableOldFeature(featureId,
                                                AdfmfJavaUtilities.getFeatureId());
        } catch (AdfException ex) {
            // Clears the check-in flag before alerting, so the task is not treated as started.
            AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", false);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      "Store visit task associated to this appointment is not valid. Please fix this associated task, and try again.",
                                                                      null, "", CommonUtilBean.getMessage("Action.OK3") });

        } catch (Exception ex) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.CheckInTask}", false);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      "Store visit task associated to this appointment is not valid. Please fix this associated task, and try again.",
                                                                      null, "", CommonUtilBean.getMessage("Action.OK3") });
        }

    }

  /**
   * Profile options are one string of "NAME:value;" pairs. Trace: "A:y;B:restrict;" with "B"
   * starts after "B:", stops at the next ';', and returns "RESTRICT". A null name, missing options
   * or absent name return "".
   */
  public static String getUserProfileValue(String profileName) {
    try {

      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
      if (profileName == null || userProfileOptions == null ||
          !userProfileOptions.contains(profileName)) {
        return "";
      }
      // beginIndex skips the name and its colon. indexOf(";") from there finds the end of this
      // value.
      final int beginIndex = userProfileOptions.indexOf(profileName + ":") + profileName.length() + 1;
      final int endIndex = userProfileOptions.indexOf(";", beginIndex);
      // A value with no closing ';' gives endIndex -1, so substring throws and the catch returns
      // an empty string.
      String defaultString = userProfileOptions.substring(beginIndex, endIndex);
      defaultString = defaultString.toUpperCase();
      return defaultString;
    } catch (Exception ex) {
      ex.printStackTrace();
      return "";
    }
  }


  /**
   * Extracts every entry whose resolved path stays inside outputFolder and skips the rest. Any
   * exception is printed and swallowed, so the declared IOException is not thrown to callers from
   * this body.
   */
  public static void unzipFile(String zipFile, String outputFolder) throws
      IOException {

    try {
      File destDir = new File(outputFolder);
      if (!destDir.exists()) {
        destDir.mkdirs();
      }

      // The canonical form is compared against each entry's canonical path in isInsideFolder.
      String destDirPath = destDir.getCanonicalPath();

      ZipInputStream zipIn =
        new ZipInputStream(new FileInputStream(zipFile));
      ZipEntry entry = zipIn.getNextEntry();

      while (entry != null) {
        // The entry name is appended with no separator, so outputFolder needs a trailing
        // separator. "out" plus "a.txt" gives "outa.txt", a sibling that isInsideFolder rejects,
        // so such entries are skipped.
        String filePath = outputFolder + entry.getName();
        // Entries such as "../x" resolve outside the folder; they are closed and skipped without
        // writing.
        if (!isInsideFolder(destDirPath, new File(filePath))) {
          zipIn.closeEntry();
          entry = zipIn.getNextEntry();
          continue;
        }
        if (!entry.isDirectory()) {
          File mImageFileLocationDir = new File(filePath);
          if (!mImageFileLocationDir.exists()) {
            // Creates parent directories for files whose directory entries come later in the
            // archive or are absent.
            mImageFileLocationDir.getParentFile().mkdirs();

          }
          BufferedOutputStream bos =
            new BufferedOutputStream(new FileOutputStream(filePath));
          // Copies in 4096-byte chunks; read returns -1 at the end of the current entry, not of
          // the whole archive.
          byte[] bytesIn = new byte[4096];
          int read = 0;
          while ((read = zipIn.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
          }
          bos.close();
        } else {

          File dir = new File(filePath);
          dir.mkdirs();

        }
        zipIn.closeEntry();
        entry = zipIn.getNextEntry();
      }
      zipIn.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The prefix ends with a
   * separator, so "/data/out2/x" does not count as inside "/data/out", while "/data/out" itself
   * does.
   */
  private static boolean isInsideFolder(String folderPath, File file) throws IOException {
    String filePath = file.getCanonicalPath();
    String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
    return filePath.equals(folderPath) || filePath.startsWith(prefix);
  }

    /**
     * Great-circle distance on a sphere of radius 6371 km, returned in metres. Trace: one degree
     * of latitude along a meridian gives about 6371000*π/180, roughly 111195 m.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0; // Earth's radius in kilometers

        // Convert latitude and longitude from degrees to radians
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        // Haversine formula
        double a = Math.pow(Math.sin(dLat / 2), 2) +
            Math.pow(Math.sin(dLon / 2), 2) *
            Math.cos(lat1) *
            Math.cos(lat2);
        // The asin form of the central angle; for valid coordinates a lies between 0 and 1.
        double c = 2 * Math.asin(Math.sqrt(a));

        double distance = R * c*1000; // Distance in meters
        return distance;

    }
    /**
     * This method will provide access to the ApplicationConfiguration class to read the offline sync settings.
     * @return boolean reflecting the writeWhenNetworkAvailable status
     */
    public static boolean isWriteWhenNetworkAvailable() {
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "isWriteWhenNetworkAvailable()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // The returned instance is discarded; afterwards the static offlineSettings map is
            // read directly.
            ApplicationConfiguration.getInstance();

            Object writeWhenNetworkAvailable =
                ApplicationConfiguration.offlineSettings.get("writeWhenNetworkAvailable");
            // With the flag present, the result is the flag AND isWriteEnabled. With it absent or
            // on error, isWriteEnabled alone decides. Boolean.valueOf is true only for "true" in
            // any case.
            if (writeWhenNetworkAvailable != null) {
                boolean available = Boolean.valueOf(writeWhenNetworkAvailable.toString());
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "writeWhenNetworkAvailable flag :: " + available);
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return available && isWriteEnabled();
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return isWriteEnabled();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return isWriteEnabled();
        }
    }

    /**
     * This method will provide access to the ApplicationConfiguration class to read the offline sync settings.
     * @return boolean reflecting the writeEnabled status
     */
    public static boolean isWriteEnabled() {
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "isWriteEnabled()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            ApplicationConfiguration.getInstance();

            // A missing setting or any exception returns false, so writes are off unless
            // writeEnabled is set to true.
            Object writeEnabled = ApplicationConfiguration.offlineSettings.get("writeEnabled");
            if (writeEnabled != null) {
                boolean enabled = Boolean.valueOf(writeEnabled.toString());
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "writeEnabled flag :: " + enabled);
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return enabled;
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return false;
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return false;
        }
    }


  /**
   * Same MAPS/GMAPS switch as the other map handlers, using the contact address URL from view
   * scope.
   */
  public void launchMapForContact(ActionEvent actionEvent) {
    String mLocation = (String) AdfmfJavaUtilities.getELValue("#{viewScope.personAddressMapUrl}");
    if (CommonConstants.DEVICE_OS.toUpperCase().contains("IOS")) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "MAPS", mLocation });
    } else {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {
                                                                "GMAPS", mLocation });
    } 
  }


  /**
   * Flags traversalError and appends the message to traversalErrorMsg.
   */
  public static void setPackageDownloadError(String message) {
    final Class LOG_CLASS = AppUtilBean.class;
    final String LOG_METHOD = "setPackageDownloadError";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalError}", "TRUE");
    String currentErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.traversalErrorMsg}");
    if (currentErrorMessage == null)
      {
        currentErrorMessage = "";
      }
    // Each message is prefixed with a newline: null becomes "" and then "\nmsg1", and a second
    // call gives "\nmsg1\nmsg2".
    currentErrorMessage = currentErrorMessage + "\n" + message;
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalErrorMsg}", currentErrorMessage);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    } 
  /**
   * This method is used to Cache Activity wise GeoLocation
   * @param void
   * @return void
   */

  public static void populateActivityLocation() {

      final Class LOG_CLASS = AppUtilBean.class;
      final String LOG_METHOD = "populateActivityLocation()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, Thread.currentThread().getName() + "************* is currently running  *************");

      // Activity locations are processed on a pool thread through an ActivityMaster list data
      // control.
      Runnable mPopulateActivityLocation = () -> {
          AppointmentDataControl apptDataControl =
              new AppointmentDataControl("ActivityMaster", "List");
          apptDataControl.processActivityLocation();
      };
      ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
      threadPool.executeThread(mPopulateActivityLocation);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


    /**
     * This method resets new feature class and disable old feature class
     * @param pNewFeatureId - feature id of current feature
     * @param pOldFeatureId - feature id of old feature
     */
    public static void resetNewFeatureAndDisableOldFeature(String pNewFeatureId,
        String pOldFeatureId) {
        final String LOG_METHOD = "resetNewFeatureAndDisableOldFeature()";
        CommonLoggingUtils.logMethodEntry(CommonUtilBean.class,
                                          LOG_METHOD);
        CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD,
                                     "Old Feature Id :: " + pOldFeatureId);
        CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD,
                                     "New Feature Id :: " + pNewFeatureId);
        try {
            // "Y" or "Organization", in any case, route the switch through goToNewFeature; any
            // other value resets features directly.
            String goToFeatureProfileValue = getUserProfileValue("__ORACO__ENABLE_GOTO_FEATURE");
            if ("Y".equalsIgnoreCase(goToFeatureProfileValue)
                 || "Organization".equalsIgnoreCase(
                goToFeatureProfileValue)) {
                CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD,
                                             "GoTo Feature enabled");
                goToNewFeature(pNewFeatureId, pOldFeatureId,
                               goToFeatureProfileValue);
            } else {
                // With two different ids, the new feature is reset with true and the old one with
                // false. If the ids are equal or either is null, only the new one is reset.
                if (null != pNewFeatureId && null != pOldFeatureId &&
                    !pNewFeatureId.equalsIgnoreCase(pOldFeatureId)) {
                    AdfmfContainerUtilities.resetFeature(pNewFeatureId,
                                                         true);
                    AdfmfContainerUtilities.resetFeature(pOldFeatureId,
                                                         false);
                } else {
                    AdfmfContainerUtilities.resetFeature(pNewFeatureId,
                                                         true);
                }
                CommonLoggingUtils.logSevere(AppUtilBean.class, LOG_METHOD,
                                             "GoTo Feature disabled");
            }
        } catch (AdfException ex) {
            // The alert targets the current feature from FeatureContext and is shown for any
            // failure in the switch.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      "Store visit task associated to this appointment is not valid. Please fix this associated task, and try again.",
                                                                      null,
                                                                      "",
                                                                      CommonUtilBean.getMessage("Action.OK3") });
            CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD,
                                            ex);

        } catch (Exception ex) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      "Store visit task associated to this appointment is not valid. Please fix this associated task, and try again.",
                                                                      null,
                                                                      "",
                                                                      CommonUtilBean.getMessage("Action.OK3") });
            CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD,
                                            ex);
        }
        CommonLoggingUtils.logMethodExit(AppUtilBean.class, LOG_METHOD);
    }

    /**
     * This method will cleanup for the attachments
     */
    public static void cleanupExistingAttachments() {
        // Deletes the unzipAttachment and attachments folders under the first directory root,
        // using a backslash on UWP and a forward slash elsewhere. Each folder is handled in its
        // own try, so a failure in one does not stop the other.
        final String LOG_METHOD = "cleanupExistingAttachments";
        CommonLoggingUtils.logMethodEntry(AppUtilBean.class, LOG_METHOD);
        String mDeviceLocationForAttachmentZip = null;
        try {
            DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
            if("UWP".equalsIgnoreCase(deviceManager.getOs())){
                mDeviceLocationForAttachmentZip = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "\\";
            }else{
                mDeviceLocationForAttachmentZip =
                        Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(1));
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD, e);
        }
        String mUnZipAttachmentFolder = mDeviceLocationForAttachmentZip + "unzipAttachment" + File.separator;
        String mAttachmentFolder =
            mDeviceLocationForAttachmentZip + "attachments" + File.separator;

        try {
            File mUnZipAttachmentDirectory = new File(mUnZipAttachmentFolder);
            // Contents go first because File.delete removes only empty directories; subfolders go
            // through deleteUnzipFolder.
            if(mUnZipAttachmentDirectory.exists()){
                File[] files = mUnZipAttachmentDirectory.listFiles();
                if(files != null){
                    for(File f : files){
                        if(f.isDirectory()){
                            deleteUnzipFolder(f.getAbsolutePath());
                        }else{
                            f.delete();
                        }
                    }
                }
                mUnZipAttachmentDirectory.delete();
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD, e);
        }
        try{
            File mAttachmentDirectory = new File(mAttachmentFolder);
            // A missing attachments folder returns early, before the exit log.
            if(!mAttachmentDirectory.exists())
                return;
            File[] files = mAttachmentDirectory.listFiles();
            if(files != null){
                for(File f : files){
                    if(f.isDirectory()){
                        deleteUnzipFolder(f.getAbsolutePath());
                    }else{
                        f.delete();
                    }
                }
            }
            mAttachmentDirectory.delete();

        } catch (Exception e) {
            CommonLoggingUtils.logException(AppUtilBean.class, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(AppUtilBean.class, LOG_METHOD);
    }

    /**
     * This method recursively deletes the given folder and its contents
     * @param unzippath
     */
    public static void deleteUnzipFolder(String unzippath) {
        // Depth-first: each subfolder is emptied through recursion before its own delete, then the
        // given folder is removed. Failures are logged, not thrown.
        final String LOG_METHOD = "deleteUnzipFolder";
        CommonLoggingUtils.logMethodEntry(AppUtilBean.class, LOG_METHOD);
        try {
            File unzipFolder = new File(unzippath);
            File[] files = unzipFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteUnzipFolder(f.getAbsolutePath());
                    } else {
                        f.delete();
                    }
                }
            }
            unzipFolder.delete();
        } catch (Exception e) {
            CommonLoggingUtils.logException(AppUtilBean.class,
                                            LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(AppUtilBean.class, LOG_METHOD);
    }

    public void launchURLfromDetailFragment(ActionEvent actionEvent) {
          // Opens the URL held in viewScope.detailURLValue with the "URL" kind on every platform.
          String mLocation = (String) AdfmfJavaUtilities.getELValue("#{viewScope.detailURLValue}");
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "launchDefaultApp", new Object[] {"URL", mLocation });
    }

    /**
     * This method creates merch shopping cart
     * @param : none
     * @return : void
     */
    public static void createMerchShoppingCart() {
        // Queues the same two data-control calls as populateShoppingCartFromTemplate, in the same
        // order; cacheComplete calls both methods, so two such jobs are queued.
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "createMerchShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     Thread.currentThread().getName() +
                                     "************* is currently running  *************");

        Runnable createMerchShoppingCart = () -> {
            AppointmentDataControl apptDataControl =
                new AppointmentDataControl("__ORACO__ShoppingCartTmpl_cMaster", "List");
            apptDataControl.populateShoppingCartDSDForAccounts();
            apptDataControl.populateShoppingCartTmplItemsForPicker();
        };

        ThreadPoolExecutor threadPool =
            ThreadPoolExecutor.getInstance();
        threadPool.executeThread(createMerchShoppingCart);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    // Tells whether the feature is one that should be navigated to rather than reset
    private static boolean validateFeature(String pFeatureId,String goToFeatureProfileValue) {
        // True for "Setting", "__ORACO__CGContractTemplate_c", and "Organization" only when the
        // profile value is not "Organization". With the profile value "ORGANIZATION", an
        // Organization feature returns false and is reset instead of navigated to.
        if("Setting".equals(pFeatureId) ||
           ("Organization".equals(pFeatureId) && 
             !"Organization".equalsIgnoreCase(goToFeatureProfileValue)
           ) ||    
           ("__ORACO__CGContractTemplate_c".equals(pFeatureId))
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses between gotoFeature and resetFeature. Features accepted by validateFeature are
     * navigated to or left alone; the others are reset. A null new id returns without any change.
     */
    private static void goToNewFeature(String pNewFeatureId, String pOldFeatureId,String goToFeatureProfileValue) {
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "goToNewFeature()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            if (null == pNewFeatureId) {
                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                           "New feature id is null");
                return;
            }
            if (null != pOldFeatureId) {
                // Same feature on both sides: it is reset unless validateFeature accepts it, in
                // which case nothing happens.
                if (pNewFeatureId.equalsIgnoreCase(pOldFeatureId)) {
                    if(!validateFeature(pNewFeatureId,goToFeatureProfileValue)){
                        AdfmfContainerUtilities.resetFeature(pNewFeatureId,
                                                    true);
                    }
                } else if (validateFeature(pNewFeatureId,goToFeatureProfileValue)) {
                    // Navigates to the new feature, then resets the old one with false unless
                    // validateFeature also accepts the old one.
                    AdfmfContainerUtilities.gotoFeature(pNewFeatureId);
                    if(!validateFeature(pOldFeatureId,goToFeatureProfileValue) ){
                        AdfmfContainerUtilities.resetFeature(pOldFeatureId,
                                                    false);
                    }
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                               "GoTo feature done");
                } else if (validateFeature(pOldFeatureId,goToFeatureProfileValue)) { 
                    AdfmfContainerUtilities.resetFeature(pNewFeatureId,
                                                         true);
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                               "Resetting and GoTo feature done");
                } else {
                    AdfmfContainerUtilities.resetFeature(pNewFeatureId,
                                                         true);
                    AdfmfContainerUtilities.resetFeature(pOldFeatureId,
                                                         false);
                }
            }
            else {
                // With no old id, the new feature is navigated to if accepted and reset otherwise.
                if(validateFeature(pNewFeatureId,goToFeatureProfileValue)
                   ){
                    AdfmfContainerUtilities.gotoFeature(pNewFeatureId);
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                               "GoTo feature done");
                } else {
                    AdfmfContainerUtilities.resetFeature(pNewFeatureId,
                                                    true);
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Runs populateLogin in the background to create the mobile login log.
     */
    private static void populateMobileLogWithUser() {
        final Class LOG_CLASS = AppUtilBean.class;
        final String LOG_METHOD = "populateMobileLogWithUser()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     Thread.currentThread().getName() +
                                     "************* is currently running  *************");

        // Login log data is created on a pool thread through a Detail data control on the mobile
        // log object.
        Runnable createLoginData = () -> {
            AppointmentDataControl appDataControl =
                new AppointmentDataControl("__ORACO__MobileLog_cCanonical", "Detail");
            appDataControl.populateLogin();
        };

        ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
        threadPool.executeThread(createLoginData);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }
 
}
