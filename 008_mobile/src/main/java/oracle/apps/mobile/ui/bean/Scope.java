/*
 * Builds a string-keyed map of UI flags for a record type, such as whether each field is mandatory
 * or updatable and whether each edit action is disabled, so pages can bind to them. The
 * constructor loads a feature-to-action properties file from the app's storage directory, and
 * load(typeName) then writes the field flags followed by the action flags. Every ordinary put also
 * fires a property change event under the key's text, so registered listeners see each flag that
 * changes.
 */
package oracle.apps.mobile.ui.bean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.ADFMobileLogger;

public class Scope extends HashMap {
    /**
     * Maps "<feature>.EditAction_Disabled" and "<feature>.EditAction_Enabled" to comma-separated
     * action names.
     */
    private  Properties featureActionMap = new Properties();
    private static final String FEATURE_ACTION_PROP_FILE = ".adf/META-INF/featureActionMap.properties".intern();
    private PropertyChangeSupport _propertyChangeSupport =
        new PropertyChangeSupport(this);
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(Scope.class);

   /**
    * A missing properties file leaves featureActionMap empty, and a load error is logged and
    * ignored, so a Scope is always created.
    */
   public Scope() {

            try {
                InputStream is =
                    Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory()
                                                        + "/" + FEATURE_ACTION_PROP_FILE);
                if (is != null) {
                     featureActionMap.load(is);
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXXX Exception while trying to load actions from properties file");
                }
            }
    }

    @Override
    public Object get(Object key) {
        return super.get(key);
    }

    @Override
    public Object put(Object key, Object value) {
        // default put's (with value change), should notify to get valueChangeEvents
        // (for now, we're only using key/value strings).
        return put(key, value, true);
    }

    /**
     * The old value is read before super.put so the change event can report it; a null key fails
     * at key.toString() when notifying.
     */
    protected Object put(Object key, Object value, boolean notify) {
        Object oldVal = super.get(key);
        Object retVal = super.put(key, value);
        if (notify) {
            _propertyChangeSupport.firePropertyChange(key.toString(),
                                                      oldVal, value);
        }
        return retVal;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        _propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Field flags are written first and action flags second; their key patterns differ, so neither
     * step overwrites the other.
     */
    public void load(String typeName) {
        loadFieldProperties(typeName);
        loadActionProperties(typeName);

    }

    private void loadFieldProperties(String typeName) {
        
        TypeLibrary tlib = TypeLibrary.getInstance();

        // An unknown type gives a null definition, in which case no field flags are written.
        TypeDefinition typeDef = tlib.getTypeDefinition(typeName);

        if (typeDef != null) {
            Map<String, Attribute> attributes = typeDef.getAttributes();
            Iterator attributesIterator = attributes.keySet().iterator();

            while (attributesIterator.hasNext()) {
                String attributeKey = (String)attributesIterator.next();
                Attribute attribute = attributes.get(attributeKey);

                // Keys have the form type___attribute___mandatory and hold "true" or "false" as
                // strings.
                String key =
                    typeName + "___" + attribute.getName() + "___mandatory";
                put(key, Boolean.toString(attribute.isMandatory()));

                String isUpdatable = "true";

                String attr_isUpdatable = attribute.isUpdatable();
                // see if we're currently a create or update..
                boolean isNewObject = false;

                // The create-or-update mode is read from pageFlowScope.isCreate for each
                // attribute; a missing value counts as update.
                Object isCreate =
                    AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");

                if (isCreate != null) {
                    isNewObject =
                            "true".equalsIgnoreCase(isCreate.toString());
                }

                // With no flag the field is updatable; otherwise "true" or "always" allow editing,
                // "onCreate" allows it only while creating and "onUpdate" only while updating, for
                // example "onUpdate" on a new record gives "false", and any other value gives
                // "false".
                if (attr_isUpdatable != null) {
                    // only override if flag is overridden for new/update (i.e. onCreate? / onUpdate?)
                    // else do a plain override
                    if ((isNewObject && "onCreate".equals(attr_isUpdatable)) ||
                        (!isNewObject && "onUpdate".equals(attr_isUpdatable)) ||
                        "always".equals(attr_isUpdatable) ||
                        "true".equals(attr_isUpdatable))
                        isUpdatable = "true";
                    else
                        isUpdatable = "false";
                }



                key = typeName + "___" + attribute.getName() + "___updatable";

                put(key, isUpdatable);
            }
        } 
    }
    
    /**
     * Action keys take the form type___action___<action>___disabled; the enabled list is applied
     * second, so an action named in both lists ends up "false".
     */
    private void loadActionProperties(String typeName) {
        String featureName = oracle.apps.mobile.util.Utility.getFeatureIdForType(typeName);
        String disabledActions = featureName.concat(".EditAction_Disabled");
        String enabledActions = featureName.concat(".EditAction_Enabled");

        if(featureActionMap.containsKey(disabledActions)) {
            String actionsList = featureActionMap.getProperty(disabledActions);
            // Names are split on commas without trimming, so "Edit, Delete" produces a key for "
            // Delete" with its leading space.
            String[] actions = actionsList.split(",");
            for (String action : actions) {
                String key = typeName + "___action___" + action + "___disabled";
                put(key, "true");
            }
        }
        
        if(featureActionMap.containsKey(enabledActions)) {
            String actionsList = featureActionMap.getProperty(enabledActions);
            String[] actions = actionsList.split(",");
            for (String action : actions) {
                String key = typeName + "___action___" + action + "___disabled";
                put(key, "false");
            }
        }
    } 
}
