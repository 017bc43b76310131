/*
 * Builds localized user-facing messages. Each one loads a template from an XLIFF resource bundle
 * and replaces "{0}" (and sometimes "{1}") with a value. That value comes from an EL expression
 * over page bindings, page-flow scope or view scope, or is passed in by the caller. The named
 * message getters reload their template on every call and write the result into a static field
 * before returning it, so those fields are shared by all instances and hold only the last message
 * built. The map-returning getters wrap the parameterized methods in HashMaps with an overridden
 * get, so a page can pass one, two or three arguments through chained lookups such as map[a][b].
 * getObjectName and getObjectId turn lowercase plural object keys into bundle text or into object
 * identifiers.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;

public class StringUtil {
    
  /**
   * Each of these static fields is overwritten by its getter before use, so its value between
   * calls is only the last message built, never a cached template.
   */
  protected static String NoteCreatedMsg;
  protected static String PersonRelationshipCreatedMsg;
  protected static String OrganizationRelationshipCreatedMsg;
  protected static String LeadConvertedToOppty;
  protected static String DealApprovedMsg;
  protected static String DealSubmitForApprovalMsg;
  protected static String DealWithdrawMsg;
  protected static String DealRejectedMsg;
  protected static String DealReturnedMsg;
  protected static String LeadRetired;
  protected static String LeadQualified;
  protected static String LeadUnqualified;
  protected static String LeadAccepted;
  protected static String LeadRejected;
  protected static String CallLogCreatedMsg;
  protected static String CallEmailCreatedMsg;
  protected static String CallTextCreatedMsg;
  protected static String Calendar_Emailed;
  protected static String Calendar_Callwith;
  protected static String Calendar_RepeatInvalidDate;
  protected static String CallReportSharedOnSocial;
  protected static String CreatePageHeader;
  protected static String EditPageHeader;
  /**
   * Loaded once when the class initializes; every lookup in this class reads keys from this one
   * bundle.
   */
  private static ResourceBundle resourceBundle = 
                                  XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");

  
  /**
   * Reads the note text from the NoteTxt binding. String.replace substitutes every "{0}" in the
   * template, not just the first. A template without "{0}" is returned as loaded.
   */
  public String getNoteCreatedMsg() {
    NoteCreatedMsg = resourceBundle.getString("NoteCreatedMsg");
    String note =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.NoteTxt.inputValue}");
    if (NoteCreatedMsg.contains("{0}")) {
      NoteCreatedMsg = NoteCreatedMsg.replace("{0}", note);
    }
    return NoteCreatedMsg;
  }
  /**
   * Returns an empty string when the party name is null or empty, but only if the template has
   * "{0}". A template with no placeholder is returned even when the name is missing.
   */
  public String getPersonRelationshipCreatedMsg() {
    PersonRelationshipCreatedMsg = resourceBundle.getString("PersonRelationshipCreatedMsg");
    String partyName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.ObjectPartyName.inputValue}");
    if (PersonRelationshipCreatedMsg.contains("{0}")) {
      if (partyName == null || partyName.equals("")) {
        return "";
      }
      PersonRelationshipCreatedMsg = PersonRelationshipCreatedMsg.replace("{0}", partyName);
    }
    return PersonRelationshipCreatedMsg;
  }
  
  /**
   * Same rule as the relationship message, using the Subject binding. An empty or null subject
   * yields "" only when the template expects a value.
   */
  public String getCallReportSharedOnSocial() {
    CallReportSharedOnSocial = resourceBundle.getString("CallReportSharedOnSocial");
    String subject =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.Subject.inputValue}");
    if (CallReportSharedOnSocial.contains("{0}")) {
      if (subject == null || subject.equals("")) {
        return "";
      }
      CallReportSharedOnSocial = CallReportSharedOnSocial.replace("{0}", subject);
    }
    return CallReportSharedOnSocial;
  }

  /**
   * Reads SubjectPartyName rather than ObjectPartyName. Otherwise it follows the person message:
   * empty result for a missing name when "{0}" is present.
   */
  public String getOrganizationRelationshipCreatedMsg() {
    OrganizationRelationshipCreatedMsg =
      resourceBundle.getString("OrganizationRelationshipCreatedMsg");
    String partyName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.SubjectPartyName.inputValue}");
    if (OrganizationRelationshipCreatedMsg.contains("{0}")) {
      if (partyName == null || partyName.equals("")) {
        return "";
      }
      OrganizationRelationshipCreatedMsg =
          OrganizationRelationshipCreatedMsg.replace("{0}", partyName);
    }
    return OrganizationRelationshipCreatedMsg;
  }

  /**
   * List-page variant that takes the row name from pageFlowScope. It fills both placeholders with
   * the same name, and only when the template has both "{0}" and "{1}" and the name is non-empty.
   * Otherwise the raw template, placeholders included, is returned.
   */
  public String getLeadConvertedToOppty() {
    LeadConvertedToOppty = resourceBundle.getString("LeadConvertedToOppty");
    try {
      String rowName =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.row.Name}");
      if (LeadConvertedToOppty.contains("{0}") &&
          LeadConvertedToOppty.contains("{1}") && !rowName.isEmpty()) {
        LeadConvertedToOppty =
            LeadConvertedToOppty.replace("{0}", rowName); //name of the lead
        LeadConvertedToOppty =
            LeadConvertedToOppty.replace("{1}", rowName); //name of the opportunity
      }
    } catch (Exception e) {
    }
    return LeadConvertedToOppty;
  }

  /**
   * Detail-page variant that reads the name from the Name binding instead of page-flow scope. It
   * has no empty check and no try/catch.
   */
  public String getLeadConvertedToOpptyDetail() {
    LeadConvertedToOppty = resourceBundle.getString("LeadConvertedToOppty");
    String rowName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.Name.inputValue}");
    if (LeadConvertedToOppty.contains("{0}") &&
        LeadConvertedToOppty.contains("{1}")) {
      LeadConvertedToOppty =
          LeadConvertedToOppty.replace("{0}", rowName); //name of the lead
      LeadConvertedToOppty =
          LeadConvertedToOppty.replace("{1}", rowName); //name of the opportunity
    }
    return LeadConvertedToOppty;
  }


  /**
   * Fills "{0}" with the page-flow row name when it is non-empty. Exceptions leave the raw
   * template as the result.
   */
  public String getLeadRetired() {
    LeadRetired = resourceBundle.getString("LeadRetired");
    try {
      String rowName =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.row.Name}");
      if (LeadRetired.contains("{0}") && !rowName.isEmpty()) {
        LeadRetired = LeadRetired.replace("{0}", rowName);
      }
    } catch (Exception e) {
    }
    return LeadRetired;
  }

  /**
   * Detail-page variant of the retired message, reading the Name binding and substituting without
   * an empty check.
   */
  public String getLeadRetiredDetail() {
    LeadRetired = resourceBundle.getString("LeadRetired");
    String rowName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.Name.inputValue}");
    if (LeadRetired.contains("{0}")) {
      LeadRetired = LeadRetired.replace("{0}", rowName);
    }
    return LeadRetired;
  }
  
  /**
   * This method and the next three lead-status getters share one pattern: load their own key, then
   * replace "{0}" with the Name binding.
   */
  public String getLeadQualified() {
    LeadQualified = resourceBundle.getString("LeadQualified");
    String rowName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.Name.inputValue}");
    if (LeadQualified.contains("{0}")) {
      LeadQualified = LeadQualified.replace("{0}", rowName);
    }
    return LeadQualified;
  }

  public String getLeadUnqualified() {
    LeadUnqualified = resourceBundle.getString("LeadUnqualified");
    String rowName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.Name.inputValue}");
    if (LeadUnqualified.contains("{0}")) {
      LeadUnqualified = LeadUnqualified.replace("{0}", rowName);
    }
    return LeadUnqualified;
  }
  
  public String getLeadAccepted() {
    LeadAccepted = resourceBundle.getString("LeadAccepted");
    String rowName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.Name.inputValue}");
    if (LeadAccepted.contains("{0}")) {
  LeadAccepted = LeadAccepted.replace("{0}", rowName);
    }
    return LeadAccepted;
  }
    
  public String getLeadRejected() {
    LeadRejected = resourceBundle.getString("LeadRejected");
    String rowName =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.Name.inputValue}");
    if (LeadRejected.contains("{0}")) {
      LeadRejected = LeadRejected.replace("{0}", rowName);
    }
    return LeadRejected;
  }
  
  /**
   * The five deal messages all substitute the DealNumber binding into their own template. For
   * example, a template "Deal {0} approved" with number 42 gives "Deal 42 approved".
   */
  public String getDealApprovedMsg() {
    DealApprovedMsg = resourceBundle.getString("DealApprovedMsg");
    String dealNumber =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.DealNumber.inputValue}");
    if (DealApprovedMsg.contains("{0}")) {
      DealApprovedMsg = DealApprovedMsg.replace("{0}", dealNumber);
    }
    return DealApprovedMsg;
  }
 
  public String getDealSubmitForApprovalMsg() {
    DealSubmitForApprovalMsg = resourceBundle.getString("DealSubmitForApprovalMsg");
    String dealNumber =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.DealNumber.inputValue}");
      if (DealSubmitForApprovalMsg.contains("{0}")) {
        DealSubmitForApprovalMsg = DealSubmitForApprovalMsg.replace("{0}", dealNumber);
      }
    return DealSubmitForApprovalMsg;
  }

  public String getDealWithdrawMsg() {
    DealWithdrawMsg = resourceBundle.getString("DealWithdrawMsg");
    String dealNumber =
       (String)AdfmfJavaUtilities.getELValue("#{bindings.DealNumber.inputValue}");
        if (DealWithdrawMsg.contains("{0}")) {
          DealWithdrawMsg = DealWithdrawMsg.replace("{0}", dealNumber);
        }
    return DealWithdrawMsg;
  }

  public String getDealRejectedMsg() {
    DealRejectedMsg = resourceBundle.getString("DealRejectedMsg");
    String dealNumber =
        (String)AdfmfJavaUtilities.getELValue("#{bindings.DealNumber.inputValue}");
        if (DealRejectedMsg.contains("{0}")) {
          DealRejectedMsg = DealRejectedMsg.replace("{0}", dealNumber);
        }
    return DealRejectedMsg;
  }

  public String getDealReturnedMsg() {
    DealReturnedMsg = resourceBundle.getString("DealReturnedMsg");
    String dealNumber =
       (String)AdfmfJavaUtilities.getELValue("#{bindings.DealNumber.inputValue}");
        if (DealReturnedMsg.contains("{0}")) {
          DealReturnedMsg = DealReturnedMsg.replace("{0}", dealNumber);
        }
    return DealReturnedMsg;
  }

  /**
   * Static, unlike the lead and deal getters, so it can be called without an instance. The name
   * comes from viewScope.personName, which the calling view must set first.
   */
  public static String getCallLogCreatedMsg() {
    CallLogCreatedMsg = resourceBundle.getString("CallLogCreatedMsg");
    String personName =
      (String)AdfmfJavaUtilities.getELValue("#{viewScope.personName}");
        if (CallLogCreatedMsg.contains("{0}")) {
          CallLogCreatedMsg = CallLogCreatedMsg.replace("{0}", personName);
        }
    return CallLogCreatedMsg;
  }  
    
  public static String getCallEmailCreatedMsg() {
      CallEmailCreatedMsg = resourceBundle.getString("CallEmailCreatedMsg");
      String personName =
        (String)AdfmfJavaUtilities.getELValue("#{viewScope.personName}");
          if (CallEmailCreatedMsg.contains("{0}")) {
            CallEmailCreatedMsg = CallEmailCreatedMsg.replace("{0}", personName);
          }
      return CallEmailCreatedMsg;
  }
    
  public static String getCallTextCreatedMsg() {
      CallTextCreatedMsg = resourceBundle.getString("CallTextCreatedMsg");
      String personName =
        (String)AdfmfJavaUtilities.getELValue("#{viewScope.personName}");
          if (CallTextCreatedMsg.contains("{0}")) {
            CallTextCreatedMsg = CallTextCreatedMsg.replace("{0}", personName);
          }
      return CallTextCreatedMsg;
  }

  public static String getCalendar_Emailed() {
      Calendar_Emailed = resourceBundle.getString("Calendar_Emailed");
      String personName =
        (String)AdfmfJavaUtilities.getELValue("#{viewScope.personName}");
          if (Calendar_Emailed.contains("{0}")) {
            Calendar_Emailed = Calendar_Emailed.replace("{0}", personName);
          }
      return Calendar_Emailed;
  }
    
  /**
   * Loads the Calendar_Texted template but stores the result in the Calendar_Emailed field.
   * Substitution still uses viewScope.personName.
   */
  public static String getCalendar_Texted() {
      Calendar_Emailed = resourceBundle.getString("Calendar_Texted");
      String personName =
        (String)AdfmfJavaUtilities.getELValue("#{viewScope.personName}");
          if (Calendar_Emailed.contains("{0}")) {
            Calendar_Emailed = Calendar_Emailed.replace("{0}", personName);
          }
      return Calendar_Emailed;
  }
  /**
   * The object name comes from the caller rather than from EL, so it is inserted exactly as
   * passed.
   */
  public static String getCreatePageHeader(String objectName) {
      CreatePageHeader = resourceBundle.getString("CreatePageHeader");
          if (CreatePageHeader.contains("{0}")) {
            CreatePageHeader = CreatePageHeader.replace("{0}", objectName);
          }
      return CreatePageHeader;
  }
  public static String getEditPageHeader(String objectName) {
      EditPageHeader = resourceBundle.getString("EditPageHeader");
          if (EditPageHeader.contains("{0}")) {
            EditPageHeader = EditPageHeader.replace("{0}", objectName);
          }
      return EditPageHeader;
  } 
  public static String getCalendar_Callwith() {
      Calendar_Callwith = resourceBundle.getString("Calendar_Callwith");
      String personName =
        (String)AdfmfJavaUtilities.getELValue("#{viewScope.personName}");
          if (Calendar_Callwith.contains("{0}")) {
            Calendar_Callwith = Calendar_Callwith.replace("{0}", personName);
          }
      return Calendar_Callwith;
  }
  /**
   * Reads the activity start date binding and casts it to String before inserting it into the
   * template.
   */
  public static String getCalendar_RepeatInvalidDate() {
      Calendar_RepeatInvalidDate = resourceBundle.getString("Calendar_RepeatInvalidDate");
      String startDate =
      (String)AdfmfJavaUtilities.getELValue("#{bindings.ActivityStartDate.inputValue}");
          if (Calendar_RepeatInvalidDate.contains("{0}")) {
            Calendar_RepeatInvalidDate = Calendar_RepeatInvalidDate.replace("{0}", startDate);
          }
      return Calendar_RepeatInvalidDate;
  }
       /**
        * Treats both arguments as bundle keys: the placeholder key is translated too before
        * substitution. For example, key A with template "New {0}" and key B resolving to "Task"
        * gives "New Task".
        */
       public Object getConcat_TranslatedString(Object str,Object placeHolderValue) {
          String translatedString = resourceBundle.getString(str.toString());
          String placeHolderString = resourceBundle.getString(placeHolderValue.toString());

            if(translatedString.contains("{0}")){
                translatedString = translatedString.replace("{0}",placeHolderString);
            }

          return translatedString;
        }

        /**
         * Only the first argument is a bundle key; the second is inserted literally through
         * toString().
         */
        public Object getTranslatedString(Object str,Object placeHolderValue) {
            String translatedString = resourceBundle.getString(str.toString());
            if(translatedString.contains("{0}")){
             translatedString = translatedString.replace("{0}",placeHolderValue.toString());
            }
             return translatedString;
            }
  
  
        /**
         * Wraps the inserted value in <b> tags, so the result is markup meant for a component that
         * renders HTML. For example, "Results for {0}" with "pump" gives "Results for
         * <b>pump</b>".
         */
        public Object getTranslatedSearchString(Object str,Object placeHolderValue) {
            String translatedString = resourceBundle.getString(str.toString());
            if(translatedString.contains("{0}")){
                String pp = "<b>"+ placeHolderValue.toString() + "</b>";
                translatedString = translatedString.replace("{0}",pp );
             }
             return translatedString;
            }
    
    /**
     * Adapter for EL, which calls this as a property (concat_TranslatedString) and indexes it
     * twice: map[key][placeholderKey] reaches the two-argument method. The maps hold no entries;
     * only get is overridden, so size, containsKey or iteration show nothing. Each outer get
     * builds a new inner map, and nothing is cached.
     */
    public Map<Object,Map<Object,Object>> getConcat_TranslatedString()
    {

        return new HashMap<Object,Map<Object, Object>>() {
            @Override
            public Map<Object, Object> get(Object input1) {
                return new HashMap<Object,Object>()
                 {
                    @Override
                     public Object get(Object input2) {

                        return getConcat_TranslatedString(input1, input2);
                    }
                   };
            }
        };
    }
    /**
     * Same two-level adapter for the literal-placeholder translation.
     */
    public Map<Object,Map<Object,Object>> getTranslatedString()
    {

        return new HashMap<Object,Map<Object, Object>>() {
            @Override
            public Map<Object, Object> get(Object input1) {
                return new HashMap<Object,Object>()
                 {
                    @Override
                     public Object get(Object input2) {

                        return getTranslatedString(input1, input2);
                    }
                   };
            }
        };
    }
    
    /**
     * Same two-level adapter for the bold search translation.
     */
    public Map<Object,Map<Object,Object>> getTranslatedSearchString()
  {

      return new HashMap<Object,Map<Object, Object>>() {
          @Override
          public Map<Object, Object> get(Object input1) {
              return new HashMap<Object,Object>()
               {
                  @Override
                   public Object get(Object input2) {

                      return getTranslatedSearchString(input1, input2);
                  }
                 };
          }
      };
  }
  
    /**
     * Single-level adapter: a null key gives an empty string; any other key is resolved through
     * getObjectName.
     */
    public Map<Object,Object> getTranslatedStringForObjectType()
    {

        return new HashMap<Object,Object>() {
            public Object get(Object input1) {
                if(input1!= null)
              return getObjectName(input1.toString());
                              return "";
            }
        };
    }

