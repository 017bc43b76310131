/*
 * Defines the contract that every web screen control meets. It covers identity in raw, display and
 * encoded forms, text and styling, and the links to the parent container and the screen. It also
 * covers accumulated error and warning messages, visibility checks, named properties with
 * defaults, and a debugger flag.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

import java.util.List;

public interface Control {
   public String getId();

   public String getRawId();

   public String getEncodedID();

   public String getControlType();

   public List<String> getErrorMessages();

   public String getTextStyle();

   public String getText();

   public String getRawText();

   public ControlContainer getParent();

   public NativeScreen getScreen();

   public void addErrorMessage(String message);

   public List<String> getWarningMessages();

   public void addWarningMessage(String message);

   public ControlState getControlState();

   public boolean isVisible();

   public boolean controlOrParentHidden();

   public boolean isAlwaysHidden();

   public String getProperty(String name, String defaultValue);

   public boolean hasProperty(String name);

   public String getOuterStyle();

   public String getOuterWidth();

   public String getInnerWidth();

   public boolean getIsEnableDebugger();

   public void setIsEnableDebugger(boolean enableDebugger);
}
