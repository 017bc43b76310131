package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAll;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionNull;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds ROQL queries for loading seed data, reloading data after submit and running table
 * queries. Each call to buildQueries adds one query per entity plus one per flattened object and
 * per related entity.
 */
public final class ROQLBuilder
{
    /**
     * Returns an empty list for anonymous connections, which have no identity to load. Otherwise
     * the identity query comes first, followed by the input query when one is added.
     */
    public static List<ROQLQuery> buildSeedDataQueries(ConnectorContext context)
    {
        List<ROQLQuery> queries = new ArrayList<ROQLQuery>();
        if (context.isAnonymousConnection())
        {
            return queries;
        }
        ConnectorMapping connectorMapping = context.getConnectorMapping();
        // get the identity mapping
        AdapterMapping identityMapping = connectorMapping.getIdentityMapping();
        // get the corresponding entity mapping
        EntityMapping entMap;
        AdapterMapping inputMapping = connectorMapping.getInputMapping();
        // When the input mapping shares the identity's root table, its entity mapping is used so
        // that one query loads both sets of fields.
        if (inputMapping != null && inputMapping.getRootTableId().equals(identityMapping.getRootTableId()))
        {
            entMap = inputMapping.getGlobalEntityMapping();
        }
        else
        {
            entMap = identityMapping.getGlobalEntityMapping();
        }
        // get the root table definition
        String rootTable = MappingUtilities.getTableForMapping(connectorMapping, entMap).getTypeName();
        // get the string identifying the identity
        String whereClause;
        if (connectorMapping.isContactIdentity())
        {
            // For a contact identity the key is numeric and is compared without quotes. An agent
            // is matched by login and must not be disabled.
            whereClause = String.format("%1$s = %2$s", MappingUtilities.getIdentityPK(connectorMapping), context.getIdentityDatabaseId());
        }
        else
        {
            // The login is quoted here, so it must come already escaped from the context.
            whereClause = String.format("Login = '%1$s' AND Attributes.PermanentlyDisabled = 0", context.getAgentLoginAsEscapedString());
        }
        // build the identity query
        buildQueries(connectorMapping, entMap, null, "", rootTable, whereClause, queries, false);
        // If we have both a preseed ID and an input mapping that is different from the identity mapping
        if (context.hasPreseedId() && inputMapping != null && !inputMapping.getRootTableId().equals(identityMapping.getRootTableId()))
        {
            // get the entity mapping
            entMap = inputMapping.getGlobalEntityMapping();
            // get the root table definition
            rootTable = entMap.getTableName();
            // get the string identifying this data
            if (connectorMapping.isContactIdentity())
            {
                // When the identity is a contact, the preseeded input record must also belong to
                // that contact through the input foreign key. Without this, any preseed id could
                // load another contact's record.
                whereClause = String.format("%1$s = %2$s AND %3$s = %4$s", MappingUtilities.getPK(connectorMapping, rootTable),
                                            context.getPreseedId(), MappingUtilities.getInputFK(connectorMapping), context.getIdentityDatabaseId());
            }
            else
            {
                whereClause = String.format("%1$s = %2$s", MappingUtilities.getPK(connectorMapping, rootTable), context.getPreseedId());
            }
            // build the input query
            buildQueries(connectorMapping, entMap, null, "", rootTable, whereClause, queries, false);
        }
        return queries;
    }