/**
 * Maps known plural object keys to bundle keys for their display names. Any other value is treated
 * as a feature id. For example, "leads" returns the Lead entry, and an id whose lookup throws is
 * returned unchanged.
 */
private String getObjectName(String str){
    switch (str) {
        case "opportunities" : 
        return resourceBundle.getString("Opportunity");
        case "callreports" :
        return resourceBundle.getString("Calendar_CallReport");
        case "appointments" :
        return resourceBundle.getString("Calendar_Appointment");
        case "tasks" :
        return resourceBundle.getString("Task");
        case "accounts" :
        return resourceBundle.getString("Account");
        case "partners" :
        return resourceBundle.getString("Partner");
        case "contacts" :
        return resourceBundle.getString("Contact");
        case "leads" :
        return resourceBundle.getString("Lead");
        case "deals" :
        return resourceBundle.getString("DealsTab");
        case "serviceRequests" :
        return resourceBundle.getString("ServiceRequest");
        default :
            try{
                // Asks the container for the feature with this id and returns its display name.
                // Any exception from the lookup or from getName falls back to returning the input
                // string.
                FeatureInformation featureInfo = AdfmfContainerUtilities.getFeatureById(str);
                return featureInfo.getName();
            }
            catch(Exception e){
                   return str;
            }
     }
      
    }
    
    /**
     * Three-level adapter for EL: map[status][objectKey][recordName] reaches the three-argument
     * method.
     */
    public Map<Object,Map<Object,Map<Object,Object>>> getTranslatedStringPTQ()
    {
        return new HashMap<Object,Map<Object,Map<Object, Object>>>() 
        {
            @Override
            public Map<Object,Map<Object, Object>> get(Object input1) {
                return new HashMap<Object,Map<Object,Object>>() {
                    @Override
                    public Map<Object, Object> get(Object input2) {

                        return new HashMap<Object,Object>() {
                            @Override
                             public Object get(Object input3) {

                                return getTranslatedStringPTQ(input1, input2, input3);
                            }
                           };

                    }
                };
            }
        };
    }
    /**
     * The status code picks the bundle key: "c" gives CreatedOffline, "u" and "b" both give
     * UpdatedOffline, and "d" gives DeletedOffline. Any other value is used directly as the key.
     * For example ("c", "tasks", "Call") fills "{0}" with the Task display text and "{1}" with
     * "Call".
     */
    public String getTranslatedStringPTQ(Object str, Object placeHolderValue1, Object placeHolderValue2)
    {

        // 1st placeholder field for getting status create,update,delete
        // 2nd placeholder field for getting Object name (like service Request.)
        // 3rd placeholder field for record name (ex "details")
     
        String transactionStatus = str.toString();
        switch (transactionStatus) {
            case "c" : {
                transactionStatus = "CreatedOffline";
                break;
            }
            case "u" : {
                transactionStatus = "UpdatedOffline";
                break;
            }
            case "b" : {
                transactionStatus = "UpdatedOffline";
                break;
            }
            case "d" : {
                transactionStatus = "DeletedOffline";
                break;
            }
        }
    
        // This lookup sits outside the try, so a missing bundle key raises ResourceBundle's
        // MissingResourceException to the caller instead of producing an empty result.
        transactionStatus = resourceBundle.getString(transactionStatus);
        // Stays empty unless the status template contains both "{0}" and "{1}", or if any
        // exception occurs inside the try.
        String PTQ_TranslatedString ="";
        try{
            // An unrecognized object key goes through the feature lookup, so the first placeholder
            // may become a feature name or the raw key.
            String ObjectName = getObjectName(placeHolderValue1.toString());
              String recordName = placeHolderValue2.toString();
              if(transactionStatus.contains("{0}") && transactionStatus.contains("{1}"))
              {   
                   ObjectName = !ObjectName.isEmpty() ? ObjectName :"";
                   recordName = !recordName.isEmpty() ? recordName :"";
                  PTQ_TranslatedString = transactionStatus.replace("{0}",ObjectName);
                  PTQ_TranslatedString = PTQ_TranslatedString.replace("{1}",recordName);
              }
        }catch(Exception e)
        {
            }
        return  PTQ_TranslatedString;
       }
    /**
     * Maps the same plural keys to object identifiers without touching the bundle; some differ
     * from the key's wording, such as accounts to Organization, contacts to Person and partners to
     * PartnerProfile. Unknown keys are returned unchanged.
     */
    public String getObjectId(String str){
        switch (str) {
            case "opportunities" : 
            return "Opportunity";
            case "callreports" :
            return "CallReport";
            case "appointments" :
            return "Appointment";
            case "tasks" :
            return "Task";
            case "accounts" :
            return "Organization";
            case "partners" :
            return "PartnerProfile";
            case "contacts" :
            return "Person";
            case "leads" :
            return "Lead";
            case "deals" :
            return "Deal";
            case "serviceRequests" :
            return "ServiceRequest";
            default :
               return str;
         }
          
        }
      
    }
