/*
 * Turns the menu-typed (NAMED_ID) fields of an endpoint's metadata into enumerations by asking a
 * SOAP web service for each field's values in batched requests. populateEnumerations runs three
 * stages in order: findNamedIdFields picks the fields to query, fetchNamedIDs builds Batch
 * envelopes of up to 100 items and sends them through doGetNamedIds, which reads each reply item
 * with parseNamedIdResponse, and populateEndpoint attaches the collected values to the endpoint
 * and its fields. Static sets shared by every call hold three kinds of field: those not to be
 * queried again (EnumBlackList), those whose hierarchy request faulted (HierarchyBlackList) and
 * foreign-key-like fields that are still wanted (EnumWhiteList). A failed batch is resent one
 * field at a time and then in groups of 20, so a field that cannot be fetched is isolated and
 * dropped alone.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.RNEnumRetrivalException;
import com.oracle.determinations.hub.model.MetaDataEndPoint;
import com.oracle.determinations.hub.model.MetaDataEnumValue;
import com.oracle.determinations.hub.model.MetaDataEnumeration;
import com.oracle.determinations.hub.model.MetaDataField;
import com.oracle.determinations.hub.model.MetaDataFieldType;
import com.oracle.determinations.hub.model.MetaDataLink;
import com.oracle.determinations.hub.model.MetaDataObject;
import com.oracle.determinations.hub.model.MetaDataTable;
import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.util.InputStreamUtility;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLStringUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Retrieve enumerations and pick-list values for fields based on columns that contain the NAMED_ID data type.
 *
 * The values are not tied to a specific object, so they are queried by field name.
 */
public class EnumerationRetriever
{
   private static final Logger logger = Logger.getLogger(EnumerationRetriever.class);
   /**
    * Positional String.format template for one whole Batch call: %1$s is the API version, used in
    * both message namespaces, %2$s the application ID, %3$s and %4$s the username and password,
    * which fetchNamedIDs XML-escapes before filling them in, and %5$s the concatenated
    * BatchRequestItem elements written by writeBatchItemsForField.
    */
   private static final String MAIN_TEMPLATE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
         + "<s:Header>"
         + "<h:ClientInfoHeader xmlns:h=\"urn:messages.ws.rightnow.com/%1$s\" xmlns=\"urn:messages.ws.rightnow.com/%1$s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
         + "<h:AppID>%2$s</h:AppID>"
         + "</h:ClientInfoHeader>"
         + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
         + "<o:UsernameToken><o:Username>%3$s</o:Username><o:Password>%4$s</o:Password></o:UsernameToken>"
         + "</o:Security></s:Header>"
         + "<s:Body>"
         + "<Batch xmlns=\"urn:messages.ws.rightnow.com/%1$s\">"
         + "%5$s"
         + "</Batch>"
         + "</s:Body></s:Envelope>";
   /**
    * Each item written between these two tags is one batch entry and yields one BatchResponseItem,
    * in the same order, in the reply; doGetNamedIds relies on that order to pair replies with
    * fields.
    */
   private static final String OPEN_BATCH_ITEM = "<BatchRequestItem>";
   private static final String CLOSE_BATCH_ITEM = "<CommitAfter>true</CommitAfter></BatchRequestItem>";
   /**
    * These opening tags stop inside the namespace attribute value, so callers must append the API
    * version and then the closing quote and bracket.
    */
   private static final String OPEN_NAMED_ID = "<GetValuesForNamedIDMsg xmlns:q1=\"urn:messages.ws.rightnow.com/";
   private static final String CLOSE_NAMED_ID = "</GetValuesForNamedIDMsg>";
   private static final String OPEN_NAMED_ID_HIERARCHY = "<GetValuesForNamedIDHierarchyMsg xmlns:q1=\"urn:messages.ws.rightnow.com/";
   private static final String CLOSE_NAMED_ID_HIERARCHY = "</GetValuesForNamedIDHierarchyMsg>";

   /**
    * PackageName is written only for fields of custom tables and holds the table's escaped
    * namespace; FieldName holds the escaped Table.Field name.
    */
   private static final String OPEN_PACKAGE_NAME = "<q1:PackageName>";
   private static final String CLOSE_PACKAGE_NAME = "</q1:PackageName>";
   private static final String OPEN_FIELD_NAME = "<q1:FieldName>";
   private static final String CLOSE_FIELD_NAME = "</q1:FieldName>";
   /**
    * Menu kinds stored per field in the requestFields map. FLAT_MENU and HIERARCHICAL_MENU each
    * mean one batch item; UNKNOWN_MENU_TYPE means two items, a hierarchy request followed by a
    * flat request, and doGetNamedIds reads two replies for it.
    */
   private static final Integer FLAT_MENU = 1;
   private static final Integer HIERARCHICAL_MENU = 2;
   private static final Integer UNKNOWN_MENU_TYPE = 3;
   //Maximum number of batch items in a single Batch request
   private static final int MAX_BATCH_ITEMS = 100;
   //Smaller number of fields per request used once a too large enumeration has been isolated
   private static final int MAX_REQUEST_FIELDS_SAFE = 20;
   //Initial capacities for the collections below
   private static final int TYPICAL_BLACKLIST_SIZE = 81;
   private static final int TYPICAL_WHITELIST_SIZE = 187;
   private static final int TYPICAL_NO_ENUM_FIELDS = 250;
   private static final int TYPICAL_NO_NESTED_FKS = 62;
   /**
    * Limit passed to the previous populateEnumerations call, shared by every call; 0 means no
    * limit, the same meaning maxEnumListSize has.
    */
   private static int s_LastMaxEnumListSize = 0;

