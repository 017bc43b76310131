package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 *
 * This is a subclass of QueryCSVResponseParser to allow the QueryCSVResponse edi for SOAP communication
 * to be used within the current iteration of the connector.
 */
public class SoapParser extends QueryCSVResponseParser {

    /**
     * This is the main entry point into this class, and will handle the parsing of the incoming QueryCSV
     * response, including mapping the returned columns to attributes. It constructs and returns a
     * {@link InterviewUserData} object that holds the extracted response data.
     *
     * @param ctx the connector context - cannot be null
     * @param inputStream the stream that holds the response to be parsed - cannot be null
     * @param queries the list of queries that make up this batch - cannot be null or empty
     *
     * @return the {@link InterviewUserData} object that will be sent to the process
     */
    public static InterviewUserData parseQueryCSVResponse(
        final ConnectorContext ctx,
        final InputStream inputStream,
        final List<ROQLQuery> queries
    ) {
        // The returned object is filled in place by the extraction steps below, so it holds
        // whatever was parsed before any error is thrown.
        final InterviewUserData data = new InterviewUserData();

        try (XMLWalker walker = new XMLWalker(inputStream)) {
            // The steps must run in this order: the walker is positioned inside the CSV tables
            // before any query table is read, and each query consumes exactly one table in turn.
            enterCSVTables(walker);
            extractQueryData(ctx, data, walker, queries);
            leaveCSVTables(walker);
        }

        return data;
    }

    /**
     * Extract the list of entities from the tree.
     *
     * @param ctx the connector context
     * @param data holds the user data
     * @param walker the walker over the response XML
     * @param queries the list of queries that should be extracted
     */
    public static void extractQueryData(
        final ConnectorContext ctx,
        final InterviewUserData data,
        final XMLWalker walker,
        final List<ROQLQuery> queries
    ) {

        // Queries are matched to tables by position, so this list must be in the same order as the
        // tables in the response; a missing or extra table shifts every later query onto the wrong
        // data.
        for (final ROQLQuery query : queries) {
            final boolean dataExists = extractEntityData(ctx, data, walker, query);

            // There should always be data for the global entity since a valid initID has
            // to be passed in in order to perform this call.
            if ((query.getFieldPrefix().length() == 0) && (!dataExists)) {
                // Only the query with an empty field prefix is treated as the global one; any
                // other query may legitimately return no rows.
                throw new ServiceCloudConnectorError(
                    "OPA-RN-105",
                    "No data exists for OPA global. It is likely an invalid initID has been passed in."
                );
            }

        }

    }

    /**
     * Parses the column names and their associated data to determine whether there are values in the repeating
     * fields being returned.
     *
     * @param columnData the column names
     * @param rowData the column values
     * @param namesToValues container to hold a mapping between column names and their value
     * @return true if data exists for the current row - false otherwise
     */
    private static boolean parseRowColumnData(
        final String columnData,
        final String rowData,
        final HashMap<String, String> namesToValues
    ) {
        // Both lines are split with the same CSV rules, so a quoted value containing a comma stays
        // one column; a count mismatch means the row cannot be aligned with the header and is
        // rejected.
        final List<String> names = CSVParser.parseCSV(columnData);
        final List<String> values = CSVParser.parseCSV(rowData);
        if (names.size() != values.size()) {
            throw new ServiceCloudConnectorError(
                "OPA-RN-108",
                "Number of columns returned does not match number of data values"
            );
        }

        boolean dataExists = false;
        boolean idColumnExists = false;
        for (int i = 0; i < names.size(); i++) {
            // A repeated column name keeps only the last value, since later puts overwrite earlier
            // ones.
            namesToValues.put(names.get(i), values.get(i));
            if (names.get(i).equals("This_ID")) {
                idColumnExists = true;

                // For multiassign output entities, the ID will have a null value if there are no instances
                if ((values.get(i) != null) && (!values.get(i).equals(""))) {
                    dataExists = true;
                }

            }
        }

        // A row without a This_ID column always counts as data; only a present but null or empty
        // ID marks the row as empty, e.g. an outer join returning no child instance.
        return (dataExists) || (!idColumnExists);
    }