    /**
     * Builds the queries that reload data after a submit. Identity queries come before output
     * queries, and the list is empty when neither save type is set.
     */
    public static List<ROQLQuery> buildSubmitDataQueries(ConnectorContext context, InterviewInstanceIdentifier globalId)
    {
        ConnectorMapping connectorMapping = context.getConnectorMapping();
        List<ROQLQuery> queries = new ArrayList<ROQLQuery>();
        EntityMapping entMap;
        HubTable table;
        String whereClause;

        if (context.getSaveTypeForIdentity() != ConnectorContext.SaveType.NONE)
        {
            String globalIdString;
            // a newly created identity record is referenced by its @ placeholder id
            if (context.isCreateForIdentity())
            {
                // Yields something like "@Entity1_global_identity". This placeholder refers to a
                // record created in the same submit batch, so it is left unquoted.
                globalIdString = String.format("@%s_%s_identity", globalId.getEntityId(), globalId.getInstanceName());
            }
            else
            {
                globalIdString = context.getIdentityDatabaseId().toString();
            }
            // An anonymous connection has loaded no identity data before, so the identity
            // attributes are read back here, but only when some are mapped.
            if (context.isAnonymousConnection() && connectorMapping.getIdentityMapping().getGlobalEntityMapping().getAttributes().size() > 0)
            {
                // get the entity mapping
                entMap = connectorMapping.getIdentityMapping().getGlobalEntityMapping();
                table = MappingUtilities.getTableForMapping(context.getConnectorMapping(), entMap);
                // in the anonymous connection case, the where clause is specified as (primary column name = global id string)
                whereClause = table.getPrimaryKey().getName() + '=' + globalIdString;
                buildQueries(connectorMapping, entMap, null, "", table.getTypeName(), whereClause, queries, true);
            }

            // If we are displaying any attribute with a Load After Submit property in the identity mapping, we will need another roql query to load the after submit fields.
            AdapterMapping identityOutputMapping =  context.getConnectorMapping().getIdentityOutputMapping();
            if (identityOutputMapping.getGlobalEntityMapping().hasLoadAfterSubmitAttributes())
            {
                // get the entity mapping
                entMap = identityOutputMapping.getGlobalEntityMapping();
                table = MappingUtilities.getTableForMapping(context.getConnectorMapping(), entMap);
                // the where clause is specified as (primary column name = global id string)
                whereClause = table.getPrimaryKey().getName() + '=' + globalIdString;
                buildQueries(connectorMapping, entMap, null, "", table.getTypeName(), whereClause, queries, true);
            }
        }

        if (context.getSaveTypeForGlobalOutput() != ConnectorContext.SaveType.NONE)
        {
            AdapterMapping outputMapping = context.getConnectorMapping().getOutputMapping();
            String globalIdString;
            // a newly created output record is referenced by its @ placeholder id
            if (context.isCreateForOutput())
            {
                globalIdString = String.format("@%s_%s_output", globalId.getEntityId(), globalId.getInstanceName());
            }
            else
            {
                globalIdString = context.getPreseedId().toString();
            }
            // Input data is reloaded only when the seed queries did not already load it, which
            // happens for anonymous connections or when there is no preseed id.
            if (context.isAnonymousConnection() || !context.hasPreseedId())
            {
                // if we have an input mapping and its root table is the same as the output mapping then load the input
                // table data
                AdapterMapping inputMapping = context.getConnectorMapping().getInputMapping();
                if (inputMapping != null && inputMapping.getRootTableId().equals(outputMapping.getRootTableId()))
                {
                    // get the entity mapping
                    entMap = inputMapping.getGlobalEntityMapping();
                    table = MappingUtilities.getTableForMapping(context.getConnectorMapping(), entMap);
                    // when a new record is created the id string has prefix @
                    whereClause = table.getPrimaryKey().getName() + '=' + globalIdString;
                    buildQueries(connectorMapping, entMap, null, "", table.getTypeName(), whereClause, queries, true);
                }
            }

            // If we are displaying any attribute with a Load After Submit property in the output mapping, we will need another roql query to load the after submit fields.
            if (outputMapping.getGlobalEntityMapping().hasLoadAfterSubmitAttributes())
            {
                // get the entity mapping
                entMap = outputMapping.getGlobalEntityMapping();
                table = MappingUtilities.getTableForMapping(context.getConnectorMapping(), entMap);
                // when a new record is created the id string has prefix @
                whereClause = table.getPrimaryKey().getName() + '=' + globalIdString;
                buildQueries(connectorMapping, entMap, null, "", table.getTypeName(), whereClause, queries, true);
            }
        }
        return queries;
    }

