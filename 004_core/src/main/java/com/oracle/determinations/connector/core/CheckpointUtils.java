package com.oracle.determinations.connector.core;

import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.Version;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.collections.StringMap;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * Static helpers that upgrade checkpointed application data to the current format and write the
 * core fields every checkpoint carries.
 */
public final class CheckpointUtils
{
    /**
     * Returns a new object when the data is upgraded, otherwise the same object passed in; in both
     * cases "product-version" is overwritten with the current version.
     */
    public static JSONObject upgradeApplicationData(JSONObject appData)
    {
        JSONObject result = new JSONObject();
        String version = appData.has("product-version") ? appData.getString("product-version") : null;

        // Data without a version or from a version before 12.2.9 needs to be upgraded
        if (version == null || VersionUtils.isLowerVersion(version, "12.2.9"))
        {
             upgradeAppDataPre1229(appData, result);
        }
        else
        {
            // This version does not require updating, return the supplied data object instead.
            result = appData;
        }
        //Store the new version of the application data
        result.put("product-version", Version.VERSION_ID);

        return result;
    }

    /**
     * Every key of the old data is visited once; keys not handled below are copied across
     * unchanged, and adaptor-related keys are collected into one nested "data-adaptor-state"
     * object.
     */
    @SuppressWarnings("unchecked") // ObjectInputStream.readObject() requires casting which generates an unchecked warning
    /* Upgrades application data written by versions before 12.2.9 */
    private static void upgradeAppDataPre1229(JSONObject appData, JSONObject upgraded)
    {
        JSONObject adaptorState = new JSONObject();

        for (String param : appData.keySet())
        {
            // Every value is read as a string, so old data is expected to hold only string values.
            String paramVal = appData.getString(param);

            if (param.equals("VisitedScreenSnapshot"))
            {
                // Visited screen snapshot previously used Java serialization, so read back the HashSet that contains the visited screens
                try (ObjectInputStream ois = openSerializedData(paramVal))
                {
                    // Any failure to decode or cast is rethrown unchecked, so one bad entry stops
                    // the whole upgrade.
                    HashSet<String> visited = (HashSet<String>) ois.readObject();

                    for (String screen : visited)
                    {
                        upgraded.append("visited-screens", screen);
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
            else if (param.equals("visited-screens"))
            {
                // Read visited screens from a ;-separated list of screen IDs,
                if (paramVal != null && paramVal.length() > 0)
                {
                    for (String screen : StringUtils.split(paramVal, ";"))
                    {
                        upgraded.append("visited-screens", screen);
                    }
                }
            }
            else if (param.equals("DataAdapterContext"))
            {
                // Data adapter context previously used Java serialization, so convert the object into the
                // instance mapping record stored in the data adaptor state

                try (ObjectInputStream ois = openSerializedData(paramVal))
                {
                    Object data = ois.readObject();

                    if (data instanceof EntityInstanceMapping)
                    {
                        // Every branch here writes "instance-mapping", so if the old data also has
                        // "ent-inst-mappings" or "instance-mapping", whichever key is visited last
                        // wins.
                        adaptorState.put("instance-mapping", ((EntityInstanceMapping)data).serialise());
                    }
                    else if (data instanceof String)
                    {
                        adaptorState.put("instance-mapping", (String)data);
                    }
                    else // The data is in the form of a StringMap
                    {
                        // Anything other than a mapping or string is assumed to be a StringMap;
                        // any other type fails with ClassCastException, which is rethrown.
                        StringMap rnConnectorData = (StringMap)data;

                        for (Map.Entry<String, String> entryObj : rnConnectorData.entrySet())
                        {
                            // Extract the original qualified instance name used within RightNow. It may
                            // be stored in either the key or the value.
                            String key = entryObj.getKey();

                            // indexOf > 0 needs the marker after at least one character, so a key
                            // that starts with '#' or '@' is dropped silently.
                            if (key.indexOf('#') > 0)
                            {
                                // The identifier is in the key, so store the original identifier in the value
                                adaptorState.put("__#RNINST#__" + key, entryObj.getValue());
                            }
                            else if (key.indexOf('@') > 0)
                            {
                                // The identifier is in the value, so store it with a prefixed value
                                adaptorState.put("__#RNINST#__" + key, "__#RNINST#__" + entryObj.getValue());
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
            else if (param.equals("ent-inst-mappings") || param.equals("instance-mapping"))
            {
                // Instance mapping is already stored in the record format, so keep it as is
                adaptorState.put("instance-mapping", paramVal);
            }
            else if (param.equals("data-adaptor-state"))
            {
                try
                {
                    // The nested state was stored as JSON text; its entries are merged with the
                    // other adaptor state entries, and a later entry with the same key overwrites
                    // an earlier one.
                    JSONObject json = new JSONObject(new ByteArrayInputStream(paramVal.getBytes("utf-8")));

                    for (String key : json.keySet())
                    {
                        adaptorState.put(key,json.getString(key));
                    }
                }
                catch (Exception ex)
                {
                    // The cause is not attached here, so the original parse error is lost.
                    throw new RuntimeException();
                }
            }
            else if (param.equals("answered-captchas"))
            {
                // Captcha values are also represented by a ;-separated list
                if (paramVal != null && paramVal.length() > 0)
                {
                    for (String id : StringUtils.split(paramVal, ";"))
                    {
                        upgraded.append("answered-captchas", id);
                    }
                }
            }
            else
            {
                upgraded.put(param, paramVal);
            }
        }

        // If the data adaptor state was populated, add it into the upgraded application data object
        if (adaptorState.length() > 0)
        {
            upgraded.put("data-adaptor-state", adaptorState);
        }
    }

    /* Opens a stream over Base64 encoded serialized data, restricted to core Java and product classes */
    private static ObjectInputStream openSerializedData(String encoded) throws IOException, InvalidBase64DataException
    {
        // resolveClass only permits java.lang, java.util and its subpackages, and
        // com.oracle.determinations and its subpackages; any other class in the stream stops
        // deserialization with InvalidClassException.
        return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded)))
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                // For array descriptors such as "[[Ljava.util.HashMap;", start points just past
                // the last '['. A length of start+1 means a primitive element code such as "[I";
                // otherwise the leading 'L' and trailing ';' are stripped, leaving the element
                // class name.
                int start = name.lastIndexOf('[') + 1;

                if (start > 0)
                {
                    if (name.length() == start + 1)
                    {
                        return super.resolveClass(desc); // primitive array
                    }
                    name = name.substring(start + 1, name.length() - 1);
                }

                int dot = name.lastIndexOf('.');
                // A class with no dot is in the default package, giving "" here, which is not
                // permitted.
                String pkg = dot > 0 ? name.substring(0, dot) : "";

                if (!(pkg.equals("java.lang") || pkg.equals("java.util") || pkg.startsWith("java.util.")
                        || pkg.equals("com.oracle.determinations") || pkg.startsWith("com.oracle.determinations.")))
                {
                    throw new InvalidClassException(desc.getName(), "Class not permitted in checkpoint data");
                }

                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Writes the current version, the fence (stored as JSON null when absent) and the visited
     * screens as an array, replacing any existing values for those keys.
     */
    public static void writeCoreAppData(JSONObject appData, Collection<String> visitedScreen, String interviewFence)
    {
        appData.put("product-version", Version.VERSION_ID);
        appData.put("InterviewFence", interviewFence == null ? JSONObject.NULL : interviewFence);
        appData.put("visited-screens", new JSONArray(visitedScreen));
    }
}
