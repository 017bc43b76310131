/*
 * Holds the list of steps in a progress bar and one width string for the steps, as plain
 * properties with no checks and no change events.
 */
package oracle.apps.crm.mobile.ui.bean.common;

import java.util.List;

public class ProgressBar {
    private List<ProgressBarStep> steps;
    private String stepWidth;

    public ProgressBar() {
    }

    public void setSteps(List<ProgressBarStep> steps) {
        this.steps = steps;
    }

    public List<ProgressBarStep> getSteps() {
        return steps;
    }

    public void setStepWidth(String stepWidth) {
        this.stepWidth = stepWidth;
    }

    public String getStepWidth() {
        return stepWidth;
    }
}
