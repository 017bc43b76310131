/*
 * Supplies the opportunitydetail_template name to its DemoType base and answers
 * createPersistenceObject with readTemplate(demoDir), ignoring the given object and query names.
 */
package oracle.apps.mobile.persistence.demo;

import java.util.ArrayList;

import oracle.apps.mobile.persistence.PersistenceObject;

import org.json.JSONObject;

public class DemoOpptyDetailType extends DemoType {
    @Override
    JSONObject createPersistenceObject(PersistenceObject po, ArrayList<String> queryNames, String demoDir) throws Exception {
        return readTemplate(demoDir);
    }

    static final String TEMPLATE_NAME = "opportunitydetail_template";

    @Override
    String getTemplateName() {
        return TEMPLATE_NAME;
    }
}