   /**
    * Applies the blacklist reset, then runs field selection, fetching and endpoint population in
    * that order; knownHierarchyFields is filled by the fetch stage and read by the population
    * stage. Reset cases: last limit 500, new 1000 clears because 1000 > 500; last 500, new 0
    * clears by the second test; last 0, new 500 also clears because 500 > 0; last 1000, new 500
    * keeps the list. A request failure leaves the fetch stage as an RNEnumRetrivalException, so
    * populateEndpoint is not reached.
    */
   public static void populateEnumerations(MetaDataEndPoint endpoint,
                                           String username,
                                           String password,
                                           String url,
                                           boolean useTrustStore,
                                           String apiVersion,
                                           int enumReqTimeout,
                                           int maxEnumListSize)
   {
      //The blacklist is kept between calls so failed fields are not requested again.
      //If the maxEnumListSize limit has been raised or removed since the last run, the blacklist is
      //cleared so fields rejected for size can be retried.
      if (maxEnumListSize > s_LastMaxEnumListSize ||
            (maxEnumListSize == 0 &&
               s_LastMaxEnumListSize != 0))
      {
         EnumBlackList.clear();
      }

      // Recorded after the reset test so that the next call compares against this call's limit.
      s_LastMaxEnumListSize = maxEnumListSize;
      if (EnumBlackList.size() > 0 &&
          logger.isDebugEnabled())
      {
         logger.debug("The following OSvC fields will not be queried for enumeration values due to previous retrieval failures or defined exclusions: "
                        + StringUtils.join(EnumBlackList, ", "));
      }

      // Foreign-key fields found here are added to EnumBlackList as a side effect, so the debug
      // message above lists only entries left from earlier calls.
      List<MetaDataField> fieldsToQuery = findNamedIdFields(endpoint, apiVersion);
      // Filled by fetchNamedIDs with fields whose values came from a hierarchy request;
      // populateEndpoint groups them and matches flat menus against them.
      List<MetaDataField> knownHierarchyFields = new ArrayList<>(30);
      LinkedHashMap<MetaDataField, List<RNNamedIdVal>> rnNameIdLists = fetchNamedIDs(fieldsToQuery,
                                                                                     username,
                                                                                     password,
                                                                                     url,
                                                                                     useTrustStore,
                                                                                     apiVersion,
                                                                                     enumReqTimeout,
                                                                                     maxEnumListSize,
                                                                                     knownHierarchyFields);
      populateEndpoint(endpoint,
                       rnNameIdLists,
                       knownHierarchyFields);
   }

   /**
    * Finds all NAMED_ID fields of the endpoint whose values should be queried. Fields that are foreign keys
    * are blacklisted unless they are on the white list.
    * @param endPoint the OSvC endpoint to generate pick-lists for
    * @param apiVersion the webservice version to request
    * @return a List of fields to query for enumerations
    */
   private static List<MetaDataField> findNamedIdFields(MetaDataEndPoint endPoint, String apiVersion)
   {
      List<MetaDataField> fieldsToQuery = new ArrayList<>(TYPICAL_NO_ENUM_FIELDS);
      // Computed once for the whole endpoint so that each field test below is a set lookup.
      Set<String> nestedObjectForeignKeys = getNestedObjForeignKeys(endPoint);

      //Skip unused custom fields tables that have no root usage, keys or links.
      String objectNs = "objects.ws.rightnow.com/";
      for (MetaDataTable table : endPoint.getTables().values())
      {
         // A table is skipped only when all six tests fail together: no root usage, a name
         // containing CustomFields, an objects namespace, a name equal to its type name, no
         // primary keys and no links. Any single difference, such as one primary key, makes all of
         // the table's fields eligible.
         if (    (table.getRootInputUser()  +
                  table.getRootOutputUser()) != 0   ||
                 (!table.getName().contains("CustomFields")) ||
                 (!table.getNameSpace().contains(objectNs))  ||
                 (!table.getName().equals(table.getTypeName())) ||
                 (!table.getPrimaryKeys().isEmpty())  ||
                 (!table.getLinks().isEmpty())
            )
         {
            for (MetaDataField field : table.getFields())
            {
               String fieldName = field.getName();
               String typeName = field.getDataTypeName();
               // Accepts single-valued menu types: a type containing NAMED_ID but ending in _LIST
               // is left out, as are two fields excluded by name. Types that contain NAMED_ID
               // without ending in it are later requested as hierarchies by
               // writeBatchItemsForField.
               if (typeName.contains("NAMED_ID") &&
                   !typeName.endsWith("_LIST") &&
                   !fieldName.equals("CreatedByAccount") &&
                   !fieldName.equals("UpdatedByAccount")
                  )
               {
                  // The qualified name, namespace-prefixed for custom tables, is the key for both
                  // the blacklist and the whitelist lookups.
                  String enumName = getQualifiedFieldName(field);
                  if (EnumBlackList.contains(enumName))
                  {
                     continue;
                  }
                  // Only the first matching link matters; the loop stops there.
                  MetaDataLink enumLink = null;
                  for (MetaDataLink link : field.getTable().getOutgoingLinks())
                  {
                     //A link from this field on a non-custom table to a non-custom target marks a foreign key
                     if (link.getSourceKey().equals(fieldName) &&
                         !table.getIsCustom() &&
                         (endPoint.getTables().get(link.getTarget()) == null ||
                          !endPoint.getTables().get(link.getTarget()).getIsCustom())
                        )
                     {
                        enumLink = link;
                        break;
                     }
                  }
                  //Foreign keys are not queried unless they are on the white list
                  if ((enumLink != null ||
                       nestedObjectForeignKeys.contains(enumName)) &&
                      !EnumWhiteList.contains(enumName))
                  {
                     // A field flagged as a foreign key, either through a direct link or through a
                     // dotted path from getNestedObjForeignKeys, is blacklisted rather than only
                     // skipped, so later calls drop it at the earlier blacklist check until the
                     // list is cleared.
                     EnumBlackList.add(enumName);
                  }
                  else
                  {
                     fieldsToQuery.add(field);
                  }
               }
            }
         }
      }

      return fieldsToQuery;
   }

   /**
    * Collects Table.Field names reached by dotted link source keys. For a key A.B.C on table T,
    * each element before the last is resolved from the current table as an object, or failing that
    * as a list field, and the next table is looked up in the endpoint map by the object's table
    * name or the list field's data type name. C must then be a field of the final table, giving
    * that table's name plus .C. Any step that cannot be resolved drops the link.
    */
   private static Set<String> getNestedObjForeignKeys(MetaDataEndPoint endPoint)
   {
      HashSet<String> keys = new HashSet<>(TYPICAL_NO_NESTED_FKS);
      LinkedHashMap<String, MetaDataTable> tableMap = endPoint.getTables();
      for (MetaDataTable table : tableMap.values())
      {
         // Labelled so that a failed step in the inner loop abandons the whole link, not just one
         // path element.
         nextLink:
         for (MetaDataLink link : table.getOutgoingLinks())
         {
            if (link.getSourceKey().contains("."))
            {
               String[] fullAddress = link.getSourceKey().split("\\.");
               MetaDataTable nestedTable = table;
               // j is the index of the last element, the field name; the loop walks only the
               // elements before it.
               int j = fullAddress.length - 1;
               for (int i=0; i < j; i++)
               {
                  MetaDataObject nestedObj;
                  if ((nestedObj = nestedTable.getObject(fullAddress[i])) != null)
                  {
                     // If the object's table is not in the endpoint map, nestedTable becomes null.
                     // The link is then dropped below.
                     nestedTable = tableMap.get(nestedObj.getTableName());
                  }
                  else
                  {
                     MetaDataField nestedListField;
                     //Fall back to a list field when the path element is not an object
                     if ((nestedListField = nestedTable.getListField(fullAddress[i])) != null)
                     {
                        nestedTable = tableMap.get(nestedListField.getDataTypeName());
                     }
                     else
                     {
                        continue nextLink;
                     }
                  }
                  if (nestedTable == null)
                  {
                     continue nextLink;
                  }
               }

               // Here nestedTable is the table reached by the last path step; a missing field
               // drops this link only.
               MetaDataField field = nestedTable.getField(fullAddress[fullAddress.length - 1]);
               if (field == null)
               {
                  continue;
               }
               keys.add(nestedTable.getName() + "." + field.getName());
            }
         }
      }
      return keys;
   }


