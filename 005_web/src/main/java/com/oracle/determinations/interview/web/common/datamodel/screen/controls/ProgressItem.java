package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;

/**
 * This class represents an item within the Progress Bar for an Interview.
 */
public final class ProgressItem
{

    private String rawTitle;

    private String htmlTitle;

    private boolean active;

    private boolean isStage;

    private String screenId;

    private String goalState;

    private String url;
    
    private boolean isFutureStage;

    private boolean isComplete;

    /**
     * Standard constructor.
     *
     * @param item ScreenOrderItemInstance instance.
     * @param iSession InterviewSession instance
     * 
     */
    public ProgressItem(ScreenOrderItemInstance item, InterviewSession iSession)
    {
        this.rawTitle = item.getRawText();
        EntityInstance subInst = item.getContext().findEntityInstance(iSession);
         // The title is filled in from the item's entity instance in the given session and
         // HTML-encoded. rawTitle keeps the unsubstituted text.
         this.htmlTitle = 
            EncodingUtils.getHTMLSubstitutedCaption(item.getRawText(),
                                                    subInst);

    }


    /**
     * Get the title of the item.
     *
     * @return String instance.
     */
    public String getTitle()
    {
        return htmlTitle;
    }

    /**
     * Get the unencoded title of the item.
     * 
     * @return String instance.
     */
    public String getRawTitle()
    {
        return rawTitle;
    }

    /**
     * Indicates whether or not the item is active or inactive.
     *
     * @return boolean instance.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Indicates whether or not the item is active or inactive.
     *
     * @param active boolean instance.
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Get the Screen id for the item.
     *
     * @return String instance.
     */
    public String getScreenId()
    {
        return screenId;
    }

    /**
     * Set the Screen id for the item.
     *
     * @param screenId String instance.
     */
    public void setScreenId(String screenId)
    {
        this.screenId = screenId;
    }

    /**
     * Get the goal state name for the item.
     *
     * @return String instance.
     */
    public String getGoalState()
    {
        return goalState;
    }

    /**
     * Set the goal state name for the item.
     *
     * @param goalState String instance.
     */
    public void setGoalState(String goalState)
    {
        this.goalState = goalState;
    }

    /**
     * May be null until setURL is called.
     */
    public String getURL()
    {
        return url;
    }

    /**
     * Set the navigation URL for the item.
     *
     * @param url String instance.
     */
    public void setURL(String url)
    {
        this.url = url;
    }

    /**
     * Whether or not this ProgressItem instance represents a stage.
     *
     * @return boolean instance.
     */
    public boolean isStage()
    {
        return isStage;
    }

    /**
     * Set if this ProgressItem instance represents a stage.
     *
     * @param isStage boolean instance.
     */
    public void setStage(boolean isStage)
    {
        this.isStage = isStage;
    }

    public boolean isFutureStage()
    {
        return isFutureStage;
    }

    public void setFutureStage(boolean isFutureStage)
    {
        this.isFutureStage = isFutureStage;
    }

    public boolean isComplete()
    {
        return isComplete;
    }

    public void setIsComplete(boolean isComplete)
    {
        this.isComplete = isComplete;
    }
}