    /**
     *
     * Sets the attribute values for the given entities in the output model.
     *
     * @param entityInst the entity instance in the output model
     * @param entity the entity to which the entity instance belongs in the data model
     * @param namesToValues the container that makes up each of the query column names and the data
     * @param connectorMapping the mapping for the model
     * @param adapterMapping the mapping for the adapter
     * @param extractFlattenedValues a flag to indicate whether flattened values should be extracted during processing
     */
    private static void setAttributeValues(
        final InterviewEntityInstance entityInst,
        final Entity entity,
        final HashMap<String, String> namesToValues,
        final ConnectorMapping connectorMapping,
        final AdapterMapping adapterMapping,
        final boolean extractFlattenedValues
    ) {

        final EntityMapping entMap = adapterMapping.getEntity(entity.getName());

        // Output mappings read only the after-submit attributes, so the same entity mapping yields
        // a different attribute set depending on the adapter mapping type.
        final boolean isOutputMapping = (adapterMapping.getType() == MappingType.IDENTITY_OUTPUT)
            || (adapterMapping.getType() == MappingType.OUTPUT);

        for (final AttributeMapping attrMap : (
            (isOutputMapping) ? entMap.getAfterSubmitAttributes() : entMap.getAttributes()
        )) {
            final Attribute attr = entity.getAttribute(attrMap.getAttributeId());
            final HubField rnField = connectorMapping.getHubTable(entMap.getTableName())
                .getField(attrMap.getFieldName());

            // Flattened and non-flattened fields are handled in separate passes: a normal query
            // sets only plain fields, and a deflattened query sets only flattened fields whose
            // type column matches this field's flattened value.
            if ((!extractFlattenedValues) && (!rnField.isFlattened())) {
                final String attrAlias = rnField.getQueryAlias();
                setAttributeValue(entityInst, rnField, attr, namesToValues.get(attrAlias));
            } else if ((extractFlattenedValues) && (rnField.isFlattened())) {
                final String actualFlattenedFieldValue = namesToValues.get(rnField.getQueryFlattenedTypeAlias());
                // The type column decides which logical field this row carries; rows for other
                // flattened values are skipped so one row sets at most the matching attribute.
                if ((actualFlattenedFieldValue != null)
                    && (actualFlattenedFieldValue.equals(rnField.getFlattenedValue()))) {

                    final Object parsedValue = DataTypeConverter.rnToOPA(
                        rnField,
                        namesToValues.get(rnField.getQueryFlattenedValueAlias()),
                        attr
                    );

                    // Unlike setAttributeValue, this overwrites any value already on the instance.
                    entityInst.setAttribute(attr.getName(), parsedValue);

                }
            }
        }

    }

    /**
     * Sets the singular value for a given attribute in the output model for the current entity instance.
     * Individual attribute values will not be set if they already exist in the model (e.g.: they were set
     * in processing a different but related saveName).
     *
     * @param entityInst the entity instance to be set with the attribute values
     * @param rnField the rn field that the called uses to extract the data from the response
     * @param attr the attribute to which the value relates in the data model
     * @param rawValue the raw value from the response
     */
    private static void setAttributeValue(
        final InterviewEntityInstance entityInst,
        final HubField rnField,
        final Attribute attr,
        final String rawValue
    ) {
        final String attrName = attr.getName();
        final Object parsedValue = DataTypeConverter.rnToOPA(rnField, rawValue, attr);

        // An uncertain value counts as absent, so it may be replaced; a known value set by an
        // earlier query is kept.
        final boolean valueExists = (entityInst.hasAttributeValue(attrName))
            && (!entityInst.isAttributeUncertain(attrName));

        if (!valueExists) {
            entityInst.setAttribute(attrName, parsedValue);
        }
    }

