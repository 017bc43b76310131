/*
 * Element and attribute names shared by the XML table reader and writers, plus the values of a
 * row's action attribute. The parser reads tables of rows holding fields and links; the writers
 * emit the same shapes and add attachments.
 */
package com.oracle.determinations.connector.core.webservice.xml;

/**
 * Constants for use in XML serialization
 * 
 */
public final class XmlConstants
{
  public static final String TABLES = "tables";

  public static final String TABLE = "table";
  /**
   * Attribute carrying the name of a table, field or link; the parser reads it on each of these
   * elements.
   */
  public static final String NAME = "name";

  public static final String ATTACHMENTS = "attachments";
  public static final String ATTACHMENT = "attachment";
  public static final String FIELD = "field";
  public static final String FIELD_TYPE = "field-type";
  public static final String INPUT_FIELD = "input-field";
  public static final String OUTPUT_FIELD = "output-field";
  public static final String ROW = "row";
  public static final String ID = "id";
  /**
   * The parser treats orig-id as optional and defaults it to null, while id is read with no
   * default on every row and on every ref.
   */
  public static final String ORIGINAL_ID = "orig-id";
  public static final String LINK = "link";
  public static final String TARGET = "target";
  public static final String REF = "ref";
  public static final String ACTION = "action";
  /**
   * Row action values: the submit writer uses update for instances the mapping already knows,
   * create for new ones and delete for known instances gone from the session.
   */
  public static final String UPDATE = "update";
  public static final String CREATE = "create";
  public static final String DELETE = "delete";
  public static final String LOAD = "load";
  public static final String AUDIT_REPORTS = "audit-reports";
  public static final String CHECKPOINT_DATA = "checkpoint-data";
  public static final String CHECKPOINT_ID = "checkpoint-id";
  public static final String PARAMETER = "parameter";
  public static final String QUERY_TABLE = "query-table";

  private XmlConstants()
  {
  }
}