   /**
    * Backed by a ConcurrentHashMap. It is declared before the static block because static
    * initializers run in source order and that block fills this set.
    */
   private static final Set<String> EnumWhiteList = Collections.newSetFromMap(
                                                                         new ConcurrentHashMap<>(TYPICAL_WHITELIST_SIZE));

   /**
    * Entries are Table.Field names, some with dotted nested paths, compared with
    * getQualifiedFieldName results in findNamedIdFields.
    */
   static
   {
      //Fields that are queried for values even when they look like foreign keys
      EnumWhiteList.add("Account.Country");
      EnumWhiteList.add("Account.EmailNotification");
      EnumWhiteList.add("Account.Profile");
      EnumWhiteList.add("Account.SalesSettings.DefaultCurrency");
      EnumWhiteList.add("Account.SalesSettings.Territory");
      EnumWhiteList.add("Account.StaffGroup");
      EnumWhiteList.add("AccountSalesSettings.DefaultCurrency");
      EnumWhiteList.add("AccountSalesSettings.Territory");
      EnumWhiteList.add("Address.Country");
      EnumWhiteList.add("Address.StateOrProvince");
      EnumWhiteList.add("AnalyticsReportColumn.DataType");
      EnumWhiteList.add("AnalyticsReportFilter.DataType");
      EnumWhiteList.add("AnalyticsReportFilter.Operator");
      EnumWhiteList.add("AnalyticsReportSearchFilter.Operator");
      EnumWhiteList.add("Answer.AnswerType");
      EnumWhiteList.add("Answer.AssignedTo.StaffGroup");
      EnumWhiteList.add("Answer.Banner.ImportanceFlag");
      EnumWhiteList.add("Answer.GuidedAssistance");
      EnumWhiteList.add("Answer.Language");
      EnumWhiteList.add("Answer.PositionInList");
      EnumWhiteList.add("Answer.StatusWithType.Status");
      EnumWhiteList.add("Answer.StatusWithType.StatusType");
      EnumWhiteList.add("AnswerNotification.Answer");
      EnumWhiteList.add("AnswerNotification.Interface");
      EnumWhiteList.add("Banner.ImportanceFlag");
      EnumWhiteList.add("CategoryNotification.Category");
      EnumWhiteList.add("ChannelUsername.Channel");
      EnumWhiteList.add("Contact.Address.Country");
      EnumWhiteList.add("Contact.Address.StateOrProvince");
      EnumWhiteList.add("Contact.Banner.ImportanceFlag");
      EnumWhiteList.add("Contact.ContactType");
      EnumWhiteList.add("Contact.MarketingSettings.EmailFormat");
      EnumWhiteList.add("Contact.Source");
      EnumWhiteList.add("ContactMarketingSettings.EmailFormat");
      EnumWhiteList.add("DataValue.NamedIDHierarchyValue");
      EnumWhiteList.add("DataValue.NamedIDValue");
      EnumWhiteList.add("Email.AddressType");
      EnumWhiteList.add("GenericField.DataValue.NamedIDHierarchyValue");
      EnumWhiteList.add("GenericField.DataValue.NamedIDValue");
      EnumWhiteList.add("GroupAccount.StaffGroup");
      EnumWhiteList.add("Incident.AssignedTo.StaffGroup");
      EnumWhiteList.add("Incident.Banner.ImportanceFlag");
      EnumWhiteList.add("Incident.Category");
      EnumWhiteList.add("Incident.Channel");
      EnumWhiteList.add("Incident.ChatQueue");
      EnumWhiteList.add("Incident.Disposition");
      EnumWhiteList.add("Incident.Interface");
      EnumWhiteList.add("Incident.Language");
      EnumWhiteList.add("Incident.Mailbox");
      EnumWhiteList.add("Incident.Mailing");
      EnumWhiteList.add("Incident.Product");
      EnumWhiteList.add("Incident.Queue");
      EnumWhiteList.add("Incident.Severity");
      EnumWhiteList.add("Incident.Source");
      EnumWhiteList.add("Incident.StatusWithType.Status");
      EnumWhiteList.add("Incident.StatusWithType.StatusType");
      EnumWhiteList.add("InterfaceValue.Interface");
      EnumWhiteList.add("Label.Language");
      EnumWhiteList.add("LabelRequired.Language");
      EnumWhiteList.add("MonetaryValue.Currency");
      EnumWhiteList.add("MonetaryValue.ExchangeRate");
      EnumWhiteList.add("Note.Channel");
      EnumWhiteList.add("Opportunity.Banner.ImportanceFlag");
      EnumWhiteList.add("Opportunity.Campaign");
      EnumWhiteList.add("Opportunity.ClosedValue.Currency");
      EnumWhiteList.add("Opportunity.ClosedValue.ExchangeRate");
      EnumWhiteList.add("Opportunity.CostOfSale.Currency");
      EnumWhiteList.add("Opportunity.CostOfSale.ExchangeRate");
      EnumWhiteList.add("Opportunity.Interface");
      EnumWhiteList.add("Opportunity.LeadRejectReason");
      EnumWhiteList.add("Opportunity.ManagerValue.Currency");
      EnumWhiteList.add("Opportunity.ManagerValue.ExchangeRate");
      EnumWhiteList.add("Opportunity.PrimaryContact.ContactRole");
      EnumWhiteList.add("Opportunity.ReturnValue.Currency");
      EnumWhiteList.add("Opportunity.ReturnValue.ExchangeRate");
      EnumWhiteList.add("Opportunity.SalesRepresentativeValue.Currency");
      EnumWhiteList.add("Opportunity.SalesRepresentativeValue.ExchangeRate");
      EnumWhiteList.add("Opportunity.Source");
      EnumWhiteList.add("Opportunity.StageWithStrategy.Stage");
      EnumWhiteList.add("Opportunity.StageWithStrategy.Strategy");
      EnumWhiteList.add("Opportunity.StatusWithType.Status");
      EnumWhiteList.add("Opportunity.StatusWithType.StatusType");
      EnumWhiteList.add("Opportunity.Survey");
      EnumWhiteList.add("Opportunity.Territory");
      EnumWhiteList.add("Opportunity.WinLossReason");
      EnumWhiteList.add("OpportunityContact.ContactRole");
      EnumWhiteList.add("OpportunityContactDelta.ContactRole");
      EnumWhiteList.add("Organization.Banner.ImportanceFlag");
      EnumWhiteList.add("Organization.Industry");
      EnumWhiteList.add("Organization.SalesSettings.TotalRevenue.Currency");
      EnumWhiteList.add("Organization.SalesSettings.TotalRevenue.ExchangeRate");
      EnumWhiteList.add("Organization.Source");
      EnumWhiteList.add("OrganizationSalesSettings.TotalRevenue.Currency");
      EnumWhiteList.add("OrganizationSalesSettings.TotalRevenue.ExchangeRate");
      EnumWhiteList.add("Phone.PhoneType");
      EnumWhiteList.add("ProductNotification.Product");
      EnumWhiteList.add("PurchasedProduct.Campaign");
      EnumWhiteList.add("PurchasedProduct.Mailing");
      EnumWhiteList.add("PurchasedProduct.Organization");
      EnumWhiteList.add("PurchasedProduct.Price.Currency");
      EnumWhiteList.add("PurchasedProduct.Price.ExchangeRate");
      EnumWhiteList.add("Quote.AdjustedTotal.Currency");
      EnumWhiteList.add("Quote.AdjustedTotal.ExchangeRate");
      EnumWhiteList.add("Quote.PriceSchedule");
      EnumWhiteList.add("Quote.Status");
      EnumWhiteList.add("Quote.Template");
      EnumWhiteList.add("Quote.Total.Currency");
      EnumWhiteList.add("Quote.Total.ExchangeRate");
      EnumWhiteList.add("QuoteLineItem.AdjustedPrice.Currency");
      EnumWhiteList.add("QuoteLineItem.AdjustedPrice.ExchangeRate");
      EnumWhiteList.add("QuoteLineItem.AdjustedTotal.Currency");
      EnumWhiteList.add("QuoteLineItem.AdjustedTotal.ExchangeRate");
      EnumWhiteList.add("QuoteLineItem.OriginalPrice.Currency");
      EnumWhiteList.add("QuoteLineItem.OriginalPrice.ExchangeRate");
      EnumWhiteList.add("QuoteLineItem.Product");
      EnumWhiteList.add("SalesProduct.Folder");
      EnumWhiteList.add("SalesProductSchedule.Price.Currency");
      EnumWhiteList.add("SalesProductSchedule.Price.ExchangeRate");
      EnumWhiteList.add("SalesProductSchedule.Schedule");
      EnumWhiteList.add("ServiceCategoryDelta.ServiceCategory");
      EnumWhiteList.add("ServiceDispositionDelta.ServiceDisposition");
      EnumWhiteList.add("ServiceProductDelta.ServiceProduct");
      EnumWhiteList.add("SiteInterface.Language");
      EnumWhiteList.add("SLAInstance.NameOfSLA");
      EnumWhiteList.add("SLAInstance.StateOfSLA");
      EnumWhiteList.add("StageWithStrategy.Stage");
      EnumWhiteList.add("StageWithStrategy.Strategy");
      EnumWhiteList.add("StandardContent.Folder");
      EnumWhiteList.add("StandardContentContentValue.ContentType");
      EnumWhiteList.add("StatusWithType.Status");
      EnumWhiteList.add("StatusWithType.StatusType");
      EnumWhiteList.add("Task.MarketingSettings.Campaign");
      EnumWhiteList.add("Task.MarketingSettings.Document");
      EnumWhiteList.add("Task.MarketingSettings.Mailing");
      EnumWhiteList.add("Task.MarketingSettings.Survey");
      EnumWhiteList.add("Task.Priority");
      EnumWhiteList.add("Task.StatusWithType.Status");
      EnumWhiteList.add("Task.StatusWithType.StatusType");
      EnumWhiteList.add("Task.TaskTemplate");
      EnumWhiteList.add("Task.TaskType");
      EnumWhiteList.add("TaskMarketingSettings.Campaign");
      EnumWhiteList.add("TaskMarketingSettings.Document");
      EnumWhiteList.add("TaskMarketingSettings.Mailing");
      EnumWhiteList.add("TaskMarketingSettings.Survey");
      EnumWhiteList.add("Thread.Channel");
      EnumWhiteList.add("Thread.ContentType");
      EnumWhiteList.add("Thread.EntryType");
      EnumWhiteList.add("TypedAddress.AddressType");
      EnumWhiteList.add("TypedAddress.Country");
      EnumWhiteList.add("TypedAddress.StateOrProvince");
      EnumWhiteList.add("Variable.Folder");
   }