    /**
     * Extract the data for the entity from the tree.
     *
     * @param ctx the connector context
     * @param data holds the user data
     * @param walker the walker over the response XML
     * @param query the query whose data should be extracted
     *
     * @return a flag to indicate whether data exists for this entity
     *
     */
    private static boolean extractEntityData(
        final ConnectorContext ctx,
        final InterviewUserData data,
        final XMLWalker walker,
        final ROQLQuery query
    ) {

        String columnData = enterTableAndGetColumnNames(walker);
        int rowNumber = 0;

        // The entity is looked up from the query's mapping, so an unknown entity id fails here
        // before any row is read.
        final Entity entity = ctx.getRulebase().getRulebase().getEntity(query.getMapping().getEntityId());
        final Entity parentEntity = entity.getParentEntity();
        // For each row
        while (walker.enterElement("Row")) {
            extractEntityInstanceData(ctx, data, walker, columnData, entity, parentEntity, rowNumber, query);
            walker.leaveElement();
            // The row counter advances for every Row element, including rows skipped as empty, so
            // it also feeds generated instance names.
            rowNumber++;
        }

        // Containment is marked complete on every parent instance, even those that received no
        // child rows, so zero children is recorded as a known result rather than unknown.
        if (parentEntity != null) {
            // ++++++ Now that we're done processing this entity, mark all its parents as containment complete in the InterviewData ++++++
            final List<InterviewEntityInstance> parentInstances =
                data.getAllInstancesByEntity().get(parentEntity.getName());
            if (parentInstances != null) {
                for (int inst = 0; inst < parentInstances.size(); inst++) {
                    final InterviewEntityInstance parentInst = parentInstances.get(inst);
                    data.setContainmentComplete(
                        parentInst.getIdentifier(),
                        entity.getName(),
                        true
                    );
                }
            }
        }

        leaveTable(walker);

        // If there's at least one row of data for this entity, then we know data has been returned
        return rowNumber > 0;
    }

