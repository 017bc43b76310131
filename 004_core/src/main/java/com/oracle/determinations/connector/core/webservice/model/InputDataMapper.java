/*
 * Turns connector input data (tables of rows holding fields and links) into rulebase data, using
 * an AdapterMapping that ties table, field and link names to entities, attributes and
 * relationships. A mapper built by getMapper fills an InterviewUserData transaction while it is
 * being constructed. It indexes rows by entity and walks containment links entity by entity,
 * creating child instances and setting their attributes. It then checks that every row was reached
 * or is already known, sets non-containment relationships, and can mark session instances that are
 * absent from the data for deletion. Bad data is thrown as InvalidDataException, while an empty
 * load only adds an entry to a warnings map keyed by code. The static createSession instead builds
 * a new engine Session directly, creating instances parent by parent and connecting
 * non-containment relationships last.
 */
package com.oracle.determinations.connector.core.webservice.model;

import com.oracle.determinations.connector.core.data.Field;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor does all the mapping, so the getters below only hand out results that were
 * already computed for the one InputData given at construction.
 */
public final class InputDataMapper implements DataMapper
{
    // /////////////////////////////////////////////////////////////////////////
    // Public Constants
    // /////////////////////////////////////////////////////////////////////////
    public static final String   LOAD_AT_START                     = "load-at-start";
    /**
     * These are the values returned by loadWhen, and they fill the first slot of
     * ERR_NO_FIELD_MAPPING to say which kind of field mapping was missing.
     */
    public static final String   LOAD_AFTER_SUBMIT                 = "load-after-submit";

    /**
     * Each warning code is paired with a message of the same name. Messages with %s slots are
     * filled with String.format before being stored under their code.
     */
    public final static Integer  WARN_NO_TABLES                    = 2;
    public final static String   WARN_NO_TABLES_MSG                = "No input data provided";

    /**
     * Every table with no rows is stored under this same key, so the map keeps only the message
     * for the last empty table that was seen.
     */
    public final static Integer  WARN_NO_TABLE_ROWS                = 1;
    public final static String   WARN_NO_TABLE_ROWS_MSG            = "The table '%s' bound to '%s' contained 0 rows.";

    public final static Integer  WARN_MISSING_FIELDS               = 0;
    public final static String   WARN_MISSING_FIELD_MSG            = "Missing value for field '%s' in row '%s' of table '%s'.";

    public final static String   ERR_NO_TABLES                     = "The load response did not contain any tables.";

    public final static String   ERR_UNKNOWN_TABLE                 = "No mapping exists for table '%s'.";

    public final static String   ERR_NO_PARENT_LINK                = "No parent link reference specified for row '%s' in table '%s'.";

    public final static String   ERR_MULTIPLE_GLOBAL_ROWS          = "Can not specify multiple rows for the table '%s' mapped to the global entity.";

    /**
     * The slots take the load phase, the field, the row id and the table, for example "No
     * load-at-start mapping exists for field 'x' in row 'r1' of table 't'."
     */
    public final static String   ERR_NO_FIELD_MAPPING              = "No %s mapping exists for field '%s' in row '%s' of table '%s'.";

    public final static String   ERR_NO_LINK_MAPPING               = "No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.";

    public final static String   ERR_NO_CONTAINMENT_REL            = "Cannot map table '%s'. Mapping for the relationship '%s' must be defined in order to map instance of '%s'.";

    /**
     * The last slot takes the reason chosen in setInstanceAttributeValues from the type of
     * exception that was thrown.
     */
    public final static String   ERR_SETTING_ATTR_VALUE            = "Error setting attribute with value '%s' for field '%s' in row '%s' of table '%s': %s";

    /**
     * This is used as that reason when setting a value throws ClassCastException. Its slot takes
     * the XML element name of the attribute's value type.
     */
    public final static String   ERR_WRONG_ATTR_TYPE               = "the value is of the wrong type. The value element type for this attribute must be unknown-val, uncertain-val or %s";

    public final static String   ERR_INCORRECT_LINK_TARGET         = "Invalid target table for link '%s' in row '%s' of table '%s'. Expected: %s Actual: %s";

    public final static String   ERR_INVALID_LINK_REF              = "Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.";

