/*
 * Supplies default behaviour for an ArgumentPrompt so subclasses override only what differs: any
 * input passes validation, there is no default value although showDefault is true, input is shown
 * as typed, and no confirmation is asked. Name and prompt text are set once through the
 * two-argument constructor; the no-argument form leaves both null.
 */
package com.oracle.determinations.hub.exec;

public abstract class BaseArgumentPromp implements ArgumentPrompt
{
    private String name = null;
    private String prompt = null;

    public BaseArgumentPromp()
    {
    };

    public BaseArgumentPromp(String name, String prompt)
    {
        this.name = name;
        this.prompt = prompt;
    };

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.ArgumentPrompt#getPrompt()
     */
    @Override
    public String getPrompt()
    {
        return prompt;
    }

    /**
     * @return the name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.ArgumentPrompt#validate(java.lang.String)
     */
    @Override
    public void validate(String input) throws Exception
    {
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.ArgumentPrompt#getDefault()
     */
    @Override
    public String getDefault()
    {
        // Null means this prompt offers no default value.
        return null;
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.ArgumentPrompt#showDefault()
     */
    @Override
    public boolean showDefault()
    {
        // This returns true even though getDefault is null, so a subclass that adds a default gets
        // it displayed without overriding this method too.
        return true;
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.ArgumentPrompt#isProtected()
     */
    @Override
    public boolean isProtected()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.ArgumentPrompt#isConfirm()
     */
    @Override
    public boolean isConfirm()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.hub.exec.ArgumentPrompt#getConfirmPrompt()
     */
    @Override
    public String getConfirmPrompt()
    {
        return null;
    }
}
