/*
 * Supplies display values and filter state to the service request message and milestone pages
 * through EL bindings. Message fields read from the current bindings become localized labels,
 * shortened summaries and processed content. The message-type filter and the milestone filter each
 * remember their selection and the SR it was made for, and the reset-command setters restore the
 * defaults when a different SR is shown. Many getters return a HashMap whose get is overridden, so
 * a page expression can pass one or more keys in turn as arguments to the matching method. Setters
 * fire property change events through one shared PropertyChangeSupport so that bound components
 * refresh.
 */
package oracle.apps.crm.mobile.ui.bean.serviceRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.mobile.ui.CommonUtilBean;
import oracle.apps.crm.mobile.ui.DateTimeUtilities;
import oracle.apps.crm.mobile.ui.serviceRequest.rest.SRMessageLookups;
import oracle.apps.crm.mobile.ui.serviceRequest.utils.SRMessageUtils;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Bean holding display logic for the service request message and milestone pages.
 */


public class SRCustomBean {

  /**
   * Shared logger for date parse failures and milestone filter tracing; every message in this
   * class is written at SEVERE, so each one appears whenever SEVERE is loggable.
   */
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(SRCustomBean.class);

  /**
   * Both meaning fields are set back to null at the start of their getters, so a missing or
   * unrecognised code always yields null, never a label left over from an earlier row.
   */
  private String currentMessageTypeMeaning;
  private String currentChannelTypeMeaning;
  private String messageContentProcessed;
  private String checkPartnerAll;

  public SRCustomBean() {
  }


  /**
   * Reads MessageTypeCd from the current bindings and compares it, ignoring case, against the six
   * known codes, returning the localized label fixed when the class was initialised. For example
   * "ora_svc_forward" returns the "Forward" resource text, and any other code returns null.
   */
  public String getCurrentMessageTypeMeaning() {
    currentMessageTypeMeaning = null;
    String messageTypeCd = null;
    // The binding is read twice, once for the null test and once for the cast; a value that is not
    // a String would throw ClassCastException at the cast.
    if (AdfmfJavaUtilities.getELValue("#{bindings.MessageTypeCd.inputValue}") != null) {
      messageTypeCd = (String) AdfmfJavaUtilities.getELValue("#{bindings.MessageTypeCd.inputValue}");
    }
    if (messageTypeCd == null) {
      return null;
    }
    if (messageTypeCd.equalsIgnoreCase("ORA_SVC_CUSTOMER_ENTRY")) {
      return L_MESSAGE_TYPE_CUSTOMER_ENTRY;
    }
    if (messageTypeCd.equalsIgnoreCase("ORA_SVC_FORWARD")) {
      return L_MESSAGE_TYPE_FORWARD;
    }
    if (messageTypeCd.equalsIgnoreCase("ORA_SVC_INTERNAL_NOTE")) {
      return L_MESSAGE_TYPE_INTERNAL_NOTE;
    }
    if (messageTypeCd.equalsIgnoreCase("ORA_SVC_RESPONSE")) {
      return L_MESSAGE_TYPE_RESPONSE;
    }
    if (messageTypeCd.equalsIgnoreCase("ORA_SVC_SYSTEM_NOTE")) {
      return L_MESSAGE_TYPE_SYSTEM_NOTE;
    }
    if (messageTypeCd.equalsIgnoreCase("ORA_SVC_SYSTEM_RESPONSE")) {
      return L_MESSAGE_TYPE_SYSTEM_RESPONSE;
    }
    return currentMessageTypeMeaning;
  }


  /**
   * Same pattern for ChannelTypeCd, but the three labels are fixed English strings rather than
   * resource messages. Other codes, including ORA_SVC_NONE, which getCustomChannelTypesArray
   * offers as the default, give null.
   */
  public String getCurrentChannelTypeMeaning() {
    currentChannelTypeMeaning = null;
    String channelTypeCd = null;
    if (AdfmfJavaUtilities.getELValue("#{bindings.ChannelTypeCd.inputValue}") != null) {
      channelTypeCd = (String) AdfmfJavaUtilities.getELValue("#{bindings.ChannelTypeCd.inputValue}");
    }
    if (channelTypeCd == null) {
      return null;
    }
    if (channelTypeCd.equalsIgnoreCase("ORA_SVC_EMAIL")) {
      return "E-Mail";
    }
    if (channelTypeCd.equalsIgnoreCase("ORA_SVC_PHONE")) {
      return "Phone";
    }
    if (channelTypeCd.equalsIgnoreCase("ORA_SVC_WEB")) {
      return "Web";
    }
    return currentChannelTypeMeaning;
  }


  /**
   * Map version of getMessageContentSummary() method.
   * @return
   */
  public Map<Object, Object> getMessageContentSummary() {
      // EL cannot pass arguments to a getter, so this map turns the key of an expression such as
      // messageContentSummary[row.MessageContent] into the argument of the String overload.
      // Nothing is stored, and a new map is created on each access.
      return new java.util.HashMap<Object, Object>() {
          public Object get(Object fullMC) {
              return getMessageContentSummary(fullMC);
          }
      };
  }


  /**
   * Returns the message content, shortened when it exceeds the allowed length.
   *
   * @param fullMC
   * @return
   */

  public String  getMessageContentSummary(Object fullMC) {
              // The argument must be a String or null; null content gives null.
              String fullMessageContent = (String) fullMC; // acquire input MessageContent
              if ( fullMessageContent == null) {
                return null;
              }
              // The div widths are adjusted before measuring, so the length checked is that of the
              // adjusted text.
              fullMessageContent = SRMessageUtils.replaceDivWidth(fullMessageContent);
              // lengthExceeded returns -1 when the text fits, and otherwise a cut position that
              // computeReducedText uses to shorten the adjusted text. When no cut is needed the
              // original argument is returned, not the adjusted copy.
              int truncateLength = SRMessageUtils.lengthExceeded(fullMessageContent);
              if (truncateLength > -1) {
                return SRMessageUtils.computeReducedText( fullMessageContent, truncateLength);
              }
              return (String) fullMC;
  }


  /**
   * Reads MessageContent from the current bindings. If processPlainTextField returns a non-null
   * value it is used as is; a null result sends the content through processRTF instead.
   */
  public String getMessageContentProcessed() {
      String fullMessageContent = null;
      if (AdfmfJavaUtilities.getELValue("#{bindings.MessageContent.inputValue}") != null) {
        fullMessageContent = (String) AdfmfJavaUtilities.getELValue("#{bindings.MessageContent.inputValue}");
      }
      if (fullMessageContent == null) {
        return null;
      }
      // plain text content is returned as processed; otherwise the content is handled as RTF
      String checkPlainText = SRMessageUtils.processPlainTextField(fullMessageContent);
      if (checkPlainText != null)  {
        return checkPlainText;
      }

      return SRMessageUtils.processRTF( fullMessageContent);
  }
  /******************************************************************************************************************************************
   * messageTypesArray - SelectItem[] for the message type filter
   ******************************************************************************************************************************************
   */

