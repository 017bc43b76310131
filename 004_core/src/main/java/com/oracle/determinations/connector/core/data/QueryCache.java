/*
 * Caches rows fetched from an external system, so a repeated dynamic query can reuse them and
 * entity instances can be filled from them. cacheQuery builds a text key from the entity ID, the
 * mapping's query expression tree and the parameter values. It records the row IDs the query
 * returned under that key and merges every returned table into one InputData per entity.
 * getCacheResults looks results up by the same key. populateQueryInstances reads the merged rows
 * back through populateInstance, which writes field values into attributes and creates, renames or
 * deletes child instances to match each row's links, so cacheQuery must have run for an entity
 * before its instances are populated.
 */
package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.exceptions.DynamicDataLoadError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionBoolean;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionNull;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Stores data read dynamically from an external system during a determinations session
 */
public final class QueryCache
{
    /**
     * Maps a key from getQueryKey to the row IDs that query returned, together with its
     * completeness value.
     */
    private HashMap<String, ExternalEntitySet> queryResults = new HashMap<>();
    /**
     * Rows merged across every cached query, keyed by entity ID; each InputData holds all tables
     * returned for that entity.
     */
    private HashMap<String, InputData> dataCache = new HashMap<>();

    /**
     * Example: entity ID E whose query is a single comparator on field F using parameter 0 gives
     * "E:", then ";" because the buffer is already non-empty, then the operator name, "%F%0%" and
     * the parameter value written as XML.
     */
    private static String getQueryKey(EntityMapping entityMapping, Object[] params)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(entityMapping.getEntityId());
        sb.append(':');
        buildQueryKey(sb, entityMapping.getTableQuery(), params);