   /**
    * Every member is static, so no instance is ever created.
    */
   private EnumerationRetriever(){ }

   /**
    * Shared by all calls for the life of the class. It is filled by findNamedIdFields (foreign
    * keys), fetchNamedIDs (fields that fail even when sent alone) and parseNamedIdResponse
    * (oversized lists and request faults), and it is cleared only by the limit test in
    * populateEnumerations.
    */
   private static final Set<String> EnumBlackList = Collections.newSetFromMap(
                                                                      new ConcurrentHashMap<>(TYPICAL_BLACKLIST_SIZE));

   /**
    * Holds getFieldName keys of fields whose hierarchy request returned a fault; such fields are
    * then requested flat only. Nothing in this class removes entries.
    */
   private static final Set<String> HierarchyBlackList = Collections.newSetFromMap(
                                                                           new ConcurrentHashMap<>());

   /**
    * Fetches the named ID values for the given fields in batch requests.
    * @param fieldsToQuery List of fields to fetch Named IDs for
    * @param username String representation of username for the Oracle Service Cloud instance
    * @param password string representation of password for this user
    * @param url string representation of URL for this enum service
    * @param useTrustStore whether the cached trust store is used for the connection
    * @param apiVersion the webservice version to request
    * @param reqTimeout request timeout
    * @param maxEnumListSize maximum number of values per field, 0 for no limit
    * @param knownHierarchyFields receives the fields found to be hierarchical
    * @return {@code LinkedHashMap<MetaDataField, List<RNNamedIdVal>>} of field and its possible values
    */
   private static LinkedHashMap<MetaDataField, List<RNNamedIdVal>> fetchNamedIDs(List<MetaDataField> fieldsToQuery,
                                                                                 String username,
                                                                                 String password,
                                                                                 String url,
                                                                                 boolean useTrustStore,
                                                                                 String apiVersion,
                                                                                 int reqTimeout,
                                                                                 int maxEnumListSize,
                                                                                 List<MetaDataField> knownHierarchyFields)
   {
      // Filled in reply order; a field is present only if it returned at least one value.
      LinkedHashMap<MetaDataField, List<RNNamedIdVal>> namedIdsByField =
         new LinkedHashMap<>(TYPICAL_NO_ENUM_FIELDS);
      // Fields in the batch being built, in the order their items were written, with each field's
      // menu kind; replaced after each send.
      LinkedHashMap<MetaDataField, Integer> requestFields =
         new LinkedHashMap<>(MAX_BATCH_ITEMS);
      StringBuilder requestBuilder = new StringBuilder();
      // maxRequestFields caps fields per request: 100 at first, 1 while a failed batch is being
      // isolated, then 20. smallRequestsRemaining counts single-field requests still owed from the
      // failed batch. i is the first field not yet settled and j the next field to add, so
      // resetting j to i resends the same fields.
      int maxRequestFields = MAX_BATCH_ITEMS;
      boolean largeEnumsPresent = false;
      int smallRequestsRemaining = 0;
      int currentBatchItemCount = 0;
      int j = 0;
      // The loop has no increment: i advances only when a batch succeeds or a lone field is given
      // up. An empty field list sends no request and returns an empty map.
      for (int i=0;i<fieldsToQuery.size();)
      {
         MetaDataField field = fieldsToQuery.get(j++);
         currentBatchItemCount += writeBatchItemsForField(field,
                                                          apiVersion,
                                                          requestFields,
                                                          requestBuilder);
         // A field adds one or two items, so stopping once the count reaches 99 keeps every batch
         // at 100 items or fewer: 98 items plus a two-item field gives 100, and 97 plus two gives
         // 99, which also stops.
         if (requestFields.size() == maxRequestFields ||
             (j == fieldsToQuery.size()) || //end of the list; request any remaining fields
             (currentBatchItemCount >= 99) //the next field could exceed the batch item limit
            )
         {
            // Username and password are escaped so that characters such as < or & in them cannot
            // break the envelope.
            String batchRequest = String.format(MAIN_TEMPLATE,
                                                apiVersion,
                                                XMLStringUtils.escapeXML("OPA Hub"),
                                                XMLStringUtils.escapeXML(username),
                                                XMLStringUtils.escapeXML(password),
                                                requestBuilder.toString());
            // In doGetNamedIds, false comes only from an HTTP 500 reply whose Content-Type
            // contains text/html; every other failure throws RNEnumRetrivalException, which leaves
            // this method.
            boolean success = doGetNamedIds(requestFields,
                                            batchRequest, url,
                                            namedIdsByField,
                                            useTrustStore,
                                            reqTimeout,
                                            maxEnumListSize,
                                            knownHierarchyFields);
            if (success)
            {
               i = j;
               // While isolating, each successful request lowers the count by its field count;
               // when the failed batch has been worked through, the cap rises to 20. Example: a
               // 100-field batch fails, 100 one-field requests follow, and after the 100th success
               // the count reaches 0 and the cap becomes 20.
               if (largeEnumsPresent &&
                   smallRequestsRemaining > 0)
               {
                  if ((smallRequestsRemaining -= requestFields.size()) <= 0)
                  {
                     maxRequestFields = MAX_REQUEST_FIELDS_SAFE;
                  }
               }
            }
            else if (requestFields.size() == 1)
            {
               // With one field in the batch, field is fieldsToQuery.get(i), the one that was
               // sent.
               String enumName = getQualifiedFieldName(field);
               //A request for this single field still failed, so its values cannot be retrieved
               EnumBlackList.add(enumName);
               logger.debug("The menu field '" + enumName + "' had so many values that they could not all be collected. The field is usable as a number type only: display values were not collected.");
               // The field is dropped by moving i past it, and any remaining isolation count is
               // abandoned in favour of 20-field batches.
               i++;
               smallRequestsRemaining = 0;
               maxRequestFields = MAX_REQUEST_FIELDS_SAFE;
            }
            else
            {
               // A multi-field batch failed, so its fields are resent one at a time.
               // smallRequestsRemaining is set only when no isolation is running, so a failed
               // 20-field batch starts a fresh run of 20 single requests.
               largeEnumsPresent = true;
               if (smallRequestsRemaining <= 0)
               {
                  maxRequestFields = 1;
                  smallRequestsRemaining = requestFields.size();
               }
            }

            // Reset for the next batch; j = i makes it start at the first unsettled field, which
            // after a failure is a retry.
            currentBatchItemCount = 0;
            requestBuilder.setLength(0);
            requestFields = new LinkedHashMap<>(MAX_BATCH_ITEMS);
            j = i;
         }
      }

      return namedIdsByField;
   }

