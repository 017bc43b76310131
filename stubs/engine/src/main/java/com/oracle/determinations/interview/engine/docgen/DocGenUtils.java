/*
 * Stand-in for the interview engine host: helpers of document generation.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;

public final class DocGenUtils
{
    private DocGenUtils()
    {
    }

    /** The name of the instance a document is generated for ("global" for the global instance). */
    public static String toEntityInstanceName(DocumentInterviewControl ctrl)
    {
        return ctrl.getContext().getParent() == null ? "global" : ctrl.getContext().getInstanceName();
    }
}
