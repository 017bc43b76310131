/*
 * Contract for one record inside an ObjectValueList: ObjectList reads its save type, primary key
 * and database ID to write the action and key, then calls write to add the record's own fields.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public interface IServiceCloudObject
{
    void write(ConnectorContext context, XMLStringBufferWriter writer, SentMessages sentMessages);
    SoapWriter.BatchMessageType getSaveType();
    /**
     * When this is false on an UPDATE, ObjectList writes no action or primary key for the record.
     */
    boolean hasFieldsToUpdate();
    String getDatabaseID();
    HubField getPrimaryKey();
}