   /**
    * Appends one field's batch items to requestBuilder, records its menu kind in requestFields and
    * returns how many items were added, 1 or 2. A type ending in NAMED_ID gets a flat request,
    * preceded by a hierarchy request when the table is not custom, the version is v1_4 and the
    * field's hierarchy request has not faulted before. Types that only contain NAMED_ID get a
    * hierarchy request alone.
    */
   private static int writeBatchItemsForField(MetaDataField field,
                                              String apiVersion,
                                              LinkedHashMap<MetaDataField, Integer> requestFields,
                                              StringBuilder requestBuilder)
   {
      int itemsWritten = 1;
      // Already XML-escaped, so it goes straight between the FieldName tags.
      String fieldName = getFieldName(field);
      requestBuilder.append(OPEN_BATCH_ITEM);
      if (field.getDataTypeName().endsWith("NAMED_ID"))
      {
         if (field.getTable().getIsCustom() ||
             !apiVersion.equals("v1_4") || //hierarchy request only tried with v1_4
             HierarchyBlackList.contains(fieldName)) //hierarchy request failed before
         {
            requestFields.put(field, FLAT_MENU);
         }
         else
         {
            // Two items: the hierarchy item is closed and a new item opened here, so the flat
            // request below lands in the second item, and the reply order matches, hierarchy
            // first.
            requestFields.put(field, UNKNOWN_MENU_TYPE);
            itemsWritten++;
            //Hierarchy request goes first; if it returns values the flat response is skipped
            requestBuilder.append(OPEN_NAMED_ID_HIERARCHY).append(apiVersion).append("\">");
            requestBuilder.append(OPEN_FIELD_NAME).append(fieldName).append(CLOSE_FIELD_NAME);
            requestBuilder.append(CLOSE_NAMED_ID_HIERARCHY);
            requestBuilder.append(CLOSE_BATCH_ITEM);
            requestBuilder.append(OPEN_BATCH_ITEM);
         }

         requestBuilder.append(OPEN_NAMED_ID).append(apiVersion).append("\">");
         // Only custom tables get a PackageName holding their escaped namespace; no hierarchy
         // request in this method carries one.
         if (field.getTable().getIsCustom())
         {
            String requestFieldPackageNameXml = XMLStringUtils.escapeXML(field.getTable().getNameSpace());
            requestBuilder.append(OPEN_PACKAGE_NAME).append(requestFieldPackageNameXml).append(CLOSE_PACKAGE_NAME);
         }

         requestBuilder.append(OPEN_FIELD_NAME).append(fieldName).append(CLOSE_FIELD_NAME);
         requestBuilder.append(CLOSE_NAMED_ID);

      }
      else //fields already known to be hierarchy type
      {
         requestFields.put(field, HIERARCHICAL_MENU);
         requestBuilder.append(OPEN_NAMED_ID_HIERARCHY).append(apiVersion).append("\">");
         requestBuilder.append(OPEN_FIELD_NAME).append(fieldName).append(CLOSE_FIELD_NAME);
         requestBuilder.append(CLOSE_NAMED_ID_HIERARCHY);
      }

      requestBuilder.append(CLOSE_BATCH_ITEM);

      return itemsWritten;
   }

