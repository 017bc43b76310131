package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

/**
 * Interface of the GroupControl class view 
 */
public interface GroupControl extends Control, ControlContainer {

}
