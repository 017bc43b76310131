/*
 * Holds a member name, a table name and a required flag, fixed at construction since there are no
 * setters. writeXML writes them as an "Object" element that has only member, table and is-required
 * attributes. MetaDataTable keys these objects by member name and keeps only the first one added
 * for each name.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;

import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.booleanToString;
import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.stringToXmlString;

public class MetaDataObject implements XMLObject {
    private String memberName;
    private String tableName;
    private boolean isRequired;
    public MetaDataObject(
            String memberName,
            String tableName,
            boolean isRequired) {
        this.memberName = memberName;
        this.tableName = tableName;
        this.isRequired = isRequired;
    }

    public String getMemberName() {
        return this.memberName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public boolean getIsRequired() {
        return this.isRequired;
    }


    @Override
	public void writeXML(XMLWriter writer) throws IOException {
        // Opens and then closes the element at once; the three values are converted with the
        // shared string and boolean helpers.
        writer.openElement(
                "Object",
                new String[]{"member", "table", "is-required"},
                new String[]{
                        stringToXmlString(this.memberName),
                        stringToXmlString(this.tableName),
                        booleanToString(this.isRequired)
                }
        );
        writer.closeElement("Object");
    }
}