   /**
    * Builds the name used for enumerations and for the field-selection blacklist check:
    * Table.Field for standard tables and namespace.Table.Field for custom ones, all XML-escaped.
    * Custom tables with the same name in different namespaces therefore get distinct names.
    */
   private static String getQualifiedFieldName(MetaDataField field)
   {
      if (field.getTable().getIsCustom())
      {
         return XMLStringUtils.escapeXML(field.getTable().getNameSpace()) + "." + getFieldName(field);
      }
      return getFieldName(field);
   }

   /**
    * Escapes the joined Table.Field string once; used inside request bodies and as the
    * HierarchyBlackList key.
    */
   private static String getFieldName(MetaDataField field)
   {
      return XMLStringUtils.escapeXML(field.getTable().getName() + "." + field.getName());
   }

   /**
    * Sends one Batch request and, on HTTP 200, reads the BatchResponse items in step with
    * requestFields, which must list fields in the order their items were written; each
    * UNKNOWN_MENU_TYPE field uses two items. Results go into rnNameIdLists and
    * knownHierarchyFields. Returns true after a complete 200 reply and false for an HTTP 500 with
    * an HTML body; throws RNEnumRetrivalException for a SOAP fault, any other status, a count
    * mismatch or an IOException.
    */
   private static boolean doGetNamedIds(LinkedHashMap<MetaDataField, Integer> requestFields,
                                        String request,
                                        String url,
                                        LinkedHashMap<MetaDataField, List<RNNamedIdVal>> rnNameIdLists,
                                        boolean useTrustStore,
                                        int reqTimeout,
                                        int maxEnumListSize,
                                        List<MetaDataField> knownHierarchyFields)
   {
      KeyStore trustStore;
      // The cached trust store is used only when asked for; otherwise null is passed to the
      // connection builder.
      if (useTrustStore)
      {
         TrustStoreCache cache = TrustStoreCache.getCache();
         trustStore = cache.getTrustStore();
      }
      else
      {
         trustStore = null;
      }

      try
      {
         HttpClientRequestBuilder builder = SOAPServiceRequestSender.buildSOAPConnection(url,
                                                                                         "Batch",
                                                                                         trustStore,
                                                                                         reqTimeout);
         builder.withInputString(request);
         // try-with-resources closes the response, and below it the stream and walker, on every
         // exit, including the mismatch exceptions.
         try (HttpResponse response = builder.build())
         {
            if (response.getResponseCode() == 200)
            {
               try (InputStream is = response.getInputStream();
                    XMLWalker walker = new XMLWalker(is);)
               {
                  //Skip the header
                  walker.enterRequiredElement("Envelope");
                  walker.enterElement("Header");
                  walker.skip();
                  walker.leaveElement();

                  walker.enterRequiredElement("Body");
                  walker.enterRequiredElement("BatchResponse");
                  // The LinkedHashMap iterates in the order the items were written, and that order
                  // is the only thing pairing a reply item with its field.
                  for (Map.Entry<MetaDataField, Integer> entry : requestFields.entrySet())
                  {
                     MetaDataField field = entry.getKey();
                     Integer type = entry.getValue();
                     if (walker.enterElement("BatchResponseItem"))
                     {
                        List<RNNamedIdVal> namedIdVals = parseNamedIdResponse
                        (
                           walker,
                           field,
                           type,
                           maxEnumListSize
                        );
                        // A null or empty list stores nothing, so a field missing from
                        // rnNameIdLists had no usable values; a HIERARCHICAL_MENU field is marked
                        // hierarchical only when it returned values.
                        if (namedIdVals != null &&
                            namedIdVals.size() > 0)
                        {
                           rnNameIdLists.put(field, namedIdVals);
                           if (type == HIERARCHICAL_MENU)
                           {
                              knownHierarchyFields.add(field);
                           }
                        }

                        // For a two-item field, leave the hierarchy reply and read the flat one.
                        // If the hierarchy request produced values, the field is recorded as
                        // hierarchical and the flat reply is skipped unread; otherwise the flat
                        // reply supplies the values.
                        if (type == UNKNOWN_MENU_TYPE)
                        {
                           walker.leaveElement();
                           if (walker.enterElement("BatchResponseItem"))
                           {
                              if (rnNameIdLists.containsKey(field))
                              {
                                 knownHierarchyFields.add(field);
                                 walker.skip();
                              }
                              else
                              {
                                 namedIdVals = parseNamedIdResponse(walker,
                                                                    field,
                                                                    FLAT_MENU,
                                                                    maxEnumListSize);
                                 if (namedIdVals != null &&
                                     namedIdVals.size() > 0
                                    )
                                 {
                                    rnNameIdLists.put(field, namedIdVals);
                                 }
                              }
                           }
                           else
                           {
                              throw new RNEnumRetrivalException("Mismatch between number of batch responses and number of fields");
                           }
                        }
                        // Leaves the last item read for this field, which is the second one for a
                        // two-item field.
                        walker.leaveElement();
                     }
                     else
                     {
                        throw new RNEnumRetrivalException("Mismatch between number of batch responses and number of fields");
                     }
                  }

                  // A leftover item means the reply held more items than were requested, which is
                  // treated the same as too few.
                  if (walker.enterElement("BatchResponseItem"))
                  {
                     throw new RNEnumRetrivalException("Mismatch between number of batch responses and number of fields");
                  }

                  return true;
               }
            }
            else if (response.getResponseCode() == 500)
            {
               // A 500 with an HTML body is not parsed and reaches the false return below, which
               // fetchNamedIDs answers by resending in smaller batches.
               if (!response.getHeader("Content-Type").contains("text/html"))
               {
                  try (InputStream is = response.getInputStream();)
                  {
                     String errorText = InputStreamUtility.getSOAPFault(is);
                     // The hint is added only when the whole fault text matches, ignoring case.
                     if ("access denied".equalsIgnoreCase(errorText))
                     {
                        errorText += ". Ensure the password is correct, the account is not locked and https is used.";
                     }
                     throw new RNEnumRetrivalException(errorText);
                  }
                  catch (RNEnumRetrivalException ex)
                  {
                     // Rethrown unchanged so that the fault text is not replaced by the generic
                     // message in the next catch.
                     throw ex;
                  }
                  catch (Exception ex)
                  {
                     throw new RNEnumRetrivalException("Batch request returned unparseable SOAP Fault");
                  }
               }
            }
            else
            {
               throw new RNEnumRetrivalException("Batch request returned unparsable error. HTTP Status Code: "
                                      + response.getResponseCode()
                                      + ". Message: " + response.getResponseMessage());
            }
         }
         return false;
      }
      catch (IOException ex)
      {
         // Any IOException while sending or reading is wrapped, keeping it as the cause.
         throw new RNEnumRetrivalException("Error opening batch enumeration retrieval request", ex);
      }
   }