  private String selectedMessageType;
  /**
   * A null value means no explicit filter selection; getSelectedMessageTypes treats null and an
   * empty array the same way and substitutes a one-element array holding "All".
   */
  private Object[] selectedMessageTypes = null;
  /**
   * Cached role-specific list for the filter; getMessageTypesArray drops it when its length no
   * longer matches the current user's role.
   */
  private SelectItem[] messageTypesArray;
  /**
   * Cached list of types a user can add; it is cleared together with messageTypesArray, so the two
   * lists stay on the same role.
   */
  private SelectItem[] customMessageTypesArray;
  private SelectItem[] customChannelTypesArray;
  private SelectItem[] customStatusCdTypesArray;
  /**
   * One change support object serves every bound property of this bean, so all the setters below
   * notify the same registered listeners.
   */
  private PropertyChangeSupport propertyChangeSupport =
      new PropertyChangeSupport(this);
  /**
   * Value key stored in selections, distinct from the localized label L_MESSAGE_TYPE_ALL that is
   * shown; the code here always compares against it ignoring case.
   */
  private static final String MESSAGE_TYPE_ALL = "All";

  /**
   * Fires selectedMessageType so bound components refresh; firePropertyChange skips the event when
   * old and new values are equal and non-null.
   */
  public void setSelectedMessageType(String selectedMessageType) {
    String oldSelectedMessageType = this.selectedMessageType;
    this.selectedMessageType = selectedMessageType;
    propertyChangeSupport.firePropertyChange("selectedMessageType", oldSelectedMessageType, selectedMessageType);
  }


  /**
   * Lazily defaults to "All" without firing an event, so the first read never notifies listeners.
   */
  public String getSelectedMessageType() {
    if (selectedMessageType == null) {
      selectedMessageType = MESSAGE_TYPE_ALL;
    }
    return selectedMessageType;
  }
  /**
   * Set/Get the list of strings representing the Message Types selected by the user.
   */
  public void setSelectedMessageTypes(Object[] selectedMessageTypes) {
    Object[] oldSelectedMessageTypes = this.selectedMessageTypes;
    this.selectedMessageTypes = selectedMessageTypes;
    propertyChangeSupport.firePropertyChange("selectedMessageTypes", oldSelectedMessageTypes, selectedMessageTypes);
  }

  /**
   * An empty array is normalised to null first. A null selection is then replaced by {"All"}, and
   * slot 0 is also set to "All" so the matching checkbox shows as selected.
   */
  public Object[] getSelectedMessageTypes() {
      if (selectedMessageTypes != null) {
        if (selectedMessageTypes.length == 0) {
          selectedMessageTypes = null;
        }
      }
      if (selectedMessageTypes == null) {
          // This local array shadows the field, but setSelectedMessageTypes stores it into the
          // field, so the return below sees the new one-element array.
          Object[] selectedMessageTypes = new Object[1];
          selectedMessageTypes[0] = MESSAGE_TYPE_ALL;
          setSelected0(SRCustomBean.MESSAGE_TYPE_ALL);
          setSelectedMessageTypes(selectedMessageTypes);
      }
    return selectedMessageTypes;
  }
    /**
     * Set/Get the actual SelectItem [] array underlying the Message Types Messages Filter.
     * @param msgTypeArray
     */
  public void setMessageTypesArray(SelectItem[] msgTypeArray) {
    // Stores without firing an event; getMessageTypesArray may discard the stored array on its
    // next call if its length does not fit the role.
    messageTypesArray = msgTypeArray;
  }

  /**
   * These labels are resolved once, at class initialisation, through CommonUtilBean.getMessage.
   * They must stay above the static arrays below: static initialisers run in textual order, and a
   * label declared later would still be null when an array captured it.
   */
  private static final String L_MESSAGE_TYPE_ALL = CommonUtilBean.getMessage("AllMessages");
  private static final String MESSAGE_TYPE_CUSTOMER_ENTRY = "ORA_SVC_CUSTOMER_ENTRY";
  private static final String L_MESSAGE_TYPE_CUSTOMER_ENTRY = CommonUtilBean.getMessage("CustomEntry");
  private static final String MESSAGE_TYPE_FORWARD = "ORA_SVC_FORWARD";
  private static final String L_MESSAGE_TYPE_FORWARD = CommonUtilBean.getMessage("Forward");
  private static final String MESSAGE_TYPE_INTERNAL_NOTE = "ORA_SVC_INTERNAL_NOTE";
  private static final String L_MESSAGE_TYPE_INTERNAL_NOTE = CommonUtilBean.getMessage("InternalNote");
  private static final String MESSAGE_TYPE_RESPONSE = "ORA_SVC_RESPONSE";
  private static final String L_MESSAGE_TYPE_RESPONSE = CommonUtilBean.getMessage("Response");
  private static final String MESSAGE_TYPE_SYSTEM_NOTE = "ORA_SVC_SYSTEM_NOTE";
  private static final String L_MESSAGE_TYPE_SYSTEM_NOTE = CommonUtilBean.getMessage("SystemNote");
  private static final String MESSAGE_TYPE_SYSTEM_RESPONSE = "ORA_SVC_SYSTEM_RESPONSE";
  private static final String L_MESSAGE_TYPE_SYSTEM_RESPONSE = CommonUtilBean.getMessage("SystemResponse");

  /**
   * Partner roles see four entries and have no Forward, Internal Note or System Note.
   */
  private static SelectItem[] messageTypesArray_PARTNER_ROLE = {
    new SelectItem(MESSAGE_TYPE_ALL, L_MESSAGE_TYPE_ALL),
    new SelectItem(MESSAGE_TYPE_CUSTOMER_ENTRY, L_MESSAGE_TYPE_CUSTOMER_ENTRY),
    new SelectItem(MESSAGE_TYPE_RESPONSE, L_MESSAGE_TYPE_RESPONSE),
    new SelectItem(MESSAGE_TYPE_SYSTEM_RESPONSE, L_MESSAGE_TYPE_SYSTEM_RESPONSE)
  };

  /**
   * The two sizes, 4 and 7, are what getMessageTypesArray uses to tell which role a cached list
   * was built for.
   */
  private static int messageTypesArray_PARTNER_ROLE_SIZE = messageTypesArray_PARTNER_ROLE.length;

  /**
   * Full list of seven entries, the same count as the seven selectedN slots that the filter change
   * listener fills by position.
   */
  private static SelectItem[] messageTypesArray_ALL = {
    new SelectItem(MESSAGE_TYPE_ALL, L_MESSAGE_TYPE_ALL),
    new SelectItem(MESSAGE_TYPE_CUSTOMER_ENTRY, L_MESSAGE_TYPE_CUSTOMER_ENTRY),
    new SelectItem(MESSAGE_TYPE_FORWARD, L_MESSAGE_TYPE_FORWARD),
    new SelectItem(MESSAGE_TYPE_INTERNAL_NOTE, L_MESSAGE_TYPE_INTERNAL_NOTE),
    new SelectItem(MESSAGE_TYPE_RESPONSE, L_MESSAGE_TYPE_RESPONSE),
    new SelectItem(MESSAGE_TYPE_SYSTEM_NOTE, L_MESSAGE_TYPE_SYSTEM_NOTE),
    new SelectItem(MESSAGE_TYPE_SYSTEM_RESPONSE, L_MESSAGE_TYPE_SYSTEM_RESPONSE)
  };

