package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.EntityMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a fragment of a ROQL query, The base table's name, which field prefix to apply, and the attributes to
 * select
 */
public final class ROQLQuery
{
    /** The pair of columns used to build the hierarchy of replies, This is the Primary Key*/
    public static final String THIS_ID = "This_ID";

    /**
     * The parent's key, selected under this alias so that rows can be linked to their parent rows.
     */
    public static final String PARENT_ID = "Parent_ID";

    private final EntityMapping mapping;
    private final boolean isDeflattened;
    private final String selectTableName;
    private final String whereClause;
    private final String fieldPrefix; // "", or A.B.C etc.
    /**
     * Maps each selected field name, without the prefix, to its alias. A HashMap gives no fixed
     * column order, so results are read by alias.
     */
    private final HashMap<String, String> selectFields = new HashMap<String, String>();
    private String primaryKeyFullName = null; // The full SQL name of the table's primary key (as THIS_ID), if
    // selected and not null
    private String foreignKeyFullName = null; // The full SQL name of the table's foreign key (as PARENT_ID), if
    // selected and not null;
    private int limit = 0; // limit on data read in, 0 means no limit

    private final boolean isPostSubmitQuery;

    /**
     * Constructs an instance of ROQLQuery.
     *
     * @param mapping The EntityMapping mapping for the queried fields
     * @param fieldPrefix The prefix for entMap's linked table fields i.e. Organization.Address etc., or "" if the table
     * is the root object.
     * @param isPostSubmitQuery Whether or not the Query loads data after submit
     */
    public ROQLQuery(EntityMapping mapping, String fieldPrefix, boolean isDeflattened, String selectTableName, String whereClause, boolean isPostSubmitQuery)
    {
        this.mapping = mapping;
        this.fieldPrefix = fieldPrefix;
        this.isDeflattened = isDeflattened;
        this.selectTableName = selectTableName;
        this.whereClause = whereClause;
        this.isPostSubmitQuery = isPostSubmitQuery;
    }

    public EntityMapping getMapping()
    {
        return mapping;
    }

    public boolean isDeflattened()
    {
    	return isDeflattened;
    }
    
    public String getPrimaryKeyFullName()
    {
        return primaryKeyFullName;
    }

    void setPrimaryKeyFullName(String primaryKeyFullName)
    {
        this.primaryKeyFullName = primaryKeyFullName;
    }

    public String getForeignKeyFullName()
    {
        return foreignKeyFullName;
    }

    void setForeignKeyFullName(String foreignKeyFullName)
    {
        this.foreignKeyFullName = foreignKeyFullName;
    }

    public boolean isPostSubmitQuery()
    {
        return isPostSubmitQuery;
    }

    public int getLimit()
    {
        return limit;
    }

    void setLimit(int limit)
    {
        this.limit = limit;
    }

    public String getFieldPrefix()
    {
        return fieldPrefix;
    }

    public HashMap<String, String> getSelectFields()
    {
        return selectFields;
    }

    /**
     * Get the ROQL query (with no linked tables)
     * 
     * @return The ROQL query (with no linked tables)
     */
    public String toROQL()
    {
        if (selectFields.size() == 0 && primaryKeyFullName == null && foreignKeyFullName == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        // SELECT THIS_ID, selectFields
        if (primaryKeyFullName != null)
        {
            sb.append(primaryKeyFullName).append(" AS ").append(THIS_ID);
        }
        if (foreignKeyFullName != null)
        {
            if (primaryKeyFullName != null)
            {
                sb.append(", ");
            }
            sb.append(foreignKeyFullName).append(" AS ").append(PARENT_ID);
        }
        // The first select field needs no comma only when no key column was written before it.
        boolean first = (primaryKeyFullName == null && foreignKeyFullName == null);
        for (Map.Entry<String, String> entry : selectFields.entrySet())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(", ");
            }
            if (fieldPrefix.length() > 0)
            {
                sb.append(fieldPrefix).append('.');
            }
            sb.append(entry.getKey()).append(" AS ").append(entry.getValue());
        }
        // SELECT FROM selectTable
        sb.append(" FROM ").append(selectTableName);
        if (whereClause.length() > 0)
        {
            sb.append(" WHERE ").append(whereClause);
        }
        // A limit of 0 or below means no LIMIT clause is added.
        if (limit > 0)
        {
            sb.append(" LIMIT ").append(limit);
        }
        sb.append(';');
        return sb.toString();
    }

}
