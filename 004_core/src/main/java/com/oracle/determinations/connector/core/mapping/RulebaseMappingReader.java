/*
 * Reads connector mapping XML through an XMLWalker cursor and builds AdapterMapping, EntityMapping
 * and QueryExpression objects. Each parse method enters the element it expects and pairs every
 * successful enterElement with a leaveElement, so it leaves the walker at the depth where it
 * started and calls can follow one another. parseQuery maps query element names to QueryExpression
 * nodes, using the byte operator codes that QueryExpression evaluates (0 for and, 1 for or). No
 * state is kept between calls.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.MappingException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless support for reading a rulebase resource to create mapping objects.
 *
 */
public final class RulebaseMappingReader
{
  public static String getDataSourceType(InputStream mappingStream)
  {
    // A null stream gives null instead of an error; otherwise only the root element's
    // endpoint-type attribute is read before the walker is closed.
    if (mappingStream == null) return null;
    XMLWalker xr = new XMLWalker(mappingStream);
    xr.enterRequiredElement(XmlMappingConstants.OPA_CONNECTOR_MAPPING);
    String dsType = xr.getAttribute(XmlMappingConstants.DATA_SOURCE_TYPE);
    xr.close();
    return dsType;
  }

  /**
   * The adapter-mappings element must be next. Each mapping child yields one AdapterMapping, and
   * list order follows document order.
   */
  public static List<AdapterMapping> parseAdapterMapping(XMLWalker xr)
  {
    List<AdapterMapping> mappings = new ArrayList<>();

    xr.enterRequiredElement("adapter-mappings");
    while (xr.enterElement("mapping"))
    {
      // Only the exact text "true" makes the mapping optional; a missing attribute means false.
      boolean isOptional = xr.getAttribute("optional", "false").equals("true");
      MappingType type = MappingType.fromString(xr.getAttribute("type"));
      String rootTable = xr.getAttribute("context-table-target", null);
      String linkToIdentity = xr.getAttribute("relationship-to-identity", null);
      AdapterMapping mapping = new AdapterMapping(type, isOptional, rootTable, linkToIdentity);
      mappings.add(mapping);
      while (xr.enterElement("entity-mapping"))
      {
        parseEntityMapping(xr, mapping);
        xr.leaveElement();
      }
      xr.leaveElement();
    }
    xr.leaveElement();

    return mappings;
  }

  /**
   * Sections are tried in this order, and each is optional: query, attribute-mappings,
   * relationship-mappings, file-attachment.
   */
  private static void parseEntityMapping(XMLWalker xr, AdapterMapping mapping)
  {
    String entId = xr.getAttribute("ent-id");
    String tableName = xr.getAttribute("table-name");
    EntityMapping entMapping = mapping.addEntity(entId, tableName);

    if (xr.enterElement("query"))
    {
      // A non-numeric limit makes Integer.parseInt throw NumberFormatException.
      String limit = xr.getAttribute("limit", null);
      if (limit != null)
        entMapping.setQueryLimit(Integer.parseInt(limit));
      // Only the first child element becomes the query root. An empty query element means match
      // everything, while a missing query element leaves the table query unset.
      if (xr.enterElement() != null)
      {
        QueryExpression query = parseQuery(xr);
        entMapping.setTableQuery(query);
        xr.leaveElement();
      }
      else
        entMapping.setTableQuery(ExpressionAll.INSTANCE);
      xr.leaveElement();
    }

    if (xr.enterElement("attribute-mappings"))
    {
      while (xr.enterElement("attribute-mapping"))
      {
        entMapping.addAttribute(xr.getAttribute("attr-id"),
                                xr.getAttribute("field-name"),
                                xr.getAttribute("load-after-submit", "false").equals("true"));
        xr.leaveElement();
      }
      xr.leaveElement();
    }

    if (xr.enterElement("relationship-mappings"))
    {
      while (xr.enterElement("relationship-mapping"))
      {
        entMapping.addRelationship(xr.getAttribute("rel-id"),
                                   xr.getAttribute("link-name"),
                                   xr.getAttribute("target-ent-id"),
                                   xr.getAttribute("target-table-name"));
        xr.leaveElement();
      }
      xr.leaveElement();
    }

    if (xr.enterElement("file-attachment"))
    {
      entMapping.setFileAttachmentsConfig(xr.getAttribute("field-name"), xr.getAttribute("type-name"));
      xr.leaveElement();
    }
  }