  private static int messageTypesArray_ALL_SIZE = messageTypesArray_ALL.length;

  /**
   * Partner roles may only add Customer Entry messages.
   */
  private static SelectItem[] customMessageTypesArray_PARTNER_ROLE = {
    new SelectItem(MESSAGE_TYPE_CUSTOMER_ENTRY, L_MESSAGE_TYPE_CUSTOMER_ENTRY)
  };


  /**
   * Other users may add Customer Entry, Internal Note or Response messages.
   */
  private static SelectItem[] customMessageTypesArray_ALL = {
    new SelectItem(MESSAGE_TYPE_CUSTOMER_ENTRY, L_MESSAGE_TYPE_CUSTOMER_ENTRY),
    new SelectItem(MESSAGE_TYPE_INTERNAL_NOTE, L_MESSAGE_TYPE_INTERNAL_NOTE),
    new SelectItem(MESSAGE_TYPE_RESPONSE, L_MESSAGE_TYPE_RESPONSE)
  };


    /**
     * Get the Message Types array for the message type filter. Partner users get a reduced list;
     * the array is rebuilt when its size does not match the current user's role.
     * @return
     */
  public SelectItem[] getMessageTypesArray() {
    // A cached list is identified only by its length, 4 for partner roles and 7 otherwise. On a
    // mismatch, for example when a partner user follows a non-partner user on the same bean, both
    // caches are cleared. The next getCustomMessageTypesArray call then rebuilds its list for the
    // new role as well.
    if (messageTypesArray != null) {
        if (SRPartnerBean.isLoggedInUserSalesPartner() || SRPartnerBean.isLoggedInUserServiceChannel() ||
            SRPartnerBean.isLoggedInUserServicePartner()) {
          if (messageTypesArray.length != messageTypesArray_PARTNER_ROLE_SIZE) {
              messageTypesArray = null;
              customMessageTypesArray = null;
          }
        } else {
            if (messageTypesArray.length != messageTypesArray_ALL_SIZE) {
                messageTypesArray = null;
                customMessageTypesArray = null;
            }
      }
    }
    // The shared static array itself is returned, not a copy, so every bean instance hands out the
    // same SelectItem objects.
    if (messageTypesArray == null) {
      if (SRPartnerBean.isLoggedInUserSalesPartner() || SRPartnerBean.isLoggedInUserServiceChannel() ||
          SRPartnerBean.isLoggedInUserServicePartner()) {
        messageTypesArray = messageTypesArray_PARTNER_ROLE;
      } else {
        messageTypesArray = messageTypesArray_ALL;
      }
    }
    return messageTypesArray;
  }
    /*****************************************************************************************************************************************
     * customMessageTypesArray - SelectItem[] of the message types that can be added
     *****************************************************************************************************************************************
     */
    /**
     * Set the custom Message Types array. Partner users may only add 'Customer Entry'; other users may add
     * 'Customer Entry', 'Internal Note' and 'Response'.
     * @param customMessageTypesArray
     */

  public void setCustomMessageTypesArray(SelectItem[] customMessageTypesArray) {
    // Fires customMessageTypesArray so the add-message type list refreshes when the role-specific
    // list is assigned.
    SelectItem[] oldCustomMessageTypesArray = this.customMessageTypesArray;
    this.customMessageTypesArray = customMessageTypesArray;
    propertyChangeSupport.firePropertyChange("customMessageTypesArray", oldCustomMessageTypesArray, customMessageTypesArray);
  }


    /**
     * Get the custom Message Types array, building it for the current user's role if needed, and default the
     * message type, status and channel type bindings when they are empty.
     * @return
     */
  public SelectItem[] getCustomMessageTypesArray() {
    // Builds the list for the current role only when nothing is cached. Any later role change
    // reaches it through the cache clearing in getMessageTypesArray.
    if (customMessageTypesArray == null) {
          if (SRPartnerBean.isLoggedInUserSalesPartner() || SRPartnerBean.isLoggedInUserServiceChannel() ||
              SRPartnerBean.isLoggedInUserServicePartner()) {
              setCustomMessageTypesArray(customMessageTypesArray_PARTNER_ROLE);
          } else {
              setCustomMessageTypesArray(customMessageTypesArray_ALL);
          }
    }
    // On every read, not only the first, each empty binding is given a default. A new message
    // therefore starts as Customer Entry with status ORA_SVC_COMMITTED and channel ORA_SVC_NONE,
    // while values already present are kept.
    if (AdfmfJavaUtilities.getELValue("#{bindings.MessageTypeCd.inputValue}") == null) {
        AdfmfJavaUtilities.setELValue("#{bindings.MessageTypeCd.inputValue}", MESSAGE_TYPE_CUSTOMER_ENTRY);
    }
    if (AdfmfJavaUtilities.getELValue("#{bindings.StatusCd.inputValue}") == null) {
            AdfmfJavaUtilities.setELValue("#{bindings.StatusCd.inputValue}", "ORA_SVC_COMMITTED");
    }
    if (AdfmfJavaUtilities.getELValue("#{bindings.ChannelTypeCd.inputValue}") == null) {
        // ORA_SVC_NONE is also the value of the single None item from getCustomChannelTypesArray,
        // so the default matches a listed choice.
        AdfmfJavaUtilities.setELValue("#{bindings.ChannelTypeCd.inputValue}", "ORA_SVC_NONE");
    }
    return customMessageTypesArray;
  }

    /**
     * Defaults to a single 'None' entry.
     * @param customChannelTypesArray
     */
  public void setCustomChannelTypesArray(SelectItem[] customChannelTypesArray) {
    SelectItem[] oldCustomChannelTypesArray = this.customChannelTypesArray;
    this.customChannelTypesArray = customChannelTypesArray;
    propertyChangeSupport.firePropertyChange("customChannelTypesArray", oldCustomChannelTypesArray, customChannelTypesArray);
  }

  public SelectItem[] getCustomChannelTypesArray() {
    // Lazily creates a one-item list; the direct assignment fires no event, unlike the setter.
    if (customChannelTypesArray == null) {
      customChannelTypesArray = new SelectItem[1];
      customChannelTypesArray[0] = new SelectItem("ORA_SVC_NONE", "None");
    }
    return customChannelTypesArray;
  }

  public void setCustomStatusCdTypesArray(SelectItem[] customStatusCdTypesArray) {
    SelectItem[] oldCustomStatusCdTypesArray = this.customStatusCdTypesArray;
    this.customStatusCdTypesArray = customStatusCdTypesArray;
    propertyChangeSupport.firePropertyChange("customStatusCdTypesArray",
                                             oldCustomStatusCdTypesArray,
                                             customStatusCdTypesArray);
  }

