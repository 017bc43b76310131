/*
 * Records a screen template for one deployment version. Its deployment ids are fixed at
 * construction and its id is assigned later. Screen templates are appended in order and looked up
 * by GUID with a linear scan.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen layout of one deployed version, recorded so that usage statistics can name the
 * screens a session passed through. Screen templates are kept in the order they were added.
 */
public class SessionStatisticsTemplate {

    /**
     * Null until the template has been stored.
     */
    private Integer id;

    private final int deploymentId;

    private final int deploymentVersionId;

    /**
     * Final, and changed only through addScreenTemplate; readers get an unmodifiable view backed
     * by this list, so later additions show through.
     */
    private final List<SessionScreenTemplate> screenTemplates = new ArrayList<SessionScreenTemplate>();

    public SessionStatisticsTemplate(final int deploymentId, final int deploymentVersionId) {
        this.deploymentId = deploymentId;
        this.deploymentVersionId = deploymentVersionId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    /**
     * True once setId has been given a non-null value.
     */
    public boolean hasId() {
        return id != null;
    }

    public int getDeploymentId() {
        return deploymentId;
    }

    public int getDeploymentVersionId() {
        return deploymentVersionId;
    }

    /**
     * A read-only view in the order the screens were added.
     */
    public List<SessionScreenTemplate> getScreenTemplates() {
        return Collections.unmodifiableList(screenTemplates);
    }

    /**
     * Duplicates are not checked; the GUID lookup returns the first one added.
     */
    public void addScreenTemplate(final SessionScreenTemplate screenTemplate) {
        screenTemplates.add(screenTemplate);
    }

    /**
     * Returns the screen template with the given screen GUID, or null when there is none.
     */
    public SessionScreenTemplate getScreenTemplateByScreenGuid(final String guid) {
        // A null GUID matches nothing, not even a template whose own GUID is null.
        if (guid == null) {
            return null;
        }
        for (SessionScreenTemplate screenTemplate : screenTemplates) {
            if (guid.equals(screenTemplate.getGuid())) {
                return screenTemplate;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SessionStatisticsTemplate { id = " + id + ", deploymentId = " + deploymentId
                + ", deploymentVersionId = " + deploymentVersionId + ", screens = " + screenTemplates + " }";
    }
}
