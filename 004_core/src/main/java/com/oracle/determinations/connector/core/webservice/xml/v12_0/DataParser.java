/*
 * Reads table data from XML through an XMLWalker into an InputData of tables, rows, fields and
 * links. parseTables enters the root element and hands each table child to parseTable, which walks
 * rows and their field and link children. Every successful enterElement is paired with a
 * leaveElement, so the walker is back at the parent's level after each child. Any failure reaches
 * the caller as a DataParserException.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_0;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.xml.XmlConstants;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.TimeZone;

public final class DataParser
{
  private DataParser() {
    
  }
  
  static public InputData parseTables(XMLWalker xr, String rootElName, TimeZone tz)
  {
    try
    {
      // An absent root element yields null, while a root with no table children yields an empty
      // InputData.
      if (!xr.enterElement(rootElName))
        return null;
      InputData data = new InputData();
      while (xr.enterElement(XmlConstants.TABLE))
      {
        data.addTable(parseTable(xr, tz));
        xr.leaveElement();
      }
      xr.leaveElement();
      return data;
    }
    catch (Exception ex)
    {
      // A DataParserException raised while parsing, such as for an unexpected row child, passes
      // through unchanged; any other exception is wrapped with its message and cause.
      if (ex instanceof DataParserException)
        throw ((DataParserException) ex);
      throw new DataParserException("Error parsing data: " + ex.getMessage(), ex);
    }
  }

  static public Table parseTable(XMLWalker xr, TimeZone tz)
  {
    String tableName = xr.getAttribute(XmlConstants.NAME);
    Table table = new Table(tableName);
    while (xr.enterElement(XmlConstants.ROW))
    {
      String id = xr.getAttribute(XmlConstants.ID);
      String originalId = xr.getAttribute(XmlConstants.ORIGINAL_ID, null);
      Row row = table.addNewRow(id, originalId);
      String elName = null;
      // Each child of the row is entered in turn until enterElement returns null; only field and
      // link children are accepted.
      while ((elName = xr.enterElement()) != null)
      {
        if (elName.equals(XmlConstants.FIELD))
        {
          String name = xr.getAttribute(XmlConstants.NAME);
          // The field's value is parsed from the field element using the given time zone.
          Object value = AttributeValueXmlUtils.parseAttributeValue(xr, tz);
          row.addNewField(name, value);
        }
        else if (elName.equals(XmlConstants.LINK))
        {
          String name = xr.getAttribute(XmlConstants.NAME);
          String target = xr.getAttribute(XmlConstants.TARGET);
          Link link = row.addNewLink(name, target);
          while (xr.enterElement(XmlConstants.REF))
          {
            String refId = xr.getAttribute(XmlConstants.ID);
            link.addRef(refId);
            xr.leaveElement(); // ref
          }
        }
        else
          throw new DataParserException("Unexpected element in row: " + elName);
        // Leaves the field or link element; for a link this runs after every ref child has been
        // left, which keeps the walker at row depth.
        xr.leaveElement(); // sub element
      }
      xr.leaveElement(); // row
    }
    return table;
  }

}
