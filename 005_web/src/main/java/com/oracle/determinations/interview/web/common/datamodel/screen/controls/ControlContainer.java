/*
 * The parent role for controls that hold children: list them, add them and look one up by id.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import java.util.List;

public interface ControlContainer {
   public List<Control> getControls();

   public void addControl(Control control);

   public Control getControl(String id);
}