  /**
   * Returns an empty list when there is no audit-mappings element. Each attr is resolved against
   * the rulebase by its id and ent attributes, and the first unknown one stops parsing with
   * MappingException.
   */
  public static List<Attribute> parseAuditMappings(XMLWalker xr, Rulebase rb)
  {
    List<Attribute> auditAttrs = new ArrayList<>();

    if (xr.enterElement(XmlMappingConstants.AUDIT_MAPPINGS))
    {
      while (xr.enterElement(XmlMappingConstants.ATTR))
      {
        String attrId = xr.getAttribute(XmlMappingConstants.ID);
        String entId = xr.getAttribute(XmlMappingConstants.ENT);
        Attribute attr = rb.getAttribute(attrId, entId);
        if (attr == null)
        {
          throw new MappingException(
            "Audit mapping attribute '" + attrId + "' does not exist in entity '" + entId + "'.");
        }
        auditAttrs.add(attr);
        xr.leaveElement();
      }
      xr.leaveElement();
    }

    return auditAttrs;
  }

  /**
   * Recursive descent: the walker must already be inside the element being converted, and the
   * caller leaves it afterwards.
   */
  private static QueryExpression parseQuery(XMLWalker xr)
  {
    String exprName = xr.getCurrentElementName();

    if (exprName.equals("and") || exprName.equals("or"))
    {
      List<QueryExpression> childExpr = new ArrayList<>();
      // These codes are the ones evalForRelevance and optimiseExpression test: 0 for AND, 1 for
      // OR.
      byte op = exprName.equals("and") ? (byte) 0 : (byte) 1;
      // An and/or element with no children produces an empty ExpressionAndOr, which evaluates to
      // TRUE for AND and FALSE for OR.
      while (xr.enterElement() != null)
      {
        childExpr.add(parseQuery(xr));
        xr.leaveElement();
      }
      return new ExpressionAndOr(op, childExpr);
    }
    else if (exprName.equals("param"))
    {
      int idx = Integer.valueOf(xr.getAttribute("index"));
      return new ExpressionBoolean(idx);
    }
    else if (exprName.equals("is-null") || exprName.equals("is-not-null"))
    {
      byte op = exprName.equals("is-null") ? (byte) 0 : (byte) 1;
      xr.enterRequiredElement("field");
      String field = xr.getAttribute("name");
      xr.leaveElement();
      return new ExpressionNull(op, field);
    }
    else if (exprName.equals("starts-with") || exprName.equals("ends-with") || exprName.equals("contains"))
    {
      // String test codes: 0 starts-with, 1 ends-with, 2 contains.
      byte op;
      if (exprName.equals("starts-with"))
        op = 0;
      else if (exprName.equals("ends-with"))
        op = 1;
      else
        op = 2;
      // A field child is entered first and then a param child; the param index selects an entry in
      // the values passed to optimisedQuery.
      xr.enterRequiredElement("field");
      String fieldName = xr.getAttribute("name");
      xr.leaveElement();
      xr.enterRequiredElement("param");
      int idx = Integer.valueOf(xr.getAttribute("index"));
      xr.leaveElement();
      return new ExpressionString(fieldName, op, idx);
    }
    else if (exprName.equals("all"))
      return ExpressionAll.INSTANCE;
    else
    {
      // Comparator codes run from 0 (equals) to 5 (less-than-equals); any other name is rejected
      // below.
      byte op;
      switch (exprName)
      {
        case "equals":
          op = 0;
          break;
        case "not-equals":
          op = 1;
          break;
        case "greater-than":
          op = 2;
          break;
        case "less-than":
          op = 3;
          break;
        case "greater-than-equals":
          op = 4;
          break;
        case "less-than-equals":
          op = 5;
          break;
        default:
          throw new MappingException("Unknown query expression: " + exprName);
      }

      xr.enterRequiredElement("field");
      String fieldName = xr.getAttribute("name");
      xr.leaveElement();
      xr.enterRequiredElement("param");
      int idx = Integer.valueOf(xr.getAttribute("index"));
      xr.leaveElement();

      return new ExpressionComparator(fieldName, op, idx);
    }
  }

}