    /**
     * Build the ROQL queries for the table mapped by the given entity mapping, restricted by the given query
     * expression.
     * 
     * @param context
     *        The connector context
     * @param entMap
     *        The entity mapping for the queried table
     * @param optimisedExpr
     *        The query expression used to build the "WHERE" clause
     * @param queryVals
     *        The parameter values referenced by the query expression
     * @return The queries for the table; the first one is limited to the entity's query limit
     */
    public static List<ROQLQuery> buildTableQueryRequest(ConnectorContext context, EntityMapping entMap, QueryExpression optimisedExpr, Object[] queryVals)
    {
        // Builds one query tree for an entity table. The WHERE clause is left empty when the
        // expression is ExpressionAll, so no filter is added.
        HubTable queryTable = MappingUtilities.getTableForMapping(context.getConnectorMapping(), entMap);

        String whereClause;
        if (optimisedExpr == ExpressionAll.INSTANCE)
        {
            whereClause = "";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            buildQueryWhere(sb, queryTable, optimisedExpr, queryVals);
            whereClause = sb.toString();
        }

        List<ROQLQuery> roqlQueries = new ArrayList<ROQLQuery>();
        buildQueries(context.getConnectorMapping(), entMap, null, "", queryTable.getTypeName(), whereClause, roqlQueries, false);
        // The limit applies only to the root query, which buildQueries always adds first. Child
        // and flattened queries stay unlimited.
        roqlQueries.get(0).setLimit(entMap.getQueryLimit());
        return roqlQueries;
    }

    /**
     * Appends the expression to sb recursively. Field names are checked against the table, and
     * values are converted and quoted by field type.
     */
    private static void buildQueryWhere(StringBuilder sb, HubTable queryTable, QueryExpression expr, Object[] queryVals)
    {
        if (sb.length() > 0)
        {
            sb.append(' ');
        }
        if (expr instanceof ExpressionAll)
        {
            // matches everything, nothing to add
        }
        else if (expr instanceof ExpressionAndOr)
        {
            // op 0 is AND, anything else is OR
            String op = (((ExpressionAndOr) expr).getOp() == 0) ? " AND" : " OR";
            List<QueryExpression> clauses = ((ExpressionAndOr) expr).getChildExprs();
            // A nested AND/OR is bracketed only when text precedes it, so the top-level group
            // stays bare unless its first child is a group, for example "A = 1 AND (B = 2 OR C = 3)".
            // An empty child list adds nothing.
            boolean brace = sb.length() > 0 || (!clauses.isEmpty() && clauses.get(0) instanceof ExpressionAndOr);
            if (brace)
            {
                sb.append('(');
            }
            for (int i = 0; i < clauses.size(); ++i)
            {
                if (i > 0)
                {
                    sb.append(op);
                }
                buildQueryWhere(sb, queryTable, clauses.get(i), queryVals);
            }
            if (brace)
            {
                sb.append(')');
            }
        }
        else if (expr instanceof ExpressionNull)
        {
            sb.append(((ExpressionNull) expr).getFieldName());
            // Together with the leading space of the appended text this gives two spaces, for
            // example "Name  IS NULL".
            sb.append(' ');
            // op 0 is IS NULL
            if (((ExpressionNull) expr).getOp() == 0)
            {
                sb.append(" IS NULL");
            }
            else
            {
                sb.append(" IS NOT NULL");
            }
        }
        else if (expr instanceof ExpressionComparator)
        {
            String fieldName = ((ExpressionComparator) expr).getFieldName();
            HubField field = queryTable.getField(fieldName);
            // A missing or flattened field cannot appear in a WHERE clause, so the query fails
            // instead of sending an invalid column.
            if (field == null)
            {
                throw new ServiceCloudConnectorError("OPA-RN-108", "Error executing query. Field: " + fieldName +
                                                                          " does not exist in table " + queryTable.getName());
            }
            else if (field.isFlattened())
            {
                throw new ServiceCloudConnectorError("OPA-RN-108",
                                "Error executing query. Can not query using flattened field: " + fieldName);
            }
            sb.append(field.getName());
            switch (((ExpressionComparator) expr).getOp())
            {
            case 0:
                sb.append(" = ");
                break;
            case 1:
                sb.append(" != ");
                break;
            case 2:
                sb.append(" > ");
                break;
            case 3:
                sb.append(" < ");
                break;
            case 4:
                sb.append(" >= ");
                break;
            case 5:
                sb.append(" <= ");
                break;
            default:
                break;
            }
            int paramIdx = ((ExpressionComparator) expr).getParamIndex();
            // paramIdx must be within queryVals; otherwise an ArrayIndexOutOfBoundsException is
            // thrown.
            Object queryVal = queryVals[paramIdx];
            if (queryVal instanceof TemporalValue)
            {
                throw new ServiceCloudConnectorError("OPA-RN-108", 
                                "Can not compare a field to a Temporal Value. Field: " + fieldName);
            }
            String val = paramToRNQueryVal(queryVal, field);
            RNFieldType.FieldType fieldType = field.getRnFieldType().getValue();
            // Enum values are data-source ids and stay unquoted, as do numbers and booleans.
            // Strings and dates are quoted.
            if (field.getEnumMappingId() == null &&
                    (fieldType == RNFieldType.FieldType.STRING || fieldType == RNFieldType.FieldType.DATE ||
                     fieldType == RNFieldType.FieldType.DATETIME))
            {
                sb.append('\'').append(val).append('\'');
            }
            else
            {
                sb.append(val);
            }
        }
        else if (expr instanceof ExpressionString)
        {
            String fieldName = ((ExpressionString) expr).getFieldName();   
            HubField field = queryTable.getField(fieldName);
            if(field == null) {
            	throw new ServiceCloudConnectorError("OPA-RN-108", "Error executing query. Field: " + fieldName +
                        " does not exist in table " + queryTable.getName());
            }
            else if(field.isFlattened()) {
            	throw new ServiceCloudConnectorError("OPA-RN-108",
	                    "Error executing query. Can not query using flattened field: " + fieldName);
            }
            int paramIdx = ((ExpressionString) expr).getParamIndex();
            Object queryVal = queryVals[paramIdx];
            String val = paramToRNQueryVal(queryVal, field);
            // escape the LIKE wildcard characters
            val = val.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            // This uses the name given in the expression rather than field.getName(), unlike the
            // comparator branch.
            sb.append(fieldName);
            sb.append(" LIKE ");
            switch (((ExpressionString) expr).getOp())
            {
            case 0:
                sb.append("'").append(val).append("%'");
                break;
            case 1:
                sb.append("'%").append(val).append("'");
                break;
            case 2:
                sb.append("'%").append(val).append("%'");
                break;
            default:
                break;
            }
        }
        else
        {
            throw new ServiceCloudConnectorError("OPA-RN-108", "unknown expression");
        }
    }