   /**
    * Given the response from the soap call to get ID List, transforms it to internal representation
    * of NamedIDs.
    * @param walker XMLWalker at appropriate point in stream
    * @param requestField the Field that this selection list refers to
    * @param menuType the menu type the request was made for; a fault for UNKNOWN_MENU_TYPE only blacklists
    *                 the hierarchy request
    * @param maxEnumListSize maximum number of values, 0 for no limit
    * @return Named ID list, or null if the field was blacklisted
    */
   private static List<RNNamedIdVal> parseNamedIdResponse
   (
      XMLWalker walker,
      MetaDataField requestField,
      Integer menuType,
      int maxEnumListSize
   )
   {
      // The first child of the current BatchResponseItem tells a values reply from a fault; any
      // other element name throws.
      String responseMsg = walker.enterElement();
      if (responseMsg.equals("GetValuesForNamedIDResponseMsg") ||
          responseMsg.equals("GetValuesForNamedIDHierarchyResponseMsg")
         )
      {
         List<RNNamedIdVal> namedIdVals = new ArrayList<>();
         HashMap<String, RNNamedIdVal> valuesByName = new HashMap<>();
         // Counted only when a limit is set, because the && skips the increment when
         // maxEnumListSize is 0.
         int entryCount = 0;
         while (walker.enterElement("Entry"))
         {
            // Example: with a limit of 500 the 501st Entry enters this branch; the 500 values
            // already read are discarded and the field is blacklisted under its qualified name.
            if (maxEnumListSize != 0 &&
                 ++entryCount > maxEnumListSize)
            {
               String enumName = getQualifiedFieldName(requestField);
               EnumBlackList.add(enumName);
               logger.debug("The menu field '" + enumName + "' exceeded the size limit of " + maxEnumListSize + " set by the hub configuration. The field is usable as a number type only: display values were not collected.");
               //leave the entry and the response message
               walker.skip();
               walker.leaveElement();
               walker.skip();
               walker.leaveElement();
               return null;
            }
            else
            {
               String id;
               walker.enterRequiredElement("ID");

               // Flat replies carry the ID as an id attribute on the ID element; hierarchy replies
               // carry it as the element's text.
               if (responseMsg.equals("GetValuesForNamedIDResponseMsg")){
                  id = walker.getAttribute("id");
               }
               else {
                  id = walker.getString();
               }

               walker.leaveElement();
               walker.enterRequiredElement("Name");
               // Names are trimmed before the duplicate check, so names that differ only in
               // surrounding spaces count as duplicates.
               String name = walker.getString().trim();
               walker.leaveElement();

               String parentID = null;

               // ParentID is optional; a missing element, or one whose nil attribute is true,
               // leaves parentID null. A missing nil attribute is read as false.
               if (walker.enterElement("ParentID"))
               {
                  if (!walker.getAttribute("nil", "false").equals("true"))
                  {
                     parentID = walker.getString();
                  }
                  walker.leaveElement();
               }

               // Leaves the Entry element.
               walker.leaveElement();
               RNNamedIdVal rnVal = new RNNamedIdVal(id, name, parentID);
               namedIdVals.add(rnVal);
               // HashMap.put returns the earlier value stored under the same name, so both entries
               // are flagged. With three entries named alike, the second flags the first and
               // itself and the third flags the second and itself, so all three end up flagged.
               RNNamedIdVal existingVal = valuesByName.put(name, rnVal);
               if (existingVal != null)
               {
                  existingVal.isDuplicateName = true;
                  rnVal.isDuplicateName = true;
               }
            }
         }
         // Leaves the response message, so the caller's leaveElement then closes the
         // BatchResponseItem.
         walker.leaveElement();
         return namedIdVals;
      }
      else if(responseMsg.equals("RequestErrorFault"))
      {
         //The request failed for this field; do not request it this way again
         String enumName = getFieldName(requestField);
         // For a two-item field only the hierarchy request is blacklisted, and the flat item that
         // follows is still parsed. The key is the unqualified getFieldName form, which is what
         // writeBatchItemsForField checks.
         if (menuType == UNKNOWN_MENU_TYPE)
         {
            HierarchyBlackList.add(enumName);
         }
         else
         {
            EnumBlackList.add(enumName);
         }
         walker.skip();
         walker.leaveElement();
         return null;
      }
      else
      {
         throw new RNEnumRetrivalException("Unexpected batch response item: " + responseMsg);
      }
   }

