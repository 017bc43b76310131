/*
 * Contract for input controls bound to an entity attribute, exposing its ids, list options, input
 * type and hint text.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import java.util.List;

public interface AttributeInputControl extends InputControl {

    public String getRawEntityId();

    public String getRawEntityInstanceName();

    public String getRawAttributeId();

    public List<ListItem> getListOptions();
    
    public String getInputType();
    
    public String getHintText();
    
    public String getRawHintText();
    
    public boolean showHintText();

}