    /**
     * Booleans become 1 or 0, and enum values are mapped to their data-source id. Any other value
     * has its single quotes doubled, so "O'Neil" becomes "O''Neil".
     */
    private static String paramToRNQueryVal(Object param, HubField field)
    {
        if (field.getRnFieldType().getValue() == RNFieldType.FieldType.BOOLEAN)
        {
            // A non-Boolean value for a boolean field throws ClassCastException, and a null value
            // throws NullPointerException.
            return (((Boolean)param).booleanValue() ? "1" : "0");
        }
        else if (field.getEnumMappingId() != null) // enum value
        {
            EnumMapping enumMap = field.getTable().getMapping().getEnumMapping(field.getEnumMappingId());
            return enumMap.toDataSourceId((String) param);
        }
        return DataTypeConverter.toRNString(param, field.getRnFieldType().getValue()).replace("'", "''");
    }
    
    /**
     * Build the ROQL query prefix and mappings for the given where clause and includes linked tables and whether the
     * field is part of the primary key or not.
     * 
     * @param connectorMapping
     *        The connector mapping
     * @param entMap
     *        The entity mapping
     * @param foreignKeyName
     *        The full name of the foreign key to the parent table, or null for the root object
     * @param fieldPrefix
     *        The prefix for entMap's linked table fields i.e. Organization.Address etc., or "" if the table is the root
     *        object.
     * @param rootTable
     *        The name of the root table
     * @param whereClause
     *        The SQL "WHERE" clause
     * @param queries
     *        The list into which the queries will be added
     * @param postSubmitQuery
     *        A flag to specify if the created query is a Load After Submit query.
     */
    private static void buildQueries(ConnectorMapping connectorMapping, EntityMapping entMap, String foreignKeyName, String fieldPrefix, String rootTable,
                                     String whereClause, List<ROQLQuery> queries, boolean postSubmitQuery)
    {
        // Output mappings select only their Load After Submit attributes, and every other mapping
        // selects all of its attributes.
        boolean isOutputMapping = (entMap.getAdapterMapping().getType() == MappingType.IDENTITY_OUTPUT ||
                entMap.getAdapterMapping().getType() == MappingType.OUTPUT);

        ROQLQuery roqlQuery = new ROQLQuery(entMap, fieldPrefix, false, rootTable, whereClause, postSubmitQuery);
        // The main query is added before any flattened or child query, so queries.get(0) is always
        // the root query.
        queries.add(roqlQuery);

        HubTable table = MappingUtilities.getTableForMapping(connectorMapping, entMap);
        if (table.getPrimaryKey() != null)
        {
            String pkFullName = (fieldPrefix.length() > 0) ?
                fieldPrefix + '.' + table.getPrimaryKey().getName() : table.getPrimaryKey().getName();
            roqlQuery.setPrimaryKeyFullName(pkFullName);
        }
        if (foreignKeyName != null)
        {
            roqlQuery.setForeignKeyFullName(foreignKeyName);
        }

        for (AttributeMapping attrMap : (isOutputMapping) ? entMap.getAfterSubmitAttributes() : entMap.getAttributes())
        {
            // Every mapped attribute must exist in the table, because a null field here throws
            // NullPointerException.
            HubField field = table.getField(attrMap.getFieldName());

            if (field.isFlattened())
            {
                /* If the incoming field is a flattened field (i.e. Control Criticality Change.Amount), then add a 
                 * new ROQLQuery Query to the ROQLQuery list that will run the query for the top level object that it
                 * is associated with. All flattened fields of the same top level object add their type and value
                 * fields to that query.
                 */
                
                // This is the string used to identify the object defined by attrMap.getFieldName()
                String prefix = fieldPrefix.length() > 0 ? fieldPrefix + "." : "";
                prefix = prefix + field.getFlattenedReln();
                
                // Find if the query already exists, this is applicable when there are flattened fields
                // that refer to the same object.
                ROQLQuery objQuery = null;
                for (ROQLQuery q : queries)
                {
                	// The existing query must also have the same entity mapping, so that equal
                	// prefixes under different entities get separate queries.
                	if (q.isDeflattened() && q.getFieldPrefix().equals(prefix) && q.getMapping() == entMap)
                	{
                		objQuery = q;
                		break;
                	}
                }
                
                // If the ROQLQuery does not already exist, then we need to create it.
                // The isDeflattened parameter is true, indicating that this query is used
                // to query for flattened fields.
                if (objQuery == null)
                {
                	objQuery = new ROQLQuery(entMap, prefix, true, rootTable, whereClause, postSubmitQuery);
                	// Share the primary key of the main query for this entity.
                	objQuery.setPrimaryKeyFullName(roqlQuery.getPrimaryKeyFullName());
	                queries.add(objQuery);
                }

                // Add the in queries select strings.
                objQuery.getSelectFields().put(field.getFlattenedType(), field.getQueryFlattenedTypeAlias());
                objQuery.getSelectFields().put(field.getFlattenedValueField(), field.getQueryFlattenedValueAlias());
            }
            else
            {
                //Add the Select field, ie, Organization.Address, or Organization, etc.
                roqlQuery.getSelectFields().put(field.getName(), field.getQueryAlias());
            }
        }

        // Post-submit queries load only the given entity and skip related entities.
        if (!postSubmitQuery)
        {
            // For example, with root "Contact" and link "Notes", the child prefix is
            // "Contact.Notes", and the child's PARENT_ID is "Contact.<pk>" or "Contact.Notes.<pk>"
            // one level further down.
            String childPrefix =  (fieldPrefix.length() > 0) ? fieldPrefix : rootTable;
            String fkFullName = childPrefix + '.' + MappingUtilities.getPK(connectorMapping, entMap.getTableName());
            for (RelationshipMapping relMap : entMap.getRelationships())
            {
                buildQueries(connectorMapping, relMap.getTargetEntityMapping(), fkFullName, childPrefix + '.' + relMap.getLinkName(), rootTable, whereClause, queries,
                             postSubmitQuery);
            }
        }
    }

}