   /**
    * Given a map of fields and named IDs will populate enumerations for the end point
    * @param endpoint end point to populate enumerations for
    * @param nameIdMap map of fields to Named IDs
    * @param knownHierarchyFields fields known to be hierarchical
    */
   private static void populateEndpoint(MetaDataEndPoint endpoint,
                                        HashMap<MetaDataField, List<RNNamedIdVal>> nameIdMap,
                                        List<MetaDataField> knownHierarchyFields)
   {
      // Two passes. First every known hierarchical field gets its enumeration and is grouped by
      // value count. Then every field whose type is not yet ENUMERATED_VALUE looks for a
      // hierarchical list of the same length whose IDs and names match position by position; a
      // match, which carries parent IDs, replaces the flat list. Example: a three-entry flat list
      // identical in order to a three-entry hierarchy takes on the hierarchy's parent links.
      HashMap<Integer, List<MetaDataField>> hierarchyCountMap = new HashMap<>(30);
      for (MetaDataField field : knownHierarchyFields)
      {
         // Never null here: doGetNamedIds adds a field to knownHierarchyFields only after storing
         // a non-empty list for it.
         List<RNNamedIdVal> nameIdList = nameIdMap.get(field);
         int enumCount = nameIdList.size();
         List<MetaDataField> hierFields = hierarchyCountMap.get(enumCount);
         if (hierFields == null)
         {
            hierarchyCountMap.put(enumCount, hierFields = new ArrayList<>());
         }
         hierFields.add(field);
         // setEnumerationsForField sets the type to ENUMERATED_VALUE, and that is what makes the
         // second loop skip these fields.
         setEnumerationsForField(endpoint, field, nameIdList);
      }

      for (Map.Entry<MetaDataField, List<RNNamedIdVal>> entry : nameIdMap.entrySet())
      {
         MetaDataField field = entry.getKey();
         if (field.getType() == MetaDataFieldType.ENUMERATED_VALUE)
         {
            continue;
         }

         List<RNNamedIdVal> flatNameIdList = entry.getValue();
         List<RNNamedIdVal> matchingHierarchyList = null;
         int listSize = flatNameIdList.size();
         // Only lists of equal length can match, so the count map narrows the candidates.
         List<MetaDataField> potentialsList = hierarchyCountMap.get(listSize);
         if (potentialsList != null)
         {
            // The first candidate that matches at every position wins; any mismatch moves straight
            // on to the next candidate.
            nextCandidate:
            for (MetaDataField hierarchyField : potentialsList)
            {
               List<RNNamedIdVal> hierachicalNameIdList = nameIdMap.get(hierarchyField);
               for (int i = 0; i < listSize; i++)
               {
                  RNNamedIdVal flatEnum = flatNameIdList.get(i);
                  RNNamedIdVal hierEnum = hierachicalNameIdList.get(i);
                  if (!flatEnum.id.equals(hierEnum.id) ||
                      !flatEnum.name.equals(hierEnum.name))
                  {
                     continue nextCandidate;
                  }
               }

               matchingHierarchyList = hierachicalNameIdList;
               break;
            }
         }

         setEnumerationsForField(endpoint,
                                 field,
                                 matchingHierarchyList != null ? matchingHierarchyList : flatNameIdList);
      }
   }

   /**
    * Builds the enumeration under the field's qualified name, registers it on the endpoint and
    * switches the field to it; the type change also marks the field as done for populateEndpoint.
    */
   private static void setEnumerationsForField(MetaDataEndPoint endpoint, MetaDataField field, List<RNNamedIdVal> nameIdList)
   {
      String enumName = getQualifiedFieldName(field);
      MetaDataEnumeration metaEnum = createFromNamedIds(nameIdList, enumName);
      endpoint.addEnumeration(metaEnum);
      field.setType(MetaDataFieldType.ENUMERATED_VALUE);
      field.setFieldEnum(metaEnum);
   }

   /**
    *
    * Creates a standard enumeration object from a named ID list.
    * @param vals list of named ID's for an enumeration
    * @param enumName name that will be used for enum (must be unique)
    * @return created enumeration
    */
   private static MetaDataEnumeration createFromNamedIds(List<RNNamedIdVal> vals, String enumName)
   {
      MetaDataEnumeration metaEnum = new MetaDataEnumeration(enumName, enumName, MetaDataFieldType.STRING);
      //Values by ID, used to link each value to its parent
      HashMap<String, MetaDataEnumValue> valsById = new HashMap<>((int)(vals.size()/0.8));
      boolean hasParent = false;
      boolean dupesAlreadyLogged = false;
      for (RNNamedIdVal rnVal : vals)
      {
         String val = rnVal.name;
         String display = null;
         // A duplicated name gets a value made unique by appending the ID, while the display keeps
         // the plain name. Example: two entries named Other with IDs 5 and 9 become Other(ID 5)
         // and Other(ID 9), both shown as Other.
         if (rnVal.isDuplicateName)
         {
            val = rnVal.name + "(ID " + rnVal.id + ")";
            display = rnVal.name;
         }

         // The duplicate-ID check runs only with debug logging on, and it stops after the first
         // hit, so the message is logged once per enumeration; it runs before addValue below, so
         // it sees earlier entries only.
         if (logger.isDebugEnabled() &&
             !dupesAlreadyLogged &&
             rnVal.id != null)
         {
            dupesAlreadyLogged = metaEnum.getValueById(rnVal.id) != null;
            if (dupesAlreadyLogged){
               logger.debug("The menu field '" + enumName + "' contained items with duplicate IDs, so the last of each conflicting item has replaced prior item(s).");
            }

         }
         // valsById keeps the last value for a repeated ID, so the parent links below use that
         // value.
         valsById.put(rnVal.id, metaEnum.addValue(rnVal.id, val, display, false));
         if (rnVal.parentId != null)
         {
            hasParent = true;
         }
      }

      // Parents are linked in a second pass because a parent may come after its child in the list;
      // a parent ID with no matching value leaves the child unlinked. The pass is skipped when no
      // entry has a parent ID.
      if (hasParent)
      {
         for (RNNamedIdVal rnVal : vals)
         {
            if (rnVal.parentId != null)
            {
               MetaDataEnumValue val = valsById.get(rnVal.id);
               MetaDataEnumValue parent = valsById.get(rnVal.parentId);
               if (val != null && parent != null)
               {
                  val.setDisplayParent(parent);
               }
            }
         }
      }

      return metaEnum;
   }

   /**
    * One parsed entry: ID, trimmed name and optional parent ID. isDuplicateName is set during
    * parsing when another entry in the same reply has the same name, and createFromNamedIds reads
    * it.
    */
   private static final class RNNamedIdVal
   {
      public final String id;
      public final String name;
      public final String parentId;
      public boolean isDuplicateName = false;

      RNNamedIdVal(String id, String name, String parentId)
      {
         this.id = id;
         this.name = name;
         this.parentId = parentId;
      }
   }
}
