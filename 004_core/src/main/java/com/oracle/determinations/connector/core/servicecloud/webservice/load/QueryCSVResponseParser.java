package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Util for walking through a SOAP response to a QueryCSV message.
 */
public class QueryCSVResponseParser {
  /**
   * The Header is skipped whole, and the walker is left inside CSVTables, ready for one or more
   * CSVTable elements.
   */
  public static XMLWalker enterCSVTables(XMLWalker walker) {
    walker.enterRequiredElement("Envelope");
    walker.enterRequiredElement("Header");
    walker.skip();
    walker.leaveElement(); // Exit header
    walker.enterRequiredElement("Body");
    walker.enterRequiredElement("QueryCSVResponse");
    walker.enterRequiredElement("CSVTableSet");
    walker.enterRequiredElement("CSVTables");
    return walker;
  }


  /**
   * Walks back up out of the elements entered in {@link QueryCSVResponseParser#enterCSVTables}.
   *
   * @param walker the walker to increment
   */
  public static void leaveCSVTables(XMLWalker walker) {
    walker.leaveElement(); // Exit CSVTables
    walker.leaveElement(); // Exit CSVTableSet
    walker.leaveElement(); // Exit QueryCSVResponse
    walker.leaveElement(); // Exit Body
    walker.leaveElement(); // Exit Envelope
  }

  /**
   * Leaves the walker inside Rows, so callers read Row elements next and later call leaveTable to
   * return to CSVTables.
   */
  public static String enterTableAndGetColumnNames(XMLWalker walker) {
    // Move to the table with the query results
    walker.enterRequiredElement("CSVTable");
    // The table Name is entered and left without reading its value.
    walker.enterRequiredElement("Name");
    walker.leaveElement(); // Exit name
    walker.enterRequiredElement("Columns");
    String columnData = walker.getString();
    walker.leaveElement(); // Exit columns
    walker.enterRequiredElement("Rows");
    return columnData;
  }

  /**
   * Exits the CSVTable element - useful when examining sibling tables
   */
  public static void leaveTable(XMLWalker walker) {
    walker.leaveElement(); // Leave rows
    walker.leaveElement(); // Leave CSVTable
  }
}
