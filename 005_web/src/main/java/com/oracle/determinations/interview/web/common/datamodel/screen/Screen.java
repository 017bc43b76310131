/*
 * Marker interface with no members, implemented by screen models.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen;

public interface Screen {

}