  public SelectItem[] getCustomStatusCdTypesArray() {
    // No default is built here; this returns null until something calls the setter.
    return customStatusCdTypesArray;
  }

/* ************************************************************************************************************
 ********************************************** message Type methods ******************************************
 * ************************************************************************************************************
  */



  public void selectedMessageTypesChangeListener(ValueChangeEvent valueChangeEvent) {
         // Handles a change in the multi-select message type filter: it records the SR the filter
         // applies to, restores the default "All" when the selection is emptied, and copies each
         // chosen value into the selectedN slot that matches its position.
         Object[] oldValues = (Object[]) valueChangeEvent.getOldValue();
         Object[] newValues = (Object[]) valueChangeEvent.getNewValue();

         String parentId = null;
         // Remembering the SR id lets setResetCommand reset the filter when a different SR is
         // opened.
         if ( AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}") != null)
         {
             parentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
             setMsgFilterContextSrId(parentId);
         }
                                                     // if empty array then consider as null array (i.e. as if empty selectListbox)
      if (newValues != null) {
            if (newValues.length == 0) {
              newValues = null;
            }
      }
      // A change from nothing to nothing needs no update.
      if (oldValues == null && newValues == null)
      {
           return;
      }
      if (newValues == null)                      // no selectItems on display, therefore data set back to default
      {                                           // Override to blank state
          // Clearing all seven slots before setting the field to null makes
          // getSelectedMessageTypes build a fresh {"All"} default with slot 0 set.
          setAllSelected(null);
          setSelectedMessageTypes(null);
          getSelectedMessageTypes();             // restores the default 'All' selection
          return;
      }
     // The first pass only detects whether "All" is among the new values.
     boolean allYes = false;
     for (int i = 0; i < newValues.length; i++) {
       if (SRCustomBean.MESSAGE_TYPE_ALL.equalsIgnoreCase((String) newValues[i])) {
         allYes = true;
       }
     }
      // Without "All", every slot is cleared first so that slots beyond the new selection do not
      // keep stale values. With "All" present, the slots are only overwritten.
      if (!allYes) {
        setAllSelected(null);
      }
      // A slot is chosen by position in the new array, and "All" always goes to slot 0. For
      // example {"All","ORA_SVC_RESPONSE"} sets selected0 to "All" and selected1 to
      // ORA_SVC_RESPONSE; positions past 6 are ignored by setSelectedN.
      for (int i = 0; i < newValues.length; i++) {
          if (SRCustomBean.MESSAGE_TYPE_ALL.equalsIgnoreCase((String) newValues[i])) {
                setSelected0(SRCustomBean.MESSAGE_TYPE_ALL);
          } else
          {
              setSelectedN(i, (String) newValues[i]);
          }
      }
      setSelectedMessageTypes(newValues);
  }

/**
 * Seven bound slots mirroring the filter selection by position. Each setter fires its own property
 * name, so a component can bind to a single slot.
 */
private String selected0;
private String selected1;
private String selected2;
private String selected3;
private String selected4;
private String selected5;
private String selected6;
    public void setSelected0(String selected0)
    {
        String oldSelected0 = this.selected0;
        this.selected0 = selected0;
        propertyChangeSupport.firePropertyChange("selected0", oldSelected0, selected0);
    }
    public String getSelected0()
    {
        return selected0;
    }
    public void setSelected1(String selected1)
    {
        String oldSelected1 = this.selected1;
        this.selected1 = selected1;
        propertyChangeSupport.firePropertyChange("selected1", oldSelected1, selected1);
    }
    public String getSelected1()
    {
        return selected1;
    }
    public void setSelected2(String selected2)
    {
        String oldSelected2 = this.selected2;
        this.selected2 = selected2;
        propertyChangeSupport.firePropertyChange("selected2", oldSelected2, selected2);
    }
    public String getSelected2()
    {
        return selected2;
    }
    public void setSelected3(String selected3)
    {
        String oldSelected3 = this.selected3;
        this.selected3 = selected3;
        propertyChangeSupport.firePropertyChange("selected3", oldSelected3, selected3);
    }
    public String getSelected3()
    {
        return selected3;
    }
    public void setSelected4(String selected4)
    {
        String oldSelected4 = this.selected4;
        this.selected4 = selected4;
        propertyChangeSupport.firePropertyChange("selected4", oldSelected4, selected4);
    }
    public String getSelected4()
    {
        return selected4;
    }
    public void setSelected5(String selected5)
    {
        String oldSelected5 = this.selected5;
        this.selected5 = selected5;
        propertyChangeSupport.firePropertyChange("selected5", oldSelected5, selected5);
    }
    public String getSelected5()
    {
        return selected5;
    }
    public void setSelected6(String selected6)
    {
        String oldSelected6 = this.selected6;
        this.selected6 = selected6;
        propertyChangeSupport.firePropertyChange("selected6", oldSelected6, selected6);
    }
    public String getSelected6()
    {
        return selected6;
    }
    private void setAllSelected(String s)
    {
      // Fires up to seven property change events, one per slot whose value actually changes.
      setSelected0(s);setSelected1(s);setSelected2(s);setSelected3(s);setSelected4(s);setSelected5(s);setSelected6(s);
    }
    private void setSelectedN(int n, String type)
    {
        // Maps a position to its slot setter; any n outside 0 to 6 is silently ignored.
        switch (n)
        {
            case 0: setSelected0(type);
                    break;
            case 1: setSelected1(type);
                    break;
            case 2: setSelected2(type);
                    break;
            case 3: setSelected3(type);
                    break;
            case 4: setSelected4(type);
                    break;
            case 5: setSelected5(type);
                    break;
            case 6: setSelected6(type);
                    break;
            default: break;
        }
    }

      public void addPropertyChangeListener(PropertyChangeListener l) {
        // Registration goes through the shared change support, so a listener receives every bound
        // property of this bean.
        propertyChangeSupport.addPropertyChangeListener(l);
      }

      public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
      }