    /**
     * Extract the data for an entity instance from the tree.
     *
     * @param ctx the connector context
     * @param data holds the user data
     * @param walker the walker over the response XML
     * @param columnData the column name data
     * @param entity the entity object that is being extracted
     * @param parentEntity the parent of the current entity (or null if it is the top level entity)
     * @param rowNumber the number of the row that is currently being processed
     * @param query the query the describes the current set of data
     *
     */
    private static void extractEntityInstanceData(
        final ConnectorContext ctx,
        final InterviewUserData data,
        final XMLWalker walker,
        final String columnData,
        final Entity entity,
        final Entity parentEntity,
        final int rowNumber,
        final ROQLQuery query
    ) {
        final String rowData = walker.getString();
        final HashMap<String, String> namesToValues = new HashMap<>();

        final boolean dataExists = parseRowColumnData(columnData, rowData, namesToValues);

        // There's no data for the current instance, so don't look for the row details
        if (!dataExists) {
            return;
        }

        InterviewEntityInstance entityInst = null;
        final AdapterMapping mapping = query.getMapping().getAdapterMapping();

        if (query.isPostSubmitQuery()) {
            // Post-submit data always lands on the global instance whatever entity the query
            // names.
            entityInst = data.getGlobalInstance();
        } else if (entity.isGlobal()) {
            entityInst = data.getGlobalInstance();

            // The agent id is taken from the global row only for agent connections whose identity
            // mapping is configured as the agent identity.
            if (ctx.isAgentConnection()
                && mapping.getType().equals(MappingType.IDENTITY)
                && ctx.getConnectorMapping().isAgentIdentity()) {
                ctx.setAgentId(namesToValues.get("This_ID"));
            }

            // The first query that sets the global instance key wins; later queries for the global
            // never replace it.
            if (
                (
                    // There hasn't already been an instance-key for the global that has been set
                    ctx.getEntityInstanceID(entityInst.getEntityId(), entityInst.getInstanceName()) == null
                )
                && (
                    // the global is mapped for input, and global output data is being updated
                    (
                        (mapping.getType().equals(MappingType.INPUT))
                        && (ctx.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.UPDATE)
                    )
                    // global output data is not being exposed, but the identity is being updated
                    // note that we've already checked that an instanceID hasn't already been set, so the
                    // global data will either be the identity instance, or a 'dummy instance' representing
                    // the global entity constraints in the identity rulebase.
                    || (
                        (ctx.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.NONE)
                        && (mapping.getType().equals(MappingType.IDENTITY))
                        && (ctx.getSaveTypeForIdentity() == ConnectorContext.SaveType.UPDATE)
                    )
                )
            ) {
                ctx.setEntityInstanceID(
                    entityInst.getEntityId(),
                    entityInst.getInstanceName(),
                    namesToValues.get("This_ID")
                );
            }
        } else {

            // The entity is not global, create a new entity instance based upon the entity-id, entity name
            // and instance ID
            final String origPrimaryKey = namesToValues.get("This_ID");
            String primaryKey;
            if (origPrimaryKey == null) {
                // With no This_ID column the row index stands in for the key, e.g. the third row
                // of entity person becomes person2.
                primaryKey = "" + rowNumber;
            } else {
                primaryKey = origPrimaryKey;
            }

            String instName = entity.getName() + primaryKey;

            // First check if the entity we are retrieving is a deflattened instance. If it is, we can just look up the
            // existing instance, otherwise we will need to create a new one.
            if (query.isDeflattened()) {
                //This is a deflattened entity, We need to attempt to grab an existing one
                final String entityID = namesToValues.get("This_ID");
                // A deflattened query only adds attributes to an instance created by an earlier
                // query; if none matches, the lookup result is passed on as is.
                entityInst = data.findInstance(
                    entity.getName(),
                    entity.getName() + entityID
                );
            } else {

                final InterviewInstanceIdentifier parentIdent;
                if (parentEntity != null) {
                    if (parentEntity.isGlobal()) {
                        // Children of the global use the fixed global identifier rather than a
                        // Parent_ID column.
                        parentIdent = InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
                    } else {
                        final String parentID = namesToValues.get("Parent_ID");
                        final String parentEntityName = entity.getParentEntity().getName();
                        // Parent instance names are built as entity name plus ID, matching how
                        // instance names are formed for non-global rows here.
                        parentIdent = new InterviewInstanceIdentifier(
                            parentEntityName,
                            parentEntityName + parentID
                        );
                    }
                } else {
                    parentIdent = null;
                }

                // If this is an MA entity, and this instance is already known, make up a random instance ID
                // to ensure that multiple instances can be created for this one ID
                instName = (
                    //no instance was found for the created instance name
                    ctx.getEntityInstanceID(entity.getName(), instName) == null
                ) ? instName : UUID.randomUUID().toString();

                // Create the instance
                entityInst = data.createInstance(
                    new InterviewInstanceIdentifier(entity.getName(), instName),
                    parentIdent,
                    (byte) 2
                );

                // set the rn instance key on the context for translation during save of associations
                if (origPrimaryKey != null) {
                    // Only rows with a real This_ID record a key; generated row-number names have
                    // nothing to translate back on save.
                    ctx.setEntityInstanceID(entity.getName(), instName, origPrimaryKey);
                }

                if (parentIdent != null) {
                    ctx.setChildEntityInstanceParent(
                        entityInst.getEntityId(),
                        entityInst.getInstanceName(),
                        parentIdent.getEntityId(),
                        parentIdent.getInstanceName()
                    );
                }
            }
        }

        // Set the attribute values on the entity
        setAttributeValues(entityInst, entity, namesToValues, ctx.getConnectorMapping(), mapping, query.isDeflattened());
    }

}
