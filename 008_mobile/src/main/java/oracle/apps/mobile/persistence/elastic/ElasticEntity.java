/*
 * Holds one search entity parsed from an item in the entities list: its name, its isDocument and
 * isEnabled flags, and its links keyed by link name. ElasticDefinition builds one for each item
 * whose resource is known, and stores only those that are documents and enabled. When a key is
 * absent, the name defaults to "" and both flags default to false.
 */
package oracle.apps.mobile.persistence.elastic;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElasticEntity {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ElasticEntity.class);
    private Map<String, AdfBCLink> links;
    private String entityName;
    private boolean document;
    public boolean enabled;
    private static AtomicBoolean writeInProgress = new AtomicBoolean(false);


    public ElasticEntity() {
        super();
    }

    public ElasticEntity(JSONObject json) {
        super();
        entityName = json.optString("entityName", "");
        document = json.optBoolean("isDocument",false);
        enabled = json.optBoolean("isEnabled",false);
        links = new HashMap<String, AdfBCLink>();
        // Each link JSON object is wrapped in an AdfBCLink and stored under that link's name.
        JSONArray elasticLinks = json.getJSONArray("links");
        if (null != elasticLinks) {
            for (int i = 0; i < elasticLinks.length(); i++) {
                AdfBCLink link = new AdfBCLink(elasticLinks.getJSONObject(i));
                // When two links share a name, the later one replaces the earlier in the map.
                links.put(link.getName(), link);

            }
        }
    }


    /**
     * Removes the attributeUuid key from the given JSON when it is present.
     */
    private static void stripAttributes(JSONObject json) {
        if (json.has("attributeUuid")) {
            json.remove("attributeUuid");
        }
        
        
    }
    
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setLinks(Map<String, AdfBCLink> links) {
        this.links = links;
    }

    public Map<String, AdfBCLink> getLinks() {
        return links;
    }

    public void setDocument(boolean document) {
        this.document = document;
    }

    public boolean isDocument() {
        return document;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