/**
 * Acquire from the messageTypeCode stored in the database, the name of the appropriate icon to be displayed.
 * @return
 */
    public Map<Object, Object> getMessageIcon() {
        // Same single-argument EL map pattern; the key, a message type code, is passed to the
        // String overload.
        return new java.util.HashMap<Object, Object>() {
            public Object get(Object messageType) {
                return getMessageIcon(messageType);
            }
        };
    }

  public String  getMessageIcon(Object messageType)
    {
        // The code must be a String or null; the icon name comes entirely from SRMessageLookups.
        String messageTypeCode = (String) messageType;
        return SRMessageLookups.messageTypeIconLookup(messageTypeCode);
    }

    /**
     * Decides which action is performed when drilling into a message: the requested action when the
     * thread count is 1, otherwise the parent action leading to the message master.
     */
   public String getDrillAction(String action, String threadCount, String messageId)
   {
       // Chooses the navigation outcome when a message row is tapped. A null action gives "". A
       // thread count of exactly "1", compared as text so "01" does not qualify, clears the stored
       // parent and returns the action. Otherwise a stored non-empty parent id means the user is
       // already inside a thread, so the action is returned. With no stored parent, the page flow
       // is pointed at the message master for this thread. For example, threadCount "3" and
       // messageId "M1" store "M1" and return "ParentAction"; the next drill into that thread then
       // returns the action.
       if (null == action)
       {
           return "";
       }
     // if 1 entry in thread, action is requested action
       if ("1".equalsIgnoreCase(threadCount))
       {
           setSelectedParentMessageId(null);             // clears old data from previous search
           return action;
       }
     // if >1 entry in this thread, then the action is to drill to the head of the current list, hence to the pageFlow "ParentAction"
       else
       {

                  String sid = getSelectedParentMessageId();
                  if (sid != null) {
                        // An empty stored id counts as none: it is cleared and control falls
                        // through to the parent route below.
                        if (sid.length() == 0) {
                              setSelectedParentMessageId(null);             // clears old data from previous search
                          }
                        else
                        {
                            return action;
                        }
                  }

        // The page flow scope values give the target page, a blank parent id attribute and the
        // footer selection for the ParentAction navigation, so they must be set before that
        // outcome is returned.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}",     "ServiceRequestMessageMaster");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentIdAttribute}", "");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", "ServiceRequestMessage");
        // Storing the tapped message id marks that the next drill inside this thread should use
        // the requested action directly.
        setSelectedParentMessageId(messageId);
        return "ParentAction";
       }
   }


  /**
   * The parent message id selected while drilling down into a message thread.
   * @param selectedParentMessageId
   */
    private String selectedParentMessageId;

      public void setSelectedParentMessageId(String selectedParentMessageId) {
        String oldSelectedParentMessageId = this.selectedParentMessageId;
        this.selectedParentMessageId = selectedParentMessageId;
        propertyChangeSupport.firePropertyChange("selectedParentMessageId", oldSelectedParentMessageId, selectedParentMessageId);
      }

      public String getSelectedParentMessageId() {
        return selectedParentMessageId;
      }

    /**
     * The SR id (pageFlowScope.parentId) for which the message type filter was set.
     * When the SR changes, setResetCommand() resets the filter.
     *
     * @param msgFilterContextSrId
     */
       private String msgFilterContextSrId;


             private void setMsgFilterContextSrId(String msgFilterContextSrId) {
                // Private and fires no event; only the filter listener and setResetCommand use
                // this context value.
                String oldSelectedParentSrId = this.msgFilterContextSrId;
                this.msgFilterContextSrId = msgFilterContextSrId;
              }

              private String getMsgFilterContextSrId() {
                return msgFilterContextSrId;
              }


   /**
    * The SR id for which the milestone filter was set. When the SR changes, the filter is reset to
    * 'Applicable Milestones'.
    * @param milestoneFilterContextSrId
    */

   private String milestoneFilterContextSrId;

   public void setMilestoneFilterContextSrId(String milestoneFilterContextSrId) {
     // Plain setter with no event; it is set by the milestone filter listener and cleared by
     // setResetCommandMilestone.
     this.milestoneFilterContextSrId = milestoneFilterContextSrId;
   }

   public String getMilestoneFilterContextSrId() {
     return milestoneFilterContextSrId;
   }

    public String resetCommand;
    private static String RESET_MSG_MASTER = "ServiceRequestMessageMaster";
   public void setResetCommand(String resetCommand) {
     // Setting this value acts as a command and does not store it; only
     // "ServiceRequestMessageMaster", ignoring case, has any effect. If the filter was set for SR
     // "100" and pageFlowScope.parentId is now "200", the context is cleared and the filter goes
     // back to "All" with slot 0 set. With "100", or with no parentId, the filter is kept.
     if (RESET_MSG_MASTER.equalsIgnoreCase(resetCommand) )    {
          if (getMsgFilterContextSrId() != null)      {
              String parentId = null;
              if ( AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}") != null)
              {
                  parentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
                  if (!getMsgFilterContextSrId().equalsIgnoreCase(parentId) ) {
                      setMsgFilterContextSrId(null);                                                     // (cleansed)
                      setAllSelected(null);
                      Object[] selectedMessageTypes = new Object[1];
                      selectedMessageTypes[0] = MESSAGE_TYPE_ALL;
                      setSelected0(SRCustomBean.MESSAGE_TYPE_ALL);
                      setSelectedMessageTypes(selectedMessageTypes);
                  }
              }
          }
          // Under this command the stored parent message id is always cleared, so drilling starts
          // again from the top level.
          if (getSelectedParentMessageId() != null) {
              setSelectedParentMessageId(null);
          }
     }
   }


public String resetCommandMilestone;
  private static String RESET_MILESTONE_MASTER = "ServiceRequestMilestoneMaster";

  /**
   * Milestone filter values double as their display labels, so they are not localized.
   */
  private static final String MILESTONE_TYPE_ALL = "All Milestones";
  private static final String MILESTONE_TYPE_APPLICABLE = "Applicable Milestones";
  private static final String MILESTONE_TYPE_CANCELED = "Canceled Milestones";
  private static final String MILESTONE_TYPE_COMPLETED = "Completed Milestones";
  private static final String MILESTONE_TYPE_INCOMPLETE = "Incomplete Milestones";

  public void setResetCommandMilestone(String resetCommandMilestone) {
  // Same trigger pattern for "ServiceRequestMilestoneMaster". When the recorded SR differs from
  // the current parentId, the context is cleared and the filter returns to Applicable Milestones;
  // a missing parentId or context leaves the filter unchanged.
  if (RESET_MILESTONE_MASTER.equalsIgnoreCase(resetCommandMilestone) )    {

             if (getMilestoneFilterContextSrId() != null)      {
                 String parentId = null;
                 if ( AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}") != null)
                 {
                     parentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
                     if (!getMilestoneFilterContextSrId().equalsIgnoreCase(parentId) ) {
                         setMilestoneFilterContextSrId(null);    //null to force reload upon return to the milestone list panel
                         setSelectedMilestoneType(MILESTONE_TYPE_APPLICABLE); //reset to Applicable Milestones
                     }
                 }
             }

  }
}

/**
 * The milestone type selected in the milestone filter (single selection).
 * @param selectedMilestoneType
 */
private String selectedMilestoneType;
  public void setSelectedMilestoneType(String selectedMilestoneType) {
    String oldSelectedMilestoneType = this.selectedMilestoneType;
    this.selectedMilestoneType = selectedMilestoneType;
    propertyChangeSupport.firePropertyChange("selectedMilestoneType", oldSelectedMilestoneType, selectedMilestoneType);
  }


  public String getSelectedMilestoneType() {
    if (selectedMilestoneType == null) {
        // Lazily defaults to Applicable Milestones without firing an event, matching what the
        // reset above restores.
        selectedMilestoneType = MILESTONE_TYPE_APPLICABLE;
    }

    return selectedMilestoneType;
  }

