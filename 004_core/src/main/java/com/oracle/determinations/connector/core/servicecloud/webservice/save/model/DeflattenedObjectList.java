package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;

/**
 * An object list that drops deflattened objects with nothing to send.
 */
public class DeflattenedObjectList extends ObjectList
{
    public DeflattenedObjectList(String parentObjName, String parentObjTypeName, String objListName, String objListTypeName)
    {
        super(parentObjName, parentObjTypeName, objListName, objListTypeName);
    }

    /**
     * A null value is skipped unless the object is a DESTROY, which needs no value.
     */
    public void addObject(DeflattenedObject object)
    {
        // Do not send empty strings -- leave as NULL, unless this is a REMOVE fosl entry.
        if(object.getSaveType()==SoapWriter.BatchMessageType.DESTROY || object.getValue()!=null)
            super.addObject(object);
    }
}