    // /////////////////////////////////////////////////////////////////////////
    // Instance level variables
    // /////////////////////////////////////////////////////////////////////////
    private final Session            session;
    /**
     * This is taken from the session once in the constructor and used for every entity and
     * relationship lookup.
     */
    private final Rulebase           rulebase;
    /**
     * When true, instances that are in the session but not in this load are marked for deletion as
     * the last step of createTransaction.
     */
    private final boolean            deleteInstances;
    private final AdapterMapping     mapping;
    /**
     * Converts a row's id into a session instance identifier. It also reports whether an
     * identifier is already known, which lets a row with no parent link pass the orphan check.
     */
    private final EntityInstanceMapping instanceMapping;
    private final InputData          data;
    /**
     * Filled once by createTransaction during construction and returned as it is by
     * getTransaction.
     */
    private final InterviewUserData  transaction = new InterviewUserData();
    /**
     * Keyed by the WARN_* codes, so at most one message is kept per code.
     */
    private final Map<Integer, String> warnings  = new HashMap<Integer, String>();

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////////
    InputDataMapper(final Session session, final boolean deleteInstances,
        final AdapterMapping mapping, final EntityInstanceMapping instanceMapping,
        final InputData data)
    {
        this.session = session;
        this.rulebase = session.getRulebase();
        this.deleteInstances = deleteInstances;
        this.mapping = mapping;
        this.instanceMapping = instanceMapping;
        this.data = data;
        // Runs the whole mapping here, so construction throws InvalidDataException on bad data.
        // Every field above must be assigned first because createTransaction reads them.
        this.createTransaction();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Method Definitions
    // /////////////////////////////////////////////////////////////////////////
    @Override
    public InterviewUserData getTransaction()
    {
        return this.transaction;
    }

    @Override
    public Map<Integer, String> getWarnings()
    {
        return this.warnings;
    }

    @Override
    public Session getSession()
    {
        return this.session;
    }

    @Override
    public AdapterMapping getMapping()
    {
        return this.mapping;
    }

    @Override
    public EntityInstanceMapping getEntityInstanceMapping()
    {
        return this.instanceMapping;
    }

    @Override
    public Map<Entity, List<Row>> getRowsByEntity()
    {
        // Rebuilds the entity-to-rows index from the input tables on each call, and it includes
        // the global table. Each table's entity is found through its mapping's entity id. If two
        // tables map to the same entity, the later table replaces the earlier one. It expects
        // every table to have a mapping, which holds once the constructor has returned, because an
        // unmapped table makes construction throw.
        HashMap<Entity, List<Row>> rowsByEntity = new HashMap<Entity, List<Row>>(this.data.getTables().size());
        EntityMapping entityMapping;
        Entity entity;
        List<Row> rows;
        for (Table table : this.data.getTables())
        {
            entityMapping = this.mapping.getMappingByTableName(table.getName());
            entity = this.rulebase.getEntity(entityMapping.getEntityId());
            // The rows are copied into a new list for each call.
            rows = new ArrayList<Row>(table.getRows());
            rowsByEntity.put(entity, rows);
        }
        return rowsByEntity;
    }

    @Override
    public InputData getInputData()
    {
        return this.data;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Class Helpers
    // /////////////////////////////////////////////////////////////////////////
    private void createTransaction()
    {
        // perform all the checks for the tables and rows
        if (this.data.getTables().size() == 0 && !this.mapping.isOptional())
        {
            // With no tables and a required mapping, only this warning is recorded and the
            // transaction stays empty. With no tables and an optional mapping, the else branch
            // still runs: its loops do nothing, but deletion marking can still run and then marks
            // every instance of each mapped non-global entity.
            this.warnings.put(WARN_NO_TABLES, WARN_NO_TABLES_MSG);
        }
        else
        {
            Entity ent;
            EntityMapping entMap;
            // rows of each entity keyed by row id, so the links can be
            // traversed more efficiently
            HashMap<Entity, HashMap<String, Row>> rowsById = new HashMap<Entity, HashMap<String, Row>>();

            // This variable is reused for the row map of whichever entity is being handled at each
            // step below.
            HashMap<String, Row> rows;

            // source row of each instance added to the transaction
            HashMap<InterviewInstanceIdentifier, Row> rowsByInst = new HashMap<InterviewInstanceIdentifier, Row>();

            // Counts only non-global rows. The total is compared after the containment pass with
            // the number of rows reached through links, to decide whether the orphan check must
            // run.
            int rowCount = 0;

            for (Table table : this.data.getTables())
            {
                // Every table in the input must have a mapping; otherwise the load fails before
                // anything is added to the transaction.
                entMap = this.mapping.getMappingByTableName(table.getName());
                if (entMap == null)
                    throw new InvalidDataException(ERR_UNKNOWN_TABLE, table.getName());
                // Tables are grouped by the entity they map to, so several tables for one entity
                // share one row map.
                ent = entMap.getEntityForMapping(this.rulebase);
                rows = rowsById.get(ent);
                if (rows == null)
                {
                    rows = new HashMap<String, Row>();
                    rowsById.put(ent, rows);
                }

                if (ent.isGlobal())
                {
                    // A global table may hold zero rows or one row; more than one fails at once.
                    if (table.getRows().size() > 1)
                        throw new InvalidDataException(ERR_MULTIPLE_GLOBAL_ROWS,
                            entMap.getTableName());
                    if (table.getRows().size() == 0 && this.warnings != null)
                    {
                        this.warnings.put(WARN_NO_TABLE_ROWS,
                            String.format(WARN_NO_TABLE_ROWS_MSG, entMap.getTableName(),
                                entMap.getEntityId()));
                    }
                    // The single global row is the only row seeded into rowsByInst. Every other
                    // row gets there only when a parent's containment link reaches it.
                    if (table.getRows().size() == 1)
                    {
                        Row globalRow = table.getRows().iterator().next();
                        rows.put(globalRow.getId(), globalRow);
                        rowsByInst.put(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, globalRow);
                    }
                }
                else
                {
                    if (table.getRows().size() == 0 && this.warnings != null)
                    {
                        this.warnings.put(WARN_NO_TABLE_ROWS,
                            String.format(WARN_NO_TABLE_ROWS_MSG, entMap.getTableName(),
                                entMap.getEntityId()));
                    }
                    // A row whose id is already in this entity's map replaces the earlier row,
                    // although rowCount below still counts both rows.
                    for (Row row : table.getRows())
                    {
                        rows.put(row.getId(), row);
                    }

                    rowCount += table.getRows().size();
                }
            }

            InterviewEntityInstance childInst;
            InterviewInstanceIdentifier currIdent;
            Entity childEnt;
            RelationshipMapping relMap;
            Row row, childRow;
            Link link;
            // Entities are visited in rulebase order. For each entity, the instances already in
            // the transaction get their row's fields, and their containment links are expanded
            // into child instances. Each child's row is recorded in rowsByInst so that its fields
            // and links can be applied when the loop reaches the child's entity.
            for (Entity parentEnt : rulebase.getEntities())
            {
                rows = rowsById.get(parentEnt);
                // Entities with no rows in this load are skipped entirely.
                if (rows == null || rows.size() <= 0)
                    continue;

                EntityMapping parentMapping = this.mapping.getEntity(parentEnt.getName());

                // set the attributes and try to complete the containment
                for (InterviewEntityInstance iInst : this.transaction.getInstancesForEntity(parentEnt.getName()))
                {
                    // The source row is found by instance identifier, which is why every instance
                    // created below is put into rowsByInst together with its row.
                    row = rowsByInst.get(iInst.getIdentifier());
                    // try to set attribute values.
                    List<AttributeMapping> attrs;

                    for (Field field : row.getFields())
                    {
                        // INPUT mappings use the load-at-start field mappings, and any other type
                        // uses the after-submit ones. A field with no mapping fails the whole
                        // load. A field mapped to several attributes sets each of them to the same
                        // value.
                        attrs = (this.mapping.getType() == MappingType.INPUT) ? parentMapping.getFieldMappings(field.getName())
                            : parentMapping.getAfterSubmitFields(field.getName());
                        if (attrs != null)
                        {
                            for (AttributeMapping attr : attrs)
                            {
                                iInst.setAttribute(attr.getAttributeId(), field.getValue());
                            }
                        }
                        else
                        {
                            throw new InvalidDataException(ERR_NO_FIELD_MAPPING,
                                loadWhen(this.mapping), field.getName(), row.getId(),
                                row.getTable().getName());
                        }
                    }

                    // Every mapped attribute whose field is missing from the row is set to null.
                    // For example, with mappings for fields a and b and a row that has only a, the
                    // attribute for b is set to null.
                    attrs = (this.mapping.getType() == MappingType.INPUT) ? parentMapping.getAttributes()
                        : parentMapping.getAfterSubmitAttributes();

                    for (AttributeMapping attr : attrs)
                    {
                        if (row.getField(attr.getFieldName()) == null)
                            iInst.setAttribute(attr.getAttributeId(), null);
                    }

                    // mark containment complete if possible
                    for (Relationship rel : parentEnt.getChildContainmentRelationships())
                    {
                        childEnt = rel.getTargetEntity();
                        relMap = parentMapping.getRelationshipMapping(rel.getName());
                        // rows now holds the child entity's rows. The outer loop has finished
                        // using this variable for the current entity by this point.
                        rows = rowsById.get(childEnt);

                        // If the relationship is unmapped, or the row has no such link, the
                        // relationship is skipped and containment is not marked complete for it.
                        if (relMap == null)
                            continue;
                        link = row.getLink(relMap.getLinkName());
                        if (link == null)
                            continue;
                        // When the child entity has no rows in this load, the link's references
                        // are not checked, yet containment is still marked complete below.
                        if (rows != null)
                        {
                            for (String refRow : link.getReferences())
                            {
                                // The child row is found by its row id, but the session identifier
                                // below is built from its original id.
                                childRow = rows.get(refRow);
                                if (childRow == null)
                                {
                                    throw new InvalidDataException(ERR_INVALID_LINK_REF,
                                        link.getName(), row.getId(), row.getTable().getName(),
                                        refRow, relMap.getTargetTableName());
                                }
                                // create the child instance
                                currIdent = this.instanceMapping.getSessionIdentFromAlias(childEnt.getName(), childRow.getOriginalId());
                                // An identifier that is already in the transaction means this row
                                // was reached by an earlier link, and that case is rejected.
                                if (this.transaction.findInstance(currIdent) != null)
                                {
                                    throw new InvalidDataException("Invalid target for link '"
                                        + link.getName() + "' in row '" + row.getId()
                                        + "' of table '" + row.getTable().getName()
                                        + "'. The specified target row '" + refRow
                                        + "' is already referenced by another link.");
                                }

                                // The child is created under the current parent's identifier. Its
                                // source row is recorded so the child's own fields and links are
                                // applied later.
                                childInst = this.transaction.createInstance(currIdent,
                                    iInst.getIdentifier(), (byte) 3);
                                rowsByInst.put(childInst.getIdentifier(), childRow);
                            }
                        }
                        // This is marked for every mapped relationship that has a link in the row,
                        // even a link with no references.
                        this.transaction.setContainmentComplete(iInst.getIdentifier(),
                            rel.getTargetEntity().getName(), true);
                    }// rel in parent
                }// instances of ent
            } // ent

            // rows not reached through a parent link must be known instances
            if (rowCount > rowsByInst.size()
                - (rowsByInst.containsKey(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER) ? 1 : 0))
            {
                // This runs only when more non-global rows were read than instances were reached;
                // the global entry in rowsByInst is subtracted from its size. For example, 5
                // non-global rows with the global row plus 4 children reached give 5 > 5 - 1, so
                // every row is checked. A row whose identifier was neither reached nor is known to
                // the instance mapping has no parent and fails.
                for (Entity parentEnt : rowsById.keySet())
                {
                    if (parentEnt.isGlobal())
                        continue;
                    for (Row r : rowsById.get(parentEnt).values())
                    {
                        // The identifier is built from the row's original id, the same way as for
                        // children created in the containment pass.
                        currIdent = this.instanceMapping.getSessionIdentFromAlias(parentEnt.getName(), r.getOriginalId());
                        if (!this.instanceMapping.isKnownInstance(currIdent)
                            && !rowsByInst.containsKey(currIdent))
                            throw new InvalidDataException(String.format(ERR_NO_PARENT_LINK,
                                r.getId(), r.getTable().getName()));
                    }
                }
            }

            InterviewEntityInstance srcInst;
            EntityMapping targetEntMap;
            Relationship rel;
            // This second pass covers every reached instance, the global one included, and sets
            // non-containment relationships. It runs after all instances exist, so a link may
            // point at any reached row whatever its entity order.
            for (Map.Entry<InterviewInstanceIdentifier, Row> entry : rowsByInst.entrySet())
            {
                srcInst = this.transaction.findInstance(entry.getKey());
                row = entry.getValue();
                // The instance's entity id selects the mapping whose link mappings apply to this
                // row.
                entMap = this.mapping.getEntity(srcInst.getEntityId());

                for (Link l : row.getLinks())
                {

                    // do the links
                    relMap = entMap.getLinkMapping(l.getName());

                    if (relMap == null)
                        throw new InvalidDataException(ERR_NO_LINK_MAPPING, l.getName(),
                            row.getId(), row.getTable().getName(), entMap.getEntityId());

                    targetEntMap = relMap.getTargetEntityMapping();
                    rel = relMap.getRelationshipForMapping(this.rulebase);

                    // The link's declared target must be the table of the mapped target entity.
                    // For example, a link mapped to table 'b' that names 'c' fails.
                    if (!targetEntMap.getTableName().equals(l.getTarget()))
                    {
                        throw new InvalidDataException(ERR_INCORRECT_LINK_TARGET,
                            l.getName(), row.getId(), row.getTable().getName(),
                            targetEntMap.getTableName(), l.getTarget());
                    }
                    // Only primary-direction non-containment relationships are set here;
                    // containment links were already turned into child instances in the first
                    // pass.
                    if (!rel.isContainmentRelationship() && rel.isPrimaryDirection())
                    {
                        if (l.getReferences().size() == 0)
                        {
                            // A link with no references is applied as an explicitly empty
                            // relationship rather than being left unset.
                            srcInst.setEmptyRelationship(rel.getName());
                        }
                        else
                        {
                            // check to see if the link references exist
                            List<String> targets = new ArrayList<String>(
                                    l.getReferences().size());

                            for (String rowId : l.getReferences())
                            {
                                // Each target must be an instance reached in this load. An
                                // instance that exists only in the session, with no row here, is
                                // rejected.
                                currIdent = this.instanceMapping.getSessionIdentFromAlias(rel.getTargetEntity().getName(), rowId);

                                if (!rowsByInst.containsKey(currIdent))
                                {
                                    throw new InvalidDataException(
                                        "Invalid reference for link '" + l.getName()
                                            + "' in row '" + row.getId()
                                            + "' of table '" + row.getTable().getName()
                                            + "'. " + "The specified target row '" + rowId
                                            + "' does not exist in table '"
                                            + targetEntMap.getTableName() + "'"
                                            + " or could not be mapped.");
                                }
                                // The relationship is set by instance names, collected in the same
                                // order as the link's references.
                                targets.add(currIdent.getInstanceName());
                            }
                            srcInst.setRelationship(rel.getName(), targets);
                        }
                    }
                }
            }

            // check to see if we should handle deletion of instances
            if (deleteInstances)
            {
                // This runs last, after the transaction holds every instance from the data, so
                // deletion entries are added only for session instances that have no row in this
                // load.
                markInstancesForDeletion(this);
            }
        }
    }

    /**
     * Builds and returns a new Session for rb and locale, filled directly from the data with no
     * transaction involved. Tables are indexed by entity, and the global row names the global
     * instance and sets its attributes. Child instances are created parent by parent through
     * containment links, and non-containment links are connected last, once all target instances
     * exist. With no tables, the session is returned as it was created.
     */
    public static Session createSession(final InputData data, AdapterMapping mapping,
        Rulebase rb, String locale)
    {
        Session session = new Session(rb, locale);

        if (data.getTables().size() > 0)
        {
            Entity ent;
            Row row;
            Table table;

            // tables keyed by the entity they are mapped to
            Map<Entity, Table> tablesByEnt = new HashMap<Entity, Table>(
                    data.getTables().size());

            // Every table must have a mapping. When two tables map to one entity, only the later
            // one stays in tablesByEnt.
            for (Table t : data.getTables())
            {
                EntityMapping entMap = mapping.getMappingByTableName(t.getName());
                if (entMap == null)
                    throw new InvalidDataException(ERR_UNKNOWN_TABLE, t.getName());
                tablesByEnt.put(entMap.getEntityForMapping(rb), t);
            }

            // the global entity instance
            Map<Entity, HashMap<Row, EntityInstance>> instSet = new HashMap<Entity, HashMap<Row, EntityInstance>>();
            // instSet pairs each created instance with its source row, grouped by entity. It
            // starts with the global instance and gains each child entity's instances as they are
            // created. It is read to find parent instances and, at the end, link targets.
            EntityInstance globalInst;
            table = tablesByEnt.get(rb.getGlobalEntity());

            if (table != null)
            {
                // A global table with zero rows leaves the global instance untouched. One row
                // names the instance after the row id and sets its attributes. More than one row
                // fails.
                if (table.getRows().size() == 1)
                {
                    EntityMapping entMap = mapping.getMappingByTableName(table.getName());

                    globalInst = session.getGlobalEntityInstance();
                    row = table.getRows().iterator().next();
                    HashMap<Row, EntityInstance> insts = new HashMap<Row, EntityInstance>(1);
                    insts.put(row, globalInst);
                    instSet.put(rb.getGlobalEntity(), insts);
                    globalInst.setName(row.getId());

                    setInstanceAttributeValues(table, entMap, row, globalInst, mapping);

                }
                else if (table.getRows().size() > 0)
                {
                    throw new InvalidDataException(ERR_MULTIPLE_GLOBAL_ROWS,
                        table.getName());
                }
            }

            // instantiate everything, then connect
            // do this by parent, so we don't have to continuously check
            // if there is a parent
            HashMap<Row, EntityInstance> pInsts, cInsts;
            EntityMapping cEntMap, pEntMap;
            Relationship rel;
            Row pRow, cRow;
            EntityInstance pInst, cInst;
            Link l;
            // pInsts exists only if pEnt's instances were created already: either the global
            // instance above, or as children of an entity visited earlier in this loop. An entity
            // whose parent is visited later is treated as having no parent instances.
            for (Entity pEnt : rb.getEntities())
            {
                if (pEnt == null)
                    continue;
                pEntMap = mapping.getEntity(pEnt.getName());

                if (pEntMap == null)
                    continue;

                pInsts = instSet.get(pEnt);
                for (Entity cEnt : pEnt.getChildEntities())
                {
                    table = tablesByEnt.get(cEnt);
                    // The relationship mapping is looked up by the name of the child's containing
                    // relationship on the parent's mapping.
                    RelationshipMapping relMap = pEntMap.getRelationshipMapping(cEnt.getContainingRelationship().getName());
                    if (relMap != null && pInsts != null)
                    {
                        // A child table that exists but has zero rows goes to the else branch,
                        // where parent links must be empty.
                        if (table != null && table.getRows().size() != 0)
                        {
                            cEntMap = mapping.getMappingByTableName(table.getName());
                            cInsts = new HashMap<Row, EntityInstance>();
                            instSet.put(cEnt, cInsts);

                            // create and setup attributes
                            for (Map.Entry<Row, EntityInstance> parent : pInsts.entrySet())
                            {
                                pRow = parent.getKey();
                                pInst = parent.getValue();
                                // A parent row without this link gets no children and no
                                // containment mark for this entity.
                                l = pRow.getLink(relMap.getLinkName());
                                if (l != null)
                                {
                                    for (String ref : l.getReferences())
                                    {
                                        cRow = table.getRow(ref);

                                        if (cRow == null)
                                        {
                                            throw new InvalidDataException(ERR_INVALID_LINK_REF,
                                                l.getName(), pRow.getId(),
                                                pRow.getTable().getName(), ref, table.getName());
                                        }

                                        // Any failure while creating the instance is rethrown as
                                        // InvalidDataException naming the row and table.
                                        try
                                        {
                                            cInst = session.createEntityInstance(cEnt,
                                                pInst);
                                            cInst.setName(cRow.getId());
                                            cInsts.put(cRow, cInst);
                                        }
                                        catch (Exception ex)
                                        {
                                            throw new InvalidDataException("Error creating instance for row '"
                                                + cRow.getId() + "' of table '"
                                                + table.getName() + "': " + ex.getMessage());
                                        }

                                        setInstanceAttributeValues(table, cEntMap,
                                            cRow, cInst, mapping);

                                    }// end ref
                                    // Containment is marked complete for each parent that has the
                                    // link, even when it lists zero references.
                                    pInst.markContainmentComplete(true, cEnt);
                                } // end l!=null
                            }

                            // Compares the instances created with the table's rows, and any row
                            // that no parent linked to fails. For example, a 3-row table whose
                            // parents link only 2 rows gives 2 != 3, and the unlinked row is
                            // reported.
                            if (cInsts.size() != table.getRows().size())
                            {
                                for (Row r : table.getRows())
                                {
                                    if (!cInsts.containsKey(r))
                                    {
                                        throw new InvalidDataException(ERR_NO_PARENT_LINK,
                                            r.getId(), table.getName());
                                    }
                                }
                            }
                        } // end table!=null
                        else
                        {
                            // no table, but the entity has a relationship
                            // mapping, mark it as complete if links are empty
                            for (Map.Entry<Row, EntityInstance> parent : pInsts.entrySet())
                            {
                                // With no child rows, a parent's link must be empty. An empty link
                                // marks containment complete, and any reference fails, with only
                                // the first reference reported.
                                l = parent.getKey().getLink(relMap.getLinkName());

                                if (l != null)
                                {
                                    if (l.getReferences().size() == 0)
                                    {
                                        parent.getValue().markContainmentComplete(
                                            true, cEnt);
                                    }
                                    else
                                    {
                                        throw new InvalidDataException(ERR_INVALID_LINK_REF,
                                            relMap.getLinkName(), parent.getKey().getId(),
                                            pEntMap.getTableName(), l.getReferences()
                                                .iterator().next(),
                                            relMap.getTargetTableName());
                                    }
                                }
                            }
                        }

                    }
                    else if (table != null && table.getRows().size() > 0)
                    {
                        // Reached when the child table has rows but either the containing
                        // relationship has no mapping or the parent entity has no instances; both
                        // cases give this same message.
                        throw new InvalidDataException(ERR_NO_CONTAINMENT_REL,
                            table.getName(), cEnt.getContainingRelationship().getName(),
                            cEnt.getName());
                    }
                }
            }

            // connect the non-containment relationships
            HashMap<Row, EntityInstance> srcInsts, targetInsts;
            Table targetTbl;
            Row sRow, tRow;
            EntityInstance sInst, tInst;
            // This runs after every instance exists, so targets of any entity can be found in
            // instSet.
            for (EntityMapping srcEntMap : mapping.getEntities())
            {
                ent = srcEntMap.getEntityForMapping(rb);
                srcInsts = instSet.get(ent);
                if (srcInsts == null)
                    continue;
                for (RelationshipMapping relMap : srcEntMap.getRelationships())
                {
                    rel = relMap.getRelationshipForMapping(rb);
                    targetInsts = instSet.get(rel.getTargetEntity());
                    // Target rows are looked up through the mapping's target table name; if that
                    // table is absent, every reference fails.
                    targetTbl = data.getTable(relMap.getTargetTableName());
                    // Containment relationships are skipped here because they were already handled
                    // when the children were created.
                    if (!rel.isContainmentRelationship())
                    {
                        for (Map.Entry<Row, EntityInstance> src : srcInsts.entrySet())
                        {
                            sRow = src.getKey();
                            sInst = src.getValue();
                            l = sRow.getLink(relMap.getLinkName());
                            if (l != null)
                            {
                                ArrayList<EntityInstance> targets = new ArrayList<EntityInstance>(
                                        l.getReferences().size());
                                for (String ref : l.getReferences())
                                {
                                    tRow = targetTbl != null ? targetTbl.getRow(ref)
                                        : null;
                                    if (tRow == null)
                                    {
                                        throw new InvalidDataException(
                                            "Invalid target '" + ref
                                                + "' specified for link '" + l.getName()
                                                + "' of row '" + sRow.getId()
                                                + "' in table '"
                                                + sRow.getTable().getName()
                                                + "'. No such row in table '"
                                                + relMap.getTargetTableName() + "'.");
                                    }
                                    // The target instance is found by its row in instSet.
                                    tInst = targetInsts.get(tRow);
                                    targets.add(tInst);
                                }
                                try
                                {
                                    // Engine failures while setting the targets are rethrown as
                                    // InvalidDataException naming the link, row and table.
                                    rel.setInstance(sInst, targets);
                                }
                                catch (Exception ex)
                                {
                                    throw new InvalidDataException(
                                        "Error trying to set targets of link '" + l.getName()
                                            + "' of row '" + sRow.getId()
                                            + "' in table '"
                                            + sRow.getTable().getName() + "':  "
                                            + ex.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }

        return session;
    }

    /**
     * Copies every field of row onto entInst through entMap.getFieldMappings, whatever the mapping
     * type is. A field with no mapping, or a value the engine rejects, fails the load with a
     * message naming the value, field, row and table.
     */
    private static void setInstanceAttributeValues(Table table, EntityMapping entMap,
        Row row, EntityInstance entInst, AdapterMapping mapping)
    {
        List<AttributeMapping> attrs;
        Attribute attr;
        for (Field field : row.getFields())
        {
            attrs = entMap.getFieldMappings(field.getName());
            if (attrs == null)
            {
                // The load phase in this message comes from the mapping type, even though the
                // lookup above does not depend on it.
                throw new InvalidDataException(ERR_NO_FIELD_MAPPING,
                    loadWhen(mapping), field.getName(), row.getId(),
                    row.getTable().getName());
            }

            for (AttributeMapping attrMap : attrs)
            {
                try
                {
                    entInst.setAttributeValue(attrMap.getAttributeId(), field.getValue());
                }
                catch (Exception ex)
                {
                    // The reason depends on the exception type. A ValidationException gives the
                    // attribute's user validation message for this instance. A ClassCastException
                    // gives ERR_WRONG_ATTR_TYPE with the XML element of the value type. Anything
                    // else, or a null message from those first two cases, falls back to the
                    // exception's own message.
                    String reason = null;
                    attr = entInst.getEntity().getAttribute(attrMap.getAttributeId());

                    if (ex instanceof ValidationException)
                    {
                        reason = attr.getUserValidationMessage(entInst);
                    }
                    else if (ex instanceof ClassCastException)
                    {
                        reason = String.format(ERR_WRONG_ATTR_TYPE,
                            AttributeValueXmlUtils.getTypeXmlElement(attr.getValueType()));
                    }

                    if (reason == null)
                        reason = ex.getMessage();

                    throw new InvalidDataException(ERR_SETTING_ATTR_VALUE,
                        field.getValue(), field.getName(), row.getId(), table.getName(),
                        reason);
                }
            }
        }
    }

    /**
     * Names the load phase for error messages: INPUT gives load-at-start, and every other type
     * gives load-after-submit.
     */
    static String loadWhen(AdapterMapping mapping)
    {
        return (mapping.getType() == MappingType.INPUT) ? InputDataMapper.LOAD_AT_START
            : InputDataMapper.LOAD_AFTER_SUBMIT;
    }

    /**
     * Iterate over session instances and check if they are in the current load
     * response, if an instance is not included it is marked for deletion.
     * 
     * @param mapper
     */
    static void markInstancesForDeletion(DataMapper mapper)
    {
        // Works only through the DataMapper interface, so it reads rows with getRowsByEntity and
        // serves any mapper passed in.
        Rulebase rb = mapper.getSession().getRulebase();
        InterviewUserData transaction = mapper.getTransaction();
        Map<Entity, List<Row>> rowsByEnt = mapper.getRowsByEntity();
        for (Entity ent : rb.getEntities())
        {
            // The global entity is skipped, and so are entities with no mapping.
            if (ent.isGlobal())
                continue;
            EntityMapping map = mapper.getMapping().getEntity(ent.getName());
            if (map == null)
                continue;

            // Rows are keyed by their original id, which is compared with the name the instance
            // mapping gives each session instance.
            Map<String, Row> rowsById = new HashMap<String, Row>();
            if (rowsByEnt.containsKey(ent))
            {
                for (Row r : rowsByEnt.get(ent))
                {
                	rowsById.put(r.getOriginalId(), r);
                }
            }
            String rowId;
            for (EntityInstance inst : ent.getEntityInstances(mapper.getSession()))
            {
            	// row id the instance is mapped to
            	rowId = mapper.getEntityInstanceMapping().getMappingInstanceName(inst);
                // An entity with no rows in this load has an empty index, so every one of its
                // session instances is marked.
                if (!rowsById.containsKey(rowId))
                {
                    // The deletion entry uses the instance's own identifier under its parent's
                    // identifier, and passes (byte) 4.
                    transaction.createInstance(new InterviewInstanceIdentifier(inst), new InterviewInstanceIdentifier(inst.getParent()), (byte) 4);
                }
            }
        }
    }

    /**
     * Chooses the mapper by service version: 12.2.5 or higher gets InputDataMapper1225, and any
     * lower version gets this class, which runs its whole mapping while it is being constructed.
     */
    public static DataMapper getMapper(final String serviceVersion,
            final InputData data, final AdapterMapping mapping,
            final Session session, final EntityInstanceMapping instanceMapping,
            final boolean deleteInstances)
    {
        if (VersionUtils.isVersionOrHigher(serviceVersion, "12.2.5"))
        {
            return new InputDataMapper1225(session, deleteInstances, mapping, instanceMapping, data);
        } 
        else
        {
            return new InputDataMapper(session, deleteInstances, mapping, instanceMapping, data);
        }
    }
}