private SelectItem[] milestoneTypesArray;

        public void setMilestoneTypesArray(SelectItem[] milestoneTypesArray) {
            SelectItem[] oldMilestoneTypesArray = this.milestoneTypesArray;
            this.milestoneTypesArray = milestoneTypesArray;
                   propertyChangeSupport.firePropertyChange("milestoneTypesArray",
                                                            oldMilestoneTypesArray,
                                                            milestoneTypesArray);
          }

        public SelectItem[] getMilestoneTypesArray() {
            // Built once, with five entries in the order All, Applicable, Canceled, Completed,
            // Incomplete; a list passed to the setter replaces it.
            if (milestoneTypesArray == null) {
              milestoneTypesArray = new SelectItem[5];

              milestoneTypesArray[0] =
                      new SelectItem(MILESTONE_TYPE_ALL,MILESTONE_TYPE_ALL);
              milestoneTypesArray[1] =
                      new SelectItem(MILESTONE_TYPE_APPLICABLE, MILESTONE_TYPE_APPLICABLE);
              milestoneTypesArray[2] =
                      new SelectItem(MILESTONE_TYPE_CANCELED, MILESTONE_TYPE_CANCELED);
              milestoneTypesArray[3] =
                        new SelectItem(MILESTONE_TYPE_COMPLETED, MILESTONE_TYPE_COMPLETED);
              milestoneTypesArray[4] =
                      new SelectItem(MILESTONE_TYPE_INCOMPLETE, MILESTONE_TYPE_INCOMPLETE);
            }
            return milestoneTypesArray;
          }


  public void selectedMilestoneTypesChangeListener(ValueChangeEvent valueChangeEvent) {
    // Logs the old and new filter values, then records the current SR so setResetCommandMilestone
    // can detect a change of SR.
    if (logger.isLoggable(Level.SEVERE)) {
      logger.severe("XXX milestone type old : "+valueChangeEvent.getOldValue());
    }
    if (logger.isLoggable(Level.SEVERE)) {
      logger.severe("XXX milestone type new : "+valueChangeEvent.getNewValue());
    }

    String parentId = null;
    if ( AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}") != null)
    {
      parentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
      setMilestoneFilterContextSrId(parentId);
    }

    if (logger.isLoggable(Level.SEVERE)) {
      logger.severe("SRCustomBean::selectedMilestoneTypesChangeListener::selectedMilestoneType: " +
                    getSelectedMilestoneType());
    }
  }

    public  Map<Object, Map<Object, Map<Object, Object>>> getMilestoneColor()
    {

        // Three nested maps let EL pass three keys in turn, as in
        // milestoneColor[status][compliance][warned]. Each inner map captures the keys given
        // before it, and the innermost get calls the static method.
        return new java.util.HashMap<Object, Map<Object, Map<Object, Object>>>() {

            public Map<Object, Map<Object, Object>> get(Object status) {

                return new java.util.HashMap<Object, Map<Object, Object>>() {

                    public Map<Object, Object> get(Object complianceFlag) {

                        return new java.util.HashMap<Object, Object>() {
                            public Object get(Object warnedFlag) {
                                return getMilestoneColor(status, complianceFlag, warnedFlag);
                            }
                        };
                    }
                };
            }
        };
    }

    public static String getMilestoneColor(Object _status, Object _complianceFlag, Object _warnedFlag){
        // Boolean.valueOf is true only for the text "true" in any case, so a null or any other
        // flag value counts as false.
        Boolean complianceFlag = Boolean.valueOf(String.valueOf(_complianceFlag));
        Boolean warnedFlag = Boolean.valueOf(String.valueOf(_warnedFlag));
        String status = String.valueOf(_status);
        // An empty status gives Black. A null status turns into the text "null", which matches no
        // code and ends in the final Blue.
        if (status == null || status.isEmpty() || complianceFlag == null || warnedFlag == null) {
            return "Black";
        } else if (status.equals("ORA_SVC_IN_PROGRESS")) {
            // Identity comparison works here because Boolean.valueOf returns the shared
            // Boolean.TRUE and Boolean.FALSE instances. In progress with compliance "false" gives
            // Red whatever the warned flag; compliance "true" with warned "true" gives Orange;
            // both "true" and "false" give Blue.
            if (complianceFlag == Boolean.FALSE) {
                return "Red";// In Progress/Violated
            } else if (warnedFlag == Boolean.TRUE) {
                return "Orange";// In Progress/Not Violated & Warned
            } else {
                return "Blue";// In Progress/Not Violated & Not Warned
            }
        }else if (status.equals("ORA_SVC_COMPLETE")) {
            return "Green";// Complete
        }else if (status.equals("ORA_SVC_NOT_STARTED")) {
            return "DarkGrey";// Not Started
        }else if (status.equals("ORA_SVC_CANCELED")) {
            return "LightGrey";// Canceled
        }else{
            // Unlisted status codes, including ORA_SVC_PAUSED, are shown in Blue.
            return "Blue";
        }
    }



    public Map<Object, Map<Object, Map<Object, Object>>> getMilestoneIcon(){
        return new java.util.HashMap<Object, Map<Object, Map<Object, Object>>>() {

            public Map<Object, Map<Object, Object>> get(Object status) {

                return new java.util.HashMap<Object, Map<Object, Object>>() {

                    public Map<Object, Object> get(Object complianceFlag) {

                        return new java.util.HashMap<Object, Object>() {
                            public Object get(Object warnedFlag) {
                                return getMilestoneIcon(status, complianceFlag, warnedFlag);
                            }
                        };
                    }
                };
            }
        };
    }

    public static String getMilestoneIcon(Object _status, Object _complianceFlag, Object _warnedFlag){
        // The icon is derived from the color, so the two always agree: Orange gives the warning
        // icon, Red the alert icon, and every other color a transparent placeholder.
        String milestoneColor = getMilestoneColor(_status, _complianceFlag, _warnedFlag);
        if (milestoneColor.equals("Orange")) {
            return "qual_warning_16.png";
        } else if (milestoneColor.equals("Red")) {
            return "qual_alert_16.png";
        } else {
            return "transparent_placeholder.png";
        }

    }

    public Map<Object, Object> getMilestoneRingIcon() {

        return new java.util.HashMap<Object, Object>() {
           public Object get(Object status) {
               return getMilestoneRingIcon(status);
           }
        };
    }
    public static String  getMilestoneRingIcon(Object _status){
        // A null status becomes "null" and gets the placeholder; only complete and paused have
        // their own ring icons.
        String status = String.valueOf(_status);
        if(status.equals("ORA_SVC_COMPLETE")){
            return "menu_checkmark_80.png";
        } else if(status.equals("ORA_SVC_PAUSED")){
            return "blue_pause_80.png";
        } else {
          return "transparent_placeholder.png";
        }
    }

    public Map<Object, Map<Object, Object>> getInteractionIcon(){
        return new java.util.HashMap<Object, Map<Object, Object>>(){
            public Map<Object, Object> get(Object directionCd){
                return new java.util.HashMap<Object, Object>(){
                    public Object get(Object channelTypeCd){
                        return getInteractionIcon(directionCd, channelTypeCd);
                    }
                };
            }
        };

    }

    public static String getInteractionIcon(Object _directionCd, Object _channelTypeCd){
        // The direction code must not be null, because equals is called on it. Codes are compared
        // exactly, including case; both web directions share one placeholder image, and every
        // other pair returns an empty name.
        if(_directionCd.equals("ORA_SVC_INBOUND") && _channelTypeCd.equals("ORA_SVC_PHONE")){
            return "menu_phonearrowleft_24_rtl_full.png";
        }else if(_directionCd.equals("ORA_SVC_OUTBOUND") && _channelTypeCd.equals("ORA_SVC_PHONE")){
            return "menu_phonearrowleft_24_full.png";
        }else if(_directionCd.equals("ORA_SVC_INBOUND") && _channelTypeCd.equals("ORA_SVC_EMAIL")){
            return "menu_envelopearrowleft_24_rtl_full.png";
        }else if(_directionCd.equals("ORA_SVC_OUTBOUND") && _channelTypeCd.equals("ORA_SVC_EMAIL")){
            return "menu_envelopearrowleft_24_full.png";
        }else if(_directionCd.equals("ORA_SVC_INBOUND") && _channelTypeCd.equals("ORA_SVC_CHAT")){
            return "menu_personchatarrowleft_24_rtl_full.png";
        }else if(_directionCd.equals("ORA_SVC_OUTBOUND") && _channelTypeCd.equals("ORA_SVC_CHAT")){
            return "menu_personchatarrowleft_24_full.png";
        }else if(_directionCd.equals("ORA_SVC_INBOUND") && _channelTypeCd.equals("ORA_SVC_WEB")){
            return "placeholder.png";
        }else if(_directionCd.equals("ORA_SVC_OUTBOUND") && _channelTypeCd.equals("ORA_SVC_WEB")){
            return "placeholder.png";
        }else{
            return "";
        }

    }


    public Map<Object, Map<Object, Map<Object, Map<Object, Map<Object, Object>>>>> getMilestoneIconText() {
        // Five nested maps carry status, status display text, compliance flag, warned flag and due
        // date, in that order, into getMilestoneIconText.
        return new java.util.HashMap<Object, Map<Object, Map<Object, Map<Object, Map<Object, Object>>>>>() {
            public Map<Object, Map<Object, Map<Object, Map<Object, Object>>>> get(Object status) {
                return new java.util.HashMap<Object, Map<Object, Map<Object, Map<Object, Object>>>>() {
                    public Map<Object, Map<Object, Map<Object, Object>>> get(Object statusLov) {
                        return new java.util.HashMap<Object, Map<Object, Map<Object, Object>>>() {
                            public Map<Object, Map<Object, Object>> get(Object complianceFlag) {
                                return new java.util.HashMap<Object, Map<Object, Object>>() {
                                    public Map<Object, Object> get(Object warnedFlag) {
                                        return new java.util.HashMap<Object, Object>() {
                                            public Object get(Object dueDate) {
                                                return getMilestoneIconText(status, statusLov, complianceFlag,
                                                                            warnedFlag, dueDate);
                                            }
                                        };
                                    }
                                };
                            }
                        };
                    }
                };
            }
        };
    }

    public static String getMilestoneIconText(Object _status, Object _status_lov, Object _complianceFlag, Object _warnedFlag, Object _dueDate) {

        // The color decides the text, but only when the status display text is exactly "In
        // Progress"; otherwise the result is empty. Orange gives Approaching Deadline, Red gives
        // how late the milestone is, and any other color gives "In Progress".
        String milestoneColor = getMilestoneColor(_status, _complianceFlag, _warnedFlag);
        String status_lov = String.valueOf(_status_lov);
        if(status_lov.equals("In Progress")){
            if (milestoneColor.equals("Orange")) {
                return "Approaching Deadline";
            } else if (milestoneColor.equals("Red")) {
                ZonedDateTime currTime = ZonedDateTime.now(ZoneOffset.UTC);
                DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
                // The due date must be ISO zoned date-time text; any other form throws
                // DateTimeParseException, which is not caught here.
                ZonedDateTime parsedDate = ZonedDateTime.parse(String.valueOf(_dueDate), formatter);
                ZonedDateTime dueDate = parsedDate.withZoneSameInstant(ZoneId.of("UTC"));
                // Each unit counts whole units, truncated, and the absolute value is taken, so the
                // text reads "Late" for either sign of the difference.
                long diffInSeconds = Math.abs(ChronoUnit.SECONDS.between(currTime, dueDate));
                long diffInMinutes = Math.abs(ChronoUnit.MINUTES.between(currTime, dueDate));
                long diffInHours = Math.abs(ChronoUnit.HOURS.between(currTime, dueDate));
                long diffInDays = Math.abs(ChronoUnit.DAYS.between(currTime, dueDate));
                long diffInWeeks = Math.abs(ChronoUnit.WEEKS.between(currTime, dueDate));
                long diffInYears = Math.abs(ChronoUnit.YEARS.between(currTime, dueDate));
                // The first matching band wins. 45 seconds gives "45 Seconds Late", 90 minutes
                // gives "1 Hour Late", 30 hours gives "1 Day Late", 150 days gives "21 Weeks
                // Late", and 400 days gives "1 Year Late".
                if (diffInWeeks < 52) {
                    if (diffInDays < 100) {
                        if (diffInHours < 24) {
                            if (diffInHours < 1) {
                                if (diffInMinutes == 0) {
                                    if (diffInSeconds == 1) {
                                        return String.valueOf(diffInSeconds) + " Second Late";
                                    } else {
                                        return String.valueOf(diffInSeconds) + " Seconds Late";
                                    }
                                } else {
                                    if (diffInMinutes == 1)
                                        return String.valueOf(diffInMinutes) + " Minute Late";
                                    else
                                        return String.valueOf(diffInMinutes) + " Minutes Late";
                                }

                            } else {
                                if (diffInHours < 2)
                                    return String.valueOf(diffInHours) + " Hour Late";
                                else
                                    return String.valueOf(diffInHours) + " Hours Late";
                            }
                        } else {
                            // Between 24 and 47 hours the whole-day count is 1, so the singular
                            // "Day" is used only in that band.
                            if (diffInHours < 48)
                                return String.valueOf(diffInDays) + " Day Late";
                            else
                                return String.valueOf(diffInDays) + " Days Late";
                        }
                    } else {
                        return String.valueOf(diffInWeeks) + " Weeks Late";
                    }
                } else {
                    // From 52 to 103 weeks the singular "Year" is used, with the count taken from
                    // whole years.
                    if (diffInWeeks < 104)
                        return String.valueOf(diffInYears) + " Year Late";
                    else
                        return String.valueOf(diffInYears) + " Years Late";
                }
            } else {
                return "In Progress";
            }
        }else{
            return "";
        }
    }

    public Map<Object, Map<Object, Map<Object, Map<Object, Object>>>> getMilestoneDueDateText(){
        // Four nested maps carry status, status display text, completion date and due date, in
        // that order, into getMilestoneDueDateText.
        return new java.util.HashMap<Object, Map<Object, Map<Object, Map<Object, Object>>>>(){
            public Map<Object, Map<Object, Map<Object, Object>>> get(Object status){
                return new java.util.HashMap<Object, Map<Object, Map<Object, Object>>>(){
                    public Map<Object, Map<Object, Object>> get(Object statusLov) {
                        return new java.util.HashMap<Object, Map<Object, Object>>() {
                            public Map<Object, Object> get(Object completionDate) {
                                return new java.util.HashMap<Object, Object>() {
                                    public Object get(Object dueDate) {
                                        return getMilestoneDueDateText(status, statusLov, completionDate, dueDate);
                                    }
                                };
                            }
                        };
                    }
                };
            }
        };
    }

    public static String getMilestoneDueDateText(Object _status, Object _status_lov, Object _completionDate, Object _dueDate){
        String dueDate = String.valueOf(_dueDate);
        String completionDate = String.valueOf(_completionDate);
        // Fallback pattern used when DateTimeUtilities.getDate rejects the text; SimpleDateFormat
        // reads month names in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        Date due_Date = null;
        try {
            due_Date = DateTimeUtilities.getDate(dueDate);
        } catch (ParseException e) {
            try {
                due_Date = formatter.parse(dueDate);
            } catch (ParseException e1) {
                // When both parsers fail the failure is only logged and due_Date stays null, which
                // then reaches isToday below.
                logger.severe("SrCustomBean.java: getMileStoneDueDateText(): Unable to parse input data: " +
                              dueDate);
            }
        }
        String status = String.valueOf(_status);
        String status_lov = String.valueOf(_status_lov);
        // An in-progress milestone gives "Due Today" or "Due On" followed by the date only; a
        // complete one gives "Completed on" followed by the completion date. Every other case
        // returns the status display text unchanged.
        if(status.equals("ORA_SVC_IN_PROGRESS") && dueDate!=null && !dueDate.equals("")) {
            if (DateTimeUtilities.isToday(due_Date))
                return "Due Today";
            else
                return "Due On " + DateTimeUtilities._getDateOnlyString(dueDate);
        }else if(status.equals("ORA_SVC_COMPLETE") && completionDate!=null && !completionDate.equals("")){
            return "Completed on " + DateTimeUtilities._getDateOnlyString(completionDate);
        }else{
            return status_lov;
        }
    }

    public static String getMilestoneDueDateIcon(){
        // The same placeholder every time; it takes no arguments, so pages call it without a map.
        return "transparent_placeholder.png";
    }

    public Map<Object, Map<Object, Object>> getMilestoneTimeRemaining(){
        // Two nested maps pass the due date and then the status; note the order differs from the
        // color and icon maps, where status comes first.
        return new java.util.HashMap<Object, Map<Object, Object>>(){
            public Map<Object, Object> get(Object dueDate){
                return new java.util.HashMap<Object, Object>(){
                    public Object get(Object status){
                        return getMilestoneTimeRemaining(dueDate, status);
                    }
                };
            }

        };
    }

    public static String getMilestoneTimeRemaining(Object _dueDate, Object _status){
        String status = String.valueOf(_status);
        if(status.equals("ORA_SVC_IN_PROGRESS")) {
            // For in-progress milestones this computes a compact distance from now to the due date
            // with the same truncated absolute units as the lateness text. The week limit here is
            // 53, not 52. For example 3 hours 20 minutes gives "3h", 120 days gives "17w", and 400
            // days gives "1y".
            ZonedDateTime currTime = ZonedDateTime.now(ZoneOffset.UTC);
            DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
            ZonedDateTime parsedDate = ZonedDateTime.parse(String.valueOf(_dueDate), formatter);
            ZonedDateTime dueDate = parsedDate.withZoneSameInstant(ZoneId.of("UTC"));
            long diffInSeconds = Math.abs(ChronoUnit.SECONDS.between(currTime, dueDate));
            long diffInMinutes = Math.abs(ChronoUnit.MINUTES.between(currTime, dueDate));
            long diffInHours = Math.abs(ChronoUnit.HOURS.between(currTime, dueDate));
            long diffInDays = Math.abs(ChronoUnit.DAYS.between(currTime, dueDate));
            long diffInWeeks = Math.abs(ChronoUnit.WEEKS.between(currTime, dueDate));
            long diffInYears = Math.abs(ChronoUnit.YEARS.between(currTime, dueDate));
            if (diffInWeeks < 53) {
                if (diffInDays < 100) {
                    if (diffInHours < 24) {
                        if (diffInHours < 1) {
                            if (diffInMinutes == 0) {
                                return String.valueOf(diffInSeconds) + "s";
                            } else {
                                return String.valueOf(diffInMinutes) + "m";
                            }

                        } else {
                            return String.valueOf(diffInHours) + "h";
                        }
                    } else {
                        return String.valueOf(diffInDays) + "d";
                    }
                } else {
                    return String.valueOf(diffInWeeks) + "w";
                }
            } else {
                return String.valueOf(diffInYears) + "y";
            }
        }else{
            // Other statuses give a single space, so the layout keeps a non-empty value.
            return " ";
        }
    }

