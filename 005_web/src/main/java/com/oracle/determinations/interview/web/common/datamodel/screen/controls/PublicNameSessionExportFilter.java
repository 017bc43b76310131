/*
 * Export filter that accepts an attribute, relationship or entity only when it has a public name.
 * None of the three checks looks at the entity instance argument.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.xds.SessionExportFilter;

public class PublicNameSessionExportFilter implements SessionExportFilter {


    public boolean accept(EntityInstance entityInstance, Attribute attribute) {
        return attribute.hasPublicName();
    }

    public boolean accept(EntityInstance entityInstance, Relationship relationship) {
        return relationship.hasPublicName();
    }

    public boolean accept(EntityInstance entityInstance, Entity entity) {
        return entity.hasPublicName();
    }
}
