package oracle.apps.mobile.scripts;

public interface CXScriptConstants {
	/**
     * These constants are used as bindings accessors while executing the scripts at runtime.
     */
    public static final String DC_BINDING_ACCESSOR = "oracle_cxm_dc".intern();
    public static final String PO_BINDING_ACCESSOR = "oracle_cxm_po".intern();
    public static final String EVENT_CONTEXT_BINDING_ACCESSOR = "oracle_cxm_event_context".intern();
    public static final String RESULT_BINDING_ACCESSOR = "oracleCxmOutcome".intern();
    public static final String EVENT_BINDING_ACCESSOR = "oracle_cxm_event".intern();
    
    // Keys for the script mirror, and row mirror
    public static final String SCRIPT_MIRROR_MESSAGE_KEY="backingMessage".intern();
    public static final String SCRIPT_MIRROR_EVENTOUTCOME_KEY="outcome".intern();
    public static final String ROW_MIRROR_PO_KEY="po".intern();

    // Query id used for scripts
    public static final String QUERY_ID_FOR_SCRIPTS = "queryForScripts";

    // Script config file path relative to the active directory
    public static final String SCRIPT_CONFIG_FILEPATH = ".adf/META-INF/scriptsConfig.xml";

    // XML schema element names
    public static final String SCRIPTS_CONFIG = "scriptsConfig".intern();
    /**
     * A single element and repeated elements both use this singular name.
     */
    public static final String RESOURCES = "resource".intern();
    public static final String RESOURCE_NAME = "restresourcename".intern();
    public static final String RESOURCE_ID = "id".intern();
    public static final String EVENT = "event".intern();
    public static final String EVENT_TYPE = "type".intern();
    public static final String NAME = "name".intern();
    public static final String DEPENDENT = "dependentfield".intern();
    public static final String SCRIPTS = "script".intern();
    public static final String REGION = "region".intern();
    public static final String ROLES = "roles".intern();
    public static final String ACTIVE = "active".intern();
    public static final String LOCATION = "location".intern();
    public static final String CONTENT = "content".intern();
}