public Map<Object, Map<Object, Object>> getDuration(){
    // Start and end times are captured by the nested maps and passed unchanged to
    // DateTimeUtilities._getDuration.
    return new java.util.HashMap<Object, Map<Object, Object>>() {
        @Override
        public Map<Object, Object> get(final Object startTime) {
            return new java.util.HashMap<Object, Object>() {
                @Override
                public Object get(final Object endTime) {
                    return getDuration(startTime, endTime);
                }
            };
        }
    };
}

    public static String getDuration(Object _startTime, Object _endTime){
        return DateTimeUtilities._getDuration(_startTime, _endTime);
    }

    public Map<Object, Object> getCheckPartnerAll() {

            // Single-argument EL map over the String overload below.
            return new java.util.HashMap<Object, Object>() {
               public Object get(Object messageType) {
                   return getCheckPartnerAll(messageType);
               }
            };
        }
    public String getCheckPartnerAll(Object messageType)
    {

        // The message type must be a String or null. For partner roles the result is "All" only
        // when the code matches, ignoring case, one of the four partner filter values, including
        // "All" itself; otherwise it is empty. Every other user always gets "All". For example a
        // partner viewing ORA_SVC_INTERNAL_NOTE gets "".
        String messageTypeCode = (String) messageType;
        String result = "";

        if (SRPartnerBean.isLoggedInUserSalesPartner() || SRPartnerBean.isLoggedInUserServiceChannel() ||
                    SRPartnerBean.isLoggedInUserServicePartner()) {
            if (messageTypeCode == null) {
                return result;
            }
            for (int i = 0; i < messageTypesArray_PARTNER_ROLE_SIZE; i++) {
                if (messageTypeCode.equalsIgnoreCase((String) messageTypesArray_PARTNER_ROLE[i].getValue()))
                    return "All";
            }
            return result;
        } else {

            return "All";
        }
    }


}