        return sb.toString();
    }

    /**
     * Walks the expression tree depth first, each node adding ";" and its operator name, so the
     * order of an and/or node's children changes the key.
     */
    private static void buildQueryKey(StringBuffer sb, QueryExpression expr, Object[] params)
    {
        if (sb.length() > 0)
        {
            sb.append(';');
        }

        sb.append(expr.getOperatorName());

        if (expr instanceof ExpressionAndOr)
        {
            // Recurse and evaluate each child expression
            for (QueryExpression subExpr: ((ExpressionAndOr)expr).getChildExprs())
            {
                buildQueryKey(sb, subExpr, params);
            }
        }
        else if ((expr instanceof ExpressionComparator) || (expr instanceof ExpressionString))
        {
            String field;
            Object val;
            int paramIdx;

            if (expr instanceof ExpressionComparator)
            {
                paramIdx = ((ExpressionComparator)expr).getParamIndex();
                field = ((ExpressionComparator)expr).getFieldName();

                // The parameter index must fall within params, otherwise an
                // ArrayIndexOutOfBoundsException is thrown.
                val = params[paramIdx];
            }
            else
            {
                paramIdx = ((ExpressionString)expr).getParamIndex();
                field = ((ExpressionString)expr).getFieldName();

                val = params[paramIdx];
            }

            sb.append('%');
            sb.append(field);
            sb.append('%');
            sb.append(paramIdx);
            sb.append('%');
            XMLStringBufferWriter xw = new XMLStringBufferWriter(sb, false);
            // Values are always written in GMT, so the same date or time value yields the same key
            // whatever the default time zone is.
            AttributeValueXmlUtils.writeAttributeValue(val, xw, TimeZone.getTimeZone("GMT"));
        }
        else if (expr instanceof ExpressionNull)
        {
            // A null check takes no parameter, so only its field name goes into the key.
            sb.append('%');
            sb.append(((ExpressionNull)expr).getFieldName());
        }
        else if (expr instanceof ExpressionBoolean)
        {
            int paramIndex = ((ExpressionBoolean)expr).getParamIndex();
            // A boolean expression adds its parameter index and value but no field name.
            sb.append('%');
            sb.append(paramIndex);
            XMLStringBufferWriter xw = new XMLStringBufferWriter(sb, false);
            AttributeValueXmlUtils.writeAttributeValue(params[paramIndex], xw, TimeZone.getTimeZone("GMT"));
        }
    }

    public ExternalEntitySet getCacheResults(EntityMapping entityMapping, Object[] params)
    {
        // Returns null when this exact entity, query shape and set of parameter values has not
        // been cached.
        String queryKey = getQueryKey(entityMapping, params);
        return queryResults.get(queryKey);
    }

    /**
     * Loads data from the supplied input into the cache, and records a mapping between the query and result IDs.
     */
    public void cacheQuery(EntityMapping entityMapping, Object[] params, InputData result, Object completeness)
    {
        String queryKey = getQueryKey(entityMapping, params);
        // The per-entity store is created before the duplicate check, so even a repeated query
        // leaves an entry for the entity.
        InputData data = dataCache.get(entityMapping.getEntityId());

        if (data == null)
        {
            data = new InputData();
            dataCache.put(entityMapping.getEntityId(), data);
        }

        // Check if the query results are already in the cache, and if so then just return
        if (queryResults.containsKey(queryKey))
        {
            // A repeated query neither replaces the recorded row IDs nor merges its rows again.
            return;
        }

        // Locate the table that is associated with this entity mapping
        Table table = result.getTable(entityMapping.getTableName());

        if (table == null)
        {
            // When the result has no table for this entity, the query is still recorded, with a
            // null ID array but its completeness value kept.
            queryResults.put(queryKey, new ExternalEntitySet(completeness, null));
        }
        else
        {
            // Add an entry in the query results cache
            Collection<Row> rows = table.getRows();

            // IDs follow the table's insertion order, since Table keeps rows in a LinkedHashMap;
            // rows "A" then "B" give {"A", "B"}.
            String[] idAttrVals = new String[rows.size()];
            int idx = 0;

            for (Row r : rows)
            {
                idAttrVals[idx++] = r.getId();
            }

            ExternalEntitySet instSet = new ExternalEntitySet(completeness, idAttrVals);

            queryResults.put(queryKey, instSet);
        }

        // Copy data from the result into the data cache
        for (Table t : result.getTables())
        {
            Table existingTable = data.getTable(t.getName());

            if (existingTable != null)
            {
                // Copy across the rows from the result, as long as they do not already exist in the table
                for (Row r : t.getRows())
                {
                    // A row already cached keeps its earlier data; a newer copy with the same ID
                    // is skipped, which also avoids the duplicate-row error from addRow.
                    if (existingTable.getRow(r.getId()) == null)
                    {
                        // addRow repoints the row's table to the cached table.
                        existingTable.addRow(r);
                    }
                }
            }
            else
            {
                // A table new to this entity is stored as the same object from the result, so
                // later merges into it also change that result's table.
                data.addTable(t);
            }
        }
    }

    /**
     * Populates the cached query instance result. Intended for use within a implementation of
     * {@link ExternalEntityHandler#populateQueryInstances(EntityInstance[])}
     *
     * @param instancesToPopulate The instances to be populated as part of the populateQueryInstances call.
     * @param queryMapping The queryMapping to use when querying for connecting the related instances
     * @return An instance to row ID mapping.
     */
    public HashMap<InterviewInstanceIdentifier, String> populateQueryInstances(EntityInstance[] instancesToPopulate, AdapterMapping queryMapping)
    {
        HashMap<InterviewInstanceIdentifier, String> instRowMapping = new HashMap<>(instancesToPopulate.length);

        for (EntityInstance inst : instancesToPopulate)
        {
            // Each instance is matched to its mapping by entity name, then to a cached row by the
            // value of its identifying attribute, which is cast to String and used as the row ID.
            EntityMapping mapping = queryMapping.getEntity(inst.getEntity().getName());

            InputData data = dataCache.get(mapping.getEntityId());

            // cacheQuery must already have stored this entity's table and a row with that ID.
            Table table = data.getTable(mapping.getTableName());

            String idAttrVal = (String)inst.getEntity().getIdentifyingAttribute().getValue(inst);
            Row row = table.getRow(idAttrVal);

            populateInstance(mapping, row, inst, data);
            // The result maps each populated instance to the row ID it was filled from.
            instRowMapping.put(new InterviewInstanceIdentifier(inst), idAttrVal);
        }

        return instRowMapping;
    }

    /**
     * Writes one row into one instance, then follows the mapped containment links so the
     * instance's children mirror the child rows, recursing into each child.
     */
    public static void populateInstance(EntityMapping mapping, Row row, EntityInstance inst, InputData data)
    {
        Session session = inst.getSession();
        Entity ent = inst.getEntity();

        for (AttributeMapping attrMap : mapping.getAttributes())
        {
            Attribute attr = ent.getAttribute(attrMap.getAttributeId());

            // All unknown attributes are available for an update from the external system
            // All known attributes can only be updated by the external system if they were last updated
            // by the external system.
            if (!attr.isUnknown(inst) && attr.isUserSet(inst))
            {
                // Skipping here keeps values set by the user.
                continue;
            }

            Field field = row.getField(attrMap.getFieldName());

            try
            {
                // A field missing from the row sets the attribute to null rather than leaving its
                // old value.
                attr.setValue(inst,(field != null ? field.getValue() : null));
            }
            catch (RuntimeException ex)
            {
                // The message names the field, row, table, attribute and instance so a failed
                // conversion can be traced to its source data.
                throw new DynamicDataLoadError("Error setting value for field \"" + attrMap.getFieldName() + "\" in row \"" + row.getId() + "\" of table \"" + row.getTable().getName() + "\" into attribute \"" + attr.getName() + "\" of instance \"" + attr.getEntity().getName() + "[" + inst.getName() + "]\": " + ex.getMessage(), ex);
            }
        }

        for (RelationshipMapping relMap : mapping.getRelationships())
        {
            Relationship rel = relMap.getRelationshipForMapping(ent.getRulebase());

            if (!rel.isContainmentRelationship() || !rel.isPrimaryDirection())
            {
                // Only containment relationships in their primary direction can be mapped here.
                throw new DynamicDataLoadError("Can only map containment relationships of child instances of dynamically queried entity: " + rel.getName());
            }

            EntityMapping childMapping = relMap.getTargetEntityMapping();
            Link link = row.getLink(relMap.getLinkName());

            // No link, or a link without a reference list, means no child rows: every known child
            // is deleted and markContainmentComplete is called with false.
            if (link == null || link.getReferences() == null)
            {
                for (EntityInstance ei : rel.getKnownTargets(inst))
                {
                    session.deleteEntityInstance(ei);
                }

                inst.markContainmentComplete(false, rel.getTargetEntity());
            }
            else
            {
                // Iterate over the rows in the child table, and map them to the
                // instances in the relationship
                Table childTable = data.getTable(childMapping.getTableName());

                // A set drops duplicate references, so a row referenced twice yields one child
                // instance.
                HashSet<String> targetRows = new HashSet<String>(link.getReferences());
                HashSet<String> existingInstances = new HashSet<String>();
                List<EntityInstance> instsToDelete = new ArrayList<EntityInstance>();

                for (EntityInstance childInst : rel.getKnownTargets(inst))
                {
                    String instName = childInst.getName();
                    // Child names built below begin with the URL-encoded row ID and "@", so
                    // decoding the part before "@" recovers the row ID; a name with no "@" after
                    // its first character counts as having no row.
                    int idx = instName.indexOf('@');
                    String rowId = null;

                    if (idx > 0)
                    {
                        rowId = URLUTF8Encoder.decode(instName.substring(0, idx));
                    }

                    // A child whose row is no longer referenced is kept for deletion after the
                    // loop, so the known targets are not changed while being iterated.
                    Row childRow = (rowId != null && targetRows.contains(rowId) ? childTable.getRow(rowId) : null);

                    if (childRow != null)
                    {
                        populateInstance(childMapping, childRow, childInst, data);
                        existingInstances.add(rowId);
                    }
                    else
                    {
                        instsToDelete.add(childInst);
                    }
                }

                for (EntityInstance childInst : instsToDelete)
                {
                    session.deleteEntityInstance(childInst);
                }

                // Each referenced row not matched to an existing child gets a new instance under
                // this parent.
                for (String rowId : targetRows)
                {
                    if (!existingInstances.contains(rowId))
                    {
                        Row childRow = childTable.getRow(rowId);
                        EntityInstance childInst = session.createEntityInstance(rel.getTargetEntity(), inst);
                        StringBuilder sb = new StringBuilder();

                        // Example: row "r1", child entity Child, its parent Parent named P1 whose
                        // parent is the inferred entity Root with identifying value "7" gives
                        // "r1@Child/Parent[P1]/Root[7]".
                        sb.append(URLUTF8Encoder.encode(childRow.getId()));
                        sb.append("@").append(childInst.getEntity().getName());

                        EntityInstance parentInst = childInst.getParent();

                        // Climbs ancestors until it reaches an entity whose isInferred is true,
                        // which ends the path with its identifying value instead of its instance
                        // name.
                        while (true)
                        {
                            sb.append("/").append(parentInst.getEntity().getName());

                            if (!parentInst.getEntity().isInferred())
                            {
                                // Not the root of the inferred instance tree, so continue to iterate up the tree
                                sb.append('[').append(parentInst.getName()).append(']');
                                parentInst = parentInst.getParent();
                            }
                            else
                            {
                                // Append number / name for the root entity
                                sb.append('[').append((String)parentInst.getEntity().getIdentifyingAttribute().getValue(parentInst)).append(']');
                                break;
                            }
                        }

                        // Name the child instance after its row ID and parent path, so it can be matched
                        // to its row when it is populated again
                        childInst.setName(sb.toString());

                        populateInstance(childMapping, childRow, childInst, data);
                    }
                }

                // Every referenced row now has a populated child and unreferenced children are
                // gone, so containment is marked complete.
                inst.markContainmentComplete(true, rel.getTargetEntity());
            }
        }
    }
}
