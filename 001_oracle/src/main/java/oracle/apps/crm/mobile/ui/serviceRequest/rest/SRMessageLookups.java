/*
 * Holds shared lookup state in static fields: a message-type lookup list, a channel-type lookup
 * list, and two fixed maps from type code to icon file name. The list getters create an empty list
 * on first read when none was set, and each map is filled on its first use. The icon lookups match
 * a code against a map without regard to case and return an icon path under one images folder. A
 * code that is not in the map gets a warning icon. The object from getInstance carries no state of
 * its own, because every field here is static.
 */
package oracle.apps.crm.mobile.ui.serviceRequest.rest;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.util.Utility;

public class SRMessageLookups {

    private static SRLookupList srMessageTypeLookupList;
    private static Map<String, String> messageTypeIconLookupMap;
    private static SRLookupList srChannelTypeLookupList;
    private static Map<String, String> channelTypeIconLookupMap;

    private static SRMessageLookups instance = null;

    /**
     * Creates the instance on the first call and logs it at INFO level; later calls return that
     * same object.
     */
    public static SRMessageLookups getInstance() {

        if (instance == null) {
            instance = new SRMessageLookups();
            Utility.ApplicationLogger.logp(Level.INFO, SRMessageLookups.class.getName(), "SRMessageLookups.getInstance:", instance.toString());
        }

        return instance;
    }

    public static void setSrMessageTypeLookupList(SRLookupList srMessageTypeLookupList) {
        SRMessageLookups.srMessageTypeLookupList = srMessageTypeLookupList;
    }

    /**
     * Never returns null: with no list set, an empty one is created and kept, and a later setter
     * call replaces it.
     */
    public static SRLookupList getSrMessageTypeLookupList() {
        if(srMessageTypeLookupList == null) {
            srMessageTypeLookupList = new SRLookupList();
        }
        return srMessageTypeLookupList;
    }

    public static void setSrChannelTypeLookupList(SRLookupList srChannelTypeLookupList) {
        SRMessageLookups.srChannelTypeLookupList = srChannelTypeLookupList;
    }

    public static SRLookupList getSrChannelTypeLookupList() {
        if(srChannelTypeLookupList == null) {
            srChannelTypeLookupList = new SRLookupList();
        }

        return srChannelTypeLookupList;
    }

    /**
     * Icon results are PATH_ICON_PREFIX followed by a file name; DEFAULT_MISSING_ICON is used for
     * any code not found in the map.
     */
    private static String DEFAULT_MISSING_ICON = "warning_status.png";
    private static String PATH_ICON_PREFIX = "/oracle/apps/crm/mobile/ui/resources/images/";
    public static String messageTypeIconLookup(String typeCode) {

        if (typeCode == null) {
            return null;
        }

        String matchValue = null;
        boolean found = false;
        // A linear scan with equalsIgnoreCase is used because HashMap.get matches keys by case;
        // this way "ora_svc_response" still finds the ORA_SVC_RESPONSE entry.
        for (Map.Entry<String, String> entry : getMessageTypeIconLookupMap().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(typeCode)) {
                found = true;
                matchValue = entry.getValue();
                break;
            }
        }

        // For an unknown code such as "ABC", the result is the prefix plus warning_status.png, not
        // null.
        if (!found) {
            return PATH_ICON_PREFIX + DEFAULT_MISSING_ICON;
        }

        // No built-in message-type entry maps to null, so this case only arises if a null value is
        // put into the shared map.
        if (matchValue == null) {
            return null;
        }
        return PATH_ICON_PREFIX + matchValue;
    }

    /**
     * Gives the same three outcomes as messageTypeIconLookup, checked against the channel map: a
     * null code gives null, an unknown code gives the warning icon, and a known code gives its
     * icon path.
     */
    public static String channelTypeIconLookup(String typeCode) {

        if (typeCode == null) {
            return null;
        }

        String matchValue = null;
        boolean found = false;
        for (Map.Entry<String, String> entry : getChannelTypeIconLookupMap().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(typeCode)) {
                found = true;
                matchValue = entry.getValue();
                break;
            }
        }

        if (!found) {
            return PATH_ICON_PREFIX + DEFAULT_MISSING_ICON;
        }

        // Reached for ORA_SVC_NONE, which is in the map with a null icon, so that channel gets no
        // icon instead of the warning one.
        if (matchValue == null) {
            return null;
        }

        return PATH_ICON_PREFIX + matchValue;
    }

    /**
     *
     * @return the message type icon lookup map
     */
    public static Map<String, String> getMessageTypeIconLookupMap() {

        // Filled once on the first call. The returned map is the shared static one, so any change
        // a caller makes to it affects every later lookup.
        if (messageTypeIconLookupMap == null) {
            messageTypeIconLookupMap = new HashMap<String, String>();
            messageTypeIconLookupMap.put("ORA_SVC_CUSTOMER_ENTRY", "menu_message_24_full.png");
            messageTypeIconLookupMap.put("ORA_SVC_FORWARD", "menu_envelopearrowright_24_full.png");
            messageTypeIconLookupMap.put("ORA_SVC_INTERNAL_NOTE", "menu_note_24_full.png");
            messageTypeIconLookupMap.put("ORA_SVC_RESPONSE", "menu_leftarrowbox_24_full.png");
            messageTypeIconLookupMap.put("ORA_SVC_SYSTEM_NOTE", "menu_notegear_24_full.png");
            messageTypeIconLookupMap.put("ORA_SVC_SYSTEM_RESPONSE", "menu_leftarrowboxgear_24_full.png");
        }
        return messageTypeIconLookupMap;
    }

    /**
     *
     * @return the channel type icon lookup map
     */
    public static Map<String, String> getChannelTypeIconLookupMap() {

        if (channelTypeIconLookupMap == null) {
            channelTypeIconLookupMap = new HashMap<String, String>();
            channelTypeIconLookupMap.put("ORA_SVC_CHAT", "qual_personchat_16.png");
            channelTypeIconLookupMap.put("ORA_SVC_EMAIL", "qual_envelope_16.png");
            channelTypeIconLookupMap.put("ORA_SVC_NONE", null);
            channelTypeIconLookupMap.put("ORA_SVC_PHONE", "qual_phone_16.png");
            channelTypeIconLookupMap.put("ORA_SVC_SOCIAL", "qual_connections_16.png");
            channelTypeIconLookupMap.put("ORA_SVC_WEB", "qual_globe_16.png");

        }
        return channelTypeIconLookupMap;
    }
}
