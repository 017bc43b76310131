/*
 * Holds the shared strings, numbers, lists and one map used across the UI code: feature names, EL
 * expressions for preference and scope entries, connection names and URI paths, record shape-type
 * names, lookup and status codes, SOAP request templates, and date patterns. Most fields are
 * compile-time String or int constants, and Java copies such values into each class that reads
 * them, so a changed value reaches callers only when they are recompiled. The remaining fields are
 * built once, in source order, when the class is first initialized: DEVICE_OS, the lists, the
 * task-code map, the BigDecimal values and the two SimpleDateFormat objects. Reading any of them,
 * or calling BIReportFilePathDirectory, triggers that initialization. Every member is static, so
 * no instance state exists.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class CommonConstants {
    /**
     * A single X writes the zone offset as hours only, or Z for a zero offset, and drops any
     * minutes: an offset of +05:30 formats as +05. The XXX pattern below keeps +05:30. The quoted
     * 'T' is a literal letter, not a pattern letter.
     */
    public static final String VISIT_DURATION_TIME_FORMAT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssX";
    // input the date in this format
    public static final String INPUTDATE_COMP_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    // API time has +05:30 with this format
    public static final String APPT_REST_TIME_FORMAT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * Feature identifiers come in two forms: plain words, and custom resource names shaped
     * __ORACO__Name_c. The resource names reappear as prefixes of the shape types further down;
     * for example __ORACO__ShipmentDSD_c plus Master gives SHIPMENTDSD_SHAPE_TYPE.
     */
    public static final String FEATURE_NAME_ACTIVITY = "Activity";
    public static final String FEATURE_NAME_ORGANIZATION = "Organization";
    /**
     * Its value Demo_Activity differs from FEATURE_NAME_DEMO_ACTIVITY, which holds DemoActivity,
     * so the two never match in a string comparison.
     */
    public static final String FEATURE_NAME_DEMOACTIVITY = "Demo_Activity";
    /**
     * The value is the route presettlement resource name. ROUTE_SETTLE_SUMMARY_MASTER_SHAPETYPE is
     * this same string with Master appended.
     */
    public static final String FEATURE_NAME_ROUTESETTLEMENTSUMMARY ="__ORACO__RoutePresettlement_c";
    public static final String FEATURE_NAME_SETTING = "Setting";
    public static final String FEATURE_NAME_INITIALIZE = "Initialize";
    public static final String FEATURE_NAME_PENDINGSYNC = "PendingSync";
    public static final String FEATURE_NAME_ROUTE_DOWNLOAD = "RouteDownload";
    public static final String FEATURE_NAME_ROUTE_INVENTORY = "__ORACO__RouteInventory_c";
    public static final String FEATURE_NAME_INVENTORY = "__ORACO__Inventory_c";
    public static final String FEATURE_NAME_ORDER = "__ORACO__OrderDSD_c";
    public static final String FEATURE_NAME_ORDERLINE = "__ORACO__OrderLineDSD_c";
    public static final String FEATURE_NAME_DASHBOARD = "Dashboard";
    public static final String FEATURE_NAME_SHOPPING_CART ="__ORACO__ShoppingCartDSD_c";
    public static final String FEATURE_NAME_DOCUMENT ="__ORACO__Document_c";
    public static final String FEATURE_NAME_EXPENSE ="__ORACO__Expense_c";
    public static final String FEATURE_NAME_SHIPMENT = "__ORACO__ShipmentDSD_c";
    /**
     * Unlike its neighbours, this value has no __ORACO__ wrapper. It is also the value that
     * STORE_VISIT_TASK_CODE_MAP returns for the key STD_ORA_MERCH_ORDER_CAPTURE.
     */
    public static final String FEATURE_NAME_MERCH_CART = "MerchandisingOrderCapture";

    /**
     * Flags are stored as strings, so compare them with equals. Strings read from records or
     * preferences are separate objects from these literals, and == would compare identity rather
     * than text.
     */
    public static final String APP_YES_Y = "Y";
    public static final String APP_NO_N = "N";
    public static final String STRING_TRUE = "true";
    public static final String STRING_FALSE = "false";
    public static final String PENDING_APPROVAL = "PENDING_APPROVAL";
    /**
     * This is not a compile-time constant: it is filled by asking the device manager for the OS
     * name while the class initializes. If that call throws, class initialization fails, and every
     * later use of a non-constant member fails with NoClassDefFoundError.
     */
    public static final String DEVICE_OS = DeviceManagerFactory.getDeviceManager().getOs();
    public static final String ApplicationStoreVersion = "11.13.19.10.200320";

    public static final String APPLICATION_CONTROLLER = "ApplicationController";
    /**
     * The value equals VIEW_CONTROLLER followed by /public_html, but it is written out as its own
     * literal, so editing VIEW_CONTROLLER leaves this value unchanged.
     */
    public static final String VIEW_CONTROLLER = "ViewController";
    public static final String VIEW_CONTROLLER_PUBLIC_HTML = "ViewController/public_html";
    /**
     * Strings that start with #{ are EL expressions, not values. They are handed to the
     * framework's EL evaluation to read or write the named scope entry; Java itself never
     * evaluates them.
     */
    public static final String APP_LOGIN_SETTING_APP_SCOPE_EULA_FLAG = "#{applicationScope.didAcceptEULA}";
    public static final String LOGIN_SETTING_PREF_HOST = "#{preferenceScope.application.loginsetting.host}";
    public static final String LOGIN_SETTING_PREF_BI_HOST = "#{preferenceScope.application.loginsetting.bihost}";
    public static final String LOGIN_SETTING_PREF_PORT = "#{preferenceScope.application.loginsetting.port}";
    public static final String LOGIN_SETTING_PREF_BI_PORT = "#{preferenceScope.application.loginsetting.biport}";
    public static final String LOGIN_SETTING_OPA_USERNAME = "#{preferenceScope.application.loginsetting.opaUsername}";
    public static final String LOGIN_SETTING_OPA_PASSWORD = "#{preferenceScope.application.loginsetting.opaPassword}";

    public static final String LOGIN_SETTING_PREF_USESSL = "#{preferenceScope.application.loginsetting.usessl}";
    public static final String LOGIN_SETTING_PREF_DEBUG = "#{preferenceScope.application.loginsetting.debug}";
    /**
     * This second set mirrors the loginsetting entries above but sits directly under
     * preferenceScope.application, without the loginsetting segment. Each setting therefore has
     * two separate preference paths; for example, host is both application.loginsetting.host and
     * application.host.
     */
    public static final String LOGIN_SETTING_PREF_DEVICE_HOST = "#{preferenceScope.application.host}";
    public static final String LOGIN_SETTING_PREF_DEVICE_BI_HOST = "#{preferenceScope.application.bihost}";
    public static final String LOGIN_SETTING_PREF_DEVICE_PORT = "#{preferenceScope.application.port}";
    public static final String LOGIN_SETTING_PREF_DEVICE_BI_PORT = "#{preferenceScope.application.biport}";
    public static final String LOGIN_SETTING_PREF_DEVICE_USESSL = "#{preferenceScope.application.usessl}";
    public static final String LOGIN_SETTING_PREF_DEVICE_DEBUG = "#{preferenceScope.application.debug}";
    public static final String LOGIN_SETTING_PREF_DEVICE_EULA_FLAG = "#{preferenceScope.application.eulaflg}";
    /**
     * Together with APP_LOGIN_SETTING_APP_SCOPE_EULA_FLAG and the device preference above, this
     * gives three different EULA entries: a preference, applicationScope.eulaflg and
     * applicationScope.didAcceptEULA. They name separate keys, not aliases of one value.
     */
    public static final String LOGIN_SETTING_APP_SCOPE_EULA_FLAG = "#{applicationScope.eulaflg}";
    public static final String FEATURE_NAME_DEMO_ACTIVITY = "DemoActivity";
    public static final String FEATURE_NAME_DEBUGSETTING = "DebugSetting";
    /**
     * Connection names pair with the _CONN_URI paths below by their middle word. For example,
     * salesApi pairs with /salesApi/resources/latest. The URIs begin with a slash, so they can
     * follow a host or host:port directly.
     */
    public static final String LOGIN_SETTING_CG_LOGIN_CONN_NAME = "init";
    public static final String LOGIN_SETTING_CG_SALES_CONN_NAME = "salesApi";
    public static final String LOGIN_SETTING_CG_CRMCOMMON_CONN_NAME = "crmCommonApi";
    public static final String LOGIN_SETTING_CG_SERVICEAPI_CONN_NAME = "serviceApi";
    public static final String LOGIN_SETTING_CG_SERVICEAPI_CONN_URI = "/serviceApi/resources/latest";
    public static final String LOGIN_SETTING_CG_CONFIGSERVER_CONN_NAME = "ADFMFSecuredConfigServer";
    public static final String LOGIN_SETTING_CG_BI_CONN_NAME = "BIPresentationServer";
    public static final String LOGIN_SETTING_CG_LOGIN_CONN_URI = "/sales/faces/ZmsMore";
    public static final String LOGIN_SETTING_CG_SALES_CONN_URI = "/salesApi/resources/latest";
    public static final String LOGIN_SETTING_CG_CRMCOMMON_CONN_URI = "/crmCommonApi/resources/latest";
    public static final String LOGIN_SETTING_CG_LOGIN_ACS_CONN_URI = "/sales/acsRest/authorization";
    public static final String LOGIN_SETTING_CG_BI_CONN_URI = "/analytics-ws";
    public static final String LOGIN_SETTING_CG_BI_ANALYTICS_CONN_URI = "/analytics";
    public static final String LOGIN_SETTING_CG_BI_MOBILE_CONN_URI = "/mobile";
    public static final String LOGIN_SETTING_CG_BI_ANALYTICS_CONN_NAME = "BIAnalytics";
    public static final String LOGIN_SETTING_CG_BI_MOBILE_CONN_NAME = "BIMobileAppDesigner";
    public static final String LOGIN_SETTING_CG_CONFIGSERVER_CONN_URI = "/crmCommon";
    /**
     * These are property names within a connection definition. LOGIN_SETTING_BI_CONN_PROP and
     * LOGIN_SETTING_CONFIGSERVER_CONN_PROP hold the same value, urlconnection, so a comparison
     * against one also matches the other.
     */
    public static final String LOGIN_SETTING_LOGIN_PROP = "login";
    public static final String LOGIN_SETTING_LOGOUT_PROP = "logout";
    public static final String LOGIN_SETTING_ACCESSCONTROL_PROP = "accessControl";
    public static final String LOGIN_SETTING_URL_PROP = "url";
    public static final String LOGIN_SETTING_REST_CONN_PROP = "restconnection";
    public static final String LOGIN_SETTING_BI_CONN_PROP = "urlconnection";
    public static final String LOGIN_SETTING_CONFIGSERVER_CONN_PROP = "urlconnection";
    public static final String LOGIN_SETTING_OverrideADFbcRestTopLevelEndpoint_PROP = "OverrideADFbcRestTopLevelEndpoint";
    public static final String LOGIN_SETTING_WITHOUT_SSL_PORT = "80";
    public static final String LOGIN_SETTING_WITH_SSL_PORT = "443";
    public static final String LOGIN_SETTING_WITH_SSL_PROTOCOL = "https://";
    public static final String LOGIN_SETTING_WITHOUT_SSL_PROTOCOL = "http://";
    public static final String LOGIN_SETTING_COLON = ":";
    public static final String LOGIN_PAGE_INPUT_DISABLE = "#{preferenceScope.application.IsDisableLoginPage}";

    public static final String LOGIN_PAGE_IS_HOST_POPULATED = "#{preferenceScope.application.isREHostPopulated}";
    /**
     * The _WIN variants keep the same tails as LOGIN_SETTING_CG_LOGIN_CONN_URI and
     * LOGIN_SETTING_CG_LOGIN_ACS_CONN_URI but start with /crmUI instead of /sales.
     */
    public static final String LOGIN_SETTING_CG_LOGIN_CONN_URI_WIN =
            "/crmUI/faces/ZmsMore";
    public static final String LOGIN_SETTING_CG_LOGIN_ACS_CONN_URI_WIN =
            "/crmUI/acsRest/authorization";

    /**
     * These are stored lookup codes, not display labels, and must be matched exactly. The values
     * abbreviate (NSTARTED, INPROGR), so they cannot be rebuilt from the constant names.
     */
    public static final String VISIT_STATUS_COMPLETED_FCL="ORA_ACO_VISIT_STATUS_COMPLETED";
    public static final String VISIT_STATUS_NOT_STARTED_FCL="ORA_ACO_VISIT_STATUS_NSTARTED";
    public static final String VISIT_STATUS_IN_PROGRESS_FCL="ORA_ACO_VISIT_STATUS_INPROGR";
    public static final String ACCOUNT_LOCATION_ADDRESS_INPUT_VAL = "#{bindings.FormattedAddress.inputValue}";
    public static final String ACTIVITY_LOCATION_ADDRESS_INPUT_VAL = "#{bindings.Location.inputValue}";
    public static final String JAVA_SCRIPT_LAUNCH_DEFAULT_APP = "launchDefaultApp";

    // appScheme type
    public static final String MAPS = "MAPS";
    /**
     * Scheme tokens are upper-case and compared as exact text, so MAPS and GMAPS are distinct
     * choices.
     */
    public static final String GMAPS = "GMAPS";
    public static final String EMAIL = "EMAIL";
    public static final String TEL = "TEL";
    public static final String URL = "URL";
    public static final String FACETIME = "FACETIME";

    //device type
    public static final String DEVICE_TYPE_IPAD = "IPAD";
    /**
     * The Android counterpart, DEVICE_TYPE_ANDROID, is declared further down among the synopsis
     * constants.
     */
    public static final String DEVICE_TYPE_IPHONE = "IPHONE";
    public static final String DEVICE_TYPE_IOS = "IOS";

    // BI analytics
    public static final String BI_ANALYTICS_WEB_CATALOG_SERVICE_URL = "/saw.dll?SoapImpl=webCatalogService";
    /**
     * Both paths begin with /saw.dll and already carry their own query after the ?, so anything
     * appended after them would extend that query.
     */
    public static final String BI_ANALYTICS_SESSION_ID_GET_URL = "/saw.dll?Go&Format=singleStreamHtml";
    /**
     * The compiler folds 100 * 1024 into the int constant 102400, counted in bytes.
     */
    public static final int BI_ANALYTICS_READ_BUFFER_SIZE = 100 * 1024; // 100KBs as buffer size
    /**
     * The text starts with U+FEFF, the byte order mark character, so that character is part of
     * every request body built from it. To Java, ${keyword} is plain text, not interpolation: it
     * reaches the server unchanged unless replaced by text substitution first. The sessionID
     * element is empty here.
     */
    public static final String BI_ANALYTICS_CATALOG_SEARCH_PAYLOAD = "\uFEFF<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
            "   <soapenv:Header/>\n" +
            "   <soapenv:Body>\n" +
            "      <v9:getSubItems>\n" +
            "         <v9:path>${keyword}</v9:path>\n" +
            "         <v9:mask></v9:mask>\n" +
            "         <v9:resolveLinks>false</v9:resolveLinks>\n" +
            "         <v9:options>\n" +
            "            <v9:includeACL>true</v9:includeACL>\n" +
            "            <v9:withPermission>1</v9:withPermission>\n" +
            "            <v9:withPermissionMask>1</v9:withPermissionMask>\n" +
            "            <v9:withAttributes>0</v9:withAttributes>\n" +
            "            <v9:withAttributesMask>0</v9:withAttributesMask>\n" +
            "            <v9:preserveOriginalLinkPath>false</v9:preserveOriginalLinkPath>\n" +
            "         </v9:options>\n" +
            "         <v9:sessionID></v9:sessionID>\n" +
            "      </v9:getSubItems>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";

    /**
     * This is a fixed browser identification string for mobile requests. The desktop counterpart
     * is BI_ANALYTICS_DESKTOP_USER_AGENT further down.
     */
    public static final String BI_ANALYTICS_IOS_USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25";
    /**
     * A method, not a constant: each call asks the framework for directory root 1 and appends
     * /BIDashboardReports/. The trailing slash lets a file name be concatenated directly. Calling
     * it also initializes the class, including the DEVICE_OS lookup.
     */
    public static final String BIReportFilePathDirectory() {
        return AdfmfJavaUtilities.getDirectoryPathRoot(1)+"/BIDashboardReports/";
    }
    /**
     * An anonymous ArrayList subclass filled by an instance initializer, holding five display
     * names in insertion order. final fixes only the field's reference: add and remove on the list
     * still succeed, and every reader sees the change. STORE_VISIT_TASK_CODE_MAP, by contrast, is
     * wrapped read-only.
     */
    public static final ArrayList<String> EMPTY_STORE_VISIT_TASKS=new ArrayList<String>() {
        {
            add("Inventory Audit");
            add("Survey");
            add("Promotion Compliance Audit");
            add("Promotion Presentation");
            add("Order Delivery");
        }
    };

    // shape type for activity
    public static final String ACTIVITY_TYPE_NAME = "ActivityMaster";
    /**
     * Shape-type names are a resource name followed by a view suffix such as Master, Detail, Edit,
     * Canonical or a list-of-values form; this value is __ORACO__ShoppingCart_c plus Master. It
     * names a different resource from FEATURE_NAME_SHOPPING_CART, which is ShoppingCartDSD.
     */
    public static final String SHOPPING_CART_TYPE_NAME = "__ORACO__ShoppingCart_cMaster";
    public static final String INVENTORY_MASTER_SHAPETYPE_NAME="__ORACO__Inventory_cMaster";
    public static final String CONTRACT_ACCOUNT_MASTER_SHAPETYPE_NAME="__ORACO__AccountContract_cMaster";
    public static final String CREDITLINEDSD_MASTER_TYPE_NAME = "__ORACO__CreditLineDSD_cMaster";
    public static final String CREDITLINEDSD_DETAIL_TYPE_NAME = "__ORACO__CreditLineDSD_cDetail";
    public static final String CREDITNOTEDSD_TYPE_NAME = "__ORACO__CreditNoteDSD_cMaster";
    /**
     * This has the same value as INVOICE_SHAPE_TYPE below. INVOICELINEDSD_MASTER_TYPE_NAME
     * likewise equals INVOICE_LINE_SHAPE_TYPE, so either name of a pair selects the same shape.
     */
    public static final String INVOICEDSD_MASTER_TYPE_NAME = "__ORACO__InvoiceDSD_cMaster";
    public static final String INVOICEDSD_DETAIL_TYPE_NAME = "__ORACO__InvoiceDSD_cDetail";
    public static final String INVOICELINEDSD_MASTER_TYPE_NAME = "__ORACO__InvoiceLineDSD_cMaster";
    public static final String INVENTORY_EDIT_NAME="__ORACO__Inventory_cEdit";
    public static final String PRODBEN_EDIT_NAME="__ORACO__ProductBenefit_cDetail";
    public static final String ORDERDSD_MASTER_TYPE_NAME = "__ORACO__OrderDSD_cMaster";
    public static final String ORDERDSD_DETAIL_TYPE_NAME = "__ORACO__OrderDSD_cDetail";
    public static final String ORDERLINE_TYPE_NAME = "__ORACO__OrderLineDSD_cMaster";
    public static final String ORDERSTATUSDSD_TYPE_NAME = "__ORACO__OrderStatusDSD_cMaster";

    public static final String ORDERDSD_RETURN_TYPE_NAME = "__ORACO__OrderDSD_cReturn";
    public static final String ORDERLINEDSD_RETURN_TYPE_NAME = "__ORACO__OrderLineDSD_cReturn";

    public static final String PAYMENTDSD_MASTER_TYPE_NAME = "__ORACO__PaymentDSD_cMaster";
    /**
     * This has the same value as PAYMENT_SHAPE_TYPE_DETAIL further down.
     */
    public static final String PAYMENTDSD_DETAIL_TYPE_NAME = "__ORACO__PaymentDSD_cDetail";
    public static final String PAYMENTDSD_EDIT_TYPE_NAME = "__ORACO__PaymentDSD_cEdit";
    public static final String PAYMENTLINEDSD_MASTER_TYPE_NAME = "__ORACO__PaymentLineDSD_cMaster";

    public static final String COUPON_MASTER_TYPE_NAME = "__ORACO__Coupon_cMaster";

    public static final String RESOURCE_SHAPE_TYPE = "ResourceMaster";
    //to get the list of routes allocated to the particular resource.
    public static final String ROUTE_ALLOC_SHAPE_TYPE =
            "__ORACO__RouteAllocation_cMaster";
    //select One List Of Values. which has route details.
    public static final String ROUTE_INVENTORY_LOV_SHAPE_TYPE =
            "__ORACO__RouteInventory_cSelectOneListOfValues";
    /**
     * The only shape here with the InventoryProductPicker suffix. It is built on the
     * RouteInventoryTransfer resource rather than RouteInventory.
     */
    public static final String ROUTE_INVENTORY_INV_TRANS_LOV_SHAPE_TYPE =
            "__ORACO__RouteInventoryTransfer_cInventoryProductPicker";
    // to get the list of route Inventories for the selected route.
    public static final String ROUTE_INVENTORY_SHAPE_TYPE = "__ORACO__RouteInventory_cMaster";
    public static final String ROUTE_INV_TRANS_SHAPE_TYPE = "__ORACO__RouteInvTransDSD_cMaster";
    //it is parent object of shipment.
    public static final String SHIPMENTDSD_SHAPE_TYPE = "__ORACO__ShipmentDSD_cMaster";

    //to get the shipment Lines for the selected shipment header.
    public static final String SHIPMENT_LINEDSD_SHAPE_TYPE =
            "__ORACO__ShipmentLineDSD_cMaster";
    //this shape type is used for LOV on shipmentline,the selected  product will be copied in shoppingcart.
    public static final String SHIPMENT_LINEDSD_LOV_SHAPE_TYPE =
            "__ORACO__ShipmentLineDSD_cSelectManyListOfValues";
    //gives route details for particular route.
    public static final String ROUTE_DETAIL_SHAPE_TYPE = "__ORACO__Route_cDetail";
    //to get the list of routes allocated to the particular resource.
    public static final String ROUTE_DOWNLOAD_SHAPE_TYPE =
            "__ORACO__Route_cDownloadMaster";
    //to get the list of routes allocated to the particular resource.
    public static final String ROUTE_DOWNLOAD_DETAIL_SHAPE_TYPE =
            "__ORACO__Route_cDownloadDetail";

    public static final String DISTRIBUTE_CENTRE_SHAPE_TYPE =
            "__ORACO__DistributeCentre_cDetail";
    /**
     * This has no __ORACO__ prefix: it is priceBookHeaders plus Master, in the same plain form as
     * productsMaster in PRODUCTS.
     */
    public static final String PRICEBOOK_SHAPE_TYPE =
            "priceBookHeadersMaster";

    public static final String PAYMENT_SHAPE_TYPE_DETAIL = "__ORACO__PaymentDSD_cDetail";

    public static final String INVOICE_SHAPE_TYPE="__ORACO__InvoiceDSD_cMaster";

    public static final String INVOICE_LINE_SHAPE_TYPE="__ORACO__InvoiceLineDSD_cMaster";
    public static final String PROD_ASSORTMENT_SHAPE_TYPE="__ORACO__ProductAssortment_cDetail";

    public static final String PROD_ASSORTMENT_LINE_SHAPE_TYPE="__ORACO__ProdAssortmentLine_cMaster";
    public static final String PROD_ASSORTMENT_LINE_DETAIL_SHAPE_TYPE="__ORACO__ProdAssortmentLine_cDetail";

    public static final String ROUTE_INVENTORY_AUDIT_SHAPE_TYPE ="__ORACO__InventoryAuditDSD_cMaster";

    public static final String ROUTE_INVENTORY_AUDIT_LINE_SHAPE_TYPE ="__ORACO__InvAuditLineDSD_cMaster";

    public static final String ROUTE_INVENTORY_RELOAD_SHAPE_TYPE="__ORACO__InventoryReloadDSD_cMaster";

    public static final String ROUTE_INVENTORY_RELOAD_LINE_SHAPE_TYPE="__ORACO__InvReloadLineDSD_cMaster";

    public static final String ROUTE_INVENTORY_DETAIL_SHAPE_TYPE="__ORACO__RouteInventory_cDetail";

    public static final String STORE_CREDIT_MASTER_SHAPE_TYPE="__ORACO__StoreCredit_cMaster";

    public static final String ROUTE_ASSIGN_HIST_SHAPE_TYPE="__ORACO__RouteAssignHist_cMaster";
    public static final String ROUTE_CHECKIN_HIST_SHAPE_TYPE="__ORACO__RouteCheckInHist_cDetail";
    /**
     * The ROUTE_PRESETTLE shape values are the Expense, CouponTransaction, Document and
     * BankDeposit resources with Master or Detail appended. DOCUMENT_SHAPE_TYPE and
     * ROUTE_PRESETTLE_DOCUMENT_DETAIL_SHAPETYPE are the Master and Detail views of the same
     * Document resource.
     */
    public static final String ROUTE_PRESETTLE_EXPENSE_MASTER_SHAPETYPE = "__ORACO__Expense_cMaster";
    public static final String ROUTE_PRESETTLE_EXPENSE_DETAIL_SHAPETYPE = "__ORACO__Expense_cDetail";
    public static final String ROUTE_PRESETTLE_COUPON_MASTER_SHAPETYPE = "__ORACO__CouponTransaction_cMaster";
    public static final String DOCUMENT_SHAPE_TYPE = "__ORACO__Document_cMaster";
    public static final String ROUTE_PRESETTLE_DOCUMENT_DETAIL_SHAPETYPE = "__ORACO__Document_cDetail";
    public static final String ROUTE_PRESETTLE_BANKDEPOSIT_DETAIL_SHAPETYPE = "__ORACO__BankDeposit_cDetail";
    public static final String ROUTE_SETTLE_SUMMARY_MASTER_SHAPETYPE = "__ORACO__RoutePresettlement_cMaster";
    /**
     * Document type codes share the ORA_ACO_DOCTYPE_ prefix. Proof of purchase is stored as
     * ORA_ACO_DOCTYPE_POP, so a code cannot be derived from its constant name.
     */
    public static final String DOCUMENT_TYPE_INVOICE = "ORA_ACO_DOCTYPE_INVOICE";
    public static final String DOCUMENT_TYPE_PAYMENT = "ORA_ACO_DOCTYPE_PAYMENT";
    public static final String DOCUMENT_TYPE_BANKDEPOSIT = "ORA_ACO_DOCTYPE_BANKDEPOSIT";
    public static final String DOCUMENT_TYPE_CHECK = "ORA_ACO_DOCTYPE_CHECK";
    public static final String DOCUMENT_TYPE_PROOFOFPURCHASE = "ORA_ACO_DOCTYPE_POP";
    public static final String DOCUMENT_TYPE_ETRANSFER = "ORA_ACO_DOCTYPE_ETRANSFER";
    public static final String DOCUMENT_TYPE_VOUCHER = "ORA_ACO_DOCTYPE_VOUCHER";

    public static final  String COMBOGROUP_TYPE_NAME = "__ORACO__ComboGroupDSD_cMaster";
    public static final  String COMBOGROUP_TYPE_NAME_DETAIL = "__ORACO__ComboGroupDSD_cDetail";

    /**
     * INPUT_OPA_BUFFER is a Master shape, while INPUTLINE_OPA_BUFFER is a child collection name
     * ending in Collection_c. STORE_VISIT_TASKS and SHOPPING_CART_DSD_ITEM_MASTER use that same
     * collection form.
     */
    public static final  String INPUT_OPA_BUFFER = "__ORACO__InputOPABuffer_cMaster";
    public static final  String INPUTLINE_OPA_BUFFER = "__ORACO__InputLineOPABufferCollection_c";
    public static final String PROD_ASSORTMENT_LINE_MANY_LOV_SHAPE_TYPE =
               "__ORACO__ProdAssortmentLine_cSelectManyListOfValues";
    public static final String ROUTE_SHAPE_TYPE="__ORACO__Route_cMaster";
    /**
     * Object Collections  Constants
     */


    public static final String PROMOTION_USAGE_TYPE="__ORACO__PromotionUsageTxn_cMaster";

    public static final String ACCOUNT_PROMOTION_TYPE="__ORACO__AccountPromotion_cCanonical";

    public static final String PROD_ASSORTMENTLINE_REL="__ORACO__AssortmentLineRel_cMaster";

    // product object

    public static final String PRODUCTS = "productsMaster";


    //Container class collection
    public static final String CONTAINERCLASS_BAL = "__ORACO__ContainerClassBal_cMaster";

    /**
     * This has the same value as ACCOUNT_CONTAINER_CLASS_MASTER_SHAPETYPE below, and
     * CONTAINERCLASS_BAL equals ACCOUNT_CONTAINER_BALANCE_MASTER_SHAPETYPE.
     */
    public static final String ACCCONTAINERCLASS = "__ORACO__AccContainerClass_cMaster";

    public static final String CONTAINERCLASS = "__ORACO__ContainerClass_cMaster";

    /**
     * Collections come in pairs: a lower-case resource name such as accounts, and a canonical
     * shape such as OrganizationCanonical. The canonical names follow the object (Organization,
     * Activity, Person, Resource, Countries, Currencies), not the resource word.
     */
    public static final String ACCOUNTS_CANONICAL = "OrganizationCanonical";

    public static final String ACTIVITIES_CANONICAL = "ActivityCanonical";

    public static final String ACCOUNTS = "accounts";

    public static final String ACTIVITIES = "activities";

    public static final String CONTACTS = "contacts";

    public static final String CONTACTS_CANONICAL = "PersonCanonical";

    public static final String RESOURCES = "resources";

    public static final String RESOURCES_CANONICAL = "ResourceCanonical";

    public static final String FNDTERRITORIES = "fndTerritories";

    public static final String FNDTERRITORIES_CANONICAL = "CountriesCanonical";

    public static final String RATEDCURRENCIES = "ratedCurrencies";

    public static final String RATEDCURRENCIES_CANONICAL = "CurrenciesCanonical";

    public static final String SHIPMENT_RESOURCE_NAME =
        "__ORACO__ShipmentDSD_c";

    /**
     * This is SHIPMENT_RESOURCE_NAME with Canonical appended; the shipment line pair below follows
     * the same rule.
     */
    public static final String SHIPMENT_CANONICAL = "__ORACO__ShipmentDSD_cCanonical";

    // shipment line
    public static final String SHIPMENT_LINE_RESOURCE_NAME =
        "__ORACO__ShipmentLineDSD_c";

    public static final String SHIPMENT_LINE_CANONICAL = "__ORACO__ShipmentLineDSD_cCanonical";

    public static final String ORDER_L_STATUS_RESOURCE_NAME =
        "__ORACO__OrderLStatusDSD_c";

    /**
     * This is not built from ORDER_L_STATUS_RESOURCE_NAME: the resource is OrderLStatusDSD_c, but
     * the canonical shape is OrderLineStatusDSD_cCanonical.
     */
    public static final String ORDER_L_STATUS_CANONICAL = "__ORACO__OrderLineStatusDSD_cCanonical";

    //lookups object
    public static final String LOOKUPS_RESOURCE_NAME = "lookups";

    public static final String LOOKUPS_CANONICAL = "lookupsCanonical";

    //Store credit Canonical

    public static final String STORE_CREDIT_RESOURCE_NAME=
        "__ORACO__StoreCredit_c";
    public static final String STORE_CREDIT_CANONICAL=
        "__ORACO__StoreCredit_cCanonical";

    /**
     *  String and Numeric Constants
     */
    public static final String STORE_VISIT_TASKS =
        "__ORACO__StoreVisitTasksCollection_c";
    /**
     * Serves as a key of STORE_VISIT_TASK_CODE_MAP, where it maps to __ORACO__ShoppingCart_c.
     */
    public static final String STORE_VISIT_TASK_ORD_CAP =
        "STD_ORA_ORDER_CAPTURE";

    public static final String ACTIVITY_DETAIL = "ActivityDetail";

    public static final String ORGANIZATION_MASTER = "OrganizationMaster";
    public static final String ORGANIZATION_DETAIL = "OrganizationDetail";
    public static final String ORGANIZATION_FEWER_DETAIL =
        "OrganizationFewerDetail";

    //This key is used to access Survey under Organization details li key.
    public static final String ORGANIZATION_SURVEY = "OrganizationDEO___ORACO__AccountSurveysCollection_c";

    public static final String ORGANIZATION_PRIMARY_ADDRESS =
        "PrimaryAddress"; // sub node from Organization Detail.

    //ORGANIZATION_NEARBY_CUSTOMERS.
    public static final String ORGANIZATION_NEARBY_CUSTOMERS =
        "NearbyCustomerMaster";

    //Order Type Constants

    //The order type on the line item that displays as "Returned"
    public static final String LOV_ORDERTYPE_RETURN = "ORA_ACO_ORDER_TYPE_RETURN";
    //The order type on the line item that displays as "Ordered"
    public static final String LOV_ORDERTYPE_ORDER = "ORA_ACO_ORDER_TYPE_ORDER";

    //The order type on the line item that displays as "Returned"
    public static final String ORDERTYPE_RETURN = "ORA_ACO_ORDER_TYPE_RETURN";
    //The order type on the line item that displays as "Ordered"
    public static final String ORDERTYPE_ORDER = "ORA_ACO_ORDER_TYPE_ORDER";

    //Order status Constants

    public static final String ORDERSTATUS_OPEN="ORA_ACO_ORDER_STATUS_OPEN";

    /**
     * Stored status codes are abbreviated (BOOKREJ, CANCELREJ, CANCELREQ, PARTIAL, UPDATEREQ), so
     * comparisons should use these constants rather than a spelled-out status.
     */
    public static final String ORDERSTATUS_SUBMITTED="ORA_ACO_ORDER_STATUS_SUBMITTED";

    public static final String ORDERSTATUS_BOOKED="ORA_ACO_ORDER_STATUS_BOOKED";

    public static final String ORDERSTATUS_BOOKING_REJECTED="ORA_ACO_ORDER_STATUS_BOOKREJ";

    public static final String ORDERSTATUS_CANCELED="ORA_ACO_ORDER_STATUS_CANCELED";

    public static final String ORDERSTATUS_CANCELED_REJECTED="ORA_ACO_ORDER_STATUS_CANCELREJ";

    public static final String ORDERSTATUS_CANCELED_REQUESTED="ORA_ACO_ORDER_STATUS_CANCELREQ";

    public static final String ORDERSTATUS_DELIVERED="ORA_ACO_ORDER_STATUS_DELIVERED";

    public static final String ORDERSTATUS_PARTIAL_DELIVERED="ORA_ACO_ORDER_STATUS_PARTIAL";

    public static final String ORDERSTATUS_ERROR="ORA_ACO_ORDER_STATUS_ERROR";

    /**
     * Holds the code ORA_ACO_ORDER_STATUS_ONHOLD, which DONOTDISPLAY_ORDER_STATUS also lists.
     */
    public static final String ORDERSTATUS_OVERDUE="ORA_ACO_ORDER_STATUS_ONHOLD";

    public static final String ORDERSTATUS_UPDATE_REQUESTED="ORA_ACO_ORDER_STATUS_UPDATEREQ";

    /**
     * These are filter keys, not status codes: they are readable words and never equal any
     * ORA_ACO_ code.
     */
    public static final String  ORDER_FILTER_STATUS_RECENTORDER="Recent_Orders";

    public static final String  ORDER_FILTER_STATUS_PENDINGORDER="Orders_Pending_Delivery";

    //Process Status Constants
    public static final String PROCESSSTATUS_READY = "ORA_ACO_PROCESS_STATUS_READY";

    /**
     * SHIPMENTSTATUS_PROCESS reuses this same value, so the two constants cannot be told apart by
     * value.
     */
    public static final String PROCESSSTATUS_PROCESS = "ORA_ACO_PROCESS_STATUS_PROCESS";

    //Shipment Status Constants

    public static final String SHIPMENTSTATUS_READY = "ORA_ACO_SHIPMENT_READY";

    /**
     * Shipment codes use the shorter ORA_ACO_SHIPMENT_ prefix without a STATUS segment, except
     * SHIPMENTSTATUS_PROCESS, which holds the process-status code.
     */
    public static final String SHIPMENTSTATUS_DELIVER= "ORA_ACO_SHIPMENT_DELIVERED";

    public static final String SHIPMENTSTATUS_PROCESS = "ORA_ACO_PROCESS_STATUS_PROCESS";

    public static final String SHIPMENTSTATUS_CANCEL= "ORA_ACO_SHIPMENT_CANCELED";

    public static final String SHIPMENTSTATUS_UPDATE= "ORA_ACO_SHIPMENT_UPDATED";

    //Invoice Tax Code constant
    public static final String INVOICE_TAXCODE="ORA_ACO_TAX_CODE_VAT";

    public static final String ASSIGNED_ASSET_MASTER = "__ORACO__AssignedAssets_cMaster";

    public static final String ASSIGNED_ASSET_DETAIL = "__ORACO__AssignedAssets_cDetail";

    /**
     * Lists status codes as literals rather than through the ORDERSTATUS_ constants, so a changed
     * code has to be edited in both places. CANCELREQ and UPDATEREQ appear here and also in
     * ORDER_FILTER_RECENTORDER, so one status can sit in both lists. Like EMPTY_STORE_VISIT_TASKS,
     * this list is mutable.
     */
    public static final ArrayList<String> DONOTDISPLAY_ORDER_STATUS =
        new ArrayList<String>() {
        {
            add("ORA_ACO_ORDER_STATUS_BOOKREJ");
                add("ORA_ACO_ORDER_STATUS_CANCELREJ");
                add("ORA_ACO_ORDER_STATUS_CANCELREQ");
                add("ORA_ACO_ORDER_STATUS_ERROR");
                add("ORA_ACO_ORDER_STATUS_ONHOLD");
                add("ORA_ACO_ORDER_STATUS_UPDATEREQ");
        }
    };

    /**
     * Nine entries: eight order status codes plus ORA_ACO_ORDER_TYPE_RETURN, which is an
     * order-type code. A contains check against this list therefore matches either a status or
     * that type value. Every entry of ORDER_FILTER_PENDINGORDER is also in this list.
     */
    public static final ArrayList<String> ORDER_FILTER_RECENTORDER =
        new ArrayList<String>() {
        {
            add("ORA_ACO_ORDER_STATUS_OPEN");
                add("ORA_ACO_ORDER_STATUS_SUBMITTED");
                add("ORA_ACO_ORDER_STATUS_BOOKED");
                add("ORA_ACO_ORDER_STATUS_PARTIAL");
                add("ORA_ACO_ORDER_STATUS_DELIVERED");
                add("ORA_ACO_ORDER_STATUS_CANCELED");
                add("ORA_ACO_ORDER_TYPE_RETURN");
                add("ORA_ACO_ORDER_STATUS_CANCELREQ");
                add("ORA_ACO_ORDER_STATUS_UPDATEREQ");
        }
    };

    /**
     * Holds the four statuses from OPEN through PARTIAL. DELIVERED and CANCELED are absent, so a
     * delivered order's status is missing from this list but present in ORDER_FILTER_RECENTORDER.
     */
    public static final ArrayList<String> ORDER_FILTER_PENDINGORDER =
        new ArrayList<String>() {
        {
            add("ORA_ACO_ORDER_STATUS_OPEN");
                add("ORA_ACO_ORDER_STATUS_SUBMITTED");
                add("ORA_ACO_ORDER_STATUS_BOOKED");
                add("ORA_ACO_ORDER_STATUS_PARTIAL");
        }
    };

    /**
     * Mode keys as plain upper-case words; none of them collides with a lookup code.
     */
    public static final String SHOPPING_CART = "SHOPPING_CART";

    public static final String ORDER_EDIT = "ORDER_EDIT";

    public static final String ORDER_RETURN = "ORDER_RETURN";


    public static final String ITEM_UNSELLABLE="ORA_ACO_PROD_COND_UNSELLABLE";

    public static final String ITEM_SELLABLE="ORA_ACO_PROD_COND_SELLABLE";

    /**
     * Six frequency codes, including an explicit NONE. A null frequency and SURVEY_FREQ_NONE are
     * different cases in any equals test.
     */
    public static final String SURVEY_FREQ_NONE="ORA_ACO_SURVEY_FREQ_NONE";

    public static final String SURVEY_FREQ_DAILY="ORA_ACO_SURVEY_FREQ_DAILY";

    public static final String SURVEY_FREQ_WEEKLY="ORA_ACO_SURVEY_FREQ_WEEKLY";

    public static final String SURVEY_FREQ_MONTHLY="ORA_ACO_SURVEY_FREQ_MONTHLY";

    public static final String SURVEY_FREQ_QUARTERLY="ORA_ACO_SURVEY_FREQ_QUARTERLY";

    public static final String SURVEY_FREQ_YEARLY="ORA_ACO_SURVEY_FREQ_YEARLY";

    public static final String  PROMOTION_TYPE_NAME=	"__ORACO__Promotion_cMaster";

    public static final String  PROMOTION_SURVEY_TYPE_NAME=	"__ORACO__PromotionSurveyCollection_c";
    
    public static final String ROUTE_INV_EDIT= "ROUTE_INV_EDIT";

    /**
     * Record attribute names. SOURCE_SYSTEM and SOURCE_SYSTEM_NUM are plain field names, while the
     * route attributes are custom fields wrapped as __ORACO__..._c.
     */
    public static final String SOURCE_SYSTEM="SourceSystem";
    public static final String SOURCE_SYSTEM_NUM="SourceSystemNumber";
    public static final String ATTR_ROUTE_ID="__ORACO__Route_Id_c";
    public static final String ATTR_ALTERNATIVE_ROUTE_ID="__ORACO__AlternateRouteId_c";
    public static final String ATTR_ROUTE_NUM="__ORACO__Route_c";

    /**
     * The value ends with space, dash, space, so text appended directly follows the separator.
     */
    public static final String SHARE_LOGS_EMAIL_SUBJECT = "Retail Execution Mobile Application Log - ";
    public static final String APPLICATION_NAME = "Retail Execution";

    /*API Constants*/
    public static final String SYNOPSIS_REPORT_DETAIL="__ORACO__SynopsisReport_cDetail";
    /**
     * These page-flow EL expressions name the synopsis name, record name and location entries;
     * they are evaluated through the framework, not read as text.
     */
    public static final String SYNOPSIS_REPORT_PRI_VALUE="#{pageFlowScope.synopsisName}";
    public static final String SYNOPSIS_REPORT_QUERY="simpleSearch";
    public static final String SYNOPSIS_REPORT_LOCATION_QUERY="locationSearch";
    /**
     * File names complete with extension: JSON for the metadata and CSV for the project data, plus
     * a separate .syn and .csv pair with the Enriched base name.
     */
    public static final String SYNOPSIS_REPORT_METADATA_NAME="synopsisData.json";
    public static final String SYNOPSIS_REPORT_PROJECTDATA_NAME="synopsisData.csv";
    public static final String SYNOPSIS_REPORT_ENRICHED_SYN_NAME="Enriched.syn";
    public static final String SYNOPSIS_REPORT_ENRICHED_CSV_NAME="Enriched.csv";
    public static final String SYNOPSIS_REPORT_RECORDNAME="#{pageFlowScope.recordName}";
    public static final String SYNOPSIS_REPORT_LOCATION="#{pageFlowScope.synopsisLocation}";
    /**
     * Location-type codes for a synopsis report, one for a route and one for an account.
     */
    public static final String SYNOPSIS_REPORT_ROUTE = "ORA_ACO_SYNOPSIS_LO_ROUTE";
    public static final String SYNOPSIS_REPORT_ACCOUNT = "ORA_ACO_SYNOPSIS_LO_ACCOUNT";
    public static final String DEVICE_TYPE_ANDROID="ANDROID";
    public static final String SYNOPSIS_REPORT_PROFLE="__ORACO__ENABLE_SYNOPSIS";
    //Logging
    public static final String LOG_LEVEL_ALL="ALL";
    /**
     * Together with LOG_LEVEL_ALL, these strings are exactly the standard java.util.logging level
     * names, so Level.parse accepts each one; OFF has no constant here.
     */
    public static final String LOG_LEVEL_SEVERE="SEVERE";
    public static final String LOG_LEVEL_WARNING="WARNING";
    public static final String LOG_LEVEL_INFO="INFO";
    public static final String LOG_LEVEL_CONFIG="CONFIG";
    public static final String LOG_LEVEL_FINE="FINE";
    public static final String LOG_LEVEL_FINER="FINER";
    public static final String LOG_LEVEL_FINEST="FINEST";
    public static final String LOG_LEVEL_PREFER_VAL="#{applicationScope.logLevelVal}";

    //URLS
    public static final String ORACO__MOBILE_DASHBOARD_INFOLET_PATH="__ORACO__MOBILE_DASHBOARD_INFOLET_PATH";
    /**
     * The values equal their own constant names; they are identifiers, not addresses.
     */
    public static final String ORACO__MOBILE_OPA_HUB_URL="__ORACO__MOBILE_OPA_HUB_URL";

    public static final String ORA_ACO_PACKAGE_FORMAT="ORA_ACO_PACKAGE_FORMAT";
    /**
     * JSON is the only package format value defined in this class.
     */
    public static final String ORA_ACO_PACKAGE_FORMAT_JSON="JSON";

    //no of threads
    public static final int FIXED_THREAD_POOL_COUNT = 5;

    /**
     * Twelve attribute names, matched by exact, case-sensitive equals in List.contains.
     * OrderStatus and OrderStatusCode are separate entries, and a name spelled with different case
     * is not in the list.
     */
    public static final ArrayList<String> ORDER_ATTRIBUTE_EXCEPTION =
        new ArrayList<String>() {
        {
            add("OrderStatusCode");
            add("OrderStatus");
            add("renderOrder");
            add("SpareValue");
            add("SpareIcon");
            add("SpareProdCount");
                add("SpareProdCountMsg");
            add("Id");
            add("CreatedBy");
            add("CreationDate");
            add("CancelReasonTxt");
            add("ReturnReasonTxt");
        }
    };
    public static final String  PENDING_SYNC_CSV_TITLE = "Retail_Execution_Pending_Sync_Data";
    /**
     * Declared without a value and assigned exactly once in the static block below. A static final
     * field must be set before initialization ends, so removing that block would not compile.
     */
    public static final Map<String, String> STORE_VISIT_TASK_CODE_MAP;

    static {
        // Builds a mutable HashMap, then publishes only a read-only view of it. The local map is
        // referenced nowhere else, so once initialization ends no code holds a handle that can
        // change the entries.
        Map<String,String> mTaskCodeMap = new HashMap<String,String>();
        // Keys are task codes; values are the feature, resource or screen name for each task. get
        // of STD_ORA_ORDER_DELIVERY returns __ORACO__ShipmentDSD_c, the same string as
        // FEATURE_NAME_SHIPMENT. A code that is not listed returns null, with no default.
        mTaskCodeMap.put("STD_ORA_INVENTORY_AUDIT", "__ORACO__Inventory_c");
        mTaskCodeMap.put("STD_ORA_PROMO_COMP_AUDIT","__ORACO__PromotionSurveyCollection_c");
        mTaskCodeMap.put("STD_ORA_PROMO_PRESENT","__ORACO__Promotion_c");
        mTaskCodeMap.put("STD_ORA_SURVEY","Survey");
        mTaskCodeMap.put("STD_ORA_TARGET_SURVEY","GenericSurvey");
        mTaskCodeMap.put("STD_ORA_ORDER_DELIVERY", "__ORACO__ShipmentDSD_c");
        // Keyed by the constant, so the code is written once. The order delivery key above is a
        // literal that STORE_VISIT_TASK_ORD_DEL also holds.
        mTaskCodeMap.put(STORE_VISIT_TASK_ORD_CAP, "__ORACO__ShoppingCart_c");
        mTaskCodeMap.put("STD_ORA_ACCOUNT_TASK", "__ORACO__AccountTaskDetails_c");
        mTaskCodeMap.put("STD_ORA_MANUL_COMPL_TASK", "ManualConditionCompliance");
        mTaskCodeMap.put("STD_ORA_MERCH_ORDER_CAPTURE", "MerchandisingOrderCapture");
        
        // put or remove on this view throws UnsupportedOperationException. Iteration follows
        // HashMap order, which need not match the insertion order above.
        STORE_VISIT_TASK_CODE_MAP = Collections.unmodifiableMap(mTaskCodeMap);
    }

    public static final String ATTACHMENT = "Attachment";
    public static final String SHOPPING_CART_TEMPLATE_MASTER="__ORACO__ShoppingCartTmpl_cMaster";
    public static final String ACCOUNT_SHOP_CART_TEMP_HEADER_MASTER = "__ORACO__AccSCTempHeader_cMaster";
    public static final String SHOP_CART_TEMP_HEADER_MASTER = "__ORACO__ShopCartTmplHeadr_cMaster";
    public static final String ROUTE_SETTLEMENT_SUMMARY_ID = "RouteSettlementSummaryId";
    /**
     * The value ends in cDetail. The two lines below are an item collection name and a promo
     * Master shape.
     */
    public static final String SHOPPING_CART_DSD_MASTER="__ORACO__ShoppingCartDSD_cDetail";
        public static final String SHOPPING_CART_DSD_ITEM_MASTER="__ORACO__ShoppingCartItemCollection_c";
        public static final String SHOPPING_CART_PROMO_DSD_MASTER="__ORACO__ShoppingCartPromo_cMaster";
    public static final String SHOPPING_CART_DSD_TYPE_MAP = "SHOPPING_CART_TYPE_MAP";
    public static final String PROMOTION_DETAIL_SHAPE_TYPE = "__ORACO__Promotion_cDetail";
    public static final String LEGAL_ENTITY_DETAIL_SHAPE_TYPE = "__ORACO__LegalEntity_cDetail";

    public static final String DYNAMIC_COMBO_COUNT="AppliedDynamicComboCount";
    public static final String REBATE_COMBO_COUNT="AppliedRebateComboCount";
    public static final String FIXED_COMBO_COUNT="AppliedFixedComboCount";
    public static final String FEATURE_NAME_SETUP = "Setup";
    public static final String FEATURE_NAME_DOWNLOADCONFIG = "DownloadConfig";
    public static final String ACCOUNT_PROMOTION_MASTER="__ORACO__AccountPromotion_cMaster";
    /**
     * Contact shapes are built on the Person object, as is CONTACTS_CANONICAL with
     * PersonCanonical; they come as LOV, Master and Detail views.
     */
    public static final String CONTACTS_SHAPE_TYPE_LOV = "PersonSelectOneListOfValues";
        public static final String CONTACTS_SHAPE_TYPE_MASTER = "PersonMaster";
    public static final String CONTACTS_SHAPE_TYPE_DETAIL = "PersonDetail";
    public static final String ACCOUNT_CONTAINER_CLASS_MASTER_SHAPETYPE = "__ORACO__AccContainerClass_cMaster";
    public static final String ACCOUNT_CONTAINER_BALANCE_MASTER_SHAPETYPE = "__ORACO__ContainerClassBal_cMaster";
    public static final String ACCOUNT_CONTAINER_TRANSACTION_MASTER_SHAPETYPE = "__ORACO__ContainerClassTxn_cMaster";
    public static final String ORGANIZATION_LIST_OF_VALUES_SHAPETYPE="OrganizationSelectOneListOfValues";
    public static final String ACTIVITY_CREATE_SHAPETYPE = "ActivityCreate";
    public static final String BI_ANALYTICS_DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36";
    /**
     * Same text as the STD_ORA_ORDER_DELIVERY key in STORE_VISIT_TASK_CODE_MAP, which maps it to
     * __ORACO__ShipmentDSD_c.
     */
    public static final String STORE_VISIT_TASK_ORD_DEL =
            "STD_ORA_ORDER_DELIVERY";
    /**
     * Scale 0, equal in value and scale to BigDecimal.ZERO. BigDecimal.equals also compares scale,
     * so ZERO.equals of new BigDecimal of "0.00" is false; amounts are tested with compareTo(ZERO)
     * == 0 or signum().
     */
    public static final BigDecimal  ZERO =  new BigDecimal(0);
    /**
     * Also scale 0. Division by 100 always terminates, so divide(BD_100) without a MathContext is
     * exact: 50 gives 0.5 and 1 gives 0.01.
     */
    public static final BigDecimal BD_100 = new BigDecimal(100);

    /**
     * One shared formatter, built at class initialization with the JVM default time zone and
     * locale of that moment. SimpleDateFormat keeps its working calendar inside the instance, so
     * concurrent use from several threads needs outside synchronization.
     */
    public static final SimpleDateFormat ISO_8601_SDF = new SimpleDateFormat(
              CommonConstants.APPT_REST_TIME_FORMAT_TIMEZONE);
    /**
     * Same layout as ISO_8601_SDF plus .SSS milliseconds. A time of 10:15:30 and 250 ms at offset
     * +05:30 ends in T10:15:30.250+05:30 here, while ISO_8601_SDF writes T10:15:30+05:30 and drops
     * the milliseconds.
     */
    public static final SimpleDateFormat ISO_8601_WITH_MILISEC_SDF = new SimpleDateFormat(
              "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * A string, not a number, so it must be parsed before any arithmetic.
     */
    public static final String DEFAULT_ACTIVITY_DOWNLOAD_NUM_OF_DAYS = "1";
    public static final String LOGIN_SETTING_APPT_NUM_OF_DAYS = "#{preferenceScope.application.loginsetting.apptNumOfDays}";
    public static final String LOGIN_SETTING_ADVANC_MODE_SETTING = "#{preferenceScope.application.loginsetting.advanceModeSetting}";
    /**
     * Begins with ?, so it forms the whole query string when appended to a path that has none.
     */
    public static final String LOV_URL_LIMIT_500 = "?limit=500";
    /**
     * Needs the L suffix because the literal exceeds the int maximum of 2,147,483,647; it is a
     * millisecond count held as a long.
     */
    public static final long TIME_MILLIS_01012016 = 1451586600000L;
    /**
     * LOG_UPLOAD_TYPE below is the resource name that this canonical shape extends with Canonical.
     */
    public static final String MOBILE_LOG_CANONOICAL = "__ORACO__MobileLog_cCanonical";
    public static final String SHARE_LOGS = "shareLogs";
    public static final String EXPORT_CSV = "ExportCSV";
    public static final String FILE_CONTENTS = "FileContents";
    public static final String SHARE_LOGS_TYPE = "Debug Log";
    public static final String EXPORT_CSV_TYPE = "Pending Sync Log";
    public static final String LOG_TYPE = "Type";
    public static final String FILE_NAME = "FileName";
    public static final String TITLE = "Title";
    public static final String ATTACHED_DOCUMENT_ID = "AttachedDocumentId";
    public static final String UPLOADED_FILE_CONTENT_TYPE = "UploadedFileContentType";
    public static final String LOG_UPLOAD_TYPE = "__ORACO__MobileLog_c";
    /**
     * Three of the suffixes start with an underscore so they join onto a prefix; a prefix abc
     * gives abc_Route.zip. LOV_ZIP, by contrast, is a whole file name.
     */
    public static final String ATTACHMENTS_ZIP = "_attachments.zip";
    public static final String APPT_ZIP = "_Appt.zip";
    public static final String ROUTE_ZIP = "_Route.zip";
    public static final String LOV_ZIP = "lov.zip";
    public static final String GENERIC_SURVEY_MASTER="GenericSurveyMaster";
    public static final String BENEFIT_SOURCE = "MOBILE";
        /**
         * SSO connection names are base connection names with SSO appended; for example, salesApi
         * becomes salesApiSSO. acsConnSSO, SavedSearchSSO and TokenRelaySSO have no base constant
         * in this class.
         */
        public static  final String  LOGIN_SETTING_CG_LOGIN_ACS_CONN_NAME_SSO= "acsConnSSO";
        public static  final String  LOGIN_SETTING_CG_LOGIN_CONFIG_SERVICE_CONN_NAME_SSO= "ADFMFSecuredConfigServerSSO";
        public static  final String  LOGIN_SETTING_CG_LOGIN_SALESAPI_CONN_NAME_SSO= "salesApiSSO";
        public static  final String  LOGIN_SETTING_CG_LOGIN_CRMCOMMONAPI_CONN_NAME_SSO= "crmCommonApiSSO";
        public static  final String  LOGIN_SETTING_CG_LOGIN_SERVICEAPI_CONN_NAME_SSO= "serviceApiSSO";
        public static  final String  LOGIN_SETTING_CG_LOGIN_SAVED_SEARCH_CONN_NAME_SSO= "SavedSearchSSO";
      public static  final String  LOGIN_SETTING_CG_LOGIN_BIANALYTICS_CONN_NAME_SSO= "BIAnalyticsSSO";
      public static  final String  LOGIN_SETTING_CG_LOGIN_BIMAD_CONN_NAME_SSO= "BIMobileAppDesignerSSO";
      public static  final String  LOGIN_SETTING_CG_LOGIN_BIPRESENTATIONSERVER_CONN_NAME_SSO= "BIPresentationServerSSO";
      /**
       * The two token relay paths differ only in their first segment, /fndSetup versus
       * /fscmRestApi; both end in /tokenrelay.
       */
      public static  final String  LOGIN_SETTING_CG_LOGIN_URI_SSO= "/fndSetup/tokenrelay";
      public static  final String  LOGIN_SETTING_CG_LOGIN_URI_SSO_R13_ABOVE= "/fscmRestApi/tokenrelay";
      /**
       * The SSO flag sits in the loginsetting preference set, with a device counterpart directly
       * under application, mirroring the host and port pairs above.
       */
      public static  final String  LOGIN_SETTING_PREF_ENABLESSO= "#{preferenceScope.application.loginsetting.enableSSO}";
      public static  final String  LOGIN_SETTING_PREF_DEVICE_ENABLESSO= "#{preferenceScope.application.enableSSO}";
      public static final String USERSETTINGS_BISESSIONID_SHAPE_TYPE = "UserSettingsBISessionId";
    /**
     * Identical to BI_ANALYTICS_CATALOG_SEARCH_PAYLOAD except that sessionID holds a ${sessionId}
     * placeholder, so this body has two placeholders. Any left unreplaced are sent as literal
     * text.
     */
    public static final String BI_ANALYTICS_CATALOG_SEARCH_PAYLOADWITH_SESSION = "\uFEFF<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v9=\"urn://oracle.bi.webservices/v9\">\n" +
            "   <soapenv:Header/>\n" +
            "   <soapenv:Body>\n" +
            "      <v9:getSubItems>\n" +
            "         <v9:path>${keyword}</v9:path>\n" +
            "         <v9:mask></v9:mask>\n" +
            "         <v9:resolveLinks>false</v9:resolveLinks>\n" +
            "         <v9:options>\n" +
            "            <v9:includeACL>true</v9:includeACL>\n" +
            "            <v9:withPermission>1</v9:withPermission>\n" +
            "            <v9:withPermissionMask>1</v9:withPermissionMask>\n" +
            "            <v9:withAttributes>0</v9:withAttributes>\n" +
            "            <v9:withAttributesMask>0</v9:withAttributesMask>\n" +
            "            <v9:preserveOriginalLinkPath>false</v9:preserveOriginalLinkPath>\n" +
            "         </v9:options>\n" +
            "         <v9:sessionID>${sessionId}</v9:sessionID>\n" +
            "      </v9:getSubItems>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";
    public static  final String LOGIN_SETTING_CG_LOGIN_TOKEN_RELAY_CONN_NAME_SSO= "TokenRelaySSO";
    public static  final String ROUTE_INVENTORY_SELECT_MANY_SHAPE_TYPE ="__ORACO__RouteInventory_cSelectManyListOfValues";
    /**
     * Each of these option codes has a value equal to its own constant name, spelling included, so
     * the text in stored data matches the identifier exactly.
     */
    public static final String ORA_ACO_FIX_MULTISELECFCL = "ORA_ACO_FIX_MULTISELECFCL";
    public static final String ACO_RE_MAF_SHOW_INV_AVAILABILITY = "ACO_RE_MAF_SHOW_INV_AVAILABILITY";  
    public static final String ACO_RE_MAF_WRAP_PRODUCT_NAME = "ACO_RE_MAF_WRAP_PRODUCT_NAME";
    public static final String ACO_RE_MAF_VALIDATE_MULTI_ORDER_DELIVERY = "ACO_RE_MAF_VALIDATE_MULTI_ORDER_DELIVERY";
    public static final String ACO_RE_MAF_DISABLE_REMOTE_PRODUCT_SEARCH = "ACO_RE_MAF_DISABLE_REMOTE_PRODUCT_SEARCH";
    /**
     * The leading double underscore is part of both the identifier and its value.
     */
    public static final String __ORACO__USE_ORDER_UOM = "__ORACO__USE_ORDER_UOM";
    public static final String ORA_ACO_SOURCE_UOM_TYPE = "ORA_ACO_SOURCE_UOM_TYPE";
}
